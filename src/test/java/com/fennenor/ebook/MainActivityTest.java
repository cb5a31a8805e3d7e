/*
 * Drives MainActivity under Robolectric and checks its WebView, loading overlay, network checks,
 * back handling, file chooser, popups, downloads and saved state. Each test calls launch, which
 * marks the network as validated, builds the activity through setup and keeps the first WebView
 * found in the window. The shadow WebView loads nothing by itself, so the helpers read its
 * WebViewClient and WebChromeClient from the shadow and fire their callbacks by hand. The tests
 * read the overlay as the second child of the WebView's parent, and its first TextView holds the
 * heading they compare. Tests call network mid-run to change connectivity before a callback or
 * lifecycle step.
 */
package com.fennenor.ebook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowOnBackInvokedDispatcher;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * An on-site page that launch opens directly; BOOK below has the read/<digits>/file shape that
     * Site.bookFile accepts in RulesTest.
     */
    private static final String PAGE = "https://reader.example/books/7";
    private static final String BOOK = "https://reader.example/read/7/file";
    /**
     * Overlay headings that heading() returns, compared by exact text.
     */
    private static final String LOADING = "পৃষ্ঠা লোড হচ্ছে";
    private static final String OFFLINE = "ইন্টারনেট সংযোগ নেই";
    private static final String NO_SSL = "নিরাপদ সংযোগ হ\u09dfনি";

    /**
     * Kept so tests can drive lifecycle steps such as newIntent, pause and resume, and
     * saveInstanceState on the same activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView web;

    /**
     * Replaces the capabilities of the active network. With online true it adds INTERNET and
     * VALIDATED; with false the capabilities stay empty, and the offline tests rely on that to
     * make the activity show its offline screen.
     */
    private static void network(boolean online) {
        var connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (online) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    /**
     * Sets the network online first, so a network(false) earlier in the same test does not carry
     * into the new activity. A null address gives an ACTION_MAIN intent, anything else a VIEW
     * intent with that data. Calling it twice replaces controller, activity and web.
     */
    private void launch(String data) {
        network(true);
        var intent = data == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(data));
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        web = views(activity.getWindow().getDecorView(), WebView.class).get(0);
    }

    /**
     * Depth-first and pre-order: a parent is added before its children, so get(0) on the result is
     * the first match in layout order.
     */
    private static <T extends View> List<T> views(View root, Class<T> type) {
        var found = new ArrayList<T>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) found.addAll(views(group.getChildAt(i), type));
        }
        return found;
    }

    private WebViewClient client() { return shadowOf(web).getWebViewClient(); }
    /**
     * Depends on the overlay sitting at index 1 in the WebView's parent; a layout change there
     * breaks every heading check.
     */
    private View overlay() { return ((ViewGroup) web.getParent()).getChildAt(1); }
    private String overlayText(int index) { return views(overlay(), TextView.class).get(index).getText().toString(); }
    /**
     * Returns null unless the overlay is VISIBLE, so assertNull(heading()) means the overlay is
     * hidden (GONE or INVISIBLE).
     */
    private String heading() { return overlay().getVisibility() == View.VISIBLE ? overlayText(0) : null; }
    private WebChromeClient chrome() { return shadowOf(web).getWebChromeClient(); }
    /**
     * Reads the most recent toast and expects its view to be a TextView.
     */
    private static String toast() { return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString(); }
    /**
     * Takes the next started intent off the shadow's queue, so each call returns a new one and
     * null once none is left.
     */
    private Intent started() { return shadowOf(activity).getNextStartedActivity(); }

    /**
     * Throws NoSuchElementException if the overlay has no button with exactly that text.
     */
    private Button button(String text) {
        return views(overlay(), Button.class).stream().filter(b -> b.getText().toString().equals(text)).findFirst().get();
    }

    /**
     * Only the address and the main-frame flag vary. The client tells a page load from a
     * subresource by the main-frame flag, and the tests below depend on that.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private static WebResourceError error(int code) {
        return new WebResourceError() {
            @Override public int getErrorCode() { return code; }
            @Override public CharSequence getDescription() { return "failed"; }
        };
    }

    /**
     * loadUrl records the address as the shadow's last loaded URL, and onPageStarted is then fired
     * by hand, as a real WebView would fire it.
     */
    private void start(String address) {
        web.loadUrl(address);
        client().onPageStarted(web, address, null);
    }


    /**
     * A cache file with the pn-reader- prefix left from an earlier run must be gone once launch
     * returns.
     */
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
        // After eight idle seconds on the main looper, the overlay's second text changes to the
        // slow-connection message.
        ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS);
        assertEquals("সংযোগ ধীর হচ্ছে। অনুগ্রহ করে অপেক্ষা করুন।", overlayText(1));

        // A commit for another address leaves the overlay up, while a commit for the home address
        // with a fragment added hides it and shows the WebView, so the fragment is ignored in that
        // match.
        client().onPageCommitVisible(web, "https://reader.example/other");
        assertEquals(View.VISIBLE, overlay().getVisibility());
        client().onPageCommitVisible(web, Site.HOME + "#top");
        assertEquals(View.GONE, overlay().getVisibility());
        assertEquals(View.VISIBLE, web.getVisibility());
    }

    /**
     * The second launch uses a host that only begins with the site's host name, and the activity
     * loads Site.HOME instead.
     */
    @Test
    public void launchOpensATrustedAddressAndSendsOthersHome() {
        launch(PAGE);
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
        launch("https://reader.example.evil/books/7");
        assertEquals(Site.HOME, shadowOf(web).getLastLoadedUrl());
    }

    /**
     * The client returns false for on-site main-frame pages and for any subframe, so the WebView
     * loads those itself. It returns true for the rest and hands them off.
     */
    @Test
    public void navigationStaysOnTheSiteAndHandsTheRestOn() {
        launch(null);
        assertFalse(client().shouldOverrideUrlLoading(web, request(PAGE, true)));
        assertFalse(client().shouldOverrideUrlLoading(web, request("https://ads.example/frame", false)));

        // A book-file address opens PdfActivity with the address in "url" and the WebView's user
        // agent in "ua"; that agent ends with the app's own suffix.
        assertTrue(client().shouldOverrideUrlLoading(web, request(BOOK, true)));
        var reader = started();
        assertEquals(PdfActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(BOOK, reader.getStringExtra("url"));
        assertTrue(reader.getStringExtra("ua").endsWith("FennenorAndroid/1.0"));

        assertTrue(client().shouldOverrideUrlLoading(web, request("mailto:help@reader.example", true)));
        assertEquals(Intent.ACTION_VIEW, started().getAction());
        // A plain-http address seen in onPageStarted is handed out as a VIEW intent rather than
        // shown in the WebView.
        client().onPageStarted(web, "http://reader.example/", null);
        assertEquals(Uri.parse("http://reader.example/"), started().getData());
        // An intent: link starts nothing and shows a toast instead.
        assertTrue(client().shouldOverrideUrlLoading(web, request("intent://scan#Intent;end", true)));
        assertNull(started());
        assertEquals("এই লিংক অ্যাপে খোলা যাবে না।", toast());

        // While offline, a book-file link is still consumed but opens no reader; the offline
        // heading shows instead.
        network(false);
        assertTrue(client().shouldOverrideUrlLoading(web, request(BOOK, true)));
        assertNull(started());
        assertEquals(OFFLINE, heading());
    }

    /**
     * Errors for subresources leave the loading heading in place; only main-frame failures switch
     * the overlay to an error heading.
     */
    @Test
    public void failuresOfTheMainFrameShowTheirScreens() {
        launch(null);
        start(PAGE);
        // The null is cast to SslCertificate to choose that SslError constructor; the failing URL
        // is a subresource of the page being loaded.
        client().onReceivedSslError(web, Shadow.newInstanceOf(SslErrorHandler.class),
                new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, "https://reader.example/logo.png"));
        assertEquals(LOADING, heading());
        client().onReceivedSslError(web, Shadow.newInstanceOf(SslErrorHandler.class),
                new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, PAGE));
        assertEquals(NO_SSL, heading());
        // A finished page does not hide an SSL failure already shown.
        client().onPageFinished(web, PAGE);
        assertEquals(NO_SSL, heading());

        start(PAGE);
        client().onReceivedError(web, request(PAGE + "/style.css", false), error(WebViewClient.ERROR_CONNECT));
        assertEquals(LOADING, heading());
        client().onReceivedError(web, request(PAGE, true), error(WebViewClient.ERROR_CONNECT));
        assertEquals("সংযোগে সমস্যা", heading());
        start(PAGE);
        client().onReceivedError(web, request(PAGE, true), error(WebViewClient.ERROR_FAILED_SSL_HANDSHAKE));
        assertEquals(NO_SSL, heading());
        start(PAGE);
        // Host lookup failing while offline gives the offline heading, not the connection-problem
        // one; the network is then set back online for the rest of the test.
        network(false);
        client().onReceivedError(web, request(PAGE, true), error(WebViewClient.ERROR_HOST_LOOKUP));
        assertEquals(OFFLINE, heading());
        network(true);

        start(PAGE);
        // A 404 on the main frame leaves the loading heading, while a 503 shows the page-failed
        // heading.
        client().onReceivedHttpError(web, request(PAGE, true), new WebResourceResponse("text/html", "utf-8", 404, "Not Found", Map.of(), null));
        assertEquals(LOADING, heading());
        client().onReceivedHttpError(web, request(PAGE, true), new WebResourceResponse("text/html", "utf-8", 503, "Unavailable", Map.of(), null));
        assertEquals("পৃষ্ঠা খোলা যা\u09dfনি", heading());

        start(PAGE);
        var handler = new Handler(Looper.getMainLooper());
        // A form resubmission request gets its own heading.
        client().onFormResubmission(web, Message.obtain(handler), Message.obtain(handler));
        assertEquals("তথ্য আবার পাঠানো হ\u09dfনি", heading());
    }

    @Test
    public void refreshAndRetryReloadOrRetryAndCloseEndsTheTask() {
        launch(null);
        start(PAGE);
        client().onPageFinished(web, PAGE);
        // The first ImageButton in the window is the refresh button; one click gives exactly one
        // reload.
        views(activity.getWindow().getDecorView(), ImageButton.class).get(0).performClick();
        assertEquals(1, shadowOf(web).getReloadInvocations());

        start("https://reader.example/books/8");
        client().onReceivedError(web, request("https://reader.example/books/8", true), error(WebViewClient.ERROR_CONNECT));
        // Loading home after the failure changes the last loaded URL, so the retry button must
        // reload the failed address itself, not whatever was loaded last.
        web.loadUrl(Site.HOME);
        button("আবার চেষ্টা করুন").performClick();
        assertEquals("https://reader.example/books/8", shadowOf(web).getLastLoadedUrl());

        // The close button finishes the activity.
        button("বন্ধ করুন").performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void goingOfflineFailsALoadButKeepsAShownDocument() {
        launch(null);
        // Network callbacks are captured after launch, since the activity registers them during
        // setup.
        var callbacks = shadowOf(activity.getSystemService(ConnectivityManager.class)).getNetworkCallbacks();
        start(PAGE);
        client().onPageFinished(web, PAGE);
        network(false);
        // Losing the network after a page has finished keeps the overlay hidden, so the shown
        // document stays up.
        callbacks.forEach(callback -> callback.onLost(null));
        ShadowLooper.idleMainLooper();
        assertNull(heading());

        network(true);
        // Here the page has started but not finished; when offline at pause and resume, the
        // offline heading shows.
        start(PAGE);
        network(false);
        controller.pause().resume();
        assertEquals(OFFLINE, heading());
    }

    @Test
    public void backStepsThroughHistoryAndThreeQuickPressesClose() {
        // As an app that opts in to OnBackInvokedCallback (aapt's framework-res can't name the flag).
        ReflectionHelpers.callStaticMethod(ShadowWindowOnBackInvokedDispatcher.class, "setEnablePredictiveBack",
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
        var application = RuntimeEnvironment.getApplication();
        ReflectionHelpers.callInstanceMethod(shadowOf(application.getPackageManager())
                .getInternalMutablePackageInfo(application.getPackageName()).applicationInfo,
                "setEnableOnBackInvokedCallback", ReflectionHelpers.ClassParameter.from(boolean.class, true));
        // With predictive back enabled, back presses reach the top OnBackInvokedCallback; the test
        // checks it belongs to MainActivity or one of its nested classes.
        launch(null);
        Object dispatcher = ReflectionHelpers.getField(activity.getOnBackInvokedDispatcher(), "mActualDispatcher");
        OnBackInvokedCallback callback = ReflectionHelpers.callInstanceMethod(dispatcher, "getTopCallback");
        assertTrue(callback.getClass().getName().startsWith(MainActivity.class.getName()));
        Runnable back = callback::onBackInvoked;
        // With history available, the first press goes back once and shows the toast counting
        // presses to close.
        shadowOf(web).setCanGoBack(true);
        back.run();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertEquals("অ্যাপ বন্ধ করতে আরও ২ বার ব্যাক চাপুন।", toast());
        // Waiting 3001 ms lets the three-second window lapse, so the next press counts as the
        // first again and shows the same toast.
        ShadowLooper.idleMainLooper(3001, TimeUnit.MILLISECONDS);
        back.run();
        assertEquals("অ্যাপ বন্ধ করতে আরও ২ বার ব্যাক চাপুন।", toast());
        // A touch also resets the count, so the following press again shows the first-press toast.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        back.run();
        assertEquals("অ্যাপ বন্ধ করতে আরও ২ বার ব্যাক চাপুন।", toast());

        start(PAGE);
        client().onPageFinished(web, PAGE);
        network(false);
        // An offline navigation attempt puts up the offline heading over the finished page.
        client().shouldOverrideUrlLoading(web, request(PAGE + "/next", true));
        assertEquals(OFFLINE, heading());
        // This press hides that heading and goes back; it is the second within the window, so the
        // toast text changes.
        activity.onBackPressed();
        assertNull(heading());
        assertEquals(3, shadowOf(web).getGoBackInvocations());
        assertEquals("অ্যাপ বন্ধ করতে আরও ১ বার ব্যাক চাপুন।", toast());
        // The third press within the window finishes the activity even though the WebView can
        // still go back.
        back.run();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fileChooserReturnsTheChosenFileOrTellsThereIsNoApp() {
        launch(null);
        var params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
        var chosen = new ArrayList<Uri[]>();
        ValueCallback<Uri[]> callback = chosen::add;
        // The chooser starts an activity for result with request code 31, and the returned data
        // Uri reaches the callback as a one-element array.
        assertTrue(chrome().onShowFileChooser(web, callback, params));
        var request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(31, request.requestCode);
        var file = Uri.parse("content://files/cover.png");
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[] {file}, chosen.get(0));

        // checkActivities makes Robolectric refuse intents that no activity resolves, so the
        // second chooser gets null in its callback and a toast, though onShowFileChooser still
        // returns true.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(chrome().onShowFileChooser(web, callback, params));
        assertNull(chosen.get(1));
        assertEquals("ফাইল বাছাই করার উপযুক্ত অ্যাপ পাও\u09dfা যা\u09dfনি।", toast());
    }

    @Test
    public void popupsNeedAGestureAndHandOnTheirFirstAddress() {
        launch(null);
        var transport = web.new WebViewTransport();
        var message = Message.obtain(new Handler(Looper.getMainLooper()));
        message.obj = transport;
        // Without a user gesture no popup is created; with one, a popup WebView is placed in the
        // transport.
        assertFalse(chrome().onCreateWindow(web, false, false, message));
        assertTrue(chrome().onCreateWindow(web, false, true, message));
        var popup = transport.getWebView();
        // about:blank is skipped, the first real address is loaded in the main WebView, and a
        // later off-site address neither loads nor starts an activity.
        shadowOf(popup).getWebViewClient().onPageStarted(popup, "about:blank", null);
        shadowOf(popup).getWebViewClient().onPageStarted(popup, PAGE, null);
        shadowOf(popup).getWebViewClient().onPageStarted(popup, "https://other.example/", null);
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
        assertNull(started());
    }

    @Test
    public void downloadsOfSitePdfsOpenTheReader() {
        launch(null);
        // A PDF download from the site opens PdfActivity, while one from another host goes out as
        // a VIEW intent.
        shadowOf(web).getDownloadListener().onDownloadStart("https://reader.example/files/a", "ua", "", "application/pdf", 10);
        assertEquals(PdfActivity.class.getName(), started().getComponent().getClassName());
        shadowOf(web).getDownloadListener().onDownloadStart("https://files.example/a.pdf", "ua", "", "application/pdf", 10);
        assertEquals(Intent.ACTION_VIEW, started().getAction());
    }

    @Test
    public void newIntentsProgressAndSavedStateAreHandled() {
        launch(null);
        // A VIEW intent for a site page loads it; an off-site one leaves the last loaded URL
        // unchanged.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(PAGE)));
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/")));
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
        // Gives the shadow WebView a history entry, so its saved state holds the page address.
        shadowOf(web).pushEntryToHistory(PAGE);
        var progress = views(activity.getWindow().getDecorView(), ProgressBar.class).get(0);
        // Progress below 100 shows the bar with that value; 100 hides it.
        chrome().onProgressChanged(web, 40);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(40, progress.getProgress());
        chrome().onProgressChanged(web, 100);
        assertEquals(View.GONE, progress.getVisibility());

        var state = new Bundle();
        controller.saveInstanceState(state);
        // A fresh activity set up from the saved bundle, even with an ACTION_MAIN intent, reports
        // the saved page as its URL.
        var restored = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup(state).get();
        var restoredWeb = views(restored.getWindow().getDecorView(), WebView.class).get(0);
        assertEquals(PAGE, restoredWeb.getUrl());
    }
}
