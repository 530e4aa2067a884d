package com.drasara.sanremoapp;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.drasara.tswrapper.TSWrapper;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // once TSWrapper has downloaded an update, start from that copy
        SharedPreferences settings = getSharedPreferences(TSWrapper.TS_PREFS, MODE_PRIVATE);
        if (settings.getBoolean(TSWrapper.LOAD_FROM_INTERNAL, false)) {
            loadInternal();
        } else {
            loadUrl(launchUrl);
        }
    }

    public void loadInternal() {
        loadUrl("file://" + getFilesDir() + TSWrapper.getInternalPath() + "index.html");
    }
}
