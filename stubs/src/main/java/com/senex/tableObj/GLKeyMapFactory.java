// Stand-in for the senex table layer's GLKeyMap factory (com.senex is not in the repository).
package com.senex.tableObj;

public class GLKeyMapFactory extends DatabaseObjectFactory<GLKeyMap>
{
    private static final GLKeyMapFactory INSTANCE = new GLKeyMapFactory();

    public static GLKeyMapFactory instance()
    {
        return INSTANCE;
    }

    @Override
    public GLKeyMap create()
    {
        return new GLKeyMap();
    }
}
