/*
 * Reads a fixed line-details workbook from the module's demo test-data folder. It copies selected
 * columns of the LineDetails data rows into a scratch sheet, sorts that sheet by a chain of
 * columns, removes adjacent duplicate rows and re-sorts by a second chain. It then marks each row
 * Yes or No by looking its contract number up in the first sheet of a second workbook, copies the
 * unmatched rows into a New_Contract_List sheet with an occurrence count, adds headers and writes
 * the result to the configured output path. set must run before run or cancel, because every
 * method logs through the stored execution model, and run reports RUNNING, WAITING, then COMPLETE
 * or FAILED to the stored publisher.
 */
package com.dallara.wf.task;

import com.dallara.situate.Attribute;
import com.dallara.situate.agent.ModuleClassLoader;
import com.dallara.situate.log.LogFactory;
import com.dallara.situate.wf.WorkflowException;
import com.dallara.wf.ExecutionModel;
import com.dallara.wf.TaskStatus;
import com.dallara.wf.TaskStatusPublisher;
import com.dallara.wf.Workflow;
import com.dallara.wf.WorkflowTask;
import com.dallara.wf.config.ExcelDataTaskConfig;
import com.dallara.wf.task.excel.RangeBase;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Workflow task holding only the references handed to set; all workbook state lives in locals of
 * run and is passed explicitly to the helpers.
 */
public class ExcelDataTaskImpl implements WorkflowTask {

    private static final Log log = LogFactory.getLog(ExcelDataTaskImpl.class);

    private ExecutionModel executionModel;
    private TaskStatusPublisher publisher;
    /**
     * Stored by set from the task reference; run reads the task config again from taskRef to get
     * the output workbook path.
     */
    private ExcelDataTaskConfig config;
    private Workflow.TaskRef taskRef;
    /**
     * run clears this when the lowest bit of the workflow options is set and leaves it untouched
     * otherwise.
     */
    private boolean needLegacyResult;

    /**
     * Events are ignored; the task does all its work synchronously in run.
     */
    @Override
    public void notifyEvent(String guid) {
    }


