/*
 * Base class for converters that turn a migration element of type T into its converted form,
 * sharing the TaskContext with every subclass. It reads the target engine type, the target
 * datasource name and the owner mapping from the task's BwmConfiguration. When the configuration
 * is missing or cannot be read, the engine lookups fall back to the MaxCompute engine name.
 * Subclasses implement convert and can call convertParameterValues, which rewrites string
 * parameters in place through the converter that getParameterValueConverter returns; subclasses
 * may override that method.
 */
package com.aliyun.migration.workflow.migration.common.convert;

import com.alibaba.fastjson2.JSONArray;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.api.enums.EngineType;
import com.aliyun.migration.workflow.migration.common.utils.BwmConfiguration;
import com.aliyun.migration.workflow.migration.common.utils.BwmJsonUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractConvert<T> {
    private static final Logger log = LoggerFactory.getLogger(AbstractConvert.class);

    public String getTargetEngineTypeStr(TaskContext taskContext) {
        // Any exception from parsing or walking the configuration is caught and logged, so callers
        // always get a string.
        try {
            return getTgtEngineType(BwmConfiguration.from(taskContext.getBwmConfiguration()));
        } catch (Exception e) {
            log.error("Cannot get targetEngineType from config, set default value \"MaxCompute\".");
            return EngineType.MAXCOMPUTE.getEngineName();
        }
    }

    public String getTgtEngineType(BwmConfiguration bwmConfiguration) {
        BwmConfiguration configuration = bwmConfiguration.getConfiguration("conf");
        Map<String, Object> map = configuration.getMap("settings");
        // The key is read from conf.settings, and a missing settings map is treated as empty so
        // the default applies. Example: settings {"workflow.converter.target.engine.type":
        // "Hologres"} gives "Hologres", and without that key the MaxCompute name is returned.
        return Optional.ofNullable(map).orElse(new HashMap<String, Object>()).getOrDefault("workflow.converter.target.engine.type", EngineType.MAXCOMPUTE.getEngineName()).toString();
    }

    public String getTargetEngineNameStr(TaskContext taskContext) {
        try {
            return getTgtEngineName(BwmConfiguration.from(taskContext.getBwmConfiguration()));
        } catch (Exception e) {
            log.error("Cannot get targetEngineName from config, set default value with \"MaxCompute\".");
            return EngineType.MAXCOMPUTE.getEngineName();
        }
    }

    public String getTgtEngineName(BwmConfiguration bwmConfiguration) {
        //默认的数据源
        BwmConfiguration configuration = bwmConfiguration.getConfiguration("conf");
        Map<String, Object> map = configuration.getMap("settings");
        // The datasource name setting wins; if it is absent, the engine type setting is used, and
        // if that is absent too, the MaxCompute name. So with only engine.type set, the datasource
        // name equals the engine type.
        return Optional.ofNullable(map).orElse(new HashMap<String, Object>())
            .getOrDefault("workflow.converter.target.engine.datasource.name",
                Optional.ofNullable(map).orElse(new HashMap<String, Object>())
                    .getOrDefault("workflow.converter.target.engine.type", EngineType.MAXCOMPUTE.getEngineName()).toString())
            .toString();
    }

    public Map<String, String> getOwnerMapping(BwmConfiguration bwmConfiguration) {

        String ownerMapJson = null;
        // A self section takes precedence; otherwise a top-level owner.map is read. The value is
        // turned back into JSON so it can be parsed as a list of src/tgt pairs.
        if (bwmConfiguration.get("self") != null) {
            ownerMapJson = BwmJsonUtil.toJsonString(bwmConfiguration.getMap("self").get("owner.map"));
        } else {
            ownerMapJson = BwmJsonUtil.toJsonString(bwmConfiguration.get("owner.map"));
        }

        // If serialization yields null, the mapping is empty.
        if (ownerMapJson == null) {
            return new HashMap<>();
        }
        try {
            List<MigrationOwnerMapping> jsonArray = JSONArray.parseArray(ownerMapJson, MigrationOwnerMapping.class);
            HashMap<String, String> ownerMapping = new HashMap<>();
            // A later pair with the same src overwrites an earlier one. Example:
            // [{src:a,tgt:x},{src:a,tgt:y}] maps a to y.
            jsonArray.forEach(mapping -> {
                ownerMapping.put(mapping.getSrc(), mapping.getTgt());
            });
            return ownerMapping;
        } catch (Exception e) {
            log.warn("Cannot get ownerMapping from config, set default value with empty map.");
            return new HashMap<>();
        }
    }
    /**
     * One src-to-tgt owner pair as parsed from the owner.map JSON array; fastjson fills it through
     * the setters.
     */
    public static class MigrationOwnerMapping{
        private String src;
        private String tgt;

        public String getSrc() {
            return src;
        }

        public String getTgt() {
            return tgt;
        }

        public void setSrc(final String src) {
            this.src = src;
        }

        public void setTgt(final String tgt) {
            this.tgt = tgt;
        }
    }

    protected TaskContext taskContext;

    public AbstractConvert(TaskContext taskContext) {
        this.taskContext = taskContext;
    }

    public abstract T convert(T input);

    /**
     * 获取参数值转换器，子类可以重写此方法来提供特定的转换逻辑
     *
     * @return 参数值转换器实例
     */
    protected ParameterValueConverter getParameterValueConverter() {
        return new DefaultParameterValueConverter();
    }

    /**
     * 批量转换paramMap中的参数值
     *
     * @param paramMap 参数映射
     */
    protected void convertParameterValues(Map<String, Object> paramMap) {
        // Values are replaced through Map.Entry.setValue, so the map changes in place and must
        // allow entry updates; non-string values are left as they are.
        if (paramMap == null || paramMap.isEmpty()) {
            return;
        }

        // The converter is fetched once per call, so the same instance, possibly a subclass
        // override, handles every entry in this batch.
        ParameterValueConverter converter = getParameterValueConverter();
        for (Map.Entry<String, Object> entry : paramMap.entrySet()) {
            if (entry.getValue() instanceof String) {
                String paramValue = (String) entry.getValue();
                if (converter.needsConversion(paramValue)) {
                    String convertedValue = converter.convert(paramValue);
                    entry.setValue(convertedValue);
                }
            }
        }
    }

}
