package com.drasara.sanremoapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.webkit.WebView;

import com.drasara.tswrapper.TSWrapper;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    public static CordovaWebView appView(MainActivity activity) throws Exception {
        Field field = CordovaActivity.class.getDeclaredField("appView");
        field.setAccessible(true);
        return (CordovaWebView) field.get(activity);
    }

    public static String loadedUrl(MainActivity activity) throws Exception {
        return shadowOf((WebView) appView(activity).getView()).getLastLoadedUrl();
    }

    @Test
    public void startsBundledPageWithPluginRegistered() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(appView(activity).getPluginManager().getPlugin("TSWrapper") instanceof TSWrapper);
        assertEquals("file:///android_asset/www/index.html", loadedUrl(activity));
    }

    @Test
    public void startsDownloadedCopyOnceLoadFromInternalIsSet() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences(TSWrapper.TS_PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(TSWrapper.LOAD_FROM_INTERNAL, true).commit();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("file://" + activity.getFilesDir() + "/www/index.html", loadedUrl(activity));
    }
}
