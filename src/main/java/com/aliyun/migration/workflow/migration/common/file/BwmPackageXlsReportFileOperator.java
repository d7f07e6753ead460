/*
 * Builds a spreadsheet report of a workflow project package and applies edits made in that
 * spreadsheet back to the package. makeStatisticOp flattens workflows, nodes, file resources,
 * functions and datasources into delimiter-joined row strings held in a StatisticOp.
 * writeStatisticOp turns those strings back into cells of an .xls workbook, one sheet per entity
 * plus an overview sheet. getChangeFromStatisticXls reads the WORKFLOW and WORKFLOW_NODE sheets of
 * such a workbook and adds, updates or removes workflows and nodes in the package, loading missing
 * node scripts from files near the workbook. Writing and reading share the header layout of the
 * sheet-properties classes and SPILT_DELIMITER, so both sides must agree on column order.
 */
package com.aliyun.migration.workflow.migration.common.file;

import static com.aliyun.migration.api.constant.report.StatisticsReportConstant.CAN_MODIFY_COLOR;
import static com.aliyun.migration.api.constant.report.StatisticsReportConstant.DEFAULT_COLOR;
import static com.aliyun.migration.api.constant.report.StatisticsReportConstant.SPILT_DELIMITER;

import com.alibaba.fastjson2.JSONObject;
import com.aliyun.migration.api.WorkflowProjectPackage;
import com.aliyun.migration.api.constant.report.StatisticsReportConstant;
import com.aliyun.migration.api.constant.report.WorkflowDatasourceSheetProperties;
import com.aliyun.migration.api.constant.report.WorkflowFunctionSheetProperties;
import com.aliyun.migration.api.constant.report.WorkflowNodeSheetProperties;
import com.aliyun.migration.api.constant.report.WorkflowResourceSheetProperties;
import com.aliyun.migration.api.constant.report.WorkflowSheetProperties;
import com.aliyun.migration.api.context.StatisticOp;
import com.aliyun.migration.api.exception.BwmException;
import com.aliyun.migration.api.exception.BwmServiceErrorCode;
import com.aliyun.migration.teleport.common.element.meta.workflow.RelationPackage;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowDatasource;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowFileResource;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowFunctionResource;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.aliyun.tea.NameInMap;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All state lives in the arguments and in the returned StatisticOp; the logger is the only static
 * field, so calls do not affect each other.
 */
public class BwmPackageXlsReportFileOperator {

  private static final Logger log = LoggerFactory.getLogger(BwmPackageXlsReportFileOperator.class);

