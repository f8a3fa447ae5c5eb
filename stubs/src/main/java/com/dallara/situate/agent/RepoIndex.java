// Stand-in for the platform's RepoIndex, the index of the agent package repository, read with
// XStream from the repository's index file (com.dallara.situate is not in the repository).
package com.dallara.situate.agent;

import java.util.ArrayList;

public class RepoIndex
{
    private ArrayList<VersionEntry> versions = new ArrayList<VersionEntry>();

    /** The entry of a version ("1.8.0"), or null. */
    public VersionEntry getVersion(String version)
    {
        for (VersionEntry v : versions)
            if (v.version.equals(version))
                return v;
        return null;
    }

    public static class VersionEntry
    {
        private String version;
        private int numericValue;
        private ArrayList<PackageEntry> packages = new ArrayList<PackageEntry>();

        public String getVersion()
        {
            return version;
        }

        /** The version as a number, e.g. 10800 for 1.8.0. */
        public int getNumericValue()
        {
            return numericValue;
        }

        /** The package of a kind ("agent", "situate"), format ("magic", "shar") and arch, or null. */
        public PackageEntry getPackage(String kind, String format, String arch)
        {
            for (PackageEntry p : packages)
                if (p.kind.equals(kind) && p.format.equals(format) && p.arch.equals(arch))
                    return p;
            return null;
        }
    }

    public static class PackageEntry
    {
        private String kind;
        private String format;
        private String arch;
        private String localPackageName;

        public String getLocalPackageName()
        {
            return localPackageName;
        }
    }
}
