/*
 * A Cordova plugin that keeps a local copy of web assets in step with a remote JSON manifest. The
 * web side sets the manifest URL. checkForUpdate then fetches the manifest over HTTP, compares
 * each listed file with rows in a SQLite entry table, queues the new or changed ones, and stores
 * the manifest header in a detail table. startDownload sends one asynchronous GET per queued file
 * through an AsyncHttpClient whose thread pool can be paused and resumed; each response handler
 * saves the body under the app's files directory and reports back, which updates the entry row and
 * the byte and file counters. Once the count of saved files equals the count queued, a shared
 * preference is set to load from internal storage, and the app can be reloaded from there.
 */
package com.drasara.tswrapper;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.drasara.sanremoapp.MainActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance holds the queue, counters and fetched manifest across calls, so setManifestUrl,
 * then checkForUpdate, must run before startDownload has anything to send.
 */
public class TSWrapper extends CordovaPlugin {
    private static final String  TAG = "TSWRAPPER";

    private static final String WWW_DIR = "www";

    /**
     * Application context set by initialize; being static, it holds the value from the most recent
     * setContext call on any instance.
     */
    public static Context context;
    private enum Commands {
        startDownload,
        pauseDownload,
        resumeDownload,
        checkDownloadProgress,
        checkForUpdate,
        setManifestUrl,
        reloadApp,
    }

    public  static final String TS_PREFS        = "TS_PREFS";
    public  static final String LOAD_FROM_INTERNAL = "LOAD_FROM_INTERNAL";

    public  static final int NUM_DOWNLOADS = 3;

    /**
     * Set by _startDownload and never cleared here; pauseDownload and resumeDownload leave the
     * pool alone until then.
     */
    private boolean downloadStarted = false;
    /**
     * Taken from the first argument of the startDownload action; when true, finishing the queue
     * reloads the app from internal storage.
     */
    private boolean restartAfterComplete;

    /**
     * Set by _getManifestFromDB together with mDbHelper and closed by closeManifestDB, so each
     * open must be paired with that close.
     */
    SQLiteDatabase db;

    ManifestDetailDbHelper mDbHelper;

    /**
     * Read by getManifest; stays empty until setManifestUrl stores a non-empty value.
     */
    private String manifestUrl="";

    // keep track of how much we've transferred and downloaded
    public int numberQueued = 0;
    public int numberDone   = 0;
    /**
     * bytesRead grows by progress deltas from the handlers; bytesToRead is the sum of manifest
     * sizes of queued files. All four counters are reset at the start of each queueing pass in
     * _checkForUpdate.
     */
    public int bytesRead    = 0;
    public int bytesToRead  = 0;

    /**
     * Replaced only by a successfully parsed getManifest result; its base_url prefixes every file
     * URL, and its header fields are copied into the detail table.
     */
    public JSONObject downloadedManifest = new JSONObject();

    public AsyncHttpClient client;
    public PausableThreadPoolExecutor downloadPool;

    /**
     * Filled by _checkForUpdate and walked by _startDownload; it is cleared only when a new check
     * reaches its queueing step.
     */
    public ArrayList<FileToDownload> filesForDownload;

    /**
     * Handing downloadPool to the client makes its GET requests run on that pool, which is the
     * object pause and resume act on.
     */
    public TSWrapper() {
        this.client = new AsyncHttpClient();
        this.downloadPool = PausableThreadPoolExecutor.newPausableThreadPool();
        this.client.setThreadPool(this.downloadPool);

        this.filesForDownload = new ArrayList<FileToDownload>();

        this.restartAfterComplete = false;
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        this.setContext(cordova.getActivity().getApplicationContext());
    }

    public void setContext(Context ctx) {
        // Storing the application context rather than the activity keeps the static field from
        // holding an activity.
        this.context = ctx.getApplicationContext();
    }