  /**
   * 读取数据包为统计输出model
   * 1. 计算节点类型种类和数量
   * 2. 将所有节点、资源、函数、数据源转成模型数据
   *
   * @param pkg 输入包
   * @return 统计数据Op
   */
  public static StatisticOp makeStatisticOp(WorkflowProjectPackage pkg) {
    StatisticOp statisticOp = new StatisticOp();

    // Each sheet-properties object is reused for every item of its kind. setPropertyValue
    // overwrites its values and getValuesForExcel is read right after, so the two calls must stay
    // adjacent.
    WorkflowSheetProperties workflowSheetProperties = new WorkflowSheetProperties();
    WorkflowNodeSheetProperties workflowNodeSheetProperties = new WorkflowNodeSheetProperties();
    WorkflowResourceSheetProperties workflowResourceSheetProperties = new WorkflowResourceSheetProperties();
    WorkflowFunctionSheetProperties workflowFunctionSheetProperties = new WorkflowFunctionSheetProperties();
    WorkflowDatasourceSheetProperties workflowDatasourceSheetProperties = new WorkflowDatasourceSheetProperties();
    // 节点类型汇总
    for (Workflow wf : pkg.getWorkflowList()) {
      if (wf.getWorkflowNodes() != null) {
        Map<String, Integer> nodeTypeStatisticEachWorkflow = new HashMap<>();
        for (WorkflowNode node : wf.getWorkflowNodes()) {
          // The type key appends the database type in parentheses when one is set. For example,
          // nodeType X with dbType Y gives "X(Y)", while a blank dbType gives just "X", so nodes
          // of one type but different database types are counted separately.
          String completeNodeType = node.getNodeType() + (StringUtils.isBlank(node.getDbType()) ? "" : "(" + node.getDbType() + ")");
          nodeTypeStatisticEachWorkflow.put(completeNodeType, nodeTypeStatisticEachWorkflow.getOrDefault(completeNodeType, 0) + 1);
          statisticOp.nodeTypeStatistic.put(completeNodeType, statisticOp.nodeTypeStatistic.getOrDefault(completeNodeType, 0) + 1);
          workflowNodeSheetProperties.setPropertyValue(wf, node);
          // The row string is the node's sheet values joined with SPILT_DELIMITER; writeXLS later
          // splits it back into cells.
          statisticOp.getWorkflowNodeTotalStatisticOp().incrementOne(String.join(SPILT_DELIMITER, workflowNodeSheetProperties.getValuesForExcel()));
        }
        // Workflows whose node list is null get no entry here; the second pass treats them as
        // having zero of every type.
        statisticOp.nodeTypeStatisticEachWorkflow.put(wf.getWorkflowId(), nodeTypeStatisticEachWorkflow);
      }
      if (wf.getFiles() != null) {
        for (WorkflowFileResource file : wf.getFiles()) {
          workflowResourceSheetProperties.setPropertyValue(file);
          statisticOp.getWorkflowResourceTotalStatisticOp()
              .incrementOne(String.join(SPILT_DELIMITER, workflowResourceSheetProperties.getValuesForExcel()));
        }
      }
      if (wf.getFunctions() != null) {
        for (WorkflowFunctionResource func : wf.getFunctions()) {
          workflowFunctionSheetProperties.setPropertyValue(func);
          statisticOp.getWorkflowFunTotalStatisticOp()
              .incrementOne(String.join(SPILT_DELIMITER, workflowFunctionSheetProperties.getValuesForExcel()));
        }
      }
    }

    // Second pass: each workflow row is its own sheet values followed by one count per node type,
    // in the iteration order of nodeTypeStatistic's key set. writeStatisticOp appends header cells
    // in that same order, so the map must not change between building and writing.
    for (Workflow wf : pkg.getWorkflowList()) {
      workflowSheetProperties.setPropertyValue(wf);
      StringBuilder msg = new StringBuilder();
      // 添加workflow本身的信息
      msg.append(String.join(SPILT_DELIMITER, workflowSheetProperties.getValuesForExcel()));
      // 添加节点数量等信息
      for (String typeName : statisticOp.getNodeTypeStatistic().keySet()) {
        // Both a missing workflow entry and a missing type become 0. For example, with types A and
        // B and a workflow holding two A nodes, the appended suffix is delimiter, 2, delimiter, 0.
        msg.append(SPILT_DELIMITER).append(ObjectUtils.defaultIfNull(statisticOp.nodeTypeStatisticEachWorkflow.getOrDefault(wf.getWorkflowId(), new HashMap<>()).get(typeName), 0));
      }

      statisticOp.getWorkflowTotalStatisticOp().incrementOne(msg.toString());
    }
    // Datasources belong to the package rather than to a workflow, so they are collected once,
    // after the workflow loops.
    if (pkg.getDatasources() != null) {
      for (WorkflowDatasource ds : pkg.getDatasources()) {
        workflowDatasourceSheetProperties.setPropertyValue(ds);
        statisticOp.getWorkflowDataSocTotalStatisticOp()
            .incrementOne(String.join(SPILT_DELIMITER, workflowDatasourceSheetProperties.getValuesForExcel()));
      }
    }

    return statisticOp;
  }

