// Stand-in for the platform library's SpecialObjectInputStream (com.dallara.situate is not in the repository).
package com.dallara.situate;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/** An ObjectInputStream that finds classes through the thread's context class loader (the module's loader). */
public class SpecialObjectInputStream extends ObjectInputStream
{
    public SpecialObjectInputStream(InputStream in) throws IOException
    {
        super(in);
    }

    @Override
    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
    {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader != null) {
            try {
                return Class.forName(desc.getName(), false, loader);
            } catch (ClassNotFoundException e) {
                // primitives and classes of other loaders
            }
        }
        return super.resolveClass(desc);
    }
}