    @Override
    public void run() {
        publisher.update(new TaskStatus(TaskStatus.RUNNING));

        // The cast requires this class to be loaded by the module class loader; any other loader
        // makes it throw ClassCastException before any file is touched.
        ModuleClassLoader loader = (ModuleClassLoader)this.getClass().getClassLoader();

        // Both input workbooks are resolved relative to demo/testdata under the module install
        // path, not from the task config.
        String demoPath = loader.getInstallPath() + "/demo/testdata";

        // Only getWorkbookOut is used from this config, as the path the finished workbook is
        // written to.
        ExcelDataTaskConfig excelDataConfig = (ExcelDataTaskConfig)taskRef.getTaskConfig();

        Workflow wf = executionModel.getWorkflowInstance().getWorkflow();
        // Bit test on the workflow options, e.g. options 3 has bit 0 set and clears
        // needLegacyResult, while options 2 does not.
        if ((wf.getOptions() & 1) != 0) {
            needLegacyResult = false;
        }

        publisher.update(new TaskStatus(TaskStatus.RUNNING));

        publisher.update(new TaskStatus(TaskStatus.WAITING));

        // The try-with-resources closes the file stream on every exit; IOException and
        // WorkflowException thrown anywhere in the processing block below land in the two catch
        // clauses, which publish FAILED and return.
        try (InputStream fileInput = new FileInputStream(demoPath + File.separator + "test_LineDetails_6.xlsx")) {
            BufferedInputStream inputStream = new BufferedInputStream(fileInput, 64000);

        log.info(executionModel.getUniqueName() + ": ExcelDataTask: reading file");
        // WorkbookFactory picks the workbook format from the stream content, so the whole file is
        // read into memory here.
        Workbook workbook = WorkbookFactory.create(inputStream);

        log.info(executionModel.getUniqueName() + ": ExcelDataTask: loaded file: ");
        // Sheet creation order matters: the removals at indices 2 and 1 further down hit the
        // step-8 sheet and this scratch sheet only when the source workbook holds a single sheet
        // at index 0, making this sheet index 1, the step-8 sheet 2 and the step-10 sheet 3.
        Sheet ccwrContractListSheetTmp = workbook.createSheet("CCW-R_Contract_list_tmp");

        Sheet sheet = workbook.getSheet("LineDetails");
        // getSheet returns null for a missing name, in which case this call throws
        // NullPointerException, which neither catch clause handles. The data copy below starts at
        // zero-based row 6 and runs to this last row, and column 4 of the copied lists is the one
        // checked for an empty value.
        int lRowNum = sheet.getLastRowNum();
        // Copy the data rows of LineDetails into memory
        List<List<Object>> copyData =  getExcelData(sheet, 6, lRowNum);
        // Drop rows without a contract number
        int deletedRows = deleteRowsWithEmptyCell(copyData, 4);
        // deleteRowsWithEmptyCell has already removed the rows from copyData in place, so the new
        // sheet only ever sees the kept rows.
        log.debug(executionModel.getUniqueName() + ": ExcelDataTask: deleted empty contract rows: " + deletedRows);

        // Positions in each copied row list, not sheet columns: output column j takes list entry
        // columns[j], e.g. output column 4 takes entry 26. List position equals sheet column only
        // when the source row's first cell is in column 0, and a row list shorter than 37 entries
        // raises an exception rethrown as WorkflowException.
        int[] columns = new int[]{10, 11, 12, 13, 26, 35, 36};
        log.debug(executionModel.getUniqueName() + ": ExcelDataTask: creating new sheet with data");
        createExcelSheetWithData(workbook, ccwrContractListSheetTmp, copyData, columns);
        log.debug(executionModel.getUniqueName() + ": ExcelDataTask: new sheet created");

        log.debug(executionModel.getUniqueName() + ": ExcelDataTask: sort data");
        // Chain of scratch-sheet columns, i.e. list entries 13, 26, 35 and 36; column 3 decides
        // first and later columns only break ties.
        int[] sortColumnsStep7 = new int[]{3, 4, 5, 6};
        List<Integer> sortDataStep7 = createSortedDataFromSheet(ccwrContractListSheetTmp, sortColumnsStep7);
        log.debug(executionModel.getUniqueName() + ": ExcelDataTask: sort to array complete: " + sortDataStep7.toString());

        // Step 8 in POC
        Sheet ccwrContractListSheet2 = workbook.createSheet("ccwrContractListSheet-step8");
        // Builds a second sheet whose row i is a copy of the scratch row at sortDataStep7[i], so
        // the rows are physically in sorted order before duplicates are removed.
        sortDataByOrder(workbook, ccwrContractListSheetTmp, ccwrContractListSheet2, sortDataStep7);

        // Uses the same chain as the sort, which places identical rows next to each other, the
        // only case deleteDuplicateData detects.
        int rowsDeleted = deleteDuplicateData(ccwrContractListSheet2, sortColumnsStep7);
        log.debug(executionModel.getUniqueName() + ": ExcelDataTask: deleted duplicate rows: " + rowsDeleted);

        // Step 10 in POC
        log.debug(executionModel.getUniqueName() + ": ExcelDataTask: sort data step 10");

        // Re-sorts with column 4 first, the column headed Contract Number below, then 5 and 6,
        // with column 3 as the last tie-breaker.
        int[] sortColumnsStep10 = new int[]{4, 5, 6, 3};
        List<Integer> sortDataStep10 = createSortedDataFromSheet(ccwrContractListSheet2, sortColumnsStep10);
        log.debug(executionModel.getUniqueName() + ": ExcelDataTask: sort to array complete: " + sortDataStep10.toString());

        // Step 10 in POC
        Sheet ccwrContractListSheet3 = workbook.createSheet("ccwrContractListSheet-step10");
        // The step-10 sheet receives the deduplicated rows in the new order.
        sortDataByOrder(workbook, ccwrContractListSheet2, ccwrContractListSheet3, sortDataStep10);

        // Remove last step sheet & rename sheet
        workbook.removeSheetAt(2);
        // From here on the variable names the re-sorted sheet, which is the one checked against
        // the reseller data and given headers.
        ccwrContractListSheet2 = ccwrContractListSheet3;
        // After the removal above, index 2 holds the step-10 sheet when the source workbook had
        // one sheet, so that sheet takes this name.
        workbook.setSheetName(2, "ccwrContractListSheet");

        File resellerFile = new File(demoPath + File.separator + "Reseller_Contract_Re-12-2-2019.xlsx");
        // Opened from the file with no password and read-only; only its first sheet is searched,
        // always in column 4.
        Workbook resellerWorkbook = WorkbookFactory.create(resellerFile, null, true);

        // Holds the Row objects of the re-sorted sheet itself, not copies; their cells are copied
        // into the new sheet after the lookup loop.
        List<Row> newContractListEntries = new ArrayList<Row>();

        // Step 12, 13 in POC: rows whose contract number is not found are collected for New_Contract_List
        log.debug(executionModel.getUniqueName() + ": ExcelDataTask: Step 12 and 13 in POC, checking for reseller contract number exists");
        int fRowNum = ccwrContractListSheet2.getFirstRowNum();
        int lRow = ccwrContractListSheet2.getLastRowNum();
        // Rows missing from the sheet are skipped, so no Yes/No cell or list entry is produced for
        // them.
        for (int i = fRowNum; i <= lRow; i++) {
            Row r = ccwrContractListSheet2.getRow(i);
            if (r != null) {
                System.out.println("last cell: " + r.getLastCellNum());
                // getLastCellNum is one past the last cell, so a row with cells 0 to 6 gets its
                // match flag in column 7, the column later headed Exists In RACS.
                Cell matchCell = r.createCell(r.getLastCellNum());

                // Mark the row "Yes" if the contract number is found, else "No"
                Object cellValue = getCellValue(r.getCell(4));
                // String concatenation turns a numeric contract number 12345 into "12345.0" and a
                // missing cell into "null"; vLookupFound parses the text back to a double for
                // numeric cells, so "12345.0" still matches a reseller cell holding 12345.
                String contractId = cellValue + "";

                // If its a match, there is a contract, no need to add to new sheet
                if (vLookupFound(resellerWorkbook.getSheetAt(0), contractId, 4)) {
                    // Matched rows stay on the re-sorted sheet only.
                    matchCell.setCellValue("Yes");
                } else {
                    // The "No" cell is written before the row is queued, so its copy on
                    // New_Contract_List carries the flag in column 7 too.
                    matchCell.setCellValue("No");
                    // If no match, add this row to new_contract_list
                    newContractListEntries.add(r);
                }
            }
        }
        // Closed before the new sheet is built; nothing read from this workbook is used after this
        // point.
        resellerWorkbook.close();
        // For each item in newContractListEntries, insert the row into the New_Contract_List sheet
        Sheet newContractListSheet = workbook.createSheet("New_Contract_List");

        // Unmatched rows are packed from row 0 in lookup order, with no gaps even where the source
        // sheet had missing rows.
        int rIndex = 0;
        for (Row r : newContractListEntries) {
            Row rr = newContractListSheet.createRow(rIndex++);
            copyRow(workbook, r,  rr);
        }


        // Range handed to countIf, which reads the first row, last row and column to group by
        // through its getters.
        RangeBase cellRange = new RangeBase(0, 10, 7);

        // Checks array for duplicate entries and adds each dupe index to hashmap with index count
        Map<String, List<Integer>> counts = countIf(newContractListSheet, cellRange);
        // Each row in a group gets the group size in column 8, e.g. a value found in rows 0 and 3
        // writes 2 into both rows, and a value found once writes 1.
        for (String key : counts.keySet()) {

            List<Integer> rows = counts.get(key);

            for (Integer integer : rows) {
                int rowIndex = integer.intValue();

                // countIf lists only rows it found non-null, so this lookup returns a row for
                // every index.
                Row row = newContractListSheet.getRow(rowIndex);
                Cell c = row.createCell(8);
                c.setCellValue(rows.size());
            }
        }

        // Add header labels to the sheets with data
        log.debug(executionModel.getUniqueName() + ": ExcelDataTask: adding headers to New_Contract_List");
        // Moves every row down by one so that the header can take row 0.
        newContractListSheet.shiftRows(0, Math.max(0, newContractListSheet.getLastRowNum()), 1);
        // Math.max keeps the shift end index at zero or more when the sheet has no rows, so the
        // header row is still created on an empty result.
        Row contractListHeaderRow = newContractListSheet.createRow(0);
        // Eight labelled columns, 0 to 7, match the copied data and the Yes/No flag; the count in
        // column 8 gets no header. Each addBoldStyleToCell call creates its own style and font.
        Cell c = contractListHeaderRow.createCell(0);
        c.setCellValue("End Customer GU");
        addBoldStyleToCell(workbook, c);

        c = contractListHeaderRow.createCell(1);
        c.setCellValue("End Customer GU Name");
        addBoldStyleToCell(workbook, c);

        c = contractListHeaderRow.createCell(2);
        c.setCellValue("End Customer ID");
        addBoldStyleToCell(workbook, c);

        c = contractListHeaderRow.createCell(3);
        c.setCellValue("End Customer Name");
        addBoldStyleToCell(workbook, c);

        c = contractListHeaderRow.createCell(4);
        c.setCellValue("Contract Number");
        addBoldStyleToCell(workbook, c);

        c = contractListHeaderRow.createCell(5);
        c.setCellValue("Contract Bill TO ID");
        addBoldStyleToCell(workbook, c);

        c = contractListHeaderRow.createCell(6);
        c.setCellValue("Contract Bill To Name");
        addBoldStyleToCell(workbook, c);

        c = contractListHeaderRow.createCell(7);
        c.setCellValue("Exists In RACS");
        addBoldStyleToCell(workbook, c);

        // Same one-row shift as on New_Contract_List, freeing row 0 for an identical header set.
        ccwrContractListSheet2.shiftRows(0, ccwrContractListSheet2.getLastRowNum(), 1);
        log.debug(executionModel.getUniqueName() + ": ExcelDataTask: adding headers to new sheet");
        Row headerRow = ccwrContractListSheet2.createRow(0);
        c = headerRow.createCell(0);
        c.setCellValue("End Customer GU");
        addBoldStyleToCell(workbook, c);

        c = headerRow.createCell(1);
        c.setCellValue("End Customer GU Name");
        addBoldStyleToCell(workbook, c);

        c = headerRow.createCell(2);
        c.setCellValue("End Customer ID");
        addBoldStyleToCell(workbook, c);

        c = headerRow.createCell(3);
        c.setCellValue("End Customer Name");
        addBoldStyleToCell(workbook, c);

        c = headerRow.createCell(4);
        c.setCellValue("Contract Number");
        addBoldStyleToCell(workbook, c);

        c = headerRow.createCell(5);
        c.setCellValue("Contract Bill TO ID");
        addBoldStyleToCell(workbook, c);

        c = headerRow.createCell(6);
        c.setCellValue("Contract Bill To Name");
        addBoldStyleToCell(workbook, c);

        c = headerRow.createCell(7);
        c.setCellValue("Exists In RACS");
        addBoldStyleToCell(workbook, c);

        // Get rid of the temp sheet ccwr contract table
        workbook.removeSheetAt(1);


        // Just before this, sheet index 1 was removed, which is the scratch sheet under the
        // single-source-sheet layout. The output path comes from the task config, and an existing
        // file there is replaced by FileOutputStream.
        try (OutputStream fileOut = new FileOutputStream(excelDataConfig.getWorkbookOut())) {
            log.info(executionModel.getUniqueName() + ": ExcelDataTask: writing file");
            // The workbook is written first and then closed, both inside the output stream's try
            // block.
            workbook.write(fileOut);
            workbook.close();
        }
        } catch (IOException ex) {
            // Reached for read failures of either workbook or a write failure; returning here
            // means COMPLETE is never published for this run.
            log.error(executionModel.getUniqueName() + ": ExcelDataTask: ERROR: Unable read/write file, ", ex);

            TaskStatus taskStatus = new TaskStatus(TaskStatus.FAILED);
            taskStatus.setDescription("openMSExcel", null);
            publisher.update(taskStatus);
            return;
        } catch (WorkflowException ex) {
            // Raised by getExcelData or createExcelSheetWithData when copying rows or building the
            // scratch sheet fails.
            log.error(executionModel.getUniqueName() + ": ExcelDataTask: ERROR: Unable create new sheet, ", ex);

            TaskStatus taskStatus = new TaskStatus(TaskStatus.FAILED);
            taskStatus.setDescription("openMSExcel", null);
            publisher.update(taskStatus);
            return;
        }

        // Published only when the whole block finished without one of the caught exceptions.
        publisher.update(new TaskStatus(TaskStatus.COMPLETE));
    }

