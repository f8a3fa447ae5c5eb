/*
 * Exposes workflow-manager administration as a directory domain called "workflowMgrAdmin". It
 * registers itself with the initial directory when it is built and keeps that directory's change
 * helper. Reads report the timer-queue pause state, the root log4j level and the default time
 * zone. The execute method handles four commands on the domain root: pause, getQueueNames,
 * getZoneInfo and setLogLevel. Only pause and setLogLevel (when given a level) change state, and
 * both then publish a modify notification through sendNotify.
 */
package com.dallara.wf;

import com.dallara.situate.Acl;
import com.dallara.situate.Attributes;
import com.dallara.situate.AuditLogger;
import com.dallara.situate.DirNameEntry;
import com.dallara.situate.DirectoryChangeHelper;
import com.dallara.situate.DirectoryEnumeration;
import com.dallara.situate.DirectoryException;
import com.dallara.situate.DirectoryObject;
import com.dallara.situate.NotImplementedException;
import com.dallara.situate.Principal;
import com.dallara.situate.SearchHelper;
import com.dallara.situate.SituateFactory;
import com.dallara.situate.log.LogFactory;
import com.dallara.wf.io.WorkflowQueueList;

import java.util.TimeZone;

import org.apache.commons.logging.Log;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;

/**
 * Implements the admin DirectorySPI.
 */
