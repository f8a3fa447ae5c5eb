/*
 * Holds how an arrow annotation looks and where it attaches: stroke weight, an RGB color, a code
 * for each arrowhead, and two attach points. clone copies the color array and both points so a
 * copy can be edited on its own. encodeJSON and decodeJSON write and read the same six keys after
 * the superclass's fields. makeStyle turns the settings into a semicolon-separated style string.
 * The createdFromConnect flag is left out of JSON, yet clone, equals and hashCode all use it.
 */
package com.dallara.wf.config;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.wf.AnnotationConfigObject;

import java.util.Arrays;
import java.util.Objects;

public class ArrowAnnotationConfig extends AnnotationConfigObject {
    private static final long serialVersionUID = -3326583352688337910L;
    /**
     * Stroke width that makeStyle writes as strokeWidth; a new config starts at 1.
     */
    private int weight = 1;
    /**
     * Red, green and blue parts. clone and makeStyle read exactly indexes 0 to 2, so the array
     * needs at least three entries. makeStyle prints each part as two hex digits, which matches
     * values from 0 to 255.
     */
    private int[] color = { 0, 0, 0 };
    /**
     * Arrowhead codes for the two ends, which arrowStyle turns into names; 0 means no head.
     */
    private int startArrowStyle = 0;
    private int endArrowStyle = 0;
    private AttachPoint sourcePoint;
    private AttachPoint destPoint;
    /**
     * This field is transient, and neither encodeJSON nor decodeJSON touches it. It is therefore
     * lost through Java serialization or a JSON round trip, although clone, equals and hashCode
     * all include it.
     */
    private transient boolean createdFromConnect;

    @Override
    public Object clone() {
        // super.clone gives a shallow copy. The color array and attach points are then replaced
        // with fresh copies, so changes to the clone don't reach this object.
        ArrowAnnotationConfig obj = (ArrowAnnotationConfig) super.clone();
        obj.weight = weight;
        obj.color = new int[3];
        obj.color[0] = color[0];
        obj.color[1] = color[1];
        obj.color[2] = color[2];
        obj.startArrowStyle = startArrowStyle;
        obj.endArrowStyle = endArrowStyle;
        if (sourcePoint != null) {
            obj.sourcePoint = (AttachPoint) sourcePoint.clone();
        } else {
            obj.sourcePoint = null;
        }
        if (destPoint != null) {
            obj.destPoint = (AttachPoint) destPoint.clone();
        } else {
            obj.destPoint = null;
        }
        obj.createdFromConnect = this.createdFromConnect;
        return obj;
    }

    @Override
    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException {
        // The superclass writes its own fields into the same JSON object, ahead of this class's
        // keys.
        b.startObject();
        super.encodeJSON(b);
        b.append("weight", weight);
        b.append("color", color);
        b.append("startArrowStyle", startArrowStyle);
        b.append("endArrowStyle", endArrowStyle);
        b.append("sourcePoint", sourcePoint);
        b.append("destPoint", destPoint);
        return b.endObject();
    }

    @Override
    public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb) throws JSONException {
        // Reads the same keys that encodeJSON writes. createdFromConnect is not read, so it keeps
        // its current value.
        super.decodeJSON(jb);
        weight = jb.readInt("weight");
        color = jb.readIntegerArray("color");
        startArrowStyle = jb.readInt("startArrowStyle");
        endArrowStyle = jb.readInt("endArrowStyle");
        sourcePoint = (AttachPoint) jb.readObject(AttachPoint.class, "sourcePoint");
        destPoint = (AttachPoint) jb.readObject(AttachPoint.class, "destPoint");
        return jb;
    }

    public boolean isCreatedFromConnect() {
        return this.createdFromConnect;
    }

    public void setCreatedFromConenct(boolean value) {
        this.createdFromConnect = value;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    /**
     * Returns the live array, so changes made through it also change this config and its hash.
     */
    public int[] getColor() {
        return color;
    }

    public void setColor(int[] color) {
        this.color = color;
    }

    public int getStartArrowStyle() {
        return startArrowStyle;
    }

    public void setStartArrowStyle(int startArrowStyle) {
        this.startArrowStyle = startArrowStyle;
    }

    public int getEndArrowStyle() {
        return endArrowStyle;
    }

    public void setEndArrowStyle(int endArrowStyle) {
        this.endArrowStyle = endArrowStyle;
    }

    /**
     * Codes 1 to 4 map to named heads; 0 and any unknown code both give "none".
     */
    private String arrowStyle(int x) {
        switch (x) {
        case 0:
            return "none";
        case 1:
            return "classic";
        case 2:
            return "block";
        case 3:
            return "oval";
        case 4:
            return "diamond";
        default:
            return "none";
        }
    }

    public String makeStyle() {
        // For example, color {255, 0, 128}, weight 2, start 1 and end 0 give
        // attributeArrow;strokeWidth=2;strokeColor=#ff0080;endArrow=none;startArrow=classic. The
        // endArrow entry comes before startArrow.
        String s = String.format("%02x%02x%02x", color[0], color[1], color[2]);
        String ss = arrowStyle(startArrowStyle);
        String es = arrowStyle(endArrowStyle);
        return "attributeArrow;strokeWidth=" + weight + ";strokeColor=#" + s + ";endArrow=" + es + ";startArrow=" + ss;
    }

    public AttachPoint getSourcePoint() {
        return sourcePoint;
    }

    public void setSourcePoint(AttachPoint sourcePoint) {
        this.sourcePoint = sourcePoint;
    }

    public AttachPoint getDestPoint() {
        return destPoint;
    }

    public void setDestPoint(AttachPoint destPoint) {
        this.destPoint = destPoint;
    }

    @Override
    public int hashCode() {
        // Uses the same fields this class's equals compares, hashing arrays by content, so configs
        // that are equal also hash the same.
        int hash = 7;
        hash = 67 * hash + this.weight;
        hash = 67 * hash + Arrays.hashCode(this.color);
        hash = 67 * hash + this.startArrowStyle;
        hash = 67 * hash + this.endArrowStyle;
        hash = 67 * hash + Objects.hashCode(this.sourcePoint);
        hash = 67 * hash + Objects.hashCode(this.destPoint);
        hash = 67 * hash + (this.createdFromConnect ? 1 : 0);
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
        // The superclass's fields must match before this class's fields are compared.
        if (!super.equals(obj)) {
            return false;
        }
        final ArrowAnnotationConfig other = (ArrowAnnotationConfig) obj;
        if (this.weight != other.weight) {
            return false;
        }
        if (this.startArrowStyle != other.startArrowStyle) {
            return false;
        }
        if (this.endArrowStyle != other.endArrowStyle) {
            return false;
        }
        if (this.createdFromConnect != other.createdFromConnect) {
            return false;
        }
        if (!Arrays.equals(this.color, other.color)) {
            return false;
        }
        if (!Objects.equals(this.sourcePoint, other.sourcePoint)) {
            return false;
        }
        if (!Objects.equals(this.destPoint, other.destPoint)) {
            return false;
        }
        return true;
    }
}