    /**
     * Every command answers through callbackContext itself. An action name outside Commands makes
     * valueOf throw IllegalArgumentException before the switch runs.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        boolean result = true;
        Commands cmd = Commands.valueOf(action);

        switch(cmd) {
            case startDownload:
                // args.getBoolean(0) throws JSONException when the first argument is missing or
                // not boolean, and in that case the download is not started.
                this.restartAfterComplete = args.getBoolean(0);
                startDownload(callbackContext);
                break;
            case pauseDownload:
                pauseDownload(callbackContext);
                break;
            case resumeDownload:
                resumeDownload(callbackContext);
                break;
            case checkDownloadProgress:
                checkDownloadProgress(callbackContext);
                break;
            case checkForUpdate:
                checkForUpdate(callbackContext);
                break;
            case setManifestUrl: {
                String url = args.getString(0);
                setManifestUrl(url, callbackContext);
                break;
            }
            case reloadApp:
                reloadApp(callbackContext);
                break;
            default:
                result = false;
                break;
        }

        return result;
    }

    /**
     * Replies success at once; the reload is only posted to the UI thread and runs afterwards.
     */
    public void reloadApp(CallbackContext callbackContext) {
        this.cordovaLoadFromHomeDir();

        JSONObject r = new JSONObject();
        try {
            r.put("success", 1);
        }
        catch(JSONException e) {
            e.printStackTrace();
        }

        callbackContext.success(r.toString());
    }

    public void _setManifestUrl(String url) {
        this.manifestUrl = url;
    }