  /**
   * 将统计信息输出模型写入文件
   * 1. 生成xls，为统计规划好列值信息和模型List-StatisticOp对象构成映射
   * 2. 对于每个sheet，进行较为统一的xls生成操作
   *
   * @param statisticOp 统计信息输出模型
   * @param targetFile  输出的xls文件或所在目录
   * @throws IOException 写文件失败
   */
  public static void writeStatisticOp(StatisticOp statisticOp, File targetFile) throws IOException {
    // A null model writes nothing, not even an empty file.
    if (statisticOp == null) {
      return;
    }
    HSSFWorkbook workbook = new HSSFWorkbook();
    // The overview sheet is created before the others, which makes it the workbook's first sheet.
    exportWorkflowOverviewSta(workbook, statisticOp, getDefaultXlsCellStyle(workbook));
    // Only entities flagged for Excel get a sheet, named after the enum constant. The matching
    // StatisticIterm is found by its @NameInMap name through processAnnotations, and the column
    // styles follow the entity's can-modify flags.
    for (StatisticsReportConstant.StatisticEntity entity : Arrays.stream(StatisticsReportConstant.StatisticEntity.values()).filter(x -> x.getIsForExcel()).toList()) {
      try {
        writeXLS((StatisticOp.StatisticIterm) processAnnotations(statisticOp, entity.getStatisticOpName()), workbook, entity.name(), entity.getHeader(),
            getXlsCellStyleByCanModifySwitch(entity.getColumnsCanModify(), workbook));
      } catch (IllegalAccessException e) {
        log.error("reader.export.statistic.error", e);
        // A reflection failure is logged and rethrown as a BwmException, which aborts the write
        // before any file is opened.
        throw BwmException.asBwmException(BwmServiceErrorCode.NODE_WRITE_FAILED);
      }
    }
    // Extends the WORKFLOW sheet's header with one column per node type, placed after the existing
    // header cells, to match the per-type counts appended to each workflow row in makeStatisticOp.
    // This relies on WORKFLOW being one of the Excel entities written above.
    HSSFRow wfSheetHead = workbook.getSheet(StatisticsReportConstant.StatisticEntity.WORKFLOW.name()).getRow(0);
    int colIndex = wfSheetHead.getPhysicalNumberOfCells();
    for (String nodeType : statisticOp.getNodeTypeStatistic().keySet()) {
      wfSheetHead.createCell(colIndex++).setCellValue(nodeType);
    }

    // A target whose name ends in .xls is the output file itself. Anything else is treated as a
    // directory that receives LHMPackageOverview.xls, so a target named out becomes
    // out/LHMPackageOverview.xls.
    File overviewFile = targetFile.getAbsoluteFile();
    if (!targetFile.getName().endsWith(".xls")) {
      overviewFile = new File(targetFile, "LHMPackageOverview.xls");
    }
    // Missing parent directories are created so the output stream can open the file; an existing
    // file is overwritten.
    if (!overviewFile.getParentFile().exists()) {
      FileUtils.forceMkdir(overviewFile.getParentFile());
    }
    if (!overviewFile.exists()) {
      overviewFile.createNewFile();
    }
    FileOutputStream fileOut = new FileOutputStream(overviewFile);
    workbook.write(fileOut);
    workbook.close();
    fileOut.close();
  }

  /**
   * Base style shared by every overview-sheet cell, also used to pad short style lists in the
   * four-argument fillNewRow.
   */
  private static CellStyle getDefaultXlsCellStyle(HSSFWorkbook workbook) {
    CellStyle cellStyle = workbook.createCellStyle();
    cellStyle.setAlignment(HorizontalAlignment.LEFT);
    cellStyle.setVerticalAlignment(VerticalAlignment.BOTTOM);
    cellStyle.setDataFormat((short) 49);
    return cellStyle;
  }

  /**
   * Builds one style per column, in the order of the flags: editable columns get the
   * CAN_MODIFY_COLOR font and others DEFAULT_COLOR. Both names go through IndexedColors.valueOf,
   * so each must be an IndexedColors constant name or an IllegalArgumentException is thrown.
   */
  private static List<CellStyle> getXlsCellStyleByCanModifySwitch(List<Boolean> canModifySwitch, HSSFWorkbook workbook) {
    if (canModifySwitch == null || canModifySwitch.isEmpty()) {
      // A null or empty flag list yields a mutable empty list, which fillNewRow then fills with
      // default styles.
      return new ArrayList<>();
    }
    List<CellStyle> cellStyleList = new ArrayList<>();
    for (Boolean canModify : canModifySwitch) {
      CellStyle cellStyle = workbook.createCellStyle();
      cellStyle.setAlignment(HorizontalAlignment.LEFT);
      cellStyle.setVerticalAlignment(VerticalAlignment.BOTTOM);
      cellStyle.setDataFormat((short) 49);
      Font font = workbook.createFont();
      if (canModify) {
        font.setColor(IndexedColors.valueOf(CAN_MODIFY_COLOR).getIndex());
      } else {
        font.setColor(IndexedColors.valueOf(DEFAULT_COLOR).getIndex());
      }
      cellStyle.setFont(font);
      cellStyleList.add(cellStyle);
    }
    return cellStyleList;
  }

