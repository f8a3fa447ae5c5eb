// Stand-in for the platform library's i18n.I18NUtils (com.dallara.situate is not in the repository).
package com.dallara.situate.i18n;

import com.dallara.situate.Attribute;
import com.dallara.situate.DirectoryException;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** Messages from the bundle com.dallara.situate.i18n.&lt;class simple name&gt;. */
public final class I18NUtils
{
    private I18NUtils()
    {
    }

    /**
     * The pattern under "&lt;SimpleName&gt;.&lt;key&gt;" formatted with the attributes ({0}, {1} …); the key
     * itself when the bundle or the key is missing.
     */
    public static String buildLocalizedMessage(Locale locale, Class<?> cls, String key, Attribute[] attrs)
    {
        Locale l = locale == null ? Locale.getDefault() : locale;
        String pattern;
        try {
            ResourceBundle b = ResourceBundle.getBundle("com.dallara.situate.i18n." + cls.getSimpleName(), l);
            pattern = b.getString(cls.getSimpleName() + "." + key);
        } catch (MissingResourceException | NullPointerException e) {
            return key;
        }
        return new MessageFormat(pattern, l).format(DirectoryException.getUserObjectsAsArray(attrs));
    }
}
