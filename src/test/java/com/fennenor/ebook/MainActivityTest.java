package com.fennenor.ebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String PAGE = "https://reader.example/books/7";
    private static final String LOADING = "পৃষ্ঠা লোড হচ্ছে";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView web;

    private static void network(boolean online) {
        var connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (online) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    private void launch(String data) {
        network(true);
        var intent = data == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(data));
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        web = views(activity.getWindow().getDecorView(), WebView.class).get(0);
    }

    private static <T extends View> List<T> views(View root, Class<T> type) {
        var found = new ArrayList<T>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) found.addAll(views(group.getChildAt(i), type));
        }
        return found;
    }

    private WebViewClient client() { return shadowOf(web).getWebViewClient(); }
    private View overlay() { return ((ViewGroup) web.getParent()).getChildAt(1); }
    private String overlayText(int index) { return views(overlay(), TextView.class).get(index).getText().toString(); }
    private String heading() { return overlay().getVisibility() == View.VISIBLE ? overlayText(0) : null; }

    @Test
    public void launchLoadsHomeBehindOverlayUntilThePageCommits() throws IOException {
        var stale = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pn-reader-old.pdf");
        assertTrue(stale.createNewFile());
        launch(null);
        assertEquals(Site.HOME, shadowOf(web).getLastLoadedUrl());
        assertFalse(stale.exists());

        client().onPageStarted(web, Site.HOME, null);
        assertEquals(LOADING, heading());
        assertEquals(View.INVISIBLE, web.getVisibility());
        ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS);
        assertEquals("সংযোগ ধীর হচ্ছে। অনুগ্রহ করে অপেক্ষা করুন।", overlayText(1));

        client().onPageCommitVisible(web, "https://reader.example/other");
        assertEquals(View.VISIBLE, overlay().getVisibility());
        client().onPageCommitVisible(web, Site.HOME + "#top");
        assertEquals(View.GONE, overlay().getVisibility());
        assertEquals(View.VISIBLE, web.getVisibility());
    }

    @Test
    public void launchOpensATrustedAddressAndSendsOthersHome() {
        launch(PAGE);
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
        launch("https://reader.example.evil/books/7");
        assertEquals(Site.HOME, shadowOf(web).getLastLoadedUrl());
    }
}
