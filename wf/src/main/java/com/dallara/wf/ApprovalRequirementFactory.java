/*
 * Turns asset references into approval requirements, one per asset, each covering the Execute and
 * Read operations.
 */
package com.dallara.wf;

import com.dallara.situate.AnnotatedString;
import com.dallara.situate.AnnotatedStringException;
import com.dallara.wf.approval.ApprovalType;

import java.util.List;

/**
 * Build various ApprovalRequirement objects
 */
public class ApprovalRequirementFactory {

    public static ApprovalRequirement buildForAsset(String asset) {
        AnnotatedString as = new AnnotatedString();
        try {
            // A parse failure is ignored, and whatever getValue then returns is used.
            as.setString(asset);
        } catch (AnnotatedStringException ignored) {
        }
        
        String value = as.getValue();
        // A value containing "<?" or "${" yields a POLICY requirement named "APA" instead of one
        // named after the asset; any other value becomes an ASSET requirement with the value as
        // its name.
        if (value.contains("<?") || value.contains("${")) {
            return new ApprovalRequirement(ApprovalType.POLICY, "APA", new String [] {"Execute", "Read"});
        } else {
            return new ApprovalRequirement(ApprovalType.ASSET, as.getValue(), new String [] {"Execute", "Read"});
        }
    }

    public static void buildForAssetList(List<ApprovalRequirement> ar, List<String> assets) {
        new AnnotatedString();
        // Appends to the caller's list in asset order and leaves existing entries in place.
        for(String x : assets) {
            ar.add(ApprovalRequirementFactory.buildForAsset(x));
        }
    }

}
