package com.drasara.tswrapper;

/**
 * The table manifest_detail: the one row of the manifest last checked.
 */
public final class ManifestDetailContract {
    private ManifestDetailContract() {}

    public static abstract class ManifestDetail {
        public static final String COLUMN_NAME_NULLABLE = "last_updated_ISO";
    }
}
