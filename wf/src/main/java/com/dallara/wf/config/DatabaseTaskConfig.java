/*
 * Holds the settings of a workflow task that runs a query or an update against a named database
 * endpoint, and fits them into the workflow config framework. encodeJSON and decodeJSON write and
 * read the same keys, with the superclass handling its own fields inside the same JSON object. On
 * top of whatever the superclass reports, the dependency methods here look only at the endpoint
 * name, under DependencyQuery2.OBJ_ENDPOINT. equals, hashCode, clone and getDifferences compare or
 * carry the field values so that edited copies can be checked and diffed.
 */
package com.dallara.wf.config;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.wf.Dependency;
import com.dallara.wf.DependencyQuery;
import com.dallara.wf.Difference;
import com.dallara.wf.WorkflowConfigObject;
import com.dallara.wf.dependency.DependencyQuery2;
import com.dallara.wf.dependency.DependencyQueryEngine;
import com.dallara.wf.dependency.ReplaceSession;

import java.util.List;
import java.util.Objects;

public class DatabaseTaskConfig extends WorkflowConfigObject
{

  /** A query for a database. */
  public static final int TYPE_QUERY = 1;

  /** An update for a database. */
  public static final int TYPE_UPDATE = 2;

  /**
   * Name of the database endpoint; the only field this class matches in queryDependencies and
   * findDependencies and rewrites in replace.
   */
  private String endpoint = null;
  /**
   * Expected to be TYPE_QUERY or TYPE_UPDATE, though setType stores any int as given.
   */
  private int type = TYPE_QUERY;
  private String objReference = null;
  private String query = null;
  private boolean javascriptObjects = false;
  /**
   * The setter raises values under 60 to 60, but this default and any value read by decodeJSON are
   * stored as they are.
   */
  private int queryTimeout = 300;
  private static final long serialVersionUID = 5772337065496379030L;

  @Override
  public JSONUtils.JBuilder encodeJSON(final JSONUtils.JBuilder b) throws NoJSONMappingException
  {
    // The object is opened before the superclass writes its fields, so both sets of keys end up in
    // one JSON object that endObject closes.
    b.startObject();
    super.encodeJSON(b);
    return b.append("endpoint", endpoint)
      .append("type", type)
      .append("objReference", objReference)
      .append("query", query)
      .append("queryTimeout", queryTimeout)
      .append("javascriptObjects", javascriptObjects)
      .endObject();
  }

  @Override
  public JSONUtils.JReader decodeJSON(final JSONUtils.JReader jb) throws JSONException
  {
    // Superclass fields are read first; each key read here must match the name encodeJSON writes.
    super.decodeJSON(jb);
    endpoint = jb.readString("endpoint");
    type = jb.readInt("type");
    objReference = jb.readString("objReference");
    type = jb.readInt("type");
    query = jb.readString("query");
    queryTimeout = jb.readInt("queryTimeout");
    javascriptObjects = jb.readBoolean("javascriptObjects");
    return jb;
  }

  @Override
  public int hashCode()
  {
    // Folds each field in with the usual multiply-by-37 step, using Objects.hashCode so null
    // strings add 0 instead of throwing.
    int hash = 7;
    hash = 37 * hash + Objects.hashCode(this.endpoint);
    hash = 37 * hash + this.type;
    hash = 37 * hash + Objects.hashCode(this.objReference);
    hash = 37 * hash + Objects.hashCode(this.query);
    hash = 37 * hash + this.queryTimeout;
    return hash;
  }

  /**
   * Checks if the given object is equal to this one.
   *
   * @param obj Object to compare
   * @return True if equal else false
   */
  @Override
  public boolean equals(final Object obj)
  {
    if (this == obj)
    {
      return true;
    }
    if (obj == null)
    {
      return false;
    }
    // Exact class comparison, so an instance of a subclass is never equal to a plain
    // DatabaseTaskConfig.
    if (getClass() != obj.getClass())
    {
      return false;
    }
    if (!super.equals(obj))
    {
      return false;
    }
    final DatabaseTaskConfig other = (DatabaseTaskConfig) obj;
    if (this.type != other.type)
    {
      return false;
    }
    if (this.queryTimeout != other.queryTimeout)
    {
      return false;
    }
    if (!Objects.equals(this.endpoint, other.endpoint))
    {
      return false;
    }
    if (!Objects.equals(this.objReference, other.objReference))
    {
      return false;
    }
    if (!Objects.equals(this.query, other.query))
    {
      return false;
    }
    return true;
  }

  /**
   * @return the endpoint
   */
  public String getEndpoint()
  {
    return endpoint;
  }