  /**
   * Writes the summary sheet from column 0: total workflows and nodes, a per-type breakdown only
   * when any node type was seen, then the file resource and function totals.
   */
  private static void exportWorkflowOverviewSta(HSSFWorkbook workbook, StatisticOp statisticOp, CellStyle cellStyle) {
    HSSFSheet sheet = workbook.createSheet("概览");
    int lineIndex = 0;
    fillNewRow(sheet.createRow(lineIndex++), List.of("Package概览"), cellStyle);
    fillNewRow(sheet.createRow(lineIndex++), List.of("Workflow数量", statisticOp.getWorkflowTotalStatisticOp().getAtomicInteger().get()), cellStyle);
    fillNewRow(sheet.createRow(lineIndex++), List.of("WorkflowNode总数量", statisticOp.getWorkflowNodeTotalStatisticOp().getAtomicInteger().get()), cellStyle);
    if (statisticOp.nodeTypeStatistic.keySet().size() > 0) {
      fillNewRow(sheet.createRow(lineIndex++), List.of("类型", "数量"), cellStyle);
      for (String nodeType : statisticOp.nodeTypeStatistic.keySet()) {
        // Type rows leave column 0 empty and put the name and count in columns 1 and 2, so they
        // sit one column to the right of the 类型/数量 header.
        fillNewRow(sheet.createRow(lineIndex++), List.of("", nodeType, statisticOp.nodeTypeStatistic.get(nodeType).toString()), cellStyle);
      }
    }
    fillNewRow(sheet.createRow(lineIndex++), List.of("FileResource数量", String.valueOf(statisticOp.getWorkflowResourceTotalStatisticOp().getAtomicInteger().get())), cellStyle);
    fillNewRow(sheet.createRow(lineIndex++), List.of("Function数量", String.valueOf(statisticOp.getWorkflowFunTotalStatisticOp().getAtomicInteger().get())), cellStyle);

    // Merges zero-based rows 1 to 10 and columns 4 to 8 into one block that holds the usage note.
    // Row 1 always exists because the workflow count row is written there, so getRow(1) returns a
    // row.
    CellRangeAddress cellRange = new CellRangeAddress(1, 10, 4, 8);
    sheet.addMergedRegion(cellRange);
    CellStyle style = workbook.createCellStyle();
    // Wrap text lets the newline-separated note show on several lines. The font uses the
    // editable-column color, matching the highlighted columns the note describes.
    style.setWrapText(true);
    style.setAlignment(HorizontalAlignment.LEFT);
    style.setVerticalAlignment(VerticalAlignment.TOP);
    Font font = workbook.createFont();
    font.setColor(IndexedColors.valueOf(CAN_MODIFY_COLOR).getIndex());
    style.setFont(font);
    Cell cell = sheet.getRow(1).createCell(4);
    cell.setCellStyle(style);
    cell.setCellValue("使用说明：\n" +
        "本表格为LHM调度数据包的统计表，以平铺的方式展示了包中Workflow、WorkflowNode、WorkflowResource、Function、DataSource的条目及其主要属性。\n" +
        "同时，工具允许用户通过编辑表格以修改调度属性，允许修改的字段以蓝色字体标识。");
  }

  /**
   * 定义xls sheet 每行的输出方式
   *
   * @param row         xls的一行
   * @param valueList   每列代表的内容
   * @param cellStyle   格式
   * @param workbook    Workbook
   */
  private static void fillNewRow(HSSFRow row, List<Object> valueList, List<CellStyle> cellStyle, HSSFWorkbook workbook) {
    // Pads the shared style list with default styles until it covers every value. The list is
    // changed in place, so it must be mutable, and later rows that use the same list reuse the
    // added styles.
    while (cellStyle.size() < valueList.size()) {
      cellStyle.add(getDefaultXlsCellStyle(workbook));
    }
    for (int i = 0; i < valueList.size(); ++i) {
      HSSFCell cell = row.createCell(i, CellType.BLANK);
      cell.setCellStyle(cellStyle.get(i));
      // Every value is written as a string through String.valueOf, so null becomes "null". Values
      // longer than 32000 characters keep only their first 32000 characters, wrapped between the
      // (超长异常) marker and " ...". For example, a 40000-character script becomes the marker, then
      // 32000 characters, then the suffix.
      cell.setCellValue(String.valueOf(valueList.get(i)).length() > 32000 ?
          "(超长异常)" + String.valueOf(valueList.get(i)).substring(0, 32000) + " ..." :
          String.valueOf(valueList.get(i)));
    }
  }

  /**
   * Single-style variant for the overview sheet: the same string conversion and truncation, with
   * one style applied to every cell.
   */
  private static void fillNewRow(HSSFRow row, List<Object> valueList, CellStyle cellStyle) {
    for (int i = 0; i < valueList.size(); ++i) {
      HSSFCell cell = row.createCell(i, CellType.BLANK);
      cell.setCellStyle(cellStyle);
      cell.setCellValue(String.valueOf(valueList.get(i)).length() > 32000 ?
          "(超长异常)" + String.valueOf(valueList.get(i)).substring(0, 32000) + " ..." :
          String.valueOf(valueList.get(i)));
    }
  }


