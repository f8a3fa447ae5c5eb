// Stand-in for the platform library's constants (com.dallara.situate is not in the repository).
package com.dallara.situate;

import java.io.File;

public class Const
{
    /** Directory, relative to the install path, of images served by the web interface. */
    public static final String PROP_WEB_RESOURCE_IMG_DIR = "html" + File.separator + "data" + File.separator + "img";
}
