// Stand-in for the platform library's base directory exception (com.dallara.situate is not in the repository).
package com.dallara.situate;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class DirectoryException extends Exception
{
    private static final long serialVersionUID = 1L;

    private String key;
    private Attribute[] userObjects;
    private int errorCode;

    public DirectoryException()
    {
        super();
    }

    public DirectoryException(String key)
    {
        this(key, null, null);
    }

    public DirectoryException(String key, Attribute[] userObjects)
    {
        this(key, userObjects, null);
    }

    public DirectoryException(String key, Attribute[] userObjects, Throwable cause)
    {
        super(key, cause);
        this.key = key;
        this.userObjects = userObjects;
    }

    public String getUserMessageKey()
    {
        return key;
    }

    public Attribute[] getUserObjects()
    {
        return userObjects;
    }

    public int getErrorCode()
    {
        return errorCode;
    }

    public void setErrorCode(int errorCode)
    {
        this.errorCode = errorCode;
    }

    @Override
    public String getMessage()
    {
        if (key == null)
            return getClass().getSimpleName();
        return buildLocalizedMessage(null, key, userObjects);
    }

    public static Object[] getUserObjectsAsArray(Attribute[] userObjects)
    {
        if (userObjects == null)
            return new Object[0];
        Object[] result = new Object[userObjects.length];
        for (int i = 0; i < userObjects.length; i++)
            result[i] = userObjects[i] == null ? null : userObjects[i].toString();
        return result;
    }

    /** Formats the message for key from the bundle com.dallara.situate.i18n.DirectoryException; the key itself when absent. */
    public static String buildLocalizedMessage(Locale locale, String key, Attribute[] userObjects)
    {
        String pattern = null;
        try {
            ResourceBundle bundle = ResourceBundle.getBundle("com.dallara.situate.i18n.DirectoryException", locale == null ? Locale.getDefault() : locale);
            pattern = bundle.getString(key);
        } catch (MissingResourceException e) {
            // fall through to the key itself
        }
        if (pattern == null) {
            if (userObjects == null || userObjects.length == 0)
                return key;
            StringBuilder b = new StringBuilder(key);
            for (Object o : getUserObjectsAsArray(userObjects))
                b.append(' ').append(o);
            return b.toString();
        }
        return new MessageFormat(pattern, locale == null ? Locale.getDefault() : locale).format(getUserObjectsAsArray(userObjects));
    }
}
