package com.dallara.wf;

import com.dallara.situate.DirectorySPI;

/**
 * Defines the WorkflowMgr admin SPI used to send notify messages about
 * changes to the pausing of the time queue manually.
 */
public interface WorkflowMgrAdmin extends DirectorySPI
   {
   }