  /**
   * 每个sheet单获一个模块，实际内容通过概括统计模型对象代入实现
   *
   * @param iterm    统计模型对象
   * @param workbook Workbook， 一个文件起始，每个StatisticOp中的sheet对象是一个
   * @param name     sheet名称
   * @param header   header文本信息
   */
  static void writeXLS(StatisticOp.StatisticIterm iterm, HSSFWorkbook workbook, String name, String header, List<CellStyle> cellStyleList) {
    // Sheet names must be unique within a POI workbook, so each entity name can be written only
    // once per workbook.
    HSSFSheet sheet = workbook.createSheet(name);
    int lineIndex = 0;
    // The header and each row are split with String.split. SPILT_DELIMITER is therefore read as a
    // regular expression, and trailing empty values are dropped, so a row string ending in a
    // delimiter yields fewer cells than the header.
    fillNewRow(sheet.createRow(lineIndex++), List.of(header.split(SPILT_DELIMITER)), cellStyleList, workbook);
    // Rows are written only when the item's counter is positive. Only the pair keys are used,
    // since they hold the joined row values.
    if (iterm.getAtomicInteger().get() > 0) {
      for (Pair<String, String> itemAndMsg : iterm.getItermAndMsgs()) {
        fillNewRow(sheet.createRow(lineIndex++), List.of(itemAndMsg.getKey().split(SPILT_DELIMITER)), cellStyleList, workbook);
      }
    }
  }

  /**
   * 每个sheet单获一个模块csv文本格式输出，实际内容通过概括统计模型对象代入实现
   *
   * @param iterm  统计模型对象
   * @param file   输出文件
   * @param header header文本信息
   */
  static void writeCSV(StatisticOp.StatisticIterm iterm, File file, String header) throws IOException {
    // Writes the same header and row strings as plain lines, without splitting, encoded as GB2312;
    // FileWriter without append overwrites any existing content.
    if (!file.exists()) {
      file.createNewFile();
    }
    BufferedWriter writerFile = new BufferedWriter(new FileWriter(file, Charset.forName("GB2312")));
    writerFile.write(header);
    writerFile.newLine();
    if (iterm.getAtomicInteger().get() > 0) {
      for (Pair<String, String> itemAndMsg : iterm.getItermAndMsgs()) {
        writerFile.write(itemAndMsg.getKey());
        writerFile.newLine();
      }
    }
    writerFile.flush();
    writerFile.close();
  }

  /**
   * 根据StatisticEntity中的名字找到模型对象。
   * 该方法通过反射，对象中找到与@NameInMap中定义的字段名相同的字段的类型对象
   *
   * @param obj            待扫描对象
   * @param annotationName 注解字段名
   * @return 该方法返回的对象通过类型转换到对应类型
   */
  public static Object processAnnotations(Object obj, String annotationName) throws IllegalAccessException {
    // 获取对象的类
    Class<?> clazz = obj.getClass();

    // 获取类中的所有字段
    Field[] fields = clazz.getDeclaredFields();

    // 遍历每个字段
    for (Field field : fields) {
      // 检查字段上是否存在注解
      if (field.isAnnotationPresent(NameInMap.class)) {
        // 获取注解对象
        NameInMap annotation = field.getAnnotation(NameInMap.class);
        // 获取注解中的值
        String nameInMap = annotation.value();
        // 设置字段可访问，避免访问私有字段时报错
        field.setAccessible(true);
        // 获取字段的值
        if (nameInMap.equals(annotationName)) {
          // Returns the value of the first declared field whose @NameInMap value equals the
          // requested name. Only fields declared on the object's own class are scanned, not
          // inherited ones.
          return field.get(obj);
        }
      }
    }
    // A name that matches no annotated field yields null.
    return null;
  }