    /**
     * A null or empty URL gets an error callback and leaves the stored URL unchanged.
     */
    public void setManifestUrl(String url, CallbackContext callbackContext) {
        if (url != null && url.length() > 0) {
            this._setManifestUrl(url);
            JSONObject r = new JSONObject();
            try {
                r.put("success", 1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callbackContext.success(r.toString());
        }
        else {
            callbackContext.error("Expected a url.");
        }

    }

    /**
     * Leaves numberDone unchanged and reruns the completion check, so a failed file is not counted
     * as finished.
     */
    public void fileFailed(FileToDownload ftd) {
        this.checkDoneDownloading();
    }

    /**
     * Called by the response handler after the body is on disk, so the entry row gets the full
     * manifest values (md5, last_updated) only once its file exists. numberDone is bumped only
     * when updateEntry does not throw. The returned row count is 0 when no row has that name.
     */
    public int fileDownloaded(FileToDownload ftd) {
        int rows = 0;
        try {
            rows = this.updateEntry(ftd.entry);
            this.numberDone += 1;

            this.checkDoneDownloading();
        } catch (JSONException e) {
            Log.e(TAG, "update exception", e);
        }

        return rows;
    }

    /**
     * Casts the hosting activity to MainActivity and calls loadInternal through runOnUiThread, so
     * the activity work runs on the UI thread.
     */
    private void cordovaLoadFromHomeDir() {
        Log.d(TAG, "loading INTERNAL");
        final TSWrapper instance = this;
        cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                MainActivity m = (MainActivity) instance.cordova.getActivity();
                m.loadInternal();
            }
        });
    }

    /**
     * Completion is plain equality: with 3 queued, the third successful save brings numberDone to
     * 3 and sets LOAD_FROM_INTERNAL. apply() writes the preference asynchronously, and the
     * optional reload follows.
     */
    public void checkDoneDownloading() {
        Log.d(TAG, "done? " + this.numberDone + "==" + this.numberQueued);
        if (this.numberDone == this.numberQueued) {
            SharedPreferences settings = this.context.getSharedPreferences(TS_PREFS, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(LOAD_FROM_INTERNAL, true);
            editor.apply();

            if (this.restartAfterComplete) {
                this.cordovaLoadFromHomeDir();
            }
        }
    }

    /**
     * Relative to the files directory, e.g. "/www/" on Android, which downloadEntry places between
     * getFilesDir() and the entry name.
     */
    public static String getInternalPath() {
        return File.separator + WWW_DIR + File.separator;
    }

    /**
     * Creates an empty target file, with parent directories, before the request, so the handler
     * only has to open and write it. If creation fails, the entry is logged and no request is
     * sent.
     */
    public void downloadEntry(FileToDownload ftd) throws JSONException {

        Log.d(TAG, "downloading " + ftd.entry.getString("name"));


        // The name is appended directly to base_url with no separator added, so base_url must end
        // with one for names such as "js/app.js".
        String url = this.downloadedManifest.getString("base_url") + ftd.entry.getString("name");

        File saveFile = new File(this.context.getFilesDir() + this.getInternalPath() + ftd.entry.getString("name"));

        if(!saveFile.exists()) {
            saveFile.getParentFile().mkdirs();
            try {
                saveFile.createNewFile();
            } catch (IOException e) {
                Log.e(TAG, "exception", e);
                return;
            }
        }

        String savePath = saveFile.getPath();

        TSAsyncHttpResponseHandler handler = new TSAsyncHttpResponseHandler(this, savePath, ftd);

        this.client.get(url, handler);
        Log.d(TAG, "get async sent");
    }

    /**
     * Sends every queued request without waiting for any to finish; the pool decides how many run
     * at once.
     */
    public void _startDownload() throws MalformedURLException, JSONException {
        Log.d(TAG, "_startDownload");

        this.downloadStarted = true;

        for (Iterator<FileToDownload> it = this.filesForDownload.iterator(); it.hasNext();) {

            FileToDownload ftd = it.next();

            this.downloadEntry(ftd);
        }
    }

    /**
     * Always answers through success, with success 0 when an exception occurred. A JSONException
     * on one entry stops the loop, but requests already sent keep running.
     */
    public void startDownload(CallbackContext callbackContext) {
        int success = 1;
        // We should assume the manifest is newish at this point.
        try {
            _startDownload();
        } catch (JSONException e) {
            Log.e(TAG, "exception", e);
            success = 0;
        } catch (MalformedURLException e) {
            Log.e(TAG, "exception", e);
            success = 0;
        }

        JSONObject r = new JSONObject();
        try {
            r.put("success", success);
        }
        catch(JSONException e) {
            e.printStackTrace();
        }

        callbackContext.success(r.toString());
    }

    public void _pauseDownload() {
        Log.e(TAG, "...pausing...");
        downloadPool.pause();
    }

    public void _resumeDownload() {
        Log.d(TAG, "...resuming...");
        downloadPool.resume();
    }

    /**
     * Answers success 1 even when nothing has started and no pause happened.
     */
    public void pauseDownload(CallbackContext callbackContext) {
        if (this.downloadStarted) {
            _pauseDownload();
        }

        JSONObject r = new JSONObject();
        try {
            r.put("success", 1);
        }
        catch(JSONException e) {
            e.printStackTrace();
        }
        callbackContext.success(r.toString());
    }

    public void resumeDownload(CallbackContext callbackContext) {
        if (this.downloadStarted) {
            this._resumeDownload();
        }
        JSONObject r = new JSONObject();
        try {
            r.put("success", 1);
        }
        catch(JSONException e) {
            e.printStackTrace();
        }
        callbackContext.success(r.toString());
    }

    /**
     * numberUnfinished holds numberQueued, the total queued, so files remaining are
     * numberUnfinished minus numberFinished; e.g. 2 of 5 saved reports 2 and 5.
     */
    public void checkDownloadProgress(CallbackContext callbackContext) {
        JSONObject r = new JSONObject();
        try {
            r.put("success", 1);
            r.put("bytesRead", this.bytesRead);
            r.put("bytesToRead", this.bytesToRead);
            r.put("numberFinished", this.numberDone);
            r.put("numberUnfinished", this.numberQueued);
        }
        catch(JSONException e) {
            e.printStackTrace();
        }
        callbackContext.success(r.toString());
    }

    /**
     * Returns whether any file must be fetched and rebuilds the download queue as a side effect. A
     * URL that cannot be parsed returns false before anything is touched, and fetch or parse
     * failures propagate as FailedManifestException.
     */
    public boolean _checkForUpdate() throws JSONException, FailedManifestException {
        boolean needsUpdate = false;
        try {
            // Blocks on the network; on success downloadedManifest holds the new manifest for the
            // rest of this method.
            this.getManifest();
        } catch (MalformedURLException e) {
            return needsUpdate;
        }

        this.getManifestFromDB();

        JSONArray files;
        try {
            // A manifest without a files array returns false and leaves the previous queue and
            // counters as they were.
            files = this.downloadedManifest.getJSONArray("files");
        }
        catch(JSONException e) {
            Log.e(TAG, "manifest exception: " + e.toString());
            Log.d(TAG, this.downloadedManifest.toString());
            return false;
        }

        Log.d(TAG, "manifest update: " + this.downloadedManifest.getInt("last_updated") + ">" + this.downloadedManifest.getInt("last_updated"));

        if(this.downloadedManifest.getInt("last_updated") > this.downloadedManifest.getInt("last_updated")) {
            needsUpdate = true;
        }

        // Reads every entry row once; each manifest file is then matched by a linear scan of this
        // cursor.
        ManifestEntryDbHelper mDbHelper = new ManifestEntryDbHelper(context);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        String[] projection = {
            "_id",
            "name",
            "last_updated_ISO",
            "last_updated",
            "md5",
            "size"
        };

        String selection = "";
        String[] selectionArgs = {};

        Cursor cursor = db.query(
            "manifest_entry",  // The table to query
            projection,               // The columns to return
            selection,                                // The columns for the WHERE clause
            selectionArgs,                            // The values for the WHERE clause
            null,                                     // don't group the rows
            null,                                     // don't filter by row groups
            null                                 // The sort order
        );

        // each check queues afresh
        this.filesForDownload.clear();
        this.numberQueued = 0;
        this.numberDone = 0;
        this.bytesToRead = 0;
        this.bytesRead = 0;

        for(int i = 0; i < files.length(); i++) {
            JSONObject entry = files.getJSONObject(i);

            // Rewinds so each manifest entry scans from the first row; without it, later entries
            // would only see the rows after the previous match.
            cursor.moveToPosition(-1);

            boolean found = false;
            boolean fileNeedsUpdate = true;
            ContentValues values = new ContentValues();

            // found and fileNeedsUpdate are reset per row, so after the break they describe the
            // matched row only.
            while(cursor.moveToNext()) {
                found = false;
                fileNeedsUpdate = false;
                values = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, values);

                if(values.getAsString("name").equals(entry.getString("name"))) {
                    found = true;
                    Log.d(TAG, "name: "+ entry.getString("name") +", " + entry.getInt("last_updated") + "==" + values.getAsInteger("last_updated"));
                    // Check if the file is more updated than the db. If the db file contents change but the updated value doesn't, no update is detected.

                    if(values.getAsInteger("last_updated") == null) {
                        // A null last_updated marks a row made by createEntry, which writes only
                        // name and size, so that file has never been saved successfully.
                        fileNeedsUpdate = true;
                    } else if(entry.getInt("last_updated") > values.getAsInteger("last_updated")) {
                        // Both tests must pass: with manifest last_updated 200 and row 150, a
                        // different md5 queues the file, while the same md5 does not.
                        String localMd5 = entry.getString("md5");
                        if(!localMd5.equals(values.getAsString("md5"))) {
                            fileNeedsUpdate = true;
                        }
                    }
                    break;
                }
            }

            // An unknown name is inserted with name and size only. It stays marked as not
            // downloaded, through its null last_updated, until fileDownloaded fills in the rest.
            if(!found) {
                this.createEntry(entry);
                fileNeedsUpdate = true;
            }
            if(fileNeedsUpdate) {
                needsUpdate = true;
                FileToDownload ftd = new FileToDownload(entry, values, found);
                this.filesForDownload.add(ftd);
                // add to bytes to download
                this.bytesToRead += entry.getInt("size");
                this.numberQueued += 1;
            }
        }

        // Stores this manifest's header even when no file needs fetching.
        this.updateManifestDB();

        return needsUpdate;
    }

    /**
     * Keeps a single header row. The first existing row's _id is updated, otherwise a row is
     * inserted. Values come from downloadedManifest.
     */
    public void updateManifestDB() {
        Log.d(TAG, "update manifest in the db");
        Cursor cursor = this._getManifestFromDB();

        // A missing key stops filling at that point, so only the fields before it are written;
        // e.g. no last_updated_ISO still writes base_url and last_updated.
        ContentValues values = new ContentValues();
        try {
            values.put("base_url", this.downloadedManifest.getString("base_url"));
            values.put("last_updated", this.downloadedManifest.getInt("last_updated"));
            values.put("last_updated_ISO", this.downloadedManifest.getString("last_updated_ISO"));
        } catch (JSONException e) {
            Log.e(TAG, "exception", e);
        }

        ManifestDetailDbHelper mDbHelper = new ManifestDetailDbHelper(context);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        if(cursor.moveToFirst()) {
            String whereClause = "_id = ?";
            String[] whereArgs = { cursor.getString(0) }; // The ID from the first row in the cursor

            db.update(
                    "manifest_detail",
                    values,
                    whereClause,
                    whereArgs
            );
        } else {
            db.insert(
                    "manifest_detail",
                    ManifestDetailContract.ManifestDetail.COLUMN_NAME_NULLABLE,
                    values
            );
        }
        cursor.close();
        db.close();
        mDbHelper.close();

        // Closes the read connection opened by _getManifestFromDB; the write connection was closed
        // just above.
        this.closeManifestDB();
    }

    /**
     * Returns only name and last_updated as strings, read by projection index (1 and 4). It
     * expects a matching row; with none, reading the cursor throws.
     */
    public Map getEntryByName(String name) {
        ManifestEntryDbHelper mDbHelper = new ManifestEntryDbHelper(this.context);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        // Define a projection that specifies which columns from the database
        // you will actually use after this query.
        String[] projection = {
            "_id",
            "name",
            "size",
            "last_updated_ISO",
            "last_updated"
        };

        // Filter results by name
        String selection = "name = ?";
        String[] selectionArgs = {
                name
        };

        Cursor cursor = db.query(
                "manifest_entry",  // The table to query
                projection,               // The columns to return
                selection,                                // The columns for the WHERE clause
                selectionArgs,                            // The values for the WHERE clause
                null,                                     // don't group the rows
                null,                                     // don't filter by row groups
                null                                 // The sort order
        );

        cursor.moveToNext();
        Map<String,String> data = new HashMap<String,String>();
        data.put("name", cursor.getString(1));
        data.put("last_updated", cursor.getString(4));

        cursor.close();
        db.close();
        mDbHelper.close();

        return data;
    }

    /**
     * Same lookup and return shape as getEntryByName, keyed by the row id instead of the name.
     */
    public Map getEntryByID(long rowID) {
        ManifestEntryDbHelper mDbHelper = new ManifestEntryDbHelper(this.context);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        // Define a projection that specifies which columns from the database
        // you will actually use after this query.
        String[] projection = {
                "_id",
                "name",
                "size",
                "last_updated_ISO",
                "last_updated"
        };

        // Filter results by row id
        String selection = "_id = ?";
        String[] selectionArgs = {
                String.valueOf(rowID)
        };

        Cursor cursor = db.query(
                "manifest_entry",  // The table to query
                projection,               // The columns to return
                selection,                                // The columns for the WHERE clause
                selectionArgs,                            // The values for the WHERE clause
                null,                                     // don't group the rows
                null,                                     // don't filter by row groups
                null                                 // The sort order
        );

        cursor.moveToNext();
        Map<String,String> data = new HashMap<String,String>();
        data.put("name", cursor.getString(1));
        data.put("last_updated", cursor.getString(4));

        cursor.close();
        db.close();
        mDbHelper.close();

        return data;
    }

    /**
     * Inserts name and size only and returns the new row id, or -1 when SQLiteDatabase.insert
     * fails.
     */
    public long createEntry(JSONObject entry) {
        ManifestEntryDbHelper mDbHelper = new ManifestEntryDbHelper(this.context);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        ContentValues values = this.modifyEntry(entry, false);

        long newRowId;
        newRowId = db.insert(
                "manifest_entry",
                ManifestEntryContract.ManifestEntry.COLUMN_NAME_NULLABLE,
                values
        );

        db.close();
        mDbHelper.close();
        return newRowId;
    }

    /**
     * A null where clause deletes every row, first from the entry table and then from the detail
     * table. A failure on one table is logged and does not stop the other.
     */
    public void clearDB() {
        ManifestEntryDbHelper mDbHelper = new ManifestEntryDbHelper(this.context);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        // Define 'where' part of query.
        String selection = null;
        // Specify arguments in placeholder order.
        String[] selectionArgs = null;
        // Issue SQL statement.
        try {
            db.delete("manifest_entry", selection, selectionArgs);
        } catch (SQLiteException e) {
            Log.d(TAG, "unable to delete manifest entries");
            Log.e(TAG, e.toString());
        }
        db.close();
        mDbHelper.close();

        ManifestDetailDbHelper mDbHelper2 = new ManifestDetailDbHelper(this.context);
        SQLiteDatabase db2 = mDbHelper2.getWritableDatabase();

        // Define 'where' part of query.
        String selection2 = null;
        // Specify arguments in placeholder order.
        String[] selectionArgs2 = null;
        // Issue SQL statement.
        try {
            db2.delete("manifest_detail", selection2, selectionArgs2);
        } catch (SQLiteException e) {
            Log.d(TAG, "unable to delete manifest detail");
            Log.e(TAG, e.toString());
        }
        db2.close();
        mDbHelper2.close();
    }

    /**
     * Writes all manifest fields to rows whose name matches the entry and returns the number of
     * rows changed.
     */
    public int updateEntry(JSONObject entry) throws JSONException {
        ManifestEntryDbHelper mDbHelper = new ManifestEntryDbHelper(this.context);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        ContentValues values = this.modifyEntry(entry, true);

        // Which row to update, based on the name
        String selection = "name = ?";
        String[] selectionArgs = { values.getAsString("name") };

        int num = db.update(
                "manifest_entry",
                values,
                selection,
                selectionArgs);

        Log.d(TAG,"updateEntry, num: " + num);

        db.close();
        mDbHelper.close();
        return num;
    }

    /**
     * With all false, only name and size are set, which is how createEntry leaves last_updated
     * null. A missing key is logged and stops filling, so the values can be partial.
     */
    public ContentValues modifyEntry(JSONObject entry, boolean all) {
        ContentValues values = new ContentValues();

        try {
            values.put("name", entry.getString("name"));
            values.put("size", entry.getString("size"));
            if(all) {
                values.put("md5", entry.getString("md5"));
                values.put("last_updated", entry.getInt("last_updated"));
                values.put("last_updated_ISO", entry.getString("last_updated_ISO"));
            }
        } catch (JSONException e) {
            Log.e(TAG, "exception", e);
        }
        return values;
    }

    /**
     * Answers through success in every case; a manifest failure sets success 0 with an error
     * message after the earlier success 1 was put.
     */
    public void checkForUpdate(CallbackContext callbackContext) {
        JSONObject r = new JSONObject();
        try {
            r.put("success", 1);
            r.put("needsUpdate", this._checkForUpdate());
        } catch (JSONException e) {
            Log.e(TAG, "checkForUpdate: " + e.toString());
        } catch (FailedManifestException e) {
            Log.e(TAG, "checkForUpdate: " + e.toString());
            try {
                r.put("success", 0);
                r.put("error", "Unable to get manifest");
            } catch (JSONException putException) {
                Log.e(TAG, "checkForUpdate: " + putException.toString());
            }
        }
        callbackContext.success(r.toString());
    }

    /**
     * Stores the helper and connection in fields so closeManifestDB can close them; callers close
     * the cursor first. An empty selection with no arguments returns every row.
     */
    private Cursor _getManifestFromDB() {
        this.mDbHelper = new ManifestDetailDbHelper(this.context);
        this.db = this.mDbHelper.getWritableDatabase();
        // Define a projection that specifies which columns from the database
        // you will actually use after this query.
        String[] projection = {
                "_id",
                "base_url",
                "last_updated_ISO",
                "last_updated"
        };

        String selection = "";
        String[] selectionArgs = {};

        Cursor cursor = this.db.query(
                "manifest_detail",  // The table to query
                projection,               // The columns to return
                selection,                                // The columns for the WHERE clause
                selectionArgs,                            // The values for the WHERE clause
                null,                                     // don't group the rows
                null,                                     // don't filter by row groups
                null                                 // The sort order
        );

        return cursor;
    }

    /**
     * Only closes what the latest _getManifestFromDB call opened; without an earlier call the
     * fields are null.
     */
    private void closeManifestDB() {
        this.mDbHelper.close();
        this.db.close();
    }

    /**
     * Returns an empty object when the detail table has no rows; the cursor is closed before the
     * connection.
     */
    public JSONObject getManifestFromDB() {
        // since this is a "get", a missing manifest yields an empty object
        Cursor cursor = this._getManifestFromDB();

        JSONObject returnObj = new JSONObject();

        if(cursor.moveToFirst()) {
            try {
                returnObj.put("_id",cursor.getString(0));
                returnObj.put("base_url",cursor.getString(1));
                returnObj.put("last_updated_ISO",cursor.getString(2));
                returnObj.put("last_updated",cursor.getInt(3));
            } catch (JSONException e) {
                Log.e(TAG, "exception", e);
            }
        }
        cursor.close();
        this.closeManifestDB();

        return returnObj;
    }

    /**
     * Any non-200 status, read error or invalid JSON becomes FailedManifestException; only a badly
     * formed URL escapes as MalformedURLException.
     */
    public JSONObject getManifest() throws MalformedURLException, FailedManifestException {
        StringBuilder response = new StringBuilder();
        URL u = new URL(this.manifestUrl);
        try {
            HttpURLConnection conn = (HttpURLConnection) u.openConnection();

            if(conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "NOT 200 response got: " + conn.getResponseCode());
                throw new FailedManifestException();
            }

            // readLine drops line endings. Joining the lines without them is harmless for JSON,
            // where newlines are only whitespace between tokens.
            BufferedReader input = new BufferedReader(new InputStreamReader(conn.getInputStream()), 8192);

            String strLine = null;

            try {
                while ((strLine = input.readLine()) != null) {
                    response.append(strLine);
                }
            } catch (IOException e) {
                Log.e(TAG, "getM exception 3", e);
                Log.e(TAG, e.toString());
                throw new FailedManifestException();
            }

            input.close();

            String resp = response.toString();

            JSONObject obj;
            try {
                obj = new JSONObject(resp);
            }
            catch(JSONException e) {
                Log.e(TAG, "getM exception 1", e);
                Log.e(TAG, e.toString());
                throw new FailedManifestException();
            }

            // The shared manifest is replaced only after parsing succeeds, so a failed fetch keeps
            // the previous one.
            this.downloadedManifest = obj;
            return obj;

        } catch (IOException e) {
            Log.e(TAG, "getM exception 2", e);
            Log.e(TAG, e.toString());
            throw new FailedManifestException();
        }
    }

    /**
     * One handler per file. It carries the target path and the queue item and reports back to the
     * owning TSWrapper.
     */
    public class TSAsyncHttpResponseHandler extends AsyncHttpResponseHandler {

        String savePath;
        TSWrapper tsw;
        FileToDownload ftd;
        String fileName;

        /**
         * Last cumulative byte count seen from onProgress, used to turn cumulative reports into
         * deltas.
         */
        int myBytesWritten;

        public TSAsyncHttpResponseHandler(TSWrapper tsw, String savePath, FileToDownload ftd) {
            super();
            this.savePath = savePath;
            this.tsw = tsw;
            this.ftd = ftd;
            this.fileName = new String();
            this.myBytesWritten = 0;

            try {
                this.fileName = this.ftd.entry.getString("name");
            } catch(JSONException e) {
                Log.e(TAG, e.toString());
            }

            Log.d(TAG, "TSA init: " + fileName);
        }

        @Override
        public void onStart() {
            Log.d(TAG, "TSA starting: " + this.fileName);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
            Log.d(TAG, "TSA success: " + this.fileName);
            try {
                FileOutputStream outStream = new FileOutputStream(new File(this.savePath));
                outStream.write(response);
                outStream.close();
                this.tsw.fileDownloaded(this.ftd);
            } catch (IOException e) {
                Log.e(TAG, "save exception", e);
                return;
            }

        }
        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
            Log.e(TAG, "file failed to download: " + this.fileName);
            this.tsw.fileFailed(this.ftd);
        }

        @Override
        public void onProgress(int bytesWritten, int totalSize) {
            super.onProgress(bytesWritten, totalSize);

            int lastBytes = bytesWritten - this.myBytesWritten;
            this.myBytesWritten = bytesWritten;

            Log.d(TAG, "progress: " + this.fileName + ", " + lastBytes);

            this.tsw.bytesRead += lastBytes;
        }
    }

    public class FailedManifestException extends Exception {
        // thrown when the manifest can't be fetched or parsed
    }
}
