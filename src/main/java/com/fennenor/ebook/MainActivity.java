/*
 * Wraps one WebView in a reader shell that keeps it to trusted site addresses. Navigations,
 * popups, downloads and incoming intents are checked with Site.trusted and Site.bookFile, and each
 * ends in a WebView load, the PdfActivity reader or a system ACTION_VIEW handler. A
 * loading/failure overlay covers the WebView during a main-frame load or after a failure. A shared
 * PageState, updated by the WebView callbacks, the network watcher, refresh and back handling,
 * decides when that overlay may lift. The pending field holds the last main-frame address asked
 * for, so retries and certificate errors can be matched to it, and BackSequence turns repeated
 * back presses into history steps and finally closes the task.
 */
package com.fennenor.ebook;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

public final class MainActivity extends Activity {

    /**
     * Fallback address used when no trusted address was requested at launch, when a retry finds
     * pending untrusted, or when refresh finds no trusted committed URL.
     */
    private static final String HOME = Site.HOME;

    private WebView web;

    /**
     * overlay sits above the WebView in the same FrameLayout; buttons holds retry and close and is
     * shown only on failure screens.
     */
    private LinearLayout overlay, buttons;

    /**
     * spinner lives in the overlay card for loading; progress is the thin bar under the title bar,
     * fed by onProgressChanged.
     */
    private ProgressBar spinner, progress;

    private ImageView offlineIcon;

    private TextView heading, message;

    /**
     * WebView's file chooser callback awaiting request code 31; every path that drops it
     * (replacement, no chooser app, result, destroy) answers it first.
     */
    private ValueCallback<Uri[]> picker;

    private ConnectivityManager connectivity;

    /**
     * Kept so onDestroy can unregister the same callback that watchNetwork registered.
     */
    private ConnectivityManager.NetworkCallback networkCallback;

    /**
     * Typed as Object and touched only through Api33Back, so OnBackInvokedCallback is named only
     * in code that runs on API 33 or later; stays null below that.
     */
    private Object backCallback;

    /**
     * Starts as HOME so a retry before any load goes home; written by onPageStarted, openPage and
     * offline navigation attempts, read by refreshPage and onReceivedSslError.
     */
    private String pending = HOME;

    /**
     * Load state shared by the WebView callbacks, network watcher, refresh and back handling; its
     * ready() gates every showDocument call in the WebView client.
     */
    private final PageState page = new PageState();

    /**
     * Reset on refresh, on any touch-down and on resume, so only uninterrupted back presses add
     * up.
     */
    private final BackSequence backs = new BackSequence();

    /**
     * Main-thread handler: network events are posted through it so views are touched on the UI
     * thread, and onDestroy clears everything queued on it.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    /**
     * Runs eight seconds after showLoading unless showDocument or showFailure removed it first; it
     * changes only the message text and leaves the spinner showing.
     */
    private final Runnable slowNotice = () -> {
        if (page.isLoading() && !isFinishing()) {
            message.setText("সংযোগ ধীর হচ্ছে। অনুগ্রহ করে অপেক্ষা করুন।");
        }
    };

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Remote debugging of WebView contents is turned off for the whole process.
        WebView.setWebContentsDebuggingEnabled(false);
        // Must be loaded before any label or action call, since both apply this typeface.
        face = Typeface.createFromAsset(getAssets(), "fonts/anek-bangla.ttf");
        setTitle("পাঠনী\u09dc.বাংলা");

        // Remove reader files left in the cache by earlier sessions.
        var cache = getCacheDir();
        // listFiles returns null when the directory can't be read, hence the null check below.
        var files = cache.listFiles((dir, name) -> name.startsWith("pn-reader-"));
        if (files != null) {
            for (var f : files) {
                f.delete();
            }
        }

