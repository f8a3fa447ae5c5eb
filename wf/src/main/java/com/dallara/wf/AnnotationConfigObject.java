/*
 * Base configuration object that can be cloned, serialized and written to or read from JSON while
 * holding no state of its own. It encodes as an empty JSON object, decodes nothing, and ignores
 * task renames and dependency queries. The nested AttachPoint holds either the id of a task it is
 * attached to or a free x,y position, and copies and serializes all four of its fields.
 */
package com.dallara.wf;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONSupport;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.wf.dependency.DependencyQueryEngine;

import java.io.Serializable;

public class AnnotationConfigObject 
  implements Serializable, Cloneable, JSONSupport 
{
  private static final long serialVersionUID = 242220353081724591L;

  public void taskRenamed(String newName) {
    /* no-op by default */
  }
  
  /**
   * Position marker: the task-id constructor sets attached to true and leaves x,y at zero, while
   * the x,y constructor sets attached to false and leaves attachedTo null.
   */
  public static class AttachPoint 
    implements Serializable, Cloneable, JSONSupport 
  {
    private static final long serialVersionUID = 3023011514818158435L;

    public AttachPoint() {}

    public AttachPoint(String taskId) {
      attached = true;
      attachedTo = taskId;
    }

    public AttachPoint(double x, double y) {
      attached = false;
      this.x = x;
      this.y = y;
    }
    
    public boolean isAttached() {
      return attached;
    }

    public void setAttached(boolean attached) {
      this.attached = attached;
    }

    public String getAttachedTo() {
      return attachedTo;
    }

    public void setAttachedTo(String attachedTo) {
      this.attachedTo = attachedTo;
    }

    public double getX() {
      return x;
    }

    public void setX(double x) {
      this.x = x;
    }

    public double getY() {
      return y;
    }

    public void setY(double y) {
      this.y = y;
    }

    private boolean attached = false;
    private String attachedTo = null;
    private double x = 0.0;
    private double y = 0.0;

    @Override
    public Object clone() {
      try {
        // Object.clone cannot throw here because AttachPoint implements Cloneable, so the null
        // return in the catch is never reached.
        AttachPoint obj = (AttachPoint) super.clone();
        obj.attached = this.attached;
        if (this.attachedTo != null) {
          obj.attachedTo = this.attachedTo;
        } else {
          obj.attachedTo = null;
        }
        obj.x = this.x;
        obj.y = this.y;
        return obj;
      } catch (CloneNotSupportedException e) {
        return null;
      }
    }

    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder jb) 
      throws NoJSONMappingException 
    {
      return jb.startObject().
        append("attached", attached).
        append("attachedTo", attachedTo).
        append("x", x).
        append("y", y).
        endObject();
    }

    public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb) 
      throws JSONException 
    {
      // Reads back the same four keys encodeJSON writes, overwriting every field.
      attached = jb.readBoolean("attached");
      attachedTo = jb.readString("attachedTo");
      x = jb.readDouble("x");
      y = jb.readDouble("y");
      return jb;
    }
  }
  
  protected Object clone() {
    try {
      return super.clone();
    } catch (CloneNotSupportedException e) {
      return null;
    }
  }

  public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder jb) 
    throws NoJSONMappingException 
  {
    // Writes {} so a bare instance still yields valid JSON; decodeJSON below returns the reader
    // without consuming anything.
    return jb.startObject().endObject();
  }

  public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb) 
    throws JSONException 
  {
    return jb;
  }

  public void queryDependencies(DependencyQueryEngine e) { 
    /* no dependencies by default */ 
  }

}
