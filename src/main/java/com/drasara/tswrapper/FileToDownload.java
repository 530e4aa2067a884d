package com.drasara.tswrapper;

import android.content.ContentValues;

import org.json.JSONObject;

/**
 * A file of the downloaded manifest that checkForUpdate queued: its manifest entry,
 * the local row it was compared with, and whether that row was found.
 */
public class FileToDownload {
    public JSONObject entry;
    public ContentValues values;
    public boolean found;

    public FileToDownload(JSONObject entry, ContentValues values, boolean found) {
        this.entry = entry;
        this.values = values;
        this.found = found;
    }
}
