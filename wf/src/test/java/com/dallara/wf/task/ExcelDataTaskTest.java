/*
 * Tests ExcelDataTaskImpl, which reads two workbooks from fixed paths under the install directory
 * and writes the workbook named in its config. testWorkbooks first deletes both inputs and expects
 * the task to fail. It then builds the two inputs with lineDetails and reseller and runs the task
 * again. Finally it opens the output and checks the sheet order, the de-duplicated contract list
 * and the one contract missing from the reseller workbook. The input files are deleted at the end
 * because they sit in the install tree, not in the temporary folder.
 */
package com.dallara.wf.task;

import com.dallara.wf.TaskStatus;
import com.dallara.wf.WfServerRunner;
import com.dallara.wf.Workflow;
import com.dallara.wf.WorkflowInstance;
import com.dallara.wf.config.ExcelDataTaskConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

import static com.dallara.wf.task.WfEngine.*;
import static org.junit.Assert.assertEquals;

/**
 * ExcelData reads its two fixed workbooks from <install>/demo/testdata, reshapes the LineDetails
 * sheet into a de-duplicated contract list and writes workbookOut.
 */
@RunWith(WfServerRunner.class)
public class ExcelDataTaskTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** LineDetails: rows 0-5 are headers; data rows from 6 with 37 cells, contract number in cell 26. */
    static void lineDetails(File f, String[][] contracts) throws Exception {
        try (Workbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(f)) {
            Sheet s = wb.createSheet("LineDetails");
            for (int r = 0; r < 6; r++)
                s.createRow(r).createCell(0).setCellValue("header " + r);
            int r = 6;
            for (String[] c : contracts) {
                Row row = s.createRow(r++);
                // Every one of the 37 cells gets placeholder text before cells 13 and 26 are
                // overwritten.
                for (int i = 0; i < 37; i++)
                    row.createCell(i).setCellValue("c" + i);
                row.getCell(13).setCellValue(c[0]);   // end customer name
                row.getCell(26).setCellValue(c[1]);   // contract number
            }
            wb.write(out);
        }
    }

    /**
     * Lists only K-1 (cell 4 of the Contracts sheet), so K-2 is the contract the task should
     * report as new.
     */
    static void reseller(File f) throws Exception {
        try (Workbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(f)) {
            wb.createSheet("Contracts").createRow(0).createCell(4).setCellValue("K-1");
            wb.write(out);
        }
    }

    /**
     * Only the output path is configurable; the task finds its inputs at the fixed demo/testdata
     * paths.
     */
    Workflow excel(File out) {
        Workflow w = workflow("excel");
        ExcelDataTaskConfig c = new ExcelDataTaskConfig();
        c.setWorkbookOut(out.getAbsolutePath());
        task(w, "excel", ExcelDataTaskImpl.class, c);
        chain(w, "excel");
        return w;
    }

    @Test
    public void testWorkbooks() throws Exception {
        File demo = new File(installPath(), "demo/testdata");
        File in = new File(demo, "test_LineDetails_6.xlsx");
        File res = new File(demo, "Reseller_Contract_Re-12-2-2019.xlsx");
        File out = new File(tmp.getRoot(), "out.xlsx");

        // without its input workbooks the task fails
        in.delete();
        res.delete();
        WorkflowInstance wi = run(excel(out));
        assertEquals(TaskStatus.FAILED, status(wi, "excel"));

        // The directory may not exist yet on a fresh install.
        demo.mkdirs();
        // Acme/K-2 appears twice and Beta/K-1 once, so a de-duplicated list has two entries.
        lineDetails(in, new String[][] { { "Acme", "K-2" }, { "Beta", "K-1" }, { "Acme", "K-2" } });
        reseller(res);
        wi = run(excel(out));
        assertEquals(TaskStatus.COMPLETE, status(wi, "excel"));
        try (Workbook wb = WorkbookFactory.create(out)) {
            List<String> names = new ArrayList<>();
            for (Sheet s : wb)
                names.add(s.getSheetName());
            // The task keeps the input sheet and adds the two lists after it, in this order.
            assertEquals(Arrays.asList("LineDetails", "ccwrContractListSheet", "New_Contract_List"), names);
            Sheet list = wb.getSheet("ccwrContractListSheet");
            assertEquals("Contract Number", list.getRow(0).getCell(4).getStringCellValue());
            TreeSet<String> contracts = new TreeSet<>();
            // Row 0 holds the headers; the key joins cell 4 (contract) and cell 3 (customer), and
            // the TreeSet sorts the keys so the order of the written rows does not matter.
            for (int r = 1; r <= list.getLastRowNum(); r++)
                contracts.add(list.getRow(r).getCell(4).getStringCellValue() + "/" + list.getRow(r).getCell(3).getStringCellValue());
            assertEquals("[K-1/Beta, K-2/Acme]", contracts.toString());
            // only the contract that the reseller workbook lacks is new
            Sheet added = wb.getSheet("New_Contract_List");
            // Last row index 1 means a header row plus exactly one data row.
            assertEquals(1, added.getLastRowNum());
            assertEquals("K-2", added.getRow(1).getCell(4).getStringCellValue());
        }
        // Removes the inputs from the install tree so other runs start without them.
        in.delete();
        res.delete();
    }
}
