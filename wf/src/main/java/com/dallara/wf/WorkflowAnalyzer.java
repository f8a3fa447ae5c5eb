package com.dallara.wf;

import com.dallara.situate.DirectorySPI;

/**
 * The "workflowAnalyzer" directory provider: answers getDailyRuntimes, getMonthlyRuntimes and
 * getYearlyRuntimes through execute.
 */
public interface WorkflowAnalyzer extends DirectorySPI {
}