        // Vertical stack: title bar, 3 dp progress bar, then a FrameLayout taking the remaining
        // height with the WebView and the overlay on top of it.
        var root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.rgb(243, 248, 246));
        root.setFitsSystemWindows(true);
        root.setOnApplyWindowInsetsListener((target, insets) -> {
            // Apply every inset, regardless of where it sits in the window:
            // landscape puts the cutout inset on the left or right edge instead
            // of the top.
            target.setPadding(
                    insets.getSystemWindowInsetLeft(),
                    insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(),
                    insets.getSystemWindowInsetBottom()
            );
            // Consuming the insets stops them from reaching children, so the padding is applied
            // once, at the root only.
            return insets.consumeSystemWindowInsets();
        });

        var titleBar = new LinearLayout(this);
        titleBar.setGravity(Gravity.CENTER_VERTICAL);
        titleBar.setPadding(dp(12), 0, dp(6), 0);
        titleBar.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[] {Color.rgb(25, 63, 122), Color.rgb(20, 83, 105)}
        ));

        var logo = new ImageView(this);
        logo.setImageResource(R.drawable.app_icon);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setContentDescription("পাঠনী\u09dc লোগো");
        // Anonymous LayoutParams subclass so the end margin can be set inline; the overlay uses
        // the same pattern for its top margins.
        titleBar.addView(logo, new LinearLayout.LayoutParams(dp(34), dp(34)) {{
            setMarginEnd(dp(9));
        }});

        var title = label("পাঠনী\u09dc.বাংলা", 21, Color.WHITE);
        title.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        title.setTypeface(face, Typeface.BOLD);
        title.setIncludeFontPadding(false);
        // Width 0 with weight 1 gives the title all the space left between logo and refresh
        // button.
        titleBar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));

        var refresh = new ImageButton(this);
        refresh.setImageResource(R.drawable.pn_refresh);
        refresh.setContentDescription("পৃষ্ঠা রিফ্রেশ করুন");
        refresh.setPadding(dp(11), dp(11), dp(11), dp(11));
        // 0x16FFFFFF is white at about 9% alpha (0x16 = 22 of 255), a faint rounded backdrop on
        // the gradient.
        refresh.setBackground(shape(0x16FFFFFF, 10));
        refresh.setImageTintList(ColorStateList.valueOf(Color.WHITE));
        titleBar.addView(refresh, new LinearLayout.LayoutParams(dp(46), dp(46)));
        // Same path as the overlay's retry button.
        refresh.setOnClickListener(view -> refreshPage());

        root.addView(titleBar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(56)
        ));

        // The horizontal style is needed for a determinate bar; onProgressChanged feeds it 0 to
        // 100.
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setProgressTintList(ColorStateList.valueOf(Color.rgb(10, 177, 135)));
        progress.setProgressBackgroundTintList(ColorStateList.valueOf(Color.rgb(222, 237, 233)));
        root.addView(progress, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(3)
        ));

        var pageArea = new FrameLayout(this);
        // Height 0 with weight 1 gives the page area everything below the title and progress bars.
        root.addView(pageArea, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1
        ));

        web = new WebView(this);
        web.setBackgroundColor(Color.rgb(243, 248, 246));
        pageArea.addView(web, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        // Added after the WebView, so the overlay is drawn above it in the FrameLayout.
        buildOverlay(pageArea);
        web.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
        setContentView(root);

        var settings = web.getSettings();
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setUseWideViewPort(true);
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // File and content URIs are blocked, and mixed content is refused so an HTTPS page cannot
        // pull HTTP resources.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSafeBrowsingEnabled(true);
        // Multiple windows must be on for onCreateWindow to be called; automatic opening stays
        // off, and onCreateWindow also refuses requests without a gesture.
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        // Mark every request as coming from the Android app.
        settings.setUserAgentString(settings.getUserAgentString() + " FennenorAndroid/1.0");
        CookieManager.getInstance().setAcceptCookie(true);
        // Cookies are kept for the site itself, but third-party cookies are refused in this
        // WebView.
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);

        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true tells WebView the app handled the URL and it must not load it;
                // navigate decides per address.
                return navigate(request.getUrl().toString(), request.isForMainFrame());
            }

            @Override
            public void onPageStarted(WebView view, String address, Bitmap favicon) {
                if (!Site.trusted(address)) {
                    // Pages outside the trusted site are handed to the system.
                    view.stopLoading();
                    external(address);
                    return;
                }
                // Recording the address lets retries and certificate errors target this page, and
                // begin plus the overlay hide it until it commits.
                pending = address;
                page.begin();
                showLoading();
            }

            @Override
            public void onPageCommitVisible(WebView view, String address) {
                // Reveals the page as soon as content is visible, but only for the URL WebView now
                // reports (fragments ignored) and when page.ready agrees, so callbacks for an
                // earlier or redirected address are ignored.
                if (
                        Site.trusted(address)
                                && sameUrl(address, view.getUrl())
                                && page.ready()
                ) {
                    showDocument();
                }
            }

            @Override
            public void onPageFinished(WebView view, String address) {
                // Same check as onPageCommitVisible; whichever fires first reveals the page, and a
                // second showDocument only re-sets the same visibilities.
                if (
                        Site.trusted(address)
                                && sameUrl(address, view.getUrl())
                                && page.ready()
                ) {
                    showDocument();
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Certificate errors are always refused; the failure screen appears only if the
                // error belongs to the pending main-frame address, so a bad certificate on a
                // subresource just blocks that resource.
                handler.cancel();
                if (
                        error != null
                                && sameUrl(error.getUrl(), pending)
                ) {
                    page.fail();
                    showFailure(
                            "নিরাপদ সংযোগ হ\u09dfনি",
                            "সাইটের নিরাপত্তা সনদ যাচাই করা যা\u09dfনি।\n" +
                                "কিছুক্ষণ পরে আবার চেষ্টা করুন।"
                    );
                }
            }

            @Override
            public void onReceivedError(
                    WebView view,
                    WebResourceRequest request,
                    WebResourceError error
            ) {
                // Failures of subresources such as images or scripts are left to the page.
                if (!request.isForMainFrame()) {
                    return;
                }

                page.fail();
                // Offline is checked first, so a dropped connection shows the offline screen; TLS
                // handshake failures get their own message, everything else a generic one.
                if (!isOnline()) {
                    showOffline();
                } else if (error.getErrorCode() == WebViewClient.ERROR_FAILED_SSL_HANDSHAKE) {
                    showFailure(
                            "নিরাপদ সংযোগ হ\u09dfনি",
                            "নিরাপত্তা সনদ যাচাই করা যা\u09dfনি।\nআবার চেষ্টা করুন।"
                    );
                } else {
                    showFailure(
                            "সংযোগে সমস্যা",
                            "ইন্টারনেট সংযোগ দুর্বল অথবা পৃষ্ঠা খোলা যাচ্ছে না।\n" +
                                "কিছুক্ষণ পরে আবার চেষ্টা করুন।"
                    );
                }
            }

            @Override
            public void onReceivedHttpError(
                    WebView view,
                    WebResourceRequest request,
                    WebResourceResponse response
            ) {
                // Only main-frame 5xx responses block the page; a 404, for example, is shown as
                // the server rendered it.
                if (!request.isForMainFrame() || response.getStatusCode() < 500) {
                    return;
                }

                page.fail();
                showFailure(
                        "পৃষ্ঠা খোলা যা\u09dfনি",
                        "সার্ভারে সাম\u09dfিক সমস্যা হচ্ছে।\n" +
                        "কিছুক্ষণ পরে আবার চেষ্টা করুন।"
                );
            }

            @Override
            public void onFormResubmission(WebView view, Message dontResend, Message resend) {
                // Declining means a POST is never silently replayed on reload or back; the user
                // gets the failure overlay instead.
                dontResend.sendToTarget();
                page.fail();
                showFailure(
                        "তথ্য আবার পাঠানো হ\u09dfনি",
                        "একই তথ্য পুনরা\u09df জমা দেও\u09dfা হ\u09dfনি।\n" +
                        "আগের পেইজে ফিরে তথ্য পরীক্ষা করুন।"
                );
            }
        });

        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int value) {
                // value runs 0 to 100; the bar hides at 100 or once the load failed, so a late
                // progress event does not bring back the bar that showFailure hid.
                progress.setProgress(value);
                progress.setVisibility(value == 100 || page.isFailed()
                        ? View.GONE
                        : View.VISIBLE);
            }

            @Override
            public boolean onShowFileChooser(
                    WebView view,
                    ValueCallback<Uri[]> callback,
                    FileChooserParams params
            ) {
                // Only one picker can have ownership of WebView's callback.
                if (picker != null) {
                    // The earlier callback gets null, so WebView treats its chooser as cancelled.
                    picker.onReceiveValue(null);
                }
                picker = callback;
                try {
                    // Request code 31 is matched in onActivityResult.
                    startActivityForResult(params.createIntent(), 31);
                    return true;
                } catch (ActivityNotFoundException error) {
                    picker = null;
                    callback.onReceiveValue(null);
                    notice("ফাইল বাছাই করার উপযুক্ত অ্যাপ পাও\u09dfা যা\u09dfনি।");
                    // Still true, because the callback has already been answered with null.
                    return true;
                }
            }

            @Override
            public boolean onCreateWindow(
                    WebView opener,
                    boolean dialog,
                    boolean gesture,
                    Message result
            ) {
                // Without a user gesture the window is refused, so scripts cannot open popups on
                // their own.
                if (!gesture) {
                    return false;
                }
                // A throwaway WebView catches the popup's first URL and hands it on.
                var popup = new WebView(MainActivity.this);
                popup.setWebViewClient(new WebViewClient() {
                    // Latched after the first real address, so later loads in the popup are
                    // ignored.
                    private boolean done = false;

                    private boolean open(WebView view, String address) {
                        // about:blank is skipped so the first real address is the one handed on.
                        if (done || "about:blank".equals(address)) {
                            return false;
                        }
                        done = true;
                        view.stopLoading();
                        if (Site.trusted(address)) {
                            openPage(address);
                        } else {
                            external(address);
                        }
                        // Destroy is posted rather than called, since the popup is still inside
                        // its own callback.
                        view.post(view::destroy);
                        return true;
                    }

                    @Override
                    public void onPageStarted(WebView view, String address, Bitmap favicon) {
                        open(view, address);
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(
                            WebView view,
                            WebResourceRequest request
                    ) {
                        return open(view, request.getUrl().toString());
                    }
                });
                ((WebView.WebViewTransport) result.obj).setWebView(popup);
                result.sendToTarget();
                return true;
            }
        });

        web.setDownloadListener((address, agent, disposition, type, size) -> {
            // Only PDFs from a trusted host go to the reader.
            if (
                    Site.trusted(address)
                            && ("application/pdf".equalsIgnoreCase(type) || Site.bookFile(address))
            ) {
                // Either the reported MIME type or Site.bookFile on the address qualifies the
                // download.
                pdf(address);
            } else {
                external(address);
            }
        });

        // Registered before the first load, so a disconnect during it reaches networkChanged.
        watchNetwork();
        // Below API 33, back presses arrive through onBackPressed instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            backCallback = Api33Back.register(this, this::handleBack);
        }
        var requested = getIntent().getDataString();
        // restoreState returns null when the bundle holds no WebView state; then the intent's
        // address is opened if trusted, else HOME. With restored state WebView keeps its own
        // history and nothing is loaded here.
        if (saved == null || web.restoreState(saved) == null) {
            openPage(Site.trusted(requested) ? requested : HOME);
        }
    }

    // Compares two URLs while ignoring their fragments.
    private boolean sameUrl(String address, String committed) {
        // A null on either side counts as different, so a callback with no current URL never
        // reveals the page.
        if (address == null || committed == null) {
            return false;
        }

        try {
            // Example: an address ending in /book#ch2 matches one ending in /book, but a different
            // query string does not.
            var expected = Uri.parse(address).buildUpon().fragment(null).build();
            var actual = Uri.parse(committed).buildUpon().fragment(null).build();
            return expected.equals(actual);
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * Shared by shouldOverrideUrlLoading and openPage; returns true when the address was handled
     * here (PDF reader, offline screen or external app) and false when WebView should load it
     * itself.
     */
    private boolean navigate(String address, boolean mainFrame) {
        // Main-frame book files open in the native PDF reader.
        if (Site.bookFile(address) && mainFrame) {
            if (!isOnline()) {
                // Recording the address lets a later retry from the overlay use it.
                pending = address;
                page.offlineAttempt();
                showOffline();
            } else {
                pdf(address);
            }
            return true;
        }
        if (Site.trusted(address)) {
            if (mainFrame && !isOnline()) {
                // Show the offline screen instead of WebView's own error page.
                pending = address;
                page.offlineAttempt();
                showOffline();
                return true;
            }
            // Trusted pages are loaded by WebView itself.
            return false;
        }

        // Untrusted top-level navigations leave the app; untrusted subframes fall through to
        // WebView.
        if (mainFrame) {
            external(address);
            return true;
        }
        return false;
    }

    /**
     * Entry point for loads the app starts: launch, new intents, retries and popups. pending is
     * set before loadUrl, so an error arriving before onPageStarted still matches it.
     */
    private void openPage(String address) {
        if (!Site.trusted(address)) {
            // Unapproved addresses go to a system handler instead of WebView.
            external(address);
            return;
        }
        // navigate may divert the address to the reader or the offline screen; only a false result
        // falls through to loadUrl.
        if (navigate(address, true)) {
            return;
        }
        pending = address;
        web.loadUrl(address);
    }

    /**
     * Handles both the title-bar refresh button and the overlay's retry button.
     */
    private void refreshPage() {
        // Restarts the back count, so a refresh between presses does not count toward closing.
        backs.reset();
        if (!isOnline()) {
            // Provide visible feedback, but do not ask WebView for an http(s)
            // resource until the active network supports Internet traffic.
            page.offlineAttempt();
            showOffline();
            return;
        }
        if (page.isFailed()) {
            // After a failure, retry the last requested page if it is trusted.
            openPage(Site.trusted(pending) ? pending : HOME);
            return;
        }
        if (Site.trusted(web.getUrl())) {
            web.reload();
        } else {
            // No trusted content has been committed, so retry the official home
            // instead of asking WebView to reload an internal error data URL.
            openPage(HOME);
        }
    }

    /**
     * Passes WebView's user agent, including the app suffix, so the reader can send the same one.
     */
    private void pdf(String address) {
        var intent = new Intent(this, PdfActivity.class);
        intent.putExtra("url", address);
        intent.putExtra("ua", web.getSettings().getUserAgentString());
        startActivity(intent);
    }

    /**
     * Only the listed schemes get an ACTION_VIEW intent; parse errors and a missing handler both
     * land in the catch and show a toast.
     */
    private void external(String address) {
        try {
            var uri = Uri.parse(address);
            var scheme = uri.getScheme();
            if (!("https".equalsIgnoreCase(scheme)
                    || "http".equalsIgnoreCase(scheme)
                    || "mailto".equalsIgnoreCase(scheme)
                    || "tel".equalsIgnoreCase(scheme)
                    || "whatsapp".equalsIgnoreCase(scheme))) {
                // Every other scheme is refused.
                notice("এই লিংক অ্যাপে খোলা যাবে না।");
                return;
            }

            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception error) {
            notice("লিংক খোলার উপযুক্ত অ্যাপ পাও\u09dfা যা\u09dfনি।");
        }
    }

    private int dp(float value) {
        // Example: at density 2.75, dp(12) = round(33.0) = 33 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private GradientDrawable shape(int color, int radius) {
        var drawable = new GradientDrawable();
        drawable.setColor(color);
        // radius is in dp and converted here.
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    private TextView label(String text, int size, int color) {
        var view = new TextView(this);
        view.setText(text);
        // size is in sp, the unit setTextSize(float) uses.
        view.setTextSize(size);
        view.setTextColor(color);
        view.setTypeface(face);
        view.setGravity(Gravity.CENTER);
        return view;
    }

    private Button action(String text, int color) {
        var button = new Button(this);
        button.setText(text);
        button.setTypeface(face, Typeface.BOLD);
        button.setTextSize(15);
        button.setAllCaps(false);
        button.setTextColor(Color.WHITE);
        // Clear the theme tint so the rounded shape keeps its own color.
        button.setBackgroundTintList(null);
        button.setBackground(shape(color, 24));
        // Both minimums are zeroed so the weighted layout in buildOverlay alone decides the width.
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(dp(10), 0, dp(10), 0);
        return button;
    }

    /**
     * Built once and reused: showLoading and showFailure only swap the spinner, icon, texts and
     * buttons inside it.
     */
    private void buildOverlay(FrameLayout host) {
        overlay = new LinearLayout(this);
        overlay.setOrientation(LinearLayout.VERTICAL);
        overlay.setGravity(Gravity.CENTER);
        overlay.setBackgroundColor(Color.rgb(240, 246, 244));
        overlay.setPadding(dp(16), dp(16), dp(16), dp(16));

        var card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setPadding(dp(18), dp(26), dp(18), dp(25));
        card.setBackground(shape(Color.WHITE, 16));
        card.setElevation(dp(3));
        // Card width is 360 dp capped by screen width less 32 dp; on a 1080 px screen at density 3
        // that is min(1080, 984) = 984 px.
        var cardWidth = Math.min(
                dp(360),
                getResources().getDisplayMetrics().widthPixels - dp(32)
        );
        // Lets the card scroll when it is taller than the overlay, for example in landscape.
        var cardScroller = new ScrollView(this);
        cardScroller.setClipToPadding(false);
        cardScroller.addView(card, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        overlay.addView(cardScroller, new LinearLayout.LayoutParams(
                cardWidth,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        spinner = new ProgressBar(this);
        spinner.setIndeterminateTintList(ColorStateList.valueOf(Color.rgb(20, 83, 105)));
        card.addView(spinner, new LinearLayout.LayoutParams(dp(38), dp(38)));

        offlineIcon = new ImageView(this);
        offlineIcon.setImageResource(R.drawable.offline_icon);
        offlineIcon.setContentDescription("সংযোগের অবস্থা");
        card.addView(offlineIcon, new LinearLayout.LayoutParams(dp(76), dp(76)));

        heading = label("পৃষ্ঠা লোড হচ্ছে", 24, Color.rgb(20, 83, 105));
        heading.setTypeface(face, Typeface.BOLD);
        card.addView(heading, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ) {{
            topMargin = dp(18);
        }});

        message = label("অনুগ্রহ করে অপেক্ষা করুন।", 16, Color.rgb(108, 119, 127));
        message.setLineSpacing(dp(3), 1);
        card.addView(message, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ) {{
            topMargin = dp(8);
        }});

        buttons = new LinearLayout(this);
        buttons.setGravity(Gravity.CENTER);
        card.addView(buttons, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(44)
        ) {{
            topMargin = dp(20);
        }});

        var retry = action("আবার চেষ্টা করুন", Color.rgb(20, 83, 105));
        var close = action("বন্ধ করুন", Color.rgb(84, 94, 109));
        // Weights 1.5 and 1 give retry 60% and close 40% of the row, less the 8 dp margin.
        buttons.addView(retry, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.5F) {{
            setMarginEnd(dp(8));
        }});
        buttons.addView(close, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));

        retry.setOnClickListener(view -> refreshPage());
        // Ends the whole task, not just this screen.
        close.setOnClickListener(view -> finishAndRemoveTask());

        host.addView(overlay, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));
        // Stays hidden until the first load or failure shows it.
        overlay.setVisibility(View.GONE);
    }

    private void showLoading() {
        // Removing first keeps one pending notice, so the eight-second timer restarts with each
        // page start.
        ui.removeCallbacks(slowNotice);
        // INVISIBLE rather than GONE keeps the WebView laid out while it is covered.
        web.setVisibility(View.INVISIBLE);
        heading.setText("পৃষ্ঠা লোড হচ্ছে");
        heading.setTextColor(Color.rgb(20, 83, 105));
        message.setText("অনুগ্রহ করে অপেক্ষা করুন।");
        spinner.setVisibility(View.VISIBLE);
        offlineIcon.setVisibility(View.GONE);
        buttons.setVisibility(View.GONE);
        overlay.setVisibility(View.VISIBLE);
        progress.setVisibility(View.VISIBLE);
        // Explain the wait if loading takes longer than eight seconds.
        ui.postDelayed(slowNotice, 8000);
    }

    private void showDocument() {
        ui.removeCallbacks(slowNotice);
        overlay.setVisibility(View.GONE);
        web.setVisibility(View.VISIBLE);
    }

    private void showOffline() {
        showFailure(
                "ইন্টারনেট সংযোগ নেই",
                "আপনার ডেটা বা ও\u09dfাইফাই সংযোগ পরীক্ষা করুন।\n" +
                "সংযোগ চালু করে আবার চেষ্টা করুন।"
        );
    }

    private void showFailure(String title, String text) {
        // Callbacks can still arrive after the activity starts finishing; touching views then is
        // skipped.
        if (isFinishing() || isDestroyed()) {
            return;
        }

        ui.removeCallbacks(slowNotice);
        web.setVisibility(View.INVISIBLE);
        heading.setText(title);
        heading.setTextColor(Color.rgb(20, 83, 105));
        message.setText(text);
        spinner.setVisibility(View.GONE);
        offlineIcon.setVisibility(View.VISIBLE);
        buttons.setVisibility(View.VISIBLE);
        overlay.setVisibility(View.VISIBLE);
        progress.setVisibility(View.GONE);

        // Dismiss any keyboard that may still be open.
        var input = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (input != null) {
            input.hideSoftInputFromWindow(web.getWindowToken(), 0);
        }
    }

    private Typeface face;

    /**
     * A network with INTERNET but not VALIDATED, such as a captive Wi-Fi portal, counts as
     * offline.
     */
    private boolean isOnline() {
        try {
            var service = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            var network = service.getActiveNetwork();
            var capabilities = service.getNetworkCapabilities(network);
            // Only a validated internet connection counts as online.
            return capabilities != null
                    && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        } catch (Exception ignored) {
            // If the query throws, the app assumes online and lets WebView try the load.
            return true;
        }
    }

    /**
     * Called for network events and from onResume. Going offline fails the page and shows the
     * offline screen unless page.keepOnDisconnect says the state should survive; coming back
     * online changes nothing until the user retries.
     */
    private void networkChanged() {
        if (isFinishing() || isDestroyed()) {
            return;
        }

        if (!isOnline() && !page.keepOnDisconnect()) {
            page.fail();
            showOffline();
        }
    }

    private void watchNetwork() {
        connectivity = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
                // Network callbacks arrive on a ConnectivityManager thread, so each event is
                // posted to ui.
                ui.post(MainActivity.this::networkChanged);
            }

            @Override
            public void onLost(Network network) {
                ui.post(MainActivity.this::networkChanged);
            }
        };
        connectivity.registerDefaultNetworkCallback(networkCallback);
    }

    private void notice(String text) {
        // The toast uses a custom label view so it matches the app's font and colours.
        var toast = label(text, 16, Color.WHITE);
        toast.setPadding(dp(18), dp(10), dp(18), dp(10));
        toast.setBackground(shape(Color.rgb(20, 83, 105), 14));
        var container = new Toast(this);
        container.setView(toast);
        container.setDuration(Toast.LENGTH_SHORT);
        container.show();
    }

    private void handleBack() {
        var now = SystemClock.elapsedRealtime();
        // Example: press 1 shows a toast asking for two more presses, press 2 asks for one more,
        // and a returned value of 3 or more closes the task.
        var press = backs.press(now);
        if (press >= 3) {
            finishAndRemoveTask();
            return;
        }

        // Return to a retained page before stepping back through history.
        if (page.restoreRetained()) {
            showDocument();
        } else if (web.canGoBack()) {
            web.goBack();
        }
        notice(
                "অ্যাপ বন্ধ করতে আরও " +
                (press == 1 ? "২" : "১") +
                " বার ব্যাক চাপুন।"
        );
    }

    @Override
    public void onBackPressed() {
        // Route for back presses below API 33.
        handleBack();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Any touch-down between presses restarts the count.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            backs.reset();
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == 31 && picker != null) {
            picker.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result, data));
            // Cleared so neither onDestroy nor the next chooser answers it again.
            picker = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so later getIntent calls see this one; untrusted data opens nothing.
        setIntent(intent);
        if (Site.trusted(intent.getDataString())) {
            openPage(intent.getDataString());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        // WebView history goes into the bundle for restoreState in onCreate.
        web.saveState(state);
        super.onSaveInstanceState(state);
    }

    @Override
    protected void onPause() {
        super.onPause();
        web.onPause();
        // Writes cookies to storage so the session survives the process being killed while paused.
        CookieManager.getInstance().flush();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (web != null) {
            web.onResume();
            backs.reset();
            // Rechecks connectivity on return, so an outage that began while away shows at once.
            networkChanged();
        }
    }

    @Override
    protected void onDestroy() {
        // Drops slowNotice and posted network events so none touch views after destruction.
        ui.removeCallbacksAndMessages(null);
        if (connectivity != null && networkCallback != null) {
            try {
                // Errors such as unregistering a callback that is not registered are ignored.
                connectivity.unregisterNetworkCallback(networkCallback);
            } catch (Exception ignored) {
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && backCallback != null) {
            Api33Back.unregister(this, backCallback);
        }
        if (picker != null) {
            // Answers an open chooser so WebView is not left waiting.
            picker.onReceiveValue(null);
        }
        if (web != null) {
            web.destroy();
        }
        super.onDestroy();
    }

    /**
     * Keeps every OnBackInvokedCallback reference in one nested class, so it is loaded only when
     * the API 33 branches call it.
     */
    private static final class Api33Back {
        static Object register(Activity activity, Runnable action) {
            // The method reference adapts the Runnable to the callback interface.
            OnBackInvokedCallback callback = action::run;
            activity.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    callback
            );
            // Returned so onDestroy can pass the same instance to unregister.
            return callback;
        }

        static void unregister(Activity activity, Object callback) {
            activity.getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(
                    (OnBackInvokedCallback) callback
            );
        }
    }
}
