/*
 * Holds the style settings and text of a text-box annotation, and works out a plain-text form of
 * that text when writing JSON. The text field holds either plain text or, after an underscore
 * prefix, a Base64 payload that encodeJSON reads as RTF or as a Java-serialized styled document. A
 * non-empty rawText takes the place of that derived value. JSON carries only the superclass fields
 * plus text and rawText, while clone, equals and hashCode also cover the style fields, and
 * queryDependencies reports rawText.
 */
package com.dallara.wf.config;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.situate.log.LogFactory;
import com.dallara.wf.AnnotationConfigObject;
import com.dallara.wf.dependency.DependencyQuery2;
import com.dallara.wf.dependency.DependencyQueryEngine;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.Base64;

import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.rtf.RTFEditorKit;

import org.apache.commons.logging.Log;

public class TextBoxAnnotationConfig extends AnnotationConfigObject
{
    private static final long serialVersionUID = -1024656048674641694L;

    /**
     * Pattern for ObjectInputFilter.Config.createFilter: it allows javax.swing.text and java.awt
     * with their subpackages, plus javax.swing.event, java.util and java.lang, and the trailing !*
     * rejects every other class that encodeJSON meets while deserializing.
     */
    private static final String STYLED_DOCUMENT_FILTER =
            "javax.swing.text.**;javax.swing.event.*;java.util.*;java.lang.*;java.awt.**;!*";

    private int weight = 1;
    private boolean fontBold = false;
    private boolean fontItalic = false;
    /**
     * These three arrays each need at least three elements, because clone reads indexes 0 to 2 of
     * each one.
     */
    private int[] boxBackground = { 250, 250, 250 };
    private int[] boxForeground = { 128, 128, 128 };
    private int[] textForeground = { 0, 0, 0 };
    private int cornerRadius = 10;
    private int justify = 0;
    private String fontFamily = "Dialog";
    private int fontSize = 12;
    private String text = "";
    /**
     * Null until setRawText or decodeJSON sets it; while it is null or empty, encodeJSON derives
     * the plain text from text.
     */
    private String rawText;

    @Override
    public Object clone()
    {
        // New arrays are filled element by element, so the clone never shares a colour array with
        // the original; a longer source array is cut to three entries.
        TextBoxAnnotationConfig obj = (TextBoxAnnotationConfig)super.clone();
        obj.weight = weight;
        obj.fontBold = fontBold;
        obj.fontItalic = fontItalic;
        obj.fontSize = fontSize;
        obj.fontFamily = fontFamily;
        obj.cornerRadius = cornerRadius;
        obj.justify = justify;
        obj.text = text;
        obj.boxBackground = new int[3];
        obj.boxForeground = new int[3];
        obj.textForeground = new int[3];

        obj.boxBackground[0] = boxBackground[0];
        obj.boxBackground[1] = boxBackground[1];
        obj.boxBackground[2] = boxBackground[2];

        obj.boxForeground[0] = boxForeground[0];
        obj.boxForeground[1] = boxForeground[1];
        obj.boxForeground[2] = boxForeground[2];

        obj.textForeground[0] = textForeground[0];
        obj.textForeground[1] = textForeground[1];
        obj.textForeground[2] = textForeground[2];

        obj.rawText = rawText;

        return obj;
    }

    private static boolean isOSX()
    {
        String osName = System.getProperty("os.name");
        // When this is true and rawText is unset, encodeJSON writes an empty rawText and does not
        // decode text at all.
        return osName.contains("OS X");
    }

