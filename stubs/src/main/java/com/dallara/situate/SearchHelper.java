// Stand-in for the platform library's SearchHelper (com.dallara.situate is not in the repository).
// The providers only receive it as a parameter of DirectorySPI.search.
package com.dallara.situate;

public class SearchHelper
{
}
