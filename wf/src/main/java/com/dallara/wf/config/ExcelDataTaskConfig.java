/*
 * Holds the paths of three workbooks for an Excel data task: an input, an output and a reseller
 * workbook. Each starts at a preset sample location, and the first two can be changed through
 * setters. isConfigured always answers true, so the preset values are accepted without checks. The
 * JSON methods write and read the same three keys after the superclass's own fields, so a round
 * trip restores every path.
 */
package com.dallara.wf.config;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.wf.WorkflowConfigObject;

public class ExcelDataTaskConfig extends WorkflowConfigObject{
    private static final long serialVersionUID = 353752441521244149L;
    /**
     * Preset input path; decodeJSON replaces it with whatever the "workbook" key holds.
     */
    private String workbook = "/data/test/customers/sample/test_LineDetails_6.xlsx";
    private String workbookOut = "/data/test/customers/sample/test_linedetails_6_out.xlsx";
    private String resellerWorkfbook = "/data/test/customers/sample/Reseller_Contract_Re-12-2-2019.xlsx";

    public ExcelDataTaskConfig(){
    }
    @Override
    public boolean isConfigured(){
        return true;
    }

    /**
     * @return the workbook
     */
    public String getWorkbook() {
        return workbook;
    }

    /**
     * @param workbook the workbook to set
     */
    public void setWorkbook(String workbook) {
        this.workbook = workbook;
    }

    /**
     * @return the workbookOut
     */
    public String getWorkbookOut() {
        return workbookOut;
    }

    /**
     * @param workbookOut the workbookOut to set
     */
    public void setWorkbookOut(String workbookOut) {
        this.workbookOut = workbookOut;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // A shallow copy is enough here because every field of this class is an immutable String.
        ExcelDataTaskConfig rc = (ExcelDataTaskConfig) super.clone();
        return rc;
    }

    @Override
    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException {
        // The object is opened here and super.encodeJSON adds the inherited fields inside it,
        // before this class's three keys are appended and the object is closed.
        b.startObject();

        return super.encodeJSON(b).append("workbook", workbook).append("workbookOut", workbookOut)
            .append("resellerWorkbook", resellerWorkfbook).endObject();
    }

    @Override
    public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb) throws JSONException {
        super.decodeJSON(jb);
        workbook = jb.readString("workbook");
        workbookOut = jb.readString("workbookOut");
        resellerWorkfbook = jb.readString("resellerWorkbook");
        return jb;
    }
}
