/*
 * Runs PdfActivity against a local MockWebServer on port 443 that serves HTTPS with a generated
 * certificate for the site's host, so download, redirects, rendering, page buttons, zoom and cache
 * cleanup are exercised end to end. serve installs a default SSLSocketFactory that trusts that
 * certificate, and stop puts the previous factory back and closes the server, so each test leaves
 * HttpsURLConnection as it found it. open builds the activity with "url" and "ua" extras and polls
 * until the status text leaves the opening message. The view helpers then reach the toolbar,
 * status and page image by child index.
 */
package com.fennenor.ebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import mockwebserver3.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Serves reader.example over HTTPS on this machine (src/test/resources/hosts points it here). */
@RunWith(RobolectricTestRunner.class)
public class PdfActivityTest {
    private static final String BOOK = "https://reader.example/read/7/file";
    private static final String FAILED = "PDF খোলা যায়নি";

    /**
     * JUnit makes a new test instance per test, so each test gets its own server and request
     * count.
     */
    private final MockWebServer server = new MockWebServer();
    private SSLSocketFactory previous;
    private ActivityController<PdfActivity> controller;

    @Before
    public void serve() throws IOException {
        // The subject alternative name matches the site's host, so hostname verification passes
        // for requests the activity sends there.
        var certificate = new HeldCertificate.Builder().addSubjectAlternativeName("reader.example").build();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory());
        server.start(InetAddress.getByName("127.0.0.1"), 443);
        // Saved before replacement so stop can restore it.
        previous = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(
                new HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate()).build().sslSocketFactory());
    }

    @After
    public void stop() {
        HttpsURLConnection.setDefaultSSLSocketFactory(previous);
        server.close();
    }

    /**
     * Builds a PDFBox document with the given number of blank pages and serves its bytes as
     * application/pdf.
     */
    private static MockResponse pdf(int pages) throws IOException {
        try (var document = new PDDocument(); var out = new ByteArrayOutputStream()) {
            for (int i = 0; i < pages; i++) document.addPage(new PDPage());
            document.save(out);
            return new MockResponse.Builder().setHeader("Content-Type", "application/pdf")
                    .body(new Buffer().write(out.toByteArray())).build();
        }
    }

    private static MockResponse redirect(String location) {
        return new MockResponse.Builder().code(302).setHeader("Location", location).build();
    }

    /**
     * Sleeps let the background download move on, and idling runs whatever it posted to the main
     * thread. At most 400 rounds of 25 ms give the load about ten seconds; the final status is
     * returned either way.
     */
    private String open(String url) throws InterruptedException {
        var intent = new Intent(RuntimeEnvironment.getApplication(), PdfActivity.class)
                .putExtra("url", url).putExtra("ua", "TestAgent/1");
        controller = Robolectric.buildActivity(PdfActivity.class, intent).setup();
        for (int i = 0; i < 400 && status().startsWith("PDF খোলা হচ্ছে"); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        return status();
    }

    /**
     * Assumes a fixed layout: child 0 is the button row, child 1 the status text, child 2 the
     * container holding the page image.
     */
    private ViewGroup root() {
        return (ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    private String status() { return ((TextView) root().getChildAt(1)).getText().toString(); }

    /**
     * Clicks the button at that index in the row the given number of times and returns the status
     * afterwards.
     */
    private String press(int button, int times) {
        for (int i = 0; i < times; i++) ((ViewGroup) root().getChildAt(0)).getChildAt(button).performClick();
        return status();
    }

    private ImageView image() {
        return (ImageView) ((ViewGroup) ((ViewGroup) root().getChildAt(2)).getChildAt(0)).getChildAt(0);
    }

    private int imageWidth() {
        return ((BitmapDrawable) image().getDrawable()).getBitmap().getWidth();
    }

    /** Two fingers over the image, sent from the window, whose distance goes through the spans given. */
    private void pinch(int... spans) {
        // Each span places two pointers level with the image centre, that distance apart. For span
        // 300, pointer 0 sits 150 left of centre and pointer 1 150 right.
        var window = controller.get().getWindow().getDecorView();
        int[] at = new int[2];
        image().getLocationInWindow(at);
        var properties = new MotionEvent.PointerProperties[2];
        var coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < spans.length; i++) {
            for (int p = 0; p < 2; p++) {
                properties[p] = new MotionEvent.PointerProperties();
                properties[p].id = p;
                coords[p] = new MotionEvent.PointerCoords();
                coords[p].x = at[0] + image().getWidth() / 2f + (p == 0 ? -spans[i] : spans[i]) / 2f;
                coords[p].y = at[1] + image().getHeight() / 2f;
            }
            // Pointer index 1 is packed into the action bits, so the second finger goes down on
            // the first step and up on the last, with moves in between.
            int action = i == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                    : i == spans.length - 1 ? MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                    : MotionEvent.ACTION_MOVE;
            // The first finger goes down alone before the second joins; events are 10 ms apart,
            // and a final ACTION_UP lifts the remaining finger.
            if (i == 0) window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
            window.dispatchTouchEvent(MotionEvent.obtain(0, 10 * i, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        window.dispatchTouchEvent(MotionEvent.obtain(0, 10 * spans.length, MotionEvent.ACTION_UP, 1, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void opensTheBookAtPageOneSendingCookieAndAgentOnEveryHop() throws Exception {
        // The cookie is set for the book address; both requests, before and after the redirect,
        // must carry it and the agent from the intent.
        CookieManager.getInstance().setCookie(BOOK, "session=42");
        server.enqueue(redirect("/read/7/file?signed=1"));
        server.enqueue(pdf(3));
        assertEquals("1 / 3", open(BOOK));
        for (int i = 0; i < 2; i++) {
            RecordedRequest request = server.takeRequest(1, TimeUnit.SECONDS);
            assertEquals("session=42", request.getHeaders().get("Cookie"));
            assertEquals("TestAgent/1", request.getHeaders().get("User-Agent"));
        }
    }

    @Test
    public void buttonsKeepPageAndZoomWithinBounds() throws Exception {
        server.enqueue(pdf(3));
        open(BOOK);
        // Button 1 steps back and stays at page 1, button 2 steps forward and stops at 3 of 3
        // after three presses.
        assertEquals("1 / 3", press(1, 1));
        assertEquals("3 / 3", press(2, 3));
        assertEquals("2 / 3", press(1, 1));
        int width = imageWidth();
        // Zooming out at the starting size leaves the width unchanged, and six zoom-ins end at
        // twice it.
        press(3, 1);
        assertEquals(width, imageWidth());
        press(4, 6);
        assertEquals(2 * width, imageWidth());
        press(3, 4);
        // After four zoom-outs, a pinch widening from 300 to 800 ends at twice the base width.
        pinch(300, 300, 400, 800, 800);
        assertEquals(2 * width, imageWidth());
        // Button 0 finishes the activity.
        press(0, 1);
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void refusedAnswersShowTheFailureMessage() throws Exception {
        // Failures, checked in turn: a redirect to another host, an HTML body, a 404, and a chain
        // of redirects.
        server.enqueue(redirect("https://other.example/read/7/file"));
        assertTrue(open(BOOK).startsWith(FAILED));
        server.enqueue(new MockResponse.Builder().setHeader("Content-Type", "text/html").body("<p>login</p>").build());
        assertTrue(open(BOOK).startsWith(FAILED));
        server.enqueue(new MockResponse.Builder().code(404).setHeader("Content-Type", "application/pdf").build());
        assertTrue(open(BOOK).startsWith(FAILED));
        for (int i = 0; i < 5; i++) server.enqueue(redirect(BOOK));
        server.enqueue(pdf(1));
        assertTrue(open(BOOK).startsWith(FAILED));
        // 8 requests are 1 + 1 + 1 + 5: the activity stops after five redirects, and the queued
        // PDF is never fetched.
        assertEquals(8, server.getRequestCount());
        // A host that only begins with the site's name fails without any request reaching the
        // server.
        assertTrue(open("https://reader.example.evil/read/7/file").startsWith(FAILED));
        assertEquals(8, server.getRequestCount());
    }

    @Test
    public void theDownloadedFileIsDeletedOnDestroy() throws Exception {
        server.enqueue(pdf(1));
        open(BOOK);
        File cache = controller.get().getCacheDir();
        // One pn-reader- file is in the cache while the book is open.
        assertEquals(1, cache.list((dir, name) -> name.startsWith("pn-reader-")).length);
        controller.pause().stop().destroy();
        // Polls up to 200 times 10 ms, giving the deletion after destroy time to finish before the
        // final check.
        for (int i = 0; i < 200 && cache.list((dir, name) -> name.startsWith("pn-reader-")).length > 0; i++) Thread.sleep(10);
        assertFalse(cache.list((dir, name) -> name.startsWith("pn-reader-")).length > 0);
    }
}
