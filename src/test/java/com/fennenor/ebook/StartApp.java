package com.fennenor.ebook;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * The start, not a test: runs the app in its host. It launches MainActivity through the manifest's
 * launcher entry (with -Durl=... as VIEW data), takes it to resumed on a validated network and saves
 * the screen to target/start.png. Run it with: mvn -q test -Dtest=StartApp [-Durl=...]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        var application = RuntimeEnvironment.getApplication();
        var connectivity = application.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);

        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        if (System.getProperty("url") != null) {
            launch.setAction(Intent.ACTION_VIEW).setData(Uri.parse(System.getProperty("url")));
        }
        var activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // The host's WebView starts the page it was asked to load, as a real one would.
        var web = find(activity.getWindow().getDecorView());
        if (web != null && shadowOf(web).getLastLoadedUrl() != null) {
            shadowOf(web).getWebViewClient().onPageStarted(web, shadowOf(web).getLastLoadedUrl(), null);
            shadowOf(web).getWebChromeClient().onProgressChanged(web, 30);
        }
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);

        View screen = activity.getWindow().getDecorView();
        var picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (var out = new FileOutputStream("target/start.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/start.png");
    }

    private static WebView find(View view) {
        if (view instanceof WebView web) return web;
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                var web = find(group.getChildAt(i));
                if (web != null) return web;
            }
        }
        return null;
    }
}
