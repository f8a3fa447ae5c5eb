/*
 * Wraps a WorkflowContainer and looks up a named application through it. The lookup returns a new
 * App around the found container, or null when the container has none by that name.
 */
package com.dallara.wf.var.api;

import com.dallara.situate.Principal;
import com.dallara.situate.log.LogFactory;
import com.dallara.wf.WorkflowContainer;

import org.apache.commons.logging.Log;

public class Sys 
{
   private final Log log = LogFactory.getLog(Sys.class);

   private final WorkflowContainer wc;

   /**
    * Class ID flag.
    */
   public final static int objectID = 20017;

   public Sys(WorkflowContainer wc)
   {
      this.wc = wc;
   }

   public App getApplication(Principal p, String name) 
   {
      WorkflowContainer w = wc.getApplication(name);
      // A missing application yields null rather than an App wrapper.
      if (w == null)
         return null;
      return new App(w);
   }
}
