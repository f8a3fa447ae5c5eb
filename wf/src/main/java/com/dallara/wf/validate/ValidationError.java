/*
 * Describes one problem found while validating a workflow object: an entity code, the object's
 * name, a message key from the listed constants with its Attribute arguments, an optional
 * Dependency2 and a warning flag. setInvalidWhy and setWarningWhy set the key and arguments. Only
 * setWarningWhy marks the error as a warning, which ValidationSession.containsErrors ignores.
 * equals and hashCode cover all six fields, and attrs is compared element by element. encodeJSON
 * writes the raw fields and adds a message localized from key and attrs.
 */
package com.dallara.wf.validate;

import com.dallara.situate.Attribute;
import com.dallara.situate.JSONException;
import com.dallara.situate.JSONSupport;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.situate.i18n.I18NUtils;
import com.dallara.wf.dependency.Dependency2;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

public class ValidationError implements Serializable, JSONSupport
{
    private static final long serialVersionUID = -7712889701041146332L;

    /**
     * Message keys passed to setInvalidWhy or setWarningWhy; ValidationErrorFormatter looks each
     * one up as "ValidationError." plus the key.
     */
    public static final String emptyTriggerList = "emptyTriggerList";
    public static final String missingConfig = "missingConfig";
    public static final String badInterpMethod = "badInterpMethod";
    public static final String illegalInterpreter = "illegalInterpreter";
    public static final String missingAcl = "missingAcl";
    public static final String invalidAcl = "invalidAcl";
    public static final String mustBeSUID = "mustBeSUID";
    public static final String invalidTimezone = "invalidTimezone";
    public static final String unableToLogin = "unableToLogin";
    public static final String missingDependency = "missingDependency";
    public static final String missingFix = "missingFix";
    public static final String permissionDenied = "permissionDenied";
    public static final String runAsUser = "runAsUser";
    public static final String noOutgoingEdge = "noOutgoingEdge";
    public static final String duplicateObjectName = "duplicateObjectName";
    public static final String noIncomingEdge = "noIncomingEdge";
    public static final String emptyTaskList = "emptyTaskList";
    public static final String notifyWhoMissing = "notifyWhoMissing";
    public static final String notifyWorkflowMissing = "notifyWorkflowMissing";
    public static final String notifyWorkflowTriggerMissing = "notifyWorkflowTriggerMissing";
    public static final String queueDoesNotExist = "queueDoesNotExist";
    public static final String missingGroupAcl = "missingGroupAcl";
    public static final String nullOrEmptyQueueName = "nullOrEmptyQueueName";
    public static final String queueReadOnly = "queueReadOnly";
    public static final String nullOrEmptyGroup = "nullOrEmptyGroup";
    public static final String lostAndFoundIsReadOnly = "lostAndFoundIsReadOnly";
    public static final String groupNotFound = "groupNotFound";
    public static final String groupPermissionDenied = "groupPermissionDenied";
    public static final String nameInUse = "nameInUse";
    public static final String illegalObjectName = "illegalObjectName";
    public static final String moreThanOne = "moreThanOne";

    /**
     * Leaves entity at 0, name and key null, and warning false.
     */
    public ValidationError()
    {

    }

    /**
     * Sets only entity and object name; key and attrs remain null until setInvalidWhy or
     * setWarningWhy is called.
     */
    public ValidationError(int entity, String workflowObjectName)
    {
        this.entity = entity;
        this.workflowObjectName = workflowObjectName;
    }

    public String getWorkflowObjectName()
    {
        return workflowObjectName;
    }

    public int getEntity()
    {
        return entity;
    }

    public void setEntity(int entity)
    {
        this.entity = entity;
    }

    /**
     * Leaves the warning flag unchanged, so after an earlier setWarningWhy the error still counts
     * as a warning.
     */
    public void setInvalidWhy(String key, Attribute[] attrs)
    {
        this.key = key;
        this.attrs = attrs;
    }

    public void setWarningWhy(String key, Attribute[] attrs)
    {
        this.key = key;
        this.attrs = attrs;
        warning = true;
    }

    public Dependency2 getDependency()
    {
        return (dependency);
    }

    public void setDependency(Dependency2 dependency)
    {
        this.dependency = dependency;
    }

    public boolean isWarning()
    {
        return warning;
    }

    public String getKey()
    {
        return key;
    }

    public Attribute[] getAttrs()
    {
        return attrs;
    }

    private int entity;
    /**
     * Set to true only by setWarningWhy; nothing in this class sets it back to false.
     */
    private boolean warning;
    private String workflowObjectName;
    private String key;
    private Dependency2 dependency;
    private Attribute[] attrs;

    @Override
    public int hashCode()
    {
        // Each step multiplies by 47 and adds one field's hash. For entity 2 and warning false,
        // the first steps give 47*7+2=331, then 47*331+0=15557. Later steps may wrap past the int
        // range, which still yields a usable hash.
        int hash = 7;
        hash = 47 * hash + this.entity;
        hash = 47 * hash + (this.warning ? 1 : 0);
        hash = 47 * hash + Objects.hashCode(this.workflowObjectName);
        hash = 47 * hash + Objects.hashCode(this.key);
        hash = 47 * hash + Objects.hashCode(this.dependency);
        hash = 47 * hash + Arrays.deepHashCode(this.attrs);
        return hash;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        // The same fields that hashCode uses are compared here, so equal errors always hash alike.
        // Two distinct attrs arrays count as equal when their elements are deeply equal.
        final ValidationError other = (ValidationError) obj;
        if (this.entity != other.entity)
        {
            return false;
        }
        if (this.warning != other.warning)
        {
            return false;
        }
        if (!Objects.equals(this.workflowObjectName, other.workflowObjectName))
        {
            return false;
        }
        if (!Objects.equals(this.key, other.key))
        {
            return false;
        }
        if (!Objects.equals(this.dependency, other.dependency))
        {
            return false;
        }
        if (!Arrays.deepEquals(this.attrs, other.attrs))
        {
            return false;
        }
        return true;
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // The copy shares the attrs array and the dependency object with the original, so changing
        // an array element shows in both.
        ValidationError obj = (ValidationError) super.clone();
        obj.entity = entity;
        obj.warning = warning;
        obj.workflowObjectName = workflowObjectName;
        obj.key = key;
        obj.dependency = dependency;
        obj.attrs = attrs;
        return obj;
    }

    @Override
    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException
    {
        // The message field is built from key and attrs in the builder's locale, so the same error
        // encodes differently per locale.
        return (b.startObject().append("entity", entity).append("warning", warning).append("workflowObjectName", workflowObjectName).append("key", key).append("dependency", dependency).append("attrs", attrs).append("message", I18NUtils.buildLocalizedMessage(b.getLocale(), ValidationError.class, key, attrs)).endObject());
    }

    @Override
    public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb) throws JSONException
    {
        return (jb);
    }
}
