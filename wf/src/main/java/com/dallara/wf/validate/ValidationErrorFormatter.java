package com.dallara.wf.validate;

import com.dallara.situate.Attribute;
import com.dallara.situate.DirectoryException;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.ResourceBundle;

public class ValidationErrorFormatter
{

    /**
     * Uses the JVM default locale at the time of the call.
     */
    public static String buildLocalizedMessage(final ValidationError e)
    {
        return (buildLocalizedMessage(Locale.getDefault(), e));
    }

    /**
     * Builds the localized message for a validation error.
     *
     * @param locale The locale to use; the default locale is used when null.
     *
     * @param e The validation error whose key resolves to the property key
     * "ValidationError.&lt;key&gt;" in the message bundle and whose attributes
     * are the message arguments.
     *
     * @return The formatted message, or null if no pattern was found.
     *
     * @see com.dallara.situate.DirectoryException
     *
     * @see java.text.MessageFormat
     */
    public static String buildLocalizedMessage(final Locale locale, final ValidationError e)
    {
        String userMessageKey = e.getKey();
        // A null key gives the lookup key "ValidationError.null".
        userMessageKey = "ValidationError." + userMessageKey;
        final Attribute[] userObjects = e.getAttrs();

        String pattern = null;

        // The list is static and shared across threads, so filling it and searching it both happen
        // under its lock.
        synchronized (resourceBundles)
        {
            // The built-in bundle is added only when nothing else was registered; any added bundle
            // replaces it as the sole source.
            if (resourceBundles.isEmpty())
            {
                // This is the default used if no external message bundles are used.
                resourceBundles.add("com.dallara.situate.i18n.ValidationError");
            }

            // Stops at the first bundle that has the key, so earlier bundles override later ones.
            for (int i = 0; ((pattern == null) && (i < resourceBundles.size())); i++)
                try
                {
                    ResourceBundle bundle;

                    if (locale == null)
                        bundle = ResourceBundle.getBundle(resourceBundles.get(i));
                    else
                        bundle = ResourceBundle.getBundle(resourceBundles.get(i), locale);

                    pattern = bundle.getString(userMessageKey);
                }
                catch (Throwable t)
                {
                    t.printStackTrace();
                }
        }

        // A key found with an empty pattern is treated the same as no key at all.
        if ((pattern == null) || (pattern.length() == 0))
            return (null);

        // Numbers or dates inside the pattern use the requested locale, or the default locale
        // when none was passed in.
        final MessageFormat formatter = new MessageFormat("");
        if (locale != null)
            formatter.setLocale(locale);
        formatter.applyPattern(pattern);

        String message = formatter.format(DirectoryException.getUserObjectsAsArray(userObjects));
        return (message);
    }

    /**
     * The resource bundles to search, in order of preference.
     */
    private static final ArrayList<String> resourceBundles = new ArrayList<String>();

}