    @Override
    public boolean restart(ExecutionModel em, int behavior) {
        // Restart is always declined.
        return false;
    }

    /**
     * An indicator that this task is being canceled
     */
    @Override
    public void cancel() {
        // Only logs and publishes CANCELED; run has no cancellation check, so an active run
        // continues to its own end status.
        log.info(executionModel.getUniqueName() + ": ExcelDataTask: cancelled");
        publisher.update(new TaskStatus(TaskStatus.CANCELED));
    }

    @Override
    public void set(ExecutionModel taskExecutionModel, Workflow.TaskRef taskDefinition, TaskStatusPublisher taskStatusPublisher) {
        // All four references are kept for run, cancel and the helpers; a later call replaces
        // them.
        this.taskRef = taskDefinition;
        this.config = (ExcelDataTaskConfig)taskDefinition.getTaskConfig();
        this.publisher = taskStatusPublisher;
        this.executionModel = taskExecutionModel;

    }


    /**
     * Returns one list per sheet row in the range, holding cell values from the row's first cell
     * onward, so list position 0 is sheet column getFirstCellNum. A negative startRow or endRow
     * means the sheet's first or last row. The loop starts one past the first row, so the top row
     * is never copied: with first row 0, startRow 6 and last row 20 it returns rows 6 to 20, 15
     * lists. A null sheet yields an empty list.
     */
    protected List<List<Object>> getExcelData(Sheet copySheet, int startRow, int endRow) throws WorkflowException {

        List<List<Object>> ret = new ArrayList<List<Object>>();
        if (copySheet != null) {
            try {

                int fRowNum = copySheet.getFirstRowNum();
                int lRowNum = copySheet.getLastRowNum();

                if (startRow < 0) {
                    startRow = fRowNum;
                }

                if (endRow < 0) {
                    endRow = lRowNum;
                }
                // iterate through each row
                int cellWithNull = 0;
                // Starting at fRowNum + 1 skips the top row even when startRow is at or below it.
                for (int i = fRowNum + 1; i < lRowNum + 1; i++) {
                    if (i >= startRow && i <= endRow) {

                        Row row = copySheet.getRow(i);
                        // A row missing from the sheet makes getRow return null; the resulting
                        // exception is caught below and rethrown as WorkflowException.
                        int fCellNum = row.getFirstCellNum();
                        int lCellNum = row.getLastCellNum();
                        List<Object> rowDataList = new ArrayList<Object>();

                        Object cValue = null;
                        // Iterate through each cell in row
                        for (int j = fCellNum; j < lCellNum; j++) {
                            Cell cell = row.getCell(j);
                            if (cell != null) {
                                switch (cell.getCellType()) {
                                    case STRING:
                                        cValue = row.getCell(j).getStringCellValue();
                                        break;
                                    case NUMERIC:
                                        if (DateUtil.isCellDateFormatted(cell)) {
                                            cValue = row.getCell(j).getDateCellValue();
                                        } else {
                                            cValue = row.getCell(j).getNumericCellValue();
                                        }
                                        break;
                                    case BOOLEAN:
                                        cValue = row.getCell(j).getBooleanCellValue();
                                        break;
                                    case FORMULA:
                                        // Formula cells contribute their formula text, not a
                                        // computed value, so they arrive downstream as Strings.
                                        cValue = row.getCell(j).getCellFormula();
                                        break;
                                    case BLANK:
                                        log.warn(executionModel.getUniqueName() + ": ExcelDataTask: found blank cell");
                                        // Blank cells become empty strings, which
                                        // deleteRowsWithEmptyCell treats as empty.
                                        cValue = "";
                                        break;
                                    default:
                                        // Any other type is read as numeric; for error cells POI
                                        // throws IllegalStateException, ending the copy through
                                        // the catch below.
                                        cValue = row.getCell(j).getNumericCellValue();
                                        System.out.println();

                                }
                                // store cell (j) in list element where j is col index, i is row index
                                rowDataList.add(cValue);
                            } else {
                                cellWithNull++;
                                // Missing cells also become empty strings, keeping list positions
                                // aligned with sheet columns within the row.
                                rowDataList.add("");
                            }
                        }
                        // set each row list with the col data, then set parent list equl to the list of rows
						ret.add(rowDataList);
                    }
                }

            } catch (Exception ex) {
                log.warn(executionModel.getUniqueName() + ": ExcelDataTask: failed to copy data from source sheet");
                ex.printStackTrace();
                // Every failure, including unchecked exceptions from missing rows, is reported as
                // a WorkflowException with the resourceConnection key.
                throw new WorkflowException("resourceConnection", new Attribute[]{null});
            }
        }
        return ret;
    }

