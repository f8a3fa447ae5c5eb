package com.dallara.wf.searchreplace.server;

import com.dallara.situate.Acl;
import com.dallara.situate.Attributes;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.situate.PermissionDeniedException;
import com.dallara.situate.Principal;
import com.dallara.situate.log.LogFactory;
import com.dallara.wf.Workflow;
import com.dallara.wf.WorkflowBaseContainer;
import com.dallara.wf.WorkflowContainer;
import com.dallara.wf.WorkflowInstance;
import com.dallara.wf.WorkflowMgr;
import com.dallara.wf.WorkflowMgrImpl;
import com.dallara.wf.dependency.Dependency2;
import com.dallara.wf.dependency.DependencyLookup;
import com.dallara.wf.dependency.DependencyQuery2;
import com.dallara.wf.dependency.DependencyQueryEngine;
import com.dallara.wf.dependency.server.DependencyQueryEngineImpl;
import com.dallara.wf.searchreplace.SearchCriteria;
import com.dallara.wf.searchreplace.SearchEngine;
import com.dallara.wf.searchreplace.SearchReplace;
import com.dallara.wf.searchreplace.SearchResult;
import com.dallara.wf.searchreplace.SearchResults;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.logging.Log;

/**
 * search engine implementation.
 *
 */
public class SearchEngineImpl implements SearchEngine
{

  private static final Log log = LogFactory.getLog(SearchEngineImpl.class);

  private boolean debug;
  WorkflowMgrImpl wm;
  DependencyLookup dl;

  /**
   * constructor
   * @param wm
   * @param dl
   */
  public SearchEngineImpl(WorkflowMgrImpl wm, DependencyLookup dl)
  {
    this.wm = wm;
    this.dl = dl;
  }

  /* (non-Javadoc)
   * @see com.dallara.wf.searchreplace.SearchEngine#searchAndReplace(com.dallara.situate.Principal, com.dallara.wf.searchreplace.SearchReplace)
   */
  @Override
  public SearchResults searchAndReplace(Principal caller, SearchReplace sr)
  {
    return go(caller, sr, true);
  }

  /* (non-Javadoc)
   * @see com.dallara.wf.searchreplace.SearchEngine#search(com.dallara.situate.Principal, com.dallara.wf.searchreplace.SearchReplace)
   */
  @Override
  public SearchResults search(Principal caller, SearchReplace sr)
  {
    return go(caller, sr, false);
  }

  private List<Dependency2> getExpandedDependencies(WorkflowBaseContainer wc)
  {
    DependencyQueryEngineImpl qe = new DependencyQueryEngineImpl(wm);
    qe.setShowWorkflow(false);
    qe.setDebug(debug);
    qe.setLookup(dl);
    // Each expansion builds its own engine, so it leaves the query on the shared engine in go
    // untouched.
    DependencyQuery2 dq = new DependencyQuery2(DependencyQuery2.OBJ_ALL_EXPANDED, "**", DependencyQuery2.LEVEL_OBJECT);
    qe.setQuery(dq);
    qe.queryDependencies(wc);
    return qe.getResults();
  }

  private List<Dependency2> getExpandedDependencies(WorkflowInstance wi)
  {
    DependencyQueryEngineImpl qe = new DependencyQueryEngineImpl(wm);
    qe.setShowWorkflow(false);
    qe.setDebug(debug);
    qe.setLookup(dl);
    // Same as the container overload; this one queries a workflow instance.
    DependencyQuery2 dq = new DependencyQuery2(DependencyQuery2.OBJ_ALL_EXPANDED, "**", DependencyQuery2.LEVEL_OBJECT);
    qe.setQuery(dq);
    qe.queryDependencies(wi);
    return qe.getResults();
  }

  /**
   * Simple class used to hold replacements
   * 
   */
  public static class ReplaceData
  {
    /**
     * variable used to store the total number of replacements in all workflows
     */
    int nReplaced = 0;
  }