  /**
   * @param endpoint the endpoint to set
   */
  public void setEndpoint(final String endpoint)
  {
    this.endpoint = endpoint;
  }

  /**
   * @return the type
   */
  public int getType()
  {
    return type;
  }

  /**
   * @param type the type to set
   */
  public void setType(int type)
  {
    this.type = type;
  }

  /**
   * @return the objReference
   */
  public String getObjReference()
  {
    return objReference;
  }

  /**
   * @param objReference the objReference to set
   */
  public void setObjReference(String objReference)
  {
    this.objReference = objReference;
  }

  /**
   * @return the query
   */
  public String getQuery()
  {
    return query;
  }

  /**
   * @param query the query to set
   */
  public void setQuery(String query)
  {
    this.query = query;
  }

  /**
   * @return the queryTimeout
   */
  public int getQueryTimeout()
  {
    return queryTimeout;
  }

  /**
   * @param queryTimeout the queryTimeout to set; values below 60 are raised to 60
   */
  public void setQueryTimeout(int queryTimeout)
  {
    // For example, 30 is stored as 60, while 120 is stored as 120.
    if (queryTimeout < 60)
    {
      this.queryTimeout = 60;
    }
    else
    {
      this.queryTimeout = queryTimeout;
    }
  }

  @Override
  public void queryDependencies(DependencyQueryEngine e)
  {
    super.queryDependencies(e);
    // Reports the endpoint name to the engine under the endpoint object type, after the superclass
    // has reported its own references.
    e.testMatch(DependencyQuery2.OBJ_ENDPOINT, endpoint);
  }

  @Override
  public void replace(ReplaceSession e)
  {
    super.replace(e);
    // The string returned by the session replaces the endpoint name, so a rename applied through
    // the session reaches this task.
    endpoint = e.replaceString(DependencyQuery2.OBJ_ENDPOINT, endpoint);
  }

  public boolean isJavascriptObjects()
  {
    return javascriptObjects;
  }

  public void setJavascriptObjects(boolean javascriptObjects)
  {
    this.javascriptObjects = javascriptObjects;
  }

  @Override
  public Dependency[] findDependencies(String workflowName, String workflowId, String objTypeName, DependencyQuery query)
  {
    // Each guard returns null rather than an empty array, so callers must treat null as no
    // dependencies.
    if (query == null || query.getId() == null)
    {
      return null;
    }

    if (workflowName == null || "".equals(workflowName))
    {
      return null;
    }
    if (workflowId == null || "".equals(workflowId))
    {
      return null;
    }
    
    // A match needs both the endpoint type and an exact, case-sensitive id. For example, id
    // "orders" matches only when endpoint is "orders", and a null endpoint never matches.
    if (query.getType() == DependencyQuery2.OBJ_ENDPOINT && query.getId().equals(endpoint))
    {
      return new Dependency[]
      {
        new Dependency(2, workflowName, workflowId, objTypeName)
      };
    }
    else
    {
      return null;
    }
  }

  @Override
  protected Object clone() throws CloneNotSupportedException
  {
    // Each field is set again from this instance, so the clone holds these values whatever the
    // superclass clone copies.
    DatabaseTaskConfig obj = (DatabaseTaskConfig) super.clone();
    obj.endpoint = endpoint;
    obj.objReference = objReference;
    obj.query = query;
    obj.queryTimeout = queryTimeout;
    obj.type = type;
    obj.javascriptObjects = javascriptObjects;
    return obj;
  }

  /**
   * Any value other than TYPE_QUERY, including ones outside the two constants, is named "update".
   */
  public String typeName(int value)
  {
    if (value == TYPE_QUERY)
    {
      return "query";
    }

    return "update";
  }

  @Override
  public void getDifferences(final List<Difference> diffs, final WorkflowConfigObject rhs)
  {
    // The cast throws ClassCastException when rhs is a different config type.
    final DatabaseTaskConfig r = (DatabaseTaskConfig) rhs;
    if (!Objects.equals(objReference, r.objReference))
    {
      diffs.add(new Difference(Difference.DF_MODIFIED, "Object reference was changed", objReference, r.objReference));
    }

    if (!Objects.equals(query, r.query))
    {
      diffs.add(new Difference(Difference.DF_MODIFIED, "Query was changed", query, r.query));
    }

    if (!Objects.equals(endpoint, r.endpoint))
    {
      diffs.add(new Difference(Difference.DF_MODIFIED, "Endpoint name was changed", endpoint, r.endpoint));
    }

    if (type != r.type)
    {
      // Types are reported by name, so a change from 1 to 2 is shown as "query" to "update".
      diffs.add(new Difference(Difference.DF_MODIFIED, "Type was changed", typeName(type), typeName(r.type)));
    }
  }
}
