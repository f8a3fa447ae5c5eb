// Stand-in for the platform's RuleSet, rules the agents of some assets apply (com.dallara.situate
// is not in the repository).
package com.dallara.situate.alert;

import java.io.Serializable;
import java.util.ArrayList;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONSupport;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;

public class RuleSet implements JSONSupport, Cloneable, Serializable
{
    private static final long serialVersionUID = 1L;

    private String groupCls;
    private String groupId;
    private int priority;
    private boolean trans;
    private ArrayList<RuleAssetEntry> assets = new ArrayList<RuleAssetEntry>();
    private ArrayList<Rule> rules = new ArrayList<Rule>();

    public RuleSet()
    {
    }

    public RuleSet(String groupCls, String groupId, int priority)
    {
        this.groupCls = groupCls;
        this.groupId = groupId;
        this.priority = priority;
    }

    public String getGroupCls()
    {
        return groupCls;
    }

    public String getGroupId()
    {
        return groupId;
    }

    public int getPriority()
    {
        return priority;
    }

    /** Whether the rules are transient (dropped when the server restarts). */
    public boolean isTrans()
    {
        return trans;
    }

    public void setTrans(boolean trans)
    {
        this.trans = trans;
    }

    public ArrayList<RuleAssetEntry> getAssets()
    {
        return assets;
    }

    public void setAssets(ArrayList<RuleAssetEntry> assets)
    {
        this.assets = assets;
    }

    public ArrayList<Rule> getRules()
    {
        return rules;
    }

    public void setRules(ArrayList<Rule> rules)
    {
        this.rules = rules;
    }

    @SuppressWarnings("unchecked")
    public Object clone()
    {
        try
        {
            RuleSet r = (RuleSet) super.clone();
            r.assets = (ArrayList<RuleAssetEntry>) assets.clone();
            r.rules = (ArrayList<Rule>) rules.clone();
            return r;
        }
        catch (CloneNotSupportedException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException
    {
        return b.startObject().append("groupCls", groupCls).append("groupId", groupId).append("priority", priority)
                .append("trans", trans).append("assets", assets).append("rules", rules).endObject();
    }

    public JSONUtils.JReader decodeJSON(JSONUtils.JReader r) throws JSONException
    {
        groupCls = r.readString("groupCls");
        groupId = r.readString("groupId");
        priority = r.hasMember("priority") ? r.readInt("priority") : 0;
        trans = r.hasMember("trans") && r.readBoolean("trans");
        assets = r.hasMember("assets") ? r.readArrayList(RuleAssetEntry.class, "assets") : new ArrayList<RuleAssetEntry>();
        rules = r.hasMember("rules") ? r.readArrayList(Rule.class, "rules") : new ArrayList<Rule>();
        return r;
    }
}
