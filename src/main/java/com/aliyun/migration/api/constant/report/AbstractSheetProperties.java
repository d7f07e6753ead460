package com.aliyun.migration.api.constant.report;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.alibaba.fastjson2.JSONWriter;
import com.aliyun.migration.teleport.common.utils.TimeUtil;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import org.apache.commons.lang3.StringUtils;

/**
 * The values of one row of a report sheet, by column: filled from a package entity or from a workbook row, and
 * given out as workbook cells (header order) or as a snapshot row stamped with tenant, meta version and schedule
 * data source. One object serves row after row: each fill replaces the previous row.
 *
 * @param <C> the column enum of the sheet
 */
public abstract class AbstractSheetProperties<C extends Enum<C> & SheetColumn> {

    private final Class<C> columnType;

    private final Map<C, String> values;

    /**
     * The column of each workbook header cell, null for a cell that names no column.
     */
    private final List<C> headerColumns = new ArrayList<>();

    private String tenantUuid;

    private String metaVersion;

    private Long scheduleDatasourceUuid;

    protected AbstractSheetProperties(Class<C> columnType) {
        this.columnType = columnType;
        this.values = new EnumMap<>(columnType);
    }

    /**
     * For reading workbook rows laid out as this header.
     */
    protected AbstractSheetProperties(Class<C> columnType, List<String> header) {
        this(columnType);
        for (String name : header) {
            headerColumns.add(Arrays.stream(columnType.getEnumConstants()).filter(c -> c.getHeader().equals(name)).findFirst().orElse(null));
        }
    }

    public static String getCurrentTime() {
        return TimeUtil.formatLocalDateTime(LocalDateTime.now());
    }

    public void setMetaInfo(String tenantUuid, String metaVersion, Long scheduleDatasourceUuid) {
        this.tenantUuid = tenantUuid;
        this.metaVersion = metaVersion;
        this.scheduleDatasourceUuid = scheduleDatasourceUuid;
    }

    public void setPropertyValue(C column, String value) {
        values.put(column, value);
    }

    /**
     * Takes a workbook row laid out as the header given at construction; a header column the row is too short for
     * is read as empty.
     */
    public void setPropertyValue(List<String> row) {
        values.clear();
        for (int i = 0; i < headerColumns.size(); i++) {
            if (headerColumns.get(i) != null) {
                values.put(headerColumns.get(i), i < row.size() ? row.get(i) : null);
            }
        }
    }

    /**
     * The cells of the row in column order, "" for no value.
     */
    public List<String> getValuesForExcel() {
        List<String> cells = new ArrayList<>();
        for (C column : columnType.getEnumConstants()) {
            cells.add(StringUtils.defaultString(values.get(column)));
        }
        return cells;
    }

    /**
     * The row as a snapshot record: meta info, creation times and one key per column.
     */
    public JSONObject getValuesForSR() {
        JSONObject row = new JSONObject();
        row.put("tenant_id", tenantUuid);
        row.put("meta_version", metaVersion);
        row.put("schedule_datasource_uuid", scheduleDatasourceUuid);
        row.put("gmt_create", getCurrentTime());
        row.put("gmt_modified", getCurrentTime());
        for (C column : columnType.getEnumConstants()) {
            row.put(column.name().toLowerCase(), values.get(column));
        }
        return row;
    }

    /**
     * A row bean of the run's result (overview or mapping) as a snapshot record: each field by its name, nulls
     * included, with creation times.
     */
    static JSONObject getBeanValuesForSR(Object bean) {
        JSONObject row = JSONObject.from(bean, JSONWriter.Feature.FieldBased, JSONWriter.Feature.WriteNulls);
        row.put("gmt_create", getCurrentTime());
        row.put("gmt_modified", getCurrentTime());
        return row;
    }

    protected String getValue(C column) {
        return values.get(column);
    }

    protected void clearValues() {
        values.clear();
    }

    /**
     * Hands each column the last workbook row holds (only the editable ones when asked) to the setter.
     */
    protected void applyValues(boolean canModifyOnly, BiConsumer<C, String> setter) {
        values.forEach((column, value) -> {
            if (!canModifyOnly || column.isCanModify()) {
                setter.accept(column, value);
            }
        });
    }

    protected static String toJson(Map<String, Object> map) {
        return map == null ? null : JSON.toJSONString(map);
    }

    protected static Map<String, Object> parseMap(String json) {
        return StringUtils.isBlank(json) ? null : JSON.parseObject(json);
    }
}
