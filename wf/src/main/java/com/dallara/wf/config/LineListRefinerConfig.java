package com.dallara.wf.config;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.wf.Difference;
import com.dallara.wf.WorkflowConfigObject;

import java.util.List;

public class LineListRefinerConfig extends RefinerConfigObject {

	public LineListRefinerConfig() {
		super();
	}

	/**
	 * Determines whether all whitespace, such as tabs and spaces, should be removed
	 * from the beginning of a line.
	 *
	 * @return true if all whitespace should be removed from the beginning
	 * of each line of text.
	 */
	public boolean isRemoveWhitespace() {
		return removeWhitespace;
	}

	/**
	 * Toggles whether the refiner should remove all whitespace at the beginning
	 * of each line.
	 *
	 * @param removeWhitespace true to remove all whitespace from the beginning
	 * of each line.
	 */
	public void setRemoveWhitespace(boolean removeWhitespace) {
		this.removeWhitespace = removeWhitespace;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// super.clone already copies removeWhitespace, so the next line sets it to the same value.
		LineListRefinerConfig c = (LineListRefinerConfig) super.clone();
		c.removeWhitespace = this.removeWhitespace;
		return c;
	}

	@Override
	public int hashCode() {
		// removeWhitespace is left out of the hash. Objects that differ only in it share a hash,
		// which still agrees with equals.
		int hash = super.hashCode();
		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		if (!super.equals(obj)) {
			return false;
		}
		final LineListRefinerConfig other = (LineListRefinerConfig) obj;
		if (this.removeWhitespace != other.removeWhitespace) {
			return false;
		}
		return true;
	}

	@Override
	public void getDifferences(List<Difference> diffs, WorkflowConfigObject rhs) {

		// rhs must be a LineListRefinerConfig, otherwise this cast throws ClassCastException.
		LineListRefinerConfig r = (LineListRefinerConfig) rhs;

		super.getDifferences(diffs, rhs);

	}

    @Override
    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException {
        b.startObject();
        super.encodeJSON(b);
        return b.append("removeWhitespace", removeWhitespace).endObject();
    }
    
    @Override
    public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb) throws JSONException {
        super.decodeJSON(jb);
        // This key must match the one written in encodeJSON.
        removeWhitespace = jb.readBoolean("removeWhitespace");
        return jb;
    }

	boolean removeWhitespace = false;

    private static final long serialVersionUID = 4123259818729413094L;
}
