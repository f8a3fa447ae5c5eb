/*
 * Contract for posting settle-value entries for one account over a processing window, either for
 * all of its trades or for a single trade.
 */
package com.dallara.wf.senex.settlevalue;

import com.dallara.situate.wf.WorkflowException;
import com.dallara.wf.senex.Session;

import java.util.Date;

public interface SettleValueEngine
{
   public void settleValue(Session ssn, int accountID, 
                           Date lastProcessTime, Date curProcessTime)
      throws WorkflowException;

   public void settleValueForTrade(Session ssn, int accountID, 
                                   String trade,
                                   Date lastProcessTime, Date curProcessTime)
      throws WorkflowException;
}
