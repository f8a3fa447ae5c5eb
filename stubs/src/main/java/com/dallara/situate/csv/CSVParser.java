// Stand-in for the platform library's csv.CSVParser (com.dallara.situate is not in the repository).
package com.dallara.situate.csv;

import com.dallara.situate.SitFile;

import java.io.IOException;

/** Parses a CSV file. */
public interface CSVParser
{
    CSV parse(SitFile file) throws IOException;
}