public class WorkflowMgrAdminImpl implements WorkflowMgrAdmin
   {
      private final static Log log =
         LogFactory.getLog(WorkflowMgrAdminImpl.class);
      /**
       * Java initializes fields in textual order, so federate runs before the constructor body,
       * and domainId is set before workflowChangeHelper below asks for a helper with it.
       */
      private final String domainId =
         SituateFactory.getInstance().getInitialDirectory().
          federate(this, "workflowMgrAdmin", true);
      private final DirectoryChangeHelper workflowChangeHelper =
         SituateFactory.getInstance().getInitialDirectory().
          getChangeHelper(domainId);
      private final WorkflowMgr workflowMgr;
      private final AuditLogger audit;

      public WorkflowMgrAdminImpl(WorkflowMgr workflowMgr,
                                  AuditLogger auditLogger)
         {
            this.workflowMgr = workflowMgr;
            audit = auditLogger;
         }

      //SPI method
      public DirectoryObject resolve(Principal caller, 
                                     DirectoryObject dirObject, 
                                     DirNameEntry dirNameEntry) 
         throws DirectoryException
         {
            // No check is made on the id: whatever the entry's id attribute holds, such as
            // "timerQueueState", becomes the object id in this domain.
            String id = dirNameEntry.getStringAttribute("id");
            return (new DirectoryObject(domainId, id));
         }

      //SPI method
      public void search(Principal caller, SearchHelper searchHelper, 
                         DirectoryObject dirObject, DirNameEntry dirNameEntry, 
                         DirectoryEnumeration dirEnum) throws DirectoryException
         {
            // Whatever the search helper asks for, exactly one entry is appended, and the pause
            // state is carried in the name, for example state="true".
            boolean workflowTimerQueuePaused =
               workflowMgr.isPauseTimerQueue();
            DirNameEntry dn = DirNameEntry.createFromString(
               "workflowMgrAdmin:id=\"timerQueueState\",state=\"" +
               Boolean.toString(workflowTimerQueuePaused) + "\"");
            int logLevel =
               LogManager.getRootLogger().getLevel().toInt();
            // Only loglevel is attached here, while getAttributes also adds timeZone.
            Attributes a = new Attributes();
            a.setAttribute("loglevel", logLevel);
            dirEnum.append(dn, a, getAcl(caller, dirObject));
         }

      //SPI method
      public Attributes getAttributes(Principal caller, DirectoryObject dirObject)
         throws DirectoryException
         {
            int logLevel =
               LogManager.getRootLogger().getLevel().toInt();
            Attributes attrs = new Attributes();
            attrs.setAttribute("loglevel", logLevel);
            // Gives the JVM default zone ID, for example "UTC".
            attrs.setAttribute("timeZone",
                               TimeZone.getDefault().getID());
            return (attrs);
         }

      //SPI method
      public Acl getAcl(Principal caller, DirectoryObject dirObject)
         throws DirectoryException
         {
            return (null);
         }

      //SPI method
      public Object execute(Principal caller, DirectoryObject dirObject, 
                             String operation, Object[] args) throws Exception
         {
            // Commands run only on the domain root, meaning an object with no id; an object with
            // an id gets null back and nothing happens.
            if (dirObject.getObjectId() == null)
            {
               if ("pause".equals(operation))
               {
                  boolean pause = true;
                  // args must have at least two elements. A null entry falls back to pause=true
                  // and queue "Main", so {Boolean.FALSE, null} resumes "Main".
                  if (args[0] != null)
                  {
                     pause = ((Boolean)args[0]).booleanValue();
                  }
                  String q = "Main";
                  if (args[1] != null)
                  {
                     q = (String)args[1];
                  }
                  if (log.isDebugEnabled())
                  {
                     log.debug("Setting workflow time queue to pause: " + pause);
                  }
                  // The queue is paused before sendNotify because the notification reads
                  // isPauseTimerQueue and must carry the new state.
                  workflowMgr.pauseTimerQueue(caller, q, pause);
                  sendNotify(caller, dirObject);

                  String desc = "Setting workflow execution queue to paused";
                  if (!pause)
                  {
                     desc = "Setting workflow execution queue to resume";
                  }
                  // The boolean argument is !pause, so a resume passes true and a pause passes
                  // false.
                  audit.log(
                     2, null, null, null, null, null,
                     "WorkflowMgrAdmin",
                     caller.getSituateUser().getName(),
                     AuditLogger.KEYS_WORKFLOWMGRADMIN,
                     new String[] { "pause" },
                     !pause, desc, null,
                     null);

                  // An Integer 0 is returned for a finished pause, and the same value is returned
                  // by setLogLevel.
                  return (new Integer(0));
               }
               if ("getQueueNames".equals(operation))
               {
                  return (WorkflowQueueList.getQueueNames());
               }
               if ("getZoneInfo".equals(operation))
               {
                  return (workflowMgr.getZoneInfo());
               }
               if ("setLogLevel".equals(operation))
               {
                  // A null level leaves logging unchanged and sends no notification, but 0 is
                  // still returned.
                  if (args[0] != null)
                  {
                     int level = ((Integer)args[0]).intValue();
                     // Level.toLevel(int) returns DEBUG for an int that matches no log4j level.
                     workflowMgr.setLogLevel(Level.toLevel(level));
                     sendNotify(caller, dirObject);
                  }

                  return (new Integer(0));
               }

               // An unknown command name is logged and then rejected by throwing
               // NotImplementedException.
               log.warn ("Invalid directory operation called: " + operation);
               throw new NotImplementedException();
            }

            return (null);
         }

      private void sendNotify(Principal caller, DirectoryObject dirObject)
         {
            // With no change helper there is nothing to notify through, so the method returns
            // quietly.
            if (workflowChangeHelper == null)
            {
               return;
            }

            Attributes a;
            try
            {
               // If the attributes cannot be read, an empty set is sent, so the notification still
               // goes out.
               a = getAttributes(caller, dirObject);
            }
            catch (DirectoryException ex)
            {
               a = new Attributes();
            }

            DirNameEntry dn = null;
            try
            {
               // The name uses the same format as in search, so listeners see the same key that a
               // search returns.
               dn = DirNameEntry.createFromString(
                    "workflowMgrAdmin:id=\"timerQueueState\",state=\"" +
                    Boolean.toString(workflowMgr.isPauseTimerQueue()) + "\"");
            }
            catch (DirectoryException ex)
            {
               log.warn ("Unable to send notify on timerQueueState");
            }
            // A null third argument is passed to notifyDirectoryModify, and dn is still null here
            // if it could not be built above.
            workflowChangeHelper.notifyDirectoryModify(dn, a, null);
         }
   }