  /**
   * 以统计表（模板）为条，更新包对应的内容
   * 规定：统计表的修改对于包（局部）为批量操作，新增、修改，或删除表中不存在的workflow
   *
   * @param pkg  待更新的包
   * @param file 统计表文件
   */
  public static void getChangeFromStatisticXls(WorkflowProjectPackage pkg, File file) {
    // Only an existing regular file with an .xls name is processed; anything else leaves the
    // package unchanged.
    if (file == null || !file.exists() || !file.isFile() || !file.getName().endsWith(".xls")) {
      log.info("没有获取到有效的统计表，跳过批量修改");
      return;
    }
    log.info("获取到有效的统计表，开始批量修改包内信息");
    // Id lookup maps are built before reading. Workflows and nodes created from the sheets are
    // added to them, so later rows and the relation pass can find them.
    Map<String, Workflow> workflowMap = new HashMap<>();
    Map<String, WorkflowNode> workflowNodeMap = new HashMap<>();
    for (Workflow workflow : pkg.getWorkflowList()) {
      workflowMap.put(workflow.getWorkflowId(), workflow);
      if (workflow.getWorkflowNodes() != null) {
        for (WorkflowNode workflowNode : workflow.getWorkflowNodes()) {
          workflowNodeMap.put(workflowNode.getNodeId(), workflowNode);
        }
      }
    }

    // The workflow sheet is handled before the node sheet, so rows in the node sheet can attach to
    // workflows created from the workflow sheet.
    try (FileInputStream fis = new FileInputStream(file)) {
      Workbook workbook = new HSSFWorkbook(fis);
      // Workflow
      Sheet workflowSheet = workbook.getSheet(StatisticsReportConstant.StatisticEntity.WORKFLOW.name());
      if (workflowSheet != null) {
        // Marks each existing workflow as unseen. Workflows that no row matches are removed at the
        // end, so the sheet acts as the complete list of workflows.
        Map<Workflow, Boolean> workflowExistedMap = new HashMap<>();
        for (Workflow wf : pkg.getWorkflowList()) {
          workflowExistedMap.put(wf, false);
        }
        // The header row's cell texts are passed to WorkflowSheetProperties, which receives each
        // row's values afterwards.
        Row headerRow = workflowSheet.getRow(0);
        List<String> headerList = new ArrayList<>();
        for (int i = 0; i < headerRow.getPhysicalNumberOfCells(); i++) {
          headerList.add(getCellValue(headerRow, i));
        }
        WorkflowSheetProperties workflowSheetProperties = new WorkflowSheetProperties(headerList);
        // 逐行读取
        for (int line_index = 1; line_index <= workflowSheet.getLastRowNum(); line_index++) {
          // Row 0 is the header; rows that are physically missing come back null and are skipped.
          Row row = workflowSheet.getRow(line_index);
          if (row == null) {
            continue;
          }
          List<String> rowList = new ArrayList<>();
          // getLastCellNum is one past the last cell index, so the list covers every column up to
          // the last filled one, with null for empty or missing cells.
          for (int i = 0; i < row.getLastCellNum(); i++) {
            rowList.add(getCellValue(row, i));
          }
          workflowSheetProperties.setPropertyValue(rowList);
          // Column 0 holds the workflow id. A row with a blank id changes nothing and marks no
          // workflow as seen.
          String workflowId = getCellValue(row, 0);
          if (StringUtils.isNotBlank(workflowId) && !workflowMap.containsKey(workflowId)) {
            // 创建新的workflow
            Workflow workflow = new Workflow();
            log.info("create workflowId:{}", workflowId);
            // The new workflow takes its fields from the row just loaded by setPropertyValue. It
            // is then registered under its id, so a later row with the same id updates it instead
            // of creating another.
            workflowSheetProperties.createWorkflowFromExcel(workflow);
            pkg.getWorkflowList().add(workflow);
            workflowMap.put(workflowId, workflow);
            workflowExistedMap.put(workflow, true);
          } else if (StringUtils.isNotBlank(workflowId)) {
            Workflow workflow = workflowMap.get(workflowId);
            workflowExistedMap.put(workflow, true);
            workflowSheetProperties.setWorkflowPropertyValueFromExcel(workflow);
          }
        }
        // Removal waits until every row has been read, so the order of rows does not matter.
        workflowExistedMap.forEach((removedWorkflow, existed) -> {
          if (!existed) {
            pkg.getWorkflowList().remove(removedWorkflow);
          }
        });
      } else {
        log.info("没有获取到有效的{}工作表，跳过批量修改", StatisticsReportConstant.StatisticEntity.WORKFLOW.name());
      }
      // Node
      Sheet nodeSheet = workbook.getSheet(StatisticsReportConstant.StatisticEntity.WORKFLOW_NODE.name());
      if (nodeSheet != null) {
        // As in the workflow sheet, the header texts are handed to the node sheet properties
        // before any data row is loaded.
        Row nodeSheetHeaderRow = nodeSheet.getRow(0);
        List<String> nodeSheetHeaderList = new ArrayList<>();
        for (int i = 0; i < nodeSheetHeaderRow.getPhysicalNumberOfCells(); i++) {
          nodeSheetHeaderList.add(getCellValue(nodeSheetHeaderRow, i));
        }
        WorkflowNodeSheetProperties workflowNodeSheetProperties = new WorkflowNodeSheetProperties(nodeSheetHeaderList);
        // 逐行读取
        List<RelationPackage> newRelationPackages = new ArrayList<>();
        for (int line_index = 1; line_index <= nodeSheet.getLastRowNum(); line_index++) {
          Row row = nodeSheet.getRow(line_index);
          if (row == null) {
            continue;
          }
          List<String> rowList = new ArrayList<>();
          for (int i = 0; i < row.getLastCellNum(); i++) {
            rowList.add(getCellValue(row, i));
          }
          workflowNodeSheetProperties.setPropertyValue(rowList);
          String workflowNodeId = getCellValue(row, 0);
          // A blank id, or any id not yet known, creates a new node.
          if (StringUtils.isBlank(workflowNodeId) || !workflowNodeMap.containsKey(workflowNodeId)) {
            // 创建新的Node
            log.info("create workflowNodeId:{}", workflowNodeId);
            WorkflowNode workflowNode = new WorkflowNode();
            List<RelationPackage> relationPackages = new ArrayList<>();
            // Fills the node and collects its relation packages from the row that setPropertyValue
            // just loaded.
            workflowNodeSheetProperties.createNewNodeFromExcel(workflowNode, relationPackages);
            if (StringUtils.isBlank(workflowNode.getScript())) {
              // When the sheet gives no script, searches the workbook's directory and all its
              // subdirectories for a file named nodeName#nodeId with any extension, such as
              // load#n1.sql for node load with id n1. The first match is read with the platform
              // default charset.
              List<File> scriptFiles = findFilesByNameWithoutExtension(file.getAbsoluteFile().getParent(), workflowNode.getNodeName() + "#" + workflowNode.getNodeId());
              if (CollectionUtils.isNotEmpty(scriptFiles)) {
                File scriptFile = scriptFiles.get(0);
                String script = FileUtils.readFileToString(scriptFile);
                workflowNode.setScript(script);
              }
            }
            newRelationPackages.addAll(relationPackages);
            // Registered under the row's id, so a later row with the same id updates this node
            // instead of creating another.
            workflowNodeMap.put(workflowNodeId, workflowNode);
            // The node joins its workflow's node list and its relations join the workflow's
            // relation list, and either list is created when null. A node whose workflow id is
            // blank or unknown is only logged and stays outside the package.
            if (StringUtils.isNotBlank(workflowNode.getWorkflowId()) && workflowMap.containsKey(workflowNode.getWorkflowId())) {
              if (workflowMap.get(workflowNode.getWorkflowId()).getWorkflowNodes() == null) {
                workflowMap.get(workflowNode.getWorkflowId()).setWorkflowNodes(new ArrayList<>());
              }
              workflowMap.get(workflowNode.getWorkflowId()).getWorkflowNodes().add(workflowNode);
              if (workflowMap.get(workflowNode.getWorkflowId()).getNodeRelations() == null) {
                workflowMap.get(workflowNode.getWorkflowId()).setNodeRelations(new ArrayList<>());
              }
              workflowMap.get(workflowNode.getWorkflowId()).getNodeRelations().addAll(relationPackages);
            } else {
              log.info("create node but not found workflow, workflowNodeId:{}", workflowNodeId);
            }
          } else {
            WorkflowNode workflowNode = workflowNodeMap.get(workflowNodeId);
            workflowNodeSheetProperties.setNodePropertyValueFromExcel(workflowNode);
          }
        }
        // Relation types are set only after all rows are read, so a relation can point from a
        // workflow or node created in a later row. A source id that names a workflow gives
        // WORKFLOW_NODE, one that names a node gives NODE, and any other id leaves the type
        // unchanged.
        for (RelationPackage relationPackage : newRelationPackages) {
          if (workflowMap.containsKey(relationPackage.getFrom())) {
            relationPackage.setReType(RelationPackage.ReType.WORKFLOW_NODE);
          } else if (workflowNodeMap.containsKey(relationPackage.getFrom())) {
            relationPackage.setReType(RelationPackage.ReType.NODE);
          }
        }

      } else {
        log.info("没有获取到有效的{}工作表，跳过批量修改", StatisticsReportConstant.StatisticEntity.WORKFLOW_NODE.name());
      }
      workbook.close();
    } catch (IOException e) {
      // An IOException while reading the workbook or a script file is printed and swallowed;
      // changes already applied to the package stay in place.
      e.printStackTrace();
    }
  }

