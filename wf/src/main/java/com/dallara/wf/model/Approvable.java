/*
 * Holds approval data for a submitted item: approval entries, requirements already met, submission
 * time and submitter.
 */
package com.dallara.wf.model;

import com.dallara.wf.ApprovalRequirement;

import java.util.ArrayList;

public class Approvable {

    private static final long serialVersionUID = -8808532839651452394L;

    private ArrayList<ApprovalEntry> approvals = new ArrayList<ApprovalEntry>();
    private ArrayList<ApprovalRequirement> metRequirements = new ArrayList<ApprovalRequirement>();
    private long timeSubmitted;
    private String submittedBy;

}
