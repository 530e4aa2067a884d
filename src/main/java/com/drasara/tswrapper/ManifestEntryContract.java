package com.drasara.tswrapper;

/**
 * The table manifest_entry: one row a file of the manifest.
 */
public final class ManifestEntryContract {
    private ManifestEntryContract() {}

    public static abstract class ManifestEntry {
        // createEntry inserts a name and size only: last_updated stays null until the file is downloaded
        public static final String COLUMN_NAME_NULLABLE = "last_updated";
    }
}