    /**
     * Writes dataList entry i to new row i, placing the value of list position columns[j] in cell
     * j. Nothing happens when the workbook or data list is null.
     */
    private void createExcelSheetWithData(Workbook workbook, Sheet newSheet, List<List<Object>> dataList, int[] columns) throws WorkflowException {

        if (workbook != null) {

            try {
                Iterator<Sheet> sheetIterator = workbook.iterator();

                if (dataList != null) {

                    // iterate over list elements and store each list of cell data as an Excel row
                    int size = dataList.size();
                    log.debug(executionModel.getUniqueName() + ": ExcelDataTask: adding row data to new sheet, row count: " + size);
                    for (int i = 0; i < size; i++) {

                        List<Object> cellDataList = dataList.get(i);
                        Row row = newSheet.createRow(i);

                        int cellDataSize = cellDataList.size();

                        // copy the selected columns of the row data into the new row
                        for (int j = 0; j < columns.length; j++) {
                            int cellIndex = columns[j];
                            // An index past the end of a shorter row list throws here and is
                            // rethrown as WorkflowException.
                            Object cellValue = cellDataList.get(cellIndex);

                            // Only Strings and Doubles are written; Dates and Booleans from
                            // getExcelData leave cell j absent in that row.
                            if (cellValue instanceof String) {
                               row.createCell(j).setCellValue((String)cellValue);
                            } else if (cellValue instanceof Double) {
                                row.createCell(j).setCellValue((double)cellValue);
                            } else {
                                log.warn(executionModel.getUniqueName() + ": ExcelDataTask: cell data type not String or Double");
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                log.warn(executionModel.getUniqueName() + ": ExcelDataTask: add new sheet failed");
                ex.printStackTrace();
                throw new WorkflowException("resourceConnection", new Attribute[]{null});
            }
        }
    }


    /** Bubble sorts the row indices of the sheet by the given chain of columns */
    protected List<Integer> createSortedDataFromSheet(Sheet worksheet, int[] sortChain) {

        // Returns sheet row indices in ascending order by the sort chain, without moving any rows.
        int fRowNum = worksheet.getFirstRowNum();
        int lRowNum = worksheet.getLastRowNum();

        /* FIRST, build an list of pointers to the rows of data. */
        List<Integer> sortedRows = new ArrayList<Integer>();
        // One entry per index from first to last row; a missing row in between makes getRow return
        // null and the comparison below throw NullPointerException.
        for (int i = fRowNum; i <= lRowNum; i++) {
            sortedRows.add(i);
        }

        int chainIndex = 0;
        int col = sortChain[chainIndex];

        /* GO BACK over each row looking for sort order problems,
         * one element shorter on each pass.
         */
        if (chainIndex == 0) {
            // Each outer pass bubbles the largest remaining row to the end, e.g. rows 0 to 3 give
            // passes comparing list positions 0-1, 1-2, 2-3, then 0-1, 1-2, then 0-1.
            for (int i = fRowNum; i < lRowNum; i++) {
                for (int j = 0; j < lRowNum - i; j++) {

                    Row o1r = worksheet.getRow(sortedRows.get(j));
                    Row o2r = worksheet.getRow(sortedRows.get(j + 1));
                    // Compares column sortChain[0] of the two rows at list positions j and j+1; a
                    // positive result swaps them, giving ascending order.
                    int cResult = doCompare(o1r.getCell(col), o2r.getCell(col));
                    if (cResult > 0) {
                        int temp = sortedRows.get(j);
                        sortedRows.set(j, sortedRows.get(j + 1));
                        sortedRows.set(j + 1, temp);
                    } else if (cResult == 0) {
                        /* Go to the next thing down the chain...
                         */
                        int nextResult = cResult;
                        // On a tie, the next chain columns are compared in turn until one differs;
                        // e.g. with chain 3,4,5,6, equal columns 3 and 4 and a greater column 5
                        // swap the pair, while a smaller one leaves it.
                        while ((nextResult == 0) && (sortChain.length > (chainIndex + 1))) {
                            chainIndex++;
                            int nextCol = sortChain[chainIndex];
                            nextResult = doCompare(o1r.getCell(nextCol),
                                    o2r.getCell(nextCol));
                            if (nextResult > 0) {
                                int temp = sortedRows.get(j);
                                sortedRows.set(j, sortedRows.get(j + 1));
                                sortedRows.set(j + 1, temp);
                            }
                            if (nextResult == -10) {
                                System.out.println("SORT PROBLEMS, row: " + o1r.toString());
                            }
                        }
                        // Reset so the next pair is compared from the first chain column again.
                        chainIndex = 0;
                    }
                }
            }
        }
        return sortedRows;
    }


    /** Implements a countIf similar to excel's countIf function, mapping each distinct cell value
     * in the range to the indices of the rows that contain it
     * @param sheet - Sheet containing cell range params
     * @param cells - Cell range params
     * @return map of cell value to row indices
     */
    public Map countIf(Sheet sheet, RangeBase cells) {

        Map<String, List<Integer>> counts = new HashMap<String , List<Integer>>();
        for (int i = cells.getFirstRow(); i <= cells.getLastRow(); i++) {
            Row row = sheet.getRow(i);
            if (row != null) {
                Object cellValue = getCellValue(row.getCell(cells.getColumn()));

                String value = null;
                if (cellValue instanceof String) {
                    value = (String)cellValue;
                } else if (cellValue instanceof Double) {
                    Double dv = (Double)cellValue;
                    value = "" + dv;
                }
                if (value != null) {
                    if (!counts.containsKey(value)) {
                        List<Integer> rows = new ArrayList<Integer>();
                        rows.add(i);
                        counts.put(value, rows);
                    } else {
                        List<Integer> rows = counts.get(value);
                        rows.add(i);
                    }
                }
            }
        }
        return counts;
    }


    /** Performs a basic vlookup on a sheet for a specified string match, does not do close match */
    public boolean vLookupFound(Sheet searchSheet, String match, int col) {

        // A null sheet, a null or empty match and a negative column all give false without
        // searching.
        if (searchSheet == null || (match == null || match.isEmpty())) {
            return false;
        }

        int fRowNum = searchSheet.getFirstRowNum();
        int lRowNum = searchSheet.getLastRowNum();

        if (col < 0) {
            return false;
        }

        for (int i = fRowNum; i <= lRowNum; i++) {
            Row row = searchSheet.getRow(i);
            // A missing row ends the search with false, so rows after the first gap are never
            // checked.
            if (row == null) {
                return false;
            }

            Cell c = row.getCell(col);

            if (c != null) {
                Object obj = getCellValue(c);

                if (obj instanceof String) {
                    // Exact, case-sensitive text comparison.
                    if (match.equals(obj)) {
                        System.out.println("found match, type String");
                        return true;
                    }
                } else if (obj instanceof Double) {
                    // Convert string to double
                    Double matchDouble;
                    try {
                        // The match text is parsed for each numeric cell; non-numeric text skips
                        // the cell, so "ABC" can only match String cells.
                        matchDouble = Double.parseDouble(match);
                    } catch (NumberFormatException ex) {
                        continue;
                    }
                    if (matchDouble.equals(obj)) {
                        System.out.println("found match, type Double");
                        return true;
                    }
                } else {
                    // Dates, Booleans and other types are only printed and never match.
                    System.out.println("WHAT IS THE TYPE?" + c.getCellType().name());
                }
            }

        }
        return false;
    }


    /**
     * Row sortOrder[i] of the source becomes row i of the destination, so the destination holds
     * exactly sortOrder.size() rows from index 0. copyRow reuses the source cell styles, so both
     * sheets must be in the given workbook.
     */
    public Sheet sortDataByOrder(Workbook workbook, Sheet srcSheet, Sheet sortedSheet, List<Integer> sortOrder) {

        for (int i = 0; i < sortOrder.size(); i++) {
            Row row = srcSheet.getRow(sortOrder.get(i));
            Row sortedRow = sortedSheet.createRow(i);
            copyRow(workbook, row, sortedRow);
        }

        return sortedSheet;
    }


    /**
     * Removes any row whose chain columns all compare equal to the row directly above it, then
     * shifts later rows up to close the gap, and returns the number removed. E.g. rows A, A, A, B
     * on the chain lose rows 1 and 2, leaving A, B, and return 2.
     */
    public int deleteDuplicateData(Sheet sheet, int[] duplicateChain) {

        int rowsRemoved = 0;
        int fRowNum = sheet.getFirstRowNum();
        int lRowNum = sheet.getLastRowNum();

        System.out.println("f: " + fRowNum + " l: " + lRowNum);
        int chainIndex = 0;
        int col = duplicateChain[chainIndex];

        if (chainIndex == 0) {
            for (int i = fRowNum; i < lRowNum; i++) {
                System.out.println("Checking for dupes with row: " + i);
                for (int ii = i; ii < lRowNum; ii++) {

                    Row row = sheet.getRow(ii);
                    Row nextRow = sheet.getRow(ii + 1);

                    // Gaps left by removals, or rows past the end, are skipped rather than
                    // compared.
                    if (row == null || nextRow == null) {
                        continue;
                    }
                    // With a one-column chain the while loop below never runs, so a match in that
                    // column alone marks a duplicate.
                    int cResult = doCompare(row.getCell(col), nextRow.getCell(col));
                    if (cResult == 0) {
                        // Go to the next thing down the chain...
                        int nextResult = cResult;
                        while ((nextResult == 0) && (duplicateChain.length > (chainIndex + 1))) {
                            chainIndex++;
                            int nextCol = duplicateChain[chainIndex];
                            nextResult = doCompare(row.getCell(nextCol), nextRow.getCell(nextCol));
                        }

                        // A row is removed only when every chain column compares equal. Rows are
                        // only compared with their direct successor, so duplicates must be
                        // adjacent, which the preceding sort provides.
                        if (nextResult == 0) {
                            // No differences found, must be duplicate data in consecutive rows
                            rowsRemoved++;
                            sheet.removeRow(nextRow);
                            // Since row was removed, shift rows
                            lRowNum = sheet.getLastRowNum();
                            // When the removed row was the last one there is nothing below it to
                            // shift.
                            if (ii + 2 <= lRowNum) {
                                sheet.shiftRows(ii + 1 + 1, lRowNum, -1);
                            }
                            // compare row ii again with the row now at ii + 1
                            ii--;
                        }
                    }
                    // Reset so every pair starts from the first chain column.
                    chainIndex = 0;
                }
            }
        }
        return rowsRemoved;
    }


    /**
     * Removes, in place in the caller's list, every row whose entry at col is null, an empty
     * String or a Double equal to 0.0, and returns how many were removed. Other types, such as
     * Dates or Booleans, are always kept. A row list with no entry at col throws
     * IndexOutOfBoundsException to the caller.
     */
    public int deleteRowsWithEmptyCell(List<List<Object>> data, int col) {

        int totalDeletedRows = 0;
        List<Integer> rowsToRemove = new ArrayList<Integer>();

        for (Iterator<List<Object>> iter = data.iterator(); iter.hasNext(); ) {
            List<Object> row = iter.next();
            Object object = row.get(col);
            if (object == null) {
                iter.remove();
                totalDeletedRows++;
                continue;
            } else if (object instanceof String) {
                String value = (String)object;
                if (value == null || value.isEmpty()) {
                    iter.remove();
                    totalDeletedRows++;
                    continue;
                }
            } else if (object instanceof Double) {
                Double value = (Double)object;
                if (value == null || value == 0.0) {
                    iter.remove();
                    totalDeletedRows++;
                    continue;
                }
            }
        }

        return totalDeletedRows;
    }

    /**
     * Creates a new style and font on every call, replacing any style the cell had; run calls it
     * 16 times, 8 headers on each of two sheets.
     */
    private void addBoldStyleToCell(Workbook workbook, Cell cell) {
        CellStyle boldStyle = workbook.createCellStyle();
        Font font = workbook.createFont();
        font.setBold(true);
        boldStyle.setFont(font);
        cell.setCellStyle(boldStyle);
    }


    /**
     * Returns null for a null cell, a Date for date-formatted numbers, a Double for other numbers,
     * and the formula text for formulas. Blank cells fall through to the default branch, so they
     * are logged and also yield an empty string.
     */
    private Object getCellValue(Cell cell) {
        Object cValue = null;

        if (cell != null) {
            switch (cell.getCellType()) {
            case STRING:
                cValue = cell.getStringCellValue();
                break;
            case NUMERIC:
                if (DateUtil.isCellDateFormatted(cell)) {
                    cValue = cell.getDateCellValue();
                } else {
                    cValue = cell.getNumericCellValue();
                }
                break;
            case BOOLEAN:
                cValue = cell.getBooleanCellValue();
                break;
            case FORMULA:
                cValue = cell.getCellFormula();
                break;
            case BLANK:
                cValue = "";
                // falls through to the warning
            default:
                log.warn(executionModel.getUniqueName() + ": ExcelDataTask: found unknown cell type");
                cValue = "";
            }
        }
        return cValue;
    }


    /**
     * The result's sign orders cellA against cellB, with cellA's type choosing the branch. A
     * string compared with a numeric cell catches the IllegalStateException and compares against
     * "", so "abc" against 5 is positive. A number compared with a string cell compares against
     * 0.0, so 5 against "x" gives 1. Formula, blank and other types always return 0, i.e. equal,
     * letting callers fall through to the next chain column. A null cellA throws
     * NullPointerException.
     */
    private int doCompare(Cell cellA, Cell cellB) {
        switch (cellA.getCellType()) {
        case STRING:
            String s1 = cellA.getStringCellValue();
            try {
                String s2 = cellB.getStringCellValue();
                return s1.compareTo(s2);
            } catch (final java.lang.IllegalStateException ex) {

                return s1.compareTo("");
            }
        case NUMERIC:
            if (DateUtil.isCellDateFormatted(cellA)) {
                Date d1 = cellA.getDateCellValue();
                Date d2 = cellB.getDateCellValue();
                return d1.compareTo(d2);
            }
            Double dd1 = cellA.getNumericCellValue();
            try {
                Double dd2 = cellB.getNumericCellValue();
                return dd1.compareTo(dd2);
            } catch (final java.lang.IllegalStateException ex) {

                return dd1.compareTo(0.0);
            }

        case BOOLEAN:
            Boolean b1 = cellA.getBooleanCellValue();
            Boolean b2 = cellB.getBooleanCellValue();
            return b1.compareTo(b2);
        case FORMULA:
            return 0;
        case BLANK:
            log.warn(executionModel.getUniqueName() + ": ExcelDataTask: BLANK in row: " + cellA.getRowIndex() + " col: " + cellA.getColumnIndex());
            return 0;
        default:
            log.warn(executionModel.getUniqueName() + ": ExcelDataTask: DEFAULT in row: " + cellA.getRowIndex() + " col: " + cellA.getColumnIndex());
            return 0;
        }
    }


    /**
     * Copies cells up to the source row's last cell. Each new cell shares the source cell's style,
     * so both rows must belong to the same workbook.
     */
    private void copyRow(Workbook workbook, Row srcRow, Row newRow) {

        // start to copy of row by each cell
        for (int i = 0; i < srcRow.getLastCellNum(); i++) {

            //Grab a copy of the old/new cell
            Cell oldCell = srcRow.getCell(i);
            // A new cell is created even when the source cell is missing, so the copy has a blank
            // cell at that position.
            Cell newCell = newRow.createCell(i);

            // if the old cell is null jump to next cell
            if (oldCell == null) {
                newCell = null;
                continue;
            }

            // apply the old cell's style to the new cell
            newCell.setCellStyle(oldCell.getCellStyle());

            // If there is a cell comment, copy
            if (oldCell.getCellComment() != null) {
                newCell.setCellComment(oldCell.getCellComment());
            }

            // If there is a cell hyperlink, copy
            if (oldCell.getHyperlink() != null) {
                newCell.setHyperlink(oldCell.getHyperlink());
            }

            // Set the cell data type
            newCell.setCellType(oldCell.getCellType());

            // Set the cell data value
            switch (oldCell.getCellType()) {
            case BLANK:
                // POI returns an empty string for a blank cell here.
                newCell.setCellValue(oldCell.getStringCellValue());
                break;
            case BOOLEAN:
                newCell.setCellValue(oldCell.getBooleanCellValue());
                break;
            case ERROR:
                newCell.setCellErrorValue(oldCell.getErrorCellValue());
                break;
            case FORMULA:
                newCell.setCellFormula(oldCell.getCellFormula());
                break;
            case NUMERIC:
                newCell.setCellValue(oldCell.getNumericCellValue());
                break;
            case STRING:
                // The rich string carries formatting runs along with the text.
                newCell.setCellValue(oldCell.getRichStringCellValue());
                break;
            default:
                break;
            }
        }

    }
}