    @Override
    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder jb)
            throws NoJSONMappingException
    {
        // Chooses the rawText value in this order: a non-empty rawText field; otherwise, off OS X,
        // text decoded by its prefix; otherwise "". The derived value goes only into the JSON and
        // is never stored back in rawText.
        String raw = "";

        if (getRawText() != null && !getRawText().isEmpty())
        {
            raw = getRawText();
        }
        else if (!isOSX())
        {
            // The four-underscore test must come first, because "____X" also starts with "___" and
            // would otherwise reach the serialized branch with one underscore left in front of the
            // Base64.
            if (text.startsWith("____"))
            {
                try
                {
                    // Example: "____XXXX\n" becomes "XXXX". The basic Base64 decoder rejects '\n',
                    // so a single trailing newline is cut off before decoding.
                    String t = text.substring(4);
                    if (t.endsWith("\n"))
                        t = t.substring(0, t.length()-1);

                    DefaultStyledDocument sx = new DefaultStyledDocument();
                    byte[] b = Base64.getDecoder().decode(t);
                    ByteArrayInputStream bis = new ByteArrayInputStream(b);
                    new RTFEditorKit().read(bis, sx, 0);
                    bis.close();

                    raw = sx.getText(0, sx.getLength());
                }
                catch (Throwable ex)
                {
                    Log log = LogFactory.getLog(TextBoxAnnotationConfig.class);
                    log.error("Unable to decode RTF encoded annotation", ex);
                    raw = "<invalid>";
                }
            }
            else if (text.startsWith("___"))
            {
                try
                {
                    byte[] b = Base64.getDecoder().decode(text.substring(3));
                    ByteArrayInputStream bis = new ByteArrayInputStream(b);
                    ObjectInputStream ois = new ObjectInputStream(bis);
                    // The filter has to be installed before readObject. Any class outside the
                    // pattern makes readObject throw InvalidClassException, which the catch below
                    // turns into "<invalid>".
                    ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter(STYLED_DOCUMENT_FILTER));
                    DefaultStyledDocument dx = (DefaultStyledDocument)ois.readObject();
                    bis.close();
                    ois.close();
                    raw = dx.getText(0, dx.getLength());
                }
                catch (Exception ex)
                {
                    Log log = LogFactory.getLog(TextBoxAnnotationConfig.class);
                    log.error("Unable to decode RTF encoded annotation", ex);
                    raw = "<invalid>";
                }
            }
            else
            {
                raw = text;
            }
        }

        // super.encodeJSON writes the inherited fields into the object opened here, so its call
        // must sit between startObject and endObject.
        jb.startObject();
        super.encodeJSON(jb);

        // Only these two keys are added, so weight, font, colour, corner and justify values take
        // no part in a JSON round trip.
        jb.append("text", text);
        jb.append("rawText", raw);

        jb.endObject();
        return jb;
    }

    @Override
    public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb)
            throws JSONException
    {
        super.decodeJSON(jb);
        text = jb.readString("text");
        rawText = jb.readString("rawText");
        return jb;
    }

    /**
     * Uses multiplier 37 over the same fields equals compares. rawText is left out of both, so
     * configs that differ only in rawText are equal and hash alike.
     */
    @Override
    public int hashCode()
    {
        int hash = 7 + super.hashCode();
        hash = 37 * hash + this.weight;
        hash = 37 * hash + (this.fontBold ? 1 : 0);
        hash = 37 * hash + (this.fontItalic ? 1 : 0);
        hash = 37 * hash + Arrays.hashCode(this.boxBackground);
        hash = 37 * hash + Arrays.hashCode(this.boxForeground);
        hash = 37 * hash + Arrays.hashCode(this.textForeground);
        hash = 37 * hash + this.cornerRadius;
        hash = 37 * hash + this.justify;
        hash = 37 * hash + (this.fontFamily != null ? this.fontFamily.hashCode() : 0);
        hash = 37 * hash + this.fontSize;
        hash = 37 * hash + (this.text != null ? this.text.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        if (!super.equals(obj))
        {
            return false;
        }

        final TextBoxAnnotationConfig other = (TextBoxAnnotationConfig)obj;

        if (this.weight != other.weight)
        {
            return false;
        }
        if (this.fontBold != other.fontBold)
        {
            return false;
        }
        if (this.fontItalic != other.fontItalic)
        {
            return false;
        }
        if (!Arrays.equals(this.boxBackground, other.boxBackground))
        {
            return false;
        }
        if (!Arrays.equals(this.boxForeground, other.boxForeground))
        {
            return false;
        }
        if (!Arrays.equals(this.textForeground, other.textForeground))
        {
            return false;
        }
        if (this.cornerRadius != other.cornerRadius)
        {
            return false;
        }
        if (this.justify != other.justify)
        {
            return false;
        }
        if ((this.fontFamily == null) ? (other.fontFamily != null) : !this.fontFamily.equals(other.fontFamily))
        {
            return false;
        }
        if (this.fontSize != other.fontSize)
        {
            return false;
        }
        return (this.text == null) ? (other.text == null) : this.text.equals(other.text);
    }

    public int getWeight()
    {
        return weight;
    }

    public void setWeight(int weight)
    {
        this.weight = weight;
    }

    public boolean isFontBold()
    {
        return fontBold;
    }

    public void setFontBold(boolean fontBold)
    {
        this.fontBold = fontBold;
    }

    public boolean isFontItalic()
    {
        return fontItalic;
    }

    public void setFontItalic(boolean fontItalic)
    {
        this.fontItalic = fontItalic;
    }

    public int[] getBoxBackground()
    {
        // Returns the internal array itself, so writing to it changes this config.
        return boxBackground;
    }

    public void setBoxBackground(int[] boxBackground)
    {
        // Stores the caller's array without a copy.
        this.boxBackground = boxBackground;
    }

    public int[] getBoxForeground()
    {
        return boxForeground;
    }

    public void setBoxForeground(int[] boxForeground)
    {
        this.boxForeground = boxForeground;
    }

    public int[] getTextForeground()
    {
        return textForeground;
    }

    public void setTextForeground(int[] textForeground)
    {
        this.textForeground = textForeground;
    }

    public int getCornerRadius()
    {
        return cornerRadius;
    }

    public void setCornerRadius(int cornerRadius)
    {
        this.cornerRadius = cornerRadius;
    }

    public int getJustify()
    {
        return justify;
    }

    public void setJustify(int justify)
    {
        this.justify = justify;
    }

    public String getFontFamily()
    {
        return fontFamily;
    }

    public void setFontFamily(String fontFamily)
    {
        this.fontFamily = fontFamily;
    }

    public int getFontSize()
    {
        return fontSize;
    }

    public void setFontSize(int fontSize)
    {
        this.fontSize = fontSize;
    }

    public String getText()
    {
        return text;
    }

    public void setText(String text)
    {
        this.text = text;
    }

    public String getRawText()
    {
        return rawText;
    }

    public void setRawText(String rawText)
    {
        this.rawText = rawText;
    }

    @Override
    public void queryDependencies(DependencyQueryEngine e)
    {
        super.queryDependencies(e);
        // Passes the rawText field, which is null until set, rather than the text that encodeJSON
        // derives.
        e.testMatch(DependencyQuery2.OBJ_ANNOTATION, rawText);
    }
}