  /**
   * Parses key/value text such as "a=1,b=2", with splitLetter ',' and expressionLetter '=', into
   * {a=1, b=2}. A key starts after the last split letter before its expression letter. A value
   * runs up to the last split letter before the next expression letter, so "a=1,2,b=3" gives
   * a="1,2" and b="3".
   */
  private static Map<String, Object> cutParamFromString(String text, char splitLetter, char expressionLetter) {
    // Empty text, or text without the expression letter, yields an empty map.
    if (StringUtils.isEmpty(text)) {
      return new HashMap<>();
    }
    if (!text.contains(String.valueOf(expressionLetter))) {
      log.info("调度参数为等号表达式，但获取到一个不包含=的值，请检查表格：", text);
      return new HashMap<>();
    }
    int commaPos = -1;
    int equalPos = 0;
    String key = null;
    Map<String, Object> paramMap = new HashMap<>();
    for (int pos = 0; pos < text.length(); pos++) {
      if (text.charAt(pos) == splitLetter) {
        commaPos = pos;
      }
      if (text.charAt(pos) == expressionLetter) {
        if (!StringUtils.isEmpty(key)) {
          // Reaching the next expression letter closes the previous pair, whose value ends at the
          // split letter seen last; empty values are not stored.
          String value = text.substring(equalPos + 1, commaPos);
          if (!StringUtils.isEmpty(value)) {
            paramMap.put(key, value);
          }
        }
        equalPos = pos;
        key = text.substring(commaPos + 1, equalPos);
      }
      // The last character closes the final pair, whose value runs to the end of the text.
      if (pos == text.length() - 1) {
        String value = text.substring(equalPos + 1);
        if (!StringUtils.isEmpty(value)) {
          paramMap.put(key, value);
        }
      }
    }
    return paramMap;
  }