  /**
   * checks that the queue matches (ignoring case) and that the group is one
   * of the requested groups; a null queue or null groups match everything
   * @param sr
   * @param queue
   * @param group
   * @return boolean
   */
  public boolean matchesQueueAndGroup(SearchReplace sr, String queue,
    String group)
  {
    // A queue given in sr must match ignoring case, and a null queue in sr accepts any queue.
    // Group names are compared case-sensitively. A null group list accepts every group, while an
    // empty list accepts none.
    if ((sr.getQueue() != null)
      && (!(sr.getQueue().equalsIgnoreCase(queue))))
    {
      return false;
    }
    if (sr.getGroups() == null)
    {
      return true;
    }
    for (String g : sr.getGroups())
    {
      if (g.equals(group))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * find approved
   * @param caller
   * @param sr
   * @return ArrayList
   */
  public ArrayList<WorkflowContainer> findApproved(Principal caller,
    SearchReplace sr)
  {

    // if they specified the approved list, list them, but include
    // only those they can read, as long as they match the criteria
    // in the search replace.

    if (sr.getApprovedList() != null)
    {
      ArrayList<WorkflowContainer> l = new ArrayList<WorkflowContainer>();
      for (String w : sr.getApprovedList())
      {
        // Names that resolve to no workflow are skipped without error. A name listed twice is
        // added twice.
        WorkflowContainer c = wm.getApprovedWorkflow(w);

        if ((c != null)
          && (this.matchesQueueAndGroup(sr, c.getWorkflow().getQueueName(), c
            .getWorkflow().getGroup())))
        {
          try
          {
            // hasPermission signals denial by throwing, so add runs only for workflows the caller
            // may read. Denied entries are dropped silently.
            Acl.hasPermission(caller, c.getWorkflow().getAcl(), "Read", null);
            l.add(c);
          }
          catch (PermissionDeniedException e)
          {
            ;
          }
        }
      }
      return l;
    }

    // if they did not specify approved, but they specified
    // either submitted or unconfirmed, return an empty list...
    if ((sr.getSubmittedList() != null) || (sr.getUnconfirmedList() != null))
    {
      return new ArrayList<WorkflowContainer>();
    }

    // ... otherwise return the full approved list,
    // keeping only those matching the queue and group.

    ArrayList<WorkflowContainer> l = wm.getApprovedListCopy(caller);
    // Entries are removed through the iterator, because removing from the list during a for-each
    // loop would throw ConcurrentModificationException.
    Iterator<WorkflowContainer> i = l.iterator();
    while (i.hasNext())
    {
      WorkflowContainer c = i.next();
      if (!(this.matchesQueueAndGroup(sr, c.getWorkflow().getQueueName(), c
        .getWorkflow().getGroup())))
      {
        i.remove();
      }
    }
    return l;
  }

  /**
   * find submitted
   * @param caller
   * @param sr
   * @return ArrayList
   */
  public ArrayList<WorkflowBaseContainer> findSubmitted(Principal caller,
    SearchReplace sr)
  {

    // if they specified the submitted list, list them, but include
    // only those they can read, as long as they match the criteria
    // in the search replace.

    if (sr.getSubmittedList() != null)
    {
      ArrayList<WorkflowBaseContainer> l = new ArrayList<WorkflowBaseContainer>();
      for (String w : sr.getSubmittedList())
      {
        // Same rules as findApproved: unknown names are skipped, unreadable ones are dropped, and
        // duplicates are kept.
        WorkflowBaseContainer c = wm.getSubmittedWorkflow(w);

        if ((c != null)
          && (this.matchesQueueAndGroup(sr, c.getWorkflow().getQueueName(), c
            .getWorkflow().getGroup())))
        {
          try
          {
            Acl.hasPermission(caller, c.getWorkflow().getAcl(), "Read", null);
            l.add(c);
          }
          catch (PermissionDeniedException e)
          {
            ;
          }
        }
      }
      return l;
    }

    // if they did not specify submitted, but they specified
    // either approved or unconfirmed, return an empty list...
    if ((sr.getApprovedList() != null) || (sr.getUnconfirmedList() != null))
    {
      return new ArrayList<WorkflowBaseContainer>();
    }

    // ... otherwise return the full submitted list,
    // keeping only those matching the queue and group.

    ArrayList<WorkflowBaseContainer> l = wm.getSubmittedListCopy(caller);
    // Entries are removed through the iterator for the same reason as in findApproved.
    Iterator<WorkflowBaseContainer> i = l.iterator();
    while (i.hasNext())
    {
      WorkflowBaseContainer c = i.next();
      if (!(this.matchesQueueAndGroup(sr, c.getWorkflow().getQueueName(), c
        .getWorkflow().getGroup())))
      {
        i.remove();
      }
    }
    return l;
  }

  /**
   * find unconfirmed
   * @param caller
   * @param sr
   * @return ArrayList
   */
  public ArrayList<WorkflowInstance> findUnconfirmed(Principal caller,
    SearchReplace sr)
  {

    // if they specified the unconfirmed list, list them, but include
    // only those they can read, as long as they match the criteria
    // in the search replace.

    if (sr.getUnconfirmedList() != null)
    {
      ArrayList<WorkflowInstance> l = new ArrayList<WorkflowInstance>();
      for (String w : sr.getUnconfirmedList())
      {
        // Same rules as the other finders: unknown names are skipped, unreadable ones are dropped,
        // and duplicates are kept.
        WorkflowInstance c = wm.getUnconfirmedWorkflow(w);

        if ((c != null)
          && (this.matchesQueueAndGroup(sr, c.getWorkflow().getQueueName(), c
            .getWorkflow().getGroup())))
        {
          try
          {
            Acl.hasPermission(caller, c.getWorkflow().getAcl(), "Read", null);
            l.add(c);
          }
          catch (PermissionDeniedException e)
          {
            ;
          }
        }
      }
      return l;
    }

    // if they did not specify unconfirmed, but they specified
    // either approved or submitted, return an empty list...
    if ((sr.getApprovedList() != null) || (sr.getSubmittedList() != null))
    {
      return new ArrayList<WorkflowInstance>();
    }

    // ... otherwise return the full unconfirmed list,
    // keeping only those matching the queue and group.

    ArrayList<WorkflowInstance> l = wm.getUnconfirmedListCopy(caller);
    Iterator<WorkflowInstance> i = l.iterator();
    while (i.hasNext())
    {
      WorkflowInstance c = i.next();
      if (!(this.matchesQueueAndGroup(sr, c.getWorkflow().getQueueName(), c
        .getWorkflow().getGroup())))
      {
        i.remove();
      }
    }
    return l;
  }

  /**
   * go
   * @param caller
   * @param sr
   * @param replace
   * @return SearchResults
   */
  private SearchResults go(Principal caller, SearchReplace sr,
    boolean replace)
  {

    // The flag is re-read on every search and kept in a field, because isFound and
    // getExpandedDependencies read it too, so a change to the property takes effect on the next
    // call.
    debug = wm.getSituateProperties().isDebugEnabled("log_searchreplace");

    // return option bits: 1 = return workflow, 2 = submitted filter,
    // 4 = approved filter, 8 = sysd attributes, 0x10 = applications,
    // 0x20 = matching dependencies, 0x40 = expanded dependencies

    SearchResults results = new SearchResults();
    int nApprovedFound = 0;
    int nApprovedSearched = 0;
    int nSubmittedFound = 0;
    int nSubmittedSearched = 0;

    boolean doApproved = true;
    boolean doSubmitted = true;
    boolean doUnconfirmed = true;

    // One engine serves every workflow and criterion of this call; isFound replaces its query each
    // time and reads the results right after, so the results of one criterion must be used before
    // the next query runs.
    DependencyQueryEngineImpl qe = new DependencyQueryEngineImpl(wm);
    qe.setShowWorkflow(false);
    qe.setDebug(debug);
    qe.setLookup(dl);

    // class used to track replacements
    ReplaceData rd = new ReplaceData();

    // Mask 6 tests bits 2 and 4 together; if neither is set, both approved and submitted workflows
    // are searched. For example, options 0x21 search both, 4 searches approved only, and 6
    // searches both.
    if ((sr.getReturnOptions() & 6) != 0)
    {
      doApproved = ((sr.getReturnOptions() & SearchReplace.RETURN_APPROVED) != 0);
      doSubmitted = ((sr.getReturnOptions() & SearchReplace.RETURN_SUBMITTED) != 0);
      if (debug)
      {
        log.info("SearchReplace: filters were specified, doApproved = " + doApproved
          + ", doSubmitted = " + doSubmitted);
      }
    }

    // unconfirmed workflows are not searched
    doUnconfirmed = false;

    if (doApproved)
    {

      ArrayList<WorkflowContainer> approved = findApproved(caller, sr);

      for (WorkflowContainer c : approved)
      {

        // Counted before matching, so this counts every candidate that passed the list, read and
        // queue/group filters.
        nApprovedSearched++;

        // found starts true, but a result is recorded only if atLeastOne is also set. So with no
        // criteria, no replace actions and no explicit list, nothing is returned. A non-empty
        // explicit list with no criteria returns every listed workflow that is readable and
        // matches the queue and group.
        boolean found = true;
        boolean atLeastOne = false; // was anything tested at all?

        List<Dependency2> deps = null;

        // an explicit approved list counts as something tested
        if (sr.getApprovedList() != null && !sr.getApprovedList().isEmpty())
        {
          atLeastOne = true;
        }

        Workflow w = c.getWorkflow();
        if (debug)
        {
          log.info("SearchReplace: testing approved, id = " + w.getId()
            + ", name = " + w.getName());
        }

        for (SearchCriteria sc : sr.getSearchCriteria())
        {

          atLeastOne = true;

          // only one level of attachments when matching dependencies are returned
          if ((sr.getReturnOptions() & SearchReplace.RETURN_DEPENDENCIES) != 0)
          {
            // This changes the SearchCriteria object held by sr itself, so the level stays 2 for
            // every later workflow and after the search returns.
            sc.setLevel(DependencyQuery2.LEVEL_OBJECT);
          }

          // deps keeps the result of the last criterion evaluated, and that is what gets attached
          // when matching dependencies are returned.
          deps = this.isFound(qe, c, sc, null);
          if (deps == null || deps.isEmpty())
          {
            found = false;
            // A miss does not stop the loop. Later criteria still run and may replace deps, but
            // found stays false.
            continue;
          }
        }

        if (found && !sr.getReplaceActions().isEmpty())
        {
          atLeastOne = true;
          found = true;
          for (SearchCriteria sc : sr.getReplaceActions())
          {
            if ((sr.getReturnOptions() & SearchReplace.RETURN_DEPENDENCIES) != 0)
            {
              sc.setLevel(DependencyQuery2.LEVEL_OBJECT);
            }
            deps = this.isFound(qe, c, sc, rd);
            if (deps == null || deps.isEmpty())
            {
              found = false;
              continue;
            }
          }
        }

        Attributes sda = null;
        if ((sr.getReturnOptions() & SearchReplace.RETURN_APPSTATUS) != 0)
        {
          sda = c.getSysdAttributes();
        }

        // Application entries are built for every searched workflow, but they are kept only if
        // that workflow matches.
        SearchResult[] apps = null;
        if ((sr.getReturnOptions() & SearchReplace.RETURN_APPLICATIONS) != 0)
        {
          WorkflowContainer[] wc = c.getApplications();
          if (wc != null)
          {
            apps = new SearchResult[wc.length];
            for (int i = 0; i < wc.length; i++)
            {
              Workflow wx = wc[i].getWorkflow();
              SearchResult r = new SearchResult(wx.getId(), wx.getName(),
                WorkflowMgr.QSTATUS_APPROVED,
                (sr.getReturnOptions() & SearchReplace.RETURN_ENTIRE_WORKFLOW) != 0 ? wx
                  : null);
              // Aux data is attached only when the full workflow is not, so each application entry
              // carries one or the other.
              if ((sr.getReturnOptions() & SearchReplace.RETURN_ENTIRE_WORKFLOW) == 0)
              {
                r.setAuxData(wc[i].getWorkflow().getAuxData());
              }
              if ((sr.getReturnOptions() & SearchReplace.RETURN_DETAIL_EXPANDED) != 0)
              {
                r.setExpandedDependencies(getExpandedDependencies(wc[i]));
              }
              apps[i] = r;
            }
          }
        }

        if (atLeastOne && found)
        {
          nApprovedFound++;

          // The third argument is 1 for approved results; submitted results below use 0.
          SearchResult r = new SearchResult(w.getId(), w.getName(),
            WorkflowMgr.QSTATUS_APPROVED,
            (sr.getReturnOptions() & SearchReplace.RETURN_ENTIRE_WORKFLOW) != 0 ? w : null);
          
          if (sda != null)
          {
            r.setSysdAttributes(sda);
          }
          if (apps != null)
          {
            r.setApplications(apps);
          }
          if ((sr.getReturnOptions() & SearchReplace.RETURN_DEPENDENCIES) != 0)
          {
            r.setDependencies(deps);
          }
          if ((sr.getReturnOptions() & SearchReplace.RETURN_DETAIL_EXPANDED) != 0)
          {
            r.setExpandedDependencies(getExpandedDependencies(c));
          }
          results.addResult(r);
        }
      }
    }

    if (doSubmitted)
    {

      ArrayList<WorkflowBaseContainer> submitted = findSubmitted(caller, sr);

      for (WorkflowBaseContainer w : submitted)
      {

        nSubmittedSearched++;

        boolean found = true;
        List<Dependency2> deps = null;

        // an explicit submitted list counts as something tested
        boolean atLeastOne = false;

        
        // Only a non-empty submitted list sets atLeastOne; a present but empty list does not.
        if (sr.getSubmittedList() != null
          && !sr.getSubmittedList().isEmpty())
        {
          atLeastOne = true;
        }

        if (debug)
        {
          log.info("SearchReplace: testing submitted, id = "
            + w.getWorkflow().getId() + ", name = " + w.getWorkflow().getName());
        }

        for (SearchCriteria sc : sr.getSearchCriteria())
        {

          atLeastOne = true;

          // only one level of attachments when matching dependencies are returned
          if ((sr.getReturnOptions() & SearchReplace.RETURN_DEPENDENCIES) != 0)
          {
            sc.setLevel(DependencyQuery2.LEVEL_OBJECT);
          }

          // As in the approved branch, deps holds the result of the last criterion evaluated.
          deps = this.isFound(qe, w, sc, null);
          if (deps == null || deps.isEmpty())
          {
            found = false;
            continue;
          }
        }

        if (found && !sr.getReplaceActions().isEmpty())
        {
          atLeastOne = true;
          found = true;
          for (SearchCriteria sc : sr.getReplaceActions())
          {
            
            // only one level when matching dependencies are returned
            if ((sr.getReturnOptions() & SearchReplace.RETURN_DEPENDENCIES) != 0)
            {
              sc.setLevel(DependencyQuery2.LEVEL_OBJECT);
            }
            deps = this.isFound(qe, w, sc, rd);
            if (deps == null || deps.isEmpty())
            {
              found = false;
              continue;
            }
          }
        }

        if (atLeastOne && found)
        {
          nSubmittedFound++;

          // Submitted results carry 0 where approved results carry 1.
          SearchResult r = new SearchResult(w.getWorkflow().getId(), w
            .getWorkflow().getName(), WorkflowMgr.QSTATUS_SUBMITTED,
            (sr.getReturnOptions() & SearchReplace.RETURN_ENTIRE_WORKFLOW) != 0 ? w
              .getWorkflow()
              : null);
          
          if ((sr.getReturnOptions() & SearchReplace.RETURN_DEPENDENCIES) != 0)
          {
            r.setDependencies(deps);
          }
          if ((sr.getReturnOptions() & SearchReplace.RETURN_DETAIL_EXPANDED) != 0)
          {
            r.setExpandedDependencies(getExpandedDependencies(w));
          }
          results.addResult(r);
        }
      }
    }

    if (doUnconfirmed)
    {

      ArrayList<WorkflowInstance> unconfirmed = findUnconfirmed(caller, sr);

      for (WorkflowInstance w : unconfirmed)
      {

        nSubmittedSearched++;

        boolean found = true;
        List<Dependency2> deps = null;

        // an explicit submitted list counts as something tested
        boolean atLeastOne = false;

        if (sr.getSubmittedList() != null
          && !sr.getSubmittedList().isEmpty())
        {
          atLeastOne = true;
        }

        if (debug)
        {
          log.info("SearchReplace: testing submitted, id = "
            + w.getWorkflow().getId() + ", name = " + w.getWorkflow().getName());
        }

        for (SearchCriteria sc : sr.getSearchCriteria())
        {

          atLeastOne = true;

          // only one level of attachments when matching dependencies are returned
          if ((sr.getReturnOptions() & SearchReplace.RETURN_DEPENDENCIES) != 0)
          {
            sc.setLevel(DependencyQuery2.LEVEL_OBJECT);
          }

          deps = this.isFound(qe, w, sc, null);
          if (deps == null || deps.isEmpty())
          {
            found = false;
            continue;
          }
        }

        if (found && !sr.getReplaceActions().isEmpty())
        {
          atLeastOne = true;
          found = true;
          for (SearchCriteria sc : sr.getReplaceActions())
          {

            // only one level when matching dependencies are returned
            if ((sr.getReturnOptions() & SearchReplace.RETURN_DEPENDENCIES) != 0)
            {
              sc.setLevel(DependencyQuery2.LEVEL_OBJECT);
            }
            deps = this.isFound(qe, w, sc, rd);
            if (deps == null || deps.isEmpty())
            {
              found = false;
              continue;
            }
          }
        }

        if (atLeastOne && found)
        {
          nSubmittedFound++;

          // Here the third argument is the instance's own queue state rather than a fixed value.
          SearchResult r = new SearchResult(w.getWorkflow().getId(), w
            .getWorkflow().getName(), w.getQueueState(),
            (sr.getReturnOptions() & SearchReplace.RETURN_ENTIRE_WORKFLOW) != 0 ? w
              .getWorkflow() : null);
          
          if ((sr.getReturnOptions() & SearchReplace.RETURN_DEPENDENCIES) != 0)
          {
            r.setDependencies(deps);
          }
          if ((sr.getReturnOptions() & SearchReplace.RETURN_DETAIL_EXPANDED) != 0)
          {
            r.setExpandedDependencies(getExpandedDependencies(w));
          }
          results.addResult(r);
        }
      }
    }

    // Workflows found in the unconfirmed branch count toward the submitted counters.
    results.setSearchStats(nApprovedFound, nApprovedSearched,
      nSubmittedFound, nSubmittedSearched, rd.nReplaced);

    return results;
  }

  /**
   * Runs the criteria as a dependency query against the workflow and
   * returns the matching dependencies. rd is not used; no replacements
   * are made.
   */
  protected List<Dependency2> isFound(DependencyQueryEngine qe,
    WorkflowBaseContainer wc, SearchCriteria sc, SearchEngineImpl.ReplaceData rd)
  {

    if (debug)
    {
      try
      {
        log.info("SearchReplace: isFound(): testing workflow = "
          + wc.getWorkflow().getId()
          + "/"
          + wc.getWorkflow().getName()
          + ", sc = "
          + JSONUtils.convertToJSON(0, null, sc));
      }
      catch (NoJSONMappingException ex)
      {
        // A criterion that cannot be turned into JSON is logged at SEVERE, and the query still
        // runs, so debug logging never stops a search.
        Logger.getLogger(SearchEngineImpl.class.getName()).log(Level.SEVERE,
          null, ex);
      }
    }

    // Setting the query replaces the one left from the previous criterion, so the results reflect
    // this criterion only.
    qe.setQuery(sc);
    qe.queryDependencies(wc);

    if (debug)
    {
      log.info("SearchReplace: isFound(): will return " + qe.getResults());
    }

    return qe.getResults();
  }

  /**
   * Runs the criteria as a dependency query against the workflow instance
   * and returns the matching dependencies. rd is not used; no replacements
   * are made.
   */
  protected List<Dependency2> isFound(DependencyQueryEngine qe,
    WorkflowInstance wi, SearchCriteria sc, SearchEngineImpl.ReplaceData rd)
  {

    if (debug)
    {
      try
      {
        log.info("SearchReplace: isFound(): testing workflow = "
          + wi.getWorkflow().getId()
          + "/"
          + wi.getWorkflow().getName()
          + ", sc = "
          + JSONUtils.convertToJSON(0, null, sc));
      }
      catch (NoJSONMappingException ex)
      {
        Logger.getLogger(SearchEngineImpl.class.getName()).log(Level.SEVERE,
          null, ex);
      }
    }

    // Same sequence as the container overload; the query replaces the previous one before the
    // instance is queried.
    qe.setQuery(sc);
    qe.queryDependencies(wi);

    if (debug)
    {
      log.info("SearchReplace: isFound(): will return " + qe.getResults());
    }

    return qe.getResults();
  }

}

/* end of file */
