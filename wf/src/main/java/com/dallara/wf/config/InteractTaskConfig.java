package com.dallara.wf.config;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.wf.WorkflowConfigObject;
import com.dallara.wf.dependency.DependencyQuery2;
import com.dallara.wf.dependency.DependencyQueryEngine;
import com.dallara.wf.dependency.ReplaceSession;

/*** 
 * Holds the configuration information for an InteractTask. 
 **/
public class InteractTaskConfig extends WorkflowConfigObject {

	/*** 
	 * Gets the To: recipient of the message.
	 * @return the recipient of the message
	 **/
	public String getTo() {
		return to;
	}
    
	/*** 
	 * Sets the To: recipient of the message.
	 * @param to the To: recipient of the message
	 **/
	public void setTo(String to) {
		this.to = to;
	}

	/*** 
	 * returns the Cc: recipient list
	 * @return the cc: list
	 **/
	public String getCc() {
		return cc;
	}

	/*** 
	 * @param cc the cc: recipient list
	 **/
	public void setCc(String cc) {
		this.cc = cc;
	}

	/*** 
	 * Returns the email subject that will be put in the message to be sent
	 * upon firing the interact task.
	 * @return the email subject
	 **/
	public String getSubject() {
		return subject;
	}

	/*** 
	 * Sets the email subject that will be used to send
	 * the message.
	 * @param subject the email subject
	 **/
	public void setSubject(String subject) {
		this.subject = subject;
	}

	/*** 
	 * Gets the message body.
	 * @return the message body
	 **/
	public String getText() {
		return text;
	}

	/*** 
	 * Sets the message that will be in the body of the
	 * email to be sent if this task is fired.
	 * @param text the message body
	 **/
	public void setText(String text) {
		this.text = text;
	}

	/*** 
	 * returns the list of possible decisions the 
	 * recipient can reply with to continue the workflow.
	 * @return the list of possible decisions for the destination
	 * to reply with.
	 **/
	public String[] getChoices() {
		return choices;
	}

	/*** 
	 * sets the list of possible decisions the
	 * recipient can reply with to continue the workflow.
	 * @param choices the list of choices for this task.
	 **/
	public void setChoices(String[] choices) {
		this.choices = choices;
	}

	/*** 
	 * The name of the global variable that will hold
	 * the response from this task.
	 * @return the decisionVariable variable name.
	 **/
	public String getVar() {
		return var;
	}

	/*** 
	 * Sets the name of the global variable that the response
	 * from this task will be placed in.
	 * @param var the variable to use for holding the choosen decision.
	 **/
	public void setVar(String var) {
		this.var = var;
	}

	/*** 
	 * returns the timeout value for this task.
	 * @return the timeout of this task.
	 **/
	public int getTimeout() {
		return timeout;
	}

	/*** 
	 * sets the timeout value for this task.
	 * @param timeout The timeout value for this task.
	 **/
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
	/**
	 * @return the endpoint
	 */
	public String getEndpoint() {
		return endpoint;
	}

	/**
	 * @param endpoint the endpoint to set
	 */
	public void setEndpoint(String endpoint) {
		this.endpoint = endpoint;
	}

    /** Performs a deep-copy clone of this object. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // This builds a fresh instance instead of calling super.clone, so only the fields assigned
        // below reach the copy.
        InteractTaskConfig c = new InteractTaskConfig();
        c.text = this.text;
        c.to = this.to;
        c.cc = this.cc;
        c.subject = this.subject;
        c.var = this.var;
        // choices is copied element by element, so changing a slot in the copy leaves this
        // object's array alone. A null array stays null.
        if (this.choices != null) {
            c.choices = new String[this.choices.length];
            for (int i = 0; i < this.choices.length; i++) {
                c.choices[i] = this.choices[i];
            }
        } else {
            c.choices = null;
        }
        c.timeout = this.timeout;
        c.endpoint = this.endpoint;
        return c;
    }
    
    @Override
    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException {
        b.startObject();
        super.encodeJSON(b);
        // startObject before super.encodeJSON puts the base fields and these fields in one object.
        // endObject must come last.
        return b.append("to", to).
                append("cc", cc).
                append("subject", subject).
                append("text", text).
                append("choices", choices).
                append("var", var).
                append("timeout", timeout).
                append("endpoint", endpoint).
                endObject();
    }
    
    @Override
    public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb) throws JSONException {
        super.decodeJSON(jb);
        to = jb.readString("to");
        cc = jb.readString("cc");
        subject = jb.readString("subject");
        text = jb.readString("text");
        // The cast requires readObjectArray to return an actual String[]. An Object[] would throw
        // ClassCastException.
        choices = (String[]) jb.readObjectArray(String.class, "choices");
        var = jb.readString("var");
        timeout = jb.readInt("timeout");
        endpoint = jb.readString("endpoint");
        return jb;
    }
    
    @Override
    public void queryDependencies(DependencyQueryEngine e) {
        super.queryDependencies(e);
        // Only the endpoint is tested, under code 7. replace uses the same code, so both see the
        // same reference.
        e.testMatch(DependencyQuery2.OBJ_ENDPOINT, endpoint);
    }

    @Override
    public void replace(ReplaceSession e) {
        super.replace(e);
        endpoint = e.replaceString(DependencyQuery2.OBJ_ENDPOINT, endpoint);
    }
    
	private static final long serialVersionUID = -1890363516846999801L;

	private String to;
	private String cc;
	private String subject;
	private String text;
	private String choices[];

	// after the interact task returns a decision, this variable will
	// hold it for the workflow to perform a conditional check on
	private String var;	
	private int timeout;
	private String endpoint;
}
