/*
 * Stand-in for Android's PdfRenderer, which has no working implementation under Robolectric: a
 * Robolectric shadow of PdfRenderer and PdfRenderer.Page with only the members that PdfActivity
 * calls. Apache PDFBox reads the document and draws its pages. The clip and transform of render
 * are not applied (the app passes none), so the page fills the whole bitmap.
 */
package com.fennenor.ebook.stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    @RealObject private PdfRenderer real;
    private PDDocument document;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        try (var in = new FileInputStream(input.getFileDescriptor())) {
            document = Loader.loadPDF(in.readAllBytes());
        }
    }

    @Implementation
    protected int getPageCount() {
        return document.getNumberOfPages();
    }

    /**
     * Android's openPage throws IllegalStateException while another page is still open or after
     * the renderer is closed; this stub checks only the index, so several pages may be open at
     * once.
     */
    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        if (index < 0 || index >= getPageCount()) {
            throw new IllegalArgumentException("Invalid page index");
        }
        PdfRenderer.Page page = ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
        ShadowPage shadow = Shadow.extract(page);
        shadow.document = document;
        shadow.index = index;
        return page;
    }

    @Implementation
    protected void close() {
        try {
            document.close();
        } catch (IOException ignored) {
        }
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private PDDocument document;
        private int index;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
        }

        private boolean turned() {
            return document.getPage(index).getRotation() % 180 != 0;
        }

        /** Width in points (1/72 inch), as Android gives it. */
        @Implementation
        protected int getWidth() {
            PDPage page = document.getPage(index);
            return (int) (turned() ? page.getCropBox().getHeight() : page.getCropBox().getWidth());
        }

        @Implementation
        protected int getHeight() {
            PDPage page = document.getPage(index);
            return (int) (turned() ? page.getCropBox().getWidth() : page.getCropBox().getHeight());
        }

        /** Draws the page over what the bitmap holds, scaled to fill it. */
        @Implementation
        protected void render(Bitmap destination, Rect clip, Matrix transform, int mode) {
            // The mode is ignored, and any bitmap config is drawn into, whereas Android throws
            // IllegalArgumentException for a bitmap that is not ARGB_8888.
            int width = destination.getWidth(), height = destination.getHeight();
            int[] pixels = new int[width * height];
            destination.getPixels(pixels, 0, width, 0, 0, width, height);
            var image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            image.setRGB(0, 0, width, height, pixels, 0, width);
            var graphics = image.createGraphics();
            graphics.scale((double) width / getWidth(), (double) height / getHeight());
            try {
                new PDFRenderer(document).renderPageToGraphics(index, graphics);
            } catch (IOException error) {
                throw new IllegalStateException(error);
            } finally {
                graphics.dispose();
            }
            image.getRGB(0, 0, width, height, pixels, 0, width);
            destination.setPixels(pixels, 0, width, 0, 0, width, height);
        }

        /**
         * Empty here, as nothing tracks open pages; Android's Page.close releases the page so that
         * a later openPage is allowed.
         */
        @Implementation
        protected void close() {
        }
    }
}
