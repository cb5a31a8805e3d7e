/*
 * Downloads a PDF from the trusted site on one background thread, following redirects by hand, and
 * shows it a page at a time. Toolbar buttons and pinch gestures change the page or zoom and then
 * call render, which redraws on the UI thread. The closed flag stops background work once
 * onDestroy runs.
 */
package com.fennenor.ebook;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class PdfActivity extends Activity {
    /**
     * The executor has a single thread, so the cleanup queued in onDestroy runs only after
     * download has returned.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private ParcelFileDescriptor descriptor; private PdfRenderer renderer; private File local;
    private Bitmap bitmap; private ImageView image; private TextView status; private int page = 0;
    private float zoom = 1f;
    /**
     * It is set on the UI thread and polled by the download thread, hence volatile.
     */
    private volatile boolean closed = false;

    @Override public void onCreate(Bundle s) {
        super.onCreate(s);
        Typeface face = Typeface.createFromAsset(getAssets(), "fonts/anek-bangla.ttf");
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setFitsSystemWindows(true);
        root.setOnApplyWindowInsetsListener((v, i) -> { v.setPadding(i.getSystemWindowInsetLeft(), i.getSystemWindowInsetTop(), i.getSystemWindowInsetRight(), i.getSystemWindowInsetBottom()); return i.consumeSystemWindowInsets(); });
        LinearLayout bar = new LinearLayout(this);
        String[] labels = {"←", "আগের", "পরের", "−", "+"};
        for (int i = 0; i < labels.length; i++) {
            // The height converts 48 dp to pixels: at 480 dpi, 48 * 480 / 160 gives 144 px.
            Button b = new Button(this); b.setText(labels[i]); b.setTypeface(face); bar.addView(b, new LinearLayout.LayoutParams(0, 48 * getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT, 1));
            final int a = i; b.setOnClickListener(v -> { if (a == 0) finish(); else {
                if (renderer == null) return;
                // The page stays within 0 to count - 1, and the zoom stays within 1 to 2 in steps
                // of 0.25.
                if (a == 1) page = Math.max(0, page - 1); if (a == 2) page = Math.min(renderer.getPageCount() - 1, page + 1);
                if (a == 3) zoom = Math.max(1f, zoom - .25f); if (a == 4) zoom = Math.min(2f, zoom + .25f); render(); } });
        }
        root.addView(bar); status = new TextView(this); status.setTypeface(face); status.setGravity(Gravity.CENTER); status.setText("PDF খোলা হচ্ছে…"); root.addView(status);
        ScrollView sv = new ScrollView(this); HorizontalScrollView hv = new HorizontalScrollView(this);
        image = new ImageView(this); image.setAdjustViewBounds(true); hv.addView(image); sv.addView(hv);
        final ScaleGestureDetector d = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            // A pinch only adjusts the zoom; the page is redrawn once, when the gesture ends.
            @Override public boolean onScale(ScaleGestureDetector detector) { if (renderer == null) return false; zoom = Math.max(1f, Math.min(2f, zoom * detector.getScaleFactor())); return true; }
            @Override public void onScaleEnd(ScaleGestureDetector detector) { if (renderer != null) render(); }
        });
        // The first finger's down is consumed so that the image keeps the gesture and the detector
        // sees a second finger; the scroll views may still take a one-finger drag. During
        // multi-touch or a pinch they are told not to intercept; up or cancel restores scrolling.
        image.setOnTouchListener((v, ev) -> { d.onTouchEvent(ev); boolean multiTouch = ev.getPointerCount() > 1 || d.isInProgress(); if (multiTouch) v.getParent().requestDisallowInterceptTouchEvent(true); if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) v.getParent().requestDisallowInterceptTouchEvent(false); return multiTouch || ev.getActionMasked() == MotionEvent.ACTION_DOWN; });
        root.addView(sv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1)); setContentView(root);
        String url = getIntent().getStringExtra("url"); String ua = getIntent().getStringExtra("ua");
        // The URL is checked before its cookies are read, so cookies go only to the fixed host.
        if (!Site.trusted(url)) { fail(); return; }
        String cookie = CookieManager.getInstance().getCookie(url);
        worker.execute(() -> download(url, ua, cookie));
    }

    private void download(String start, String ua, String cookie) {
        String u = start; HttpURLConnection c = null;
        try {
            // At most five requests are made. Each Location is resolved against the current URL
            // and re-checked on the next pass, so a fifth redirect ends in the too-many-redirects
            // error.
            for (int n = 0; n < 5; n++) {
                if (closed) return;
                if (!Site.trusted(u)) throw new IOException("Untrusted redirect");
                // Automatic redirects are off, so every hop passes through Site.trusted.
                c = (HttpURLConnection) new URL(u).openConnection(); c.setInstanceFollowRedirects(false); c.setConnectTimeout(15000); c.setReadTimeout(20000);
                c.setRequestProperty("User-Agent", ua == null ? "ExampleReaderAndroid" : ua); if (cookie != null) c.setRequestProperty("Cookie", cookie);
                int code = c.getResponseCode(); if (code >= 300 && code < 400) { String loc = c.getHeaderField("Location"); if (loc == null) throw new IOException("Missing redirect"); u = new URL(new URL(u), loc).toString(); c.disconnect(); continue; }
                // The content type is lowercased and matched by prefix, so application/pdf with
                // parameters is accepted.
                if (code != 200 || c.getContentType() == null || !c.getContentType().toLowerCase().startsWith("application/pdf")) throw new IOException("Not an approved PDF response");
                local = File.createTempFile("pn-reader-", ".pdf", getCacheDir());
                // The body is copied in 32 KB chunks and the copy stops past 64 MiB. Because local
                // is assigned before copying starts, onDestroy still deletes a partial file.
                try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(local)) { byte[] b = new byte[32768]; long total = 0; int r; while ((r = in.read(b)) != -1) { if (closed) return; total += r; if (total > 64L * 1024 * 1024) throw new IOException("PDF exceeds reader limit"); out.write(b, 0, r); } }
                c.disconnect(); c = null;
                if (closed) return;
                descriptor = ParcelFileDescriptor.open(local, ParcelFileDescriptor.MODE_READ_ONLY); renderer = new PdfRenderer(descriptor);
                // The first page is drawn on the UI thread, where render updates the views; any
                // exception above reaches fail on that thread.
                runOnUiThread(() -> { if (!closed) render(); }); return;
            } throw new IOException("Too many redirects");
        } catch (Exception e) { runOnUiThread(this::fail); } finally { if (c != null) c.disconnect(); }
    }

    private void render() {
        if (closed || renderer == null) return;
        try (PdfRenderer.Page p = renderer.openPage(page)) {
            // The width is the screen width times the zoom, kept within 300 to 2400 px, and the
            // height keeps the page ratio: 1080 px on a 612 x 792 page gives 1397.
            int width = Math.min(2400, Math.max(300, (int) (getResources().getDisplayMetrics().widthPixels * zoom)));
            int height = Math.max(1, (int) ((double) width * p.getHeight() / p.getWidth()));
            // Cap the bitmap at ten million pixels (about 40 MB as ARGB_8888),
            // keeping the page's aspect ratio.
            if ((long) width * height > 10_000_000L) {
                // For very tall pages: 2160 x 5000 is 10.8 million pixels, so the width drops to
                // 1200 and the height to about 2777.
                width = 1200;
                height = (int) ((double) width * p.getHeight() / p.getWidth());
                if ((long) width * height > 10_000_000L) {
                    throw new IOException("Page too large");
                }
            }
            Bitmap replacement = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888); replacement.eraseColor(Color.WHITE);
            p.render(replacement, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            // The view gets the new bitmap before the old one is recycled, so it never draws a
            // recycled bitmap.
            Bitmap previous = bitmap; bitmap = replacement; image.setImageBitmap(bitmap); if (previous != null) previous.recycle(); status.setText((page + 1) + " / " + renderer.getPageCount());
        } catch (Exception e) { fail(); }
    }
    /**
     * It does nothing after onDestroy, so a late callback leaves the views alone.
     */
    private void fail() { if (!closed) status.setText("PDF খোলা যায়নি। ফিরে গিয়ে লগইন ও বই অনুমতি পরীক্ষা করুন।"); }
    @Override protected void onDestroy() {
        // Closing is queued behind any running download, and shutdown still lets that queued task
        // run.
        closed = true; worker.execute(() -> { try { if (renderer != null) renderer.close(); if (descriptor != null) descriptor.close(); } catch (Exception ignored) {} if (local != null) local.delete(); }); worker.shutdown();
        if (bitmap != null) { image.setImageDrawable(null); bitmap.recycle(); } super.onDestroy();
    }
}