  // 获取单元格的值并进行安全的处理
  private static String getCellValue(Row row, Integer index) {
    // Returns null both for a missing cell and for an empty string, so callers test with isBlank
    // or isNotBlank. Only string content is read; every cell this class writes holds a string.
    if (row.getCell(index) == null) {
      return null;
    } else {
      if (StringUtils.isEmpty(row.getCell(index).getStringCellValue())) {
        return null;
      } else {
        return row.getCell(index).getStringCellValue();
      }
    }
  }

  /**
   * Builds a JSON object mapping each string to itself, so [a, b] gives {"a":"a","b":"b"}.
   * Duplicates collapse into one key, and null or empty input gives {}.
   */
  private String makeMapping(List<String> obj) {
    JSONObject mapping = new JSONObject();
    if (obj != null && obj.size() > 0) {
      obj.forEach(
          s -> mapping.put(s, s)
      );
    }
    return mapping.toJSONString();
  }

  /**
   * Copies the map's entries into a JSON object and serializes it; null or empty input gives {}.
   */
  private String makeMapping(Map<String, Object> obj) {
    JSONObject mapping = new JSONObject();
    if (obj != null && obj.size() > 0) {
      obj.forEach(
          (k, v) -> mapping.put(k, v)
      );
    }
    return mapping.toJSONString();
  }

  /**
   * 根据文件名（无拓展名）在指定目录下寻找文件
   *
   * @param rootFolderPath   指定目录
   * @param targetFileName   无拓展名文件名
   * @return 找到的文件列表，目录无效时为空列表
   */
  public static List<File> findFilesByNameWithoutExtension(String rootFolderPath, String targetFileName) {
    // A missing path or one that is not a directory gives an empty list rather than an error.
    List<File> targetFiles = new ArrayList<>();
    File rootFolder = new File(rootFolderPath);
    if (!rootFolder.exists() || !rootFolder.isDirectory()) {
      return targetFiles;
    }
    searchFilesRecursively(rootFolder, targetFileName, targetFiles);
    return targetFiles;
  }

  private static void searchFilesRecursively(File folder, String targetFileName, List<File> result) {
    // listFiles returns null when the folder cannot be listed, which ends this branch without a
    // result.
    File[] files = folder.listFiles();
    if (files == null) {
      return;
    }
    for (File file : files) {
      if (file.isDirectory()) {
        // Search is depth-first, so matches in a subdirectory are added before later files of the
        // current folder. The order of listFiles is unspecified, so which match comes first
        // depends on the file system.
        searchFilesRecursively(file, targetFileName, result);
      } else if (file.isFile()) {
        String fileName = file.getName();
        // The extension is everything after the last dot, so a.b.sql compares as a.b, and a name
        // without a dot is compared whole. Matching is exact and case-sensitive.
        int lastDotIndex = fileName.lastIndexOf('.');
        String fileNameWithoutExtension = (lastDotIndex == -1) ? fileName : fileName.substring(0, lastDotIndex);
        if (targetFileName.equals(fileNameWithoutExtension)) {
          result.add(file);
        }
      }
    }
  }

}
