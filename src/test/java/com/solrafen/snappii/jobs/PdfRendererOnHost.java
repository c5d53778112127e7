/*
 * Robolectric shadows for PdfRenderer and PdfRenderer.Page. The renderer's constructor reads the
 * whole file descriptor into memory and parses it once. Each Page shadow looks up the renderer's
 * shadow and reuses that parsed document. Page sizes come from the page's media box. render()
 * rasterizes the page at a scale that fills the bitmap's width, then copies the overlapping
 * pixels.
 */
package com.solrafen.snappii.jobs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * The host's part: a device draws PDF pages with its native PDF library, which Robolectric lacks. This shadow reads
 * and draws the document with PDFBox instead; the app's PdfRenderer calls run as written.
 */
@Implements(PdfRenderer.class)
public class PdfRendererOnHost {
    /**
     * The app's PdfRenderer, passed into each Page it opens so the Page shadow can reach this
     * shadow.
     */
    @RealObject
    private PdfRenderer real;
    /**
     * Parsed once per renderer and shared by all its pages; it stays open until the renderer is
     * closed.
     */
    private PDDocument document;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        document = Loader.loadPDF(IOUtils.toByteArray(new FileInputStream(input.getFileDescriptor())));
    }

    @Implementation
    protected int getPageCount() {
        return document.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        // Calls the real Page(PdfRenderer, int) constructor, which Robolectric routes to
        // PageOnHost's __constructor__. The index is not checked here; a bad index fails later,
        // when the page's box is read.
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class, ReflectionHelpers.ClassParameter.from(PdfRenderer.class, real),
                ReflectionHelpers.ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() throws IOException {
        document.close();
    }

    @Implements(PdfRenderer.Page.class)
    public static class PageOnHost {
        private PDDocument document;
        private int index;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            // Shadow.extract returns the renderer's shadow, so the page shares its document and
            // does not parse the file again.
            this.document = ((PdfRendererOnHost) Shadow.extract(renderer)).document;
            this.index = index;
        }

        @Implementation
        protected int getWidth() {
            // PDF points truncated to int; for example, a width of 595.28 gives 595.
            return (int) box().getWidth();
        }

        @Implementation
        protected int getHeight() {
            return (int) box().getHeight();
        }

        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) throws IOException {
            // The scale is the bitmap width over the page width, so a 1190-px bitmap and a 595-pt
            // page give 2.0. The clip, matrix and mode arguments are not used.
            BufferedImage image = new PDFRenderer(document).renderImage(index, (float) destination.getWidth() / box().getWidth());
            // Only the overlap of image and bitmap is copied, starting at the top-left. Pixels are
            // read as ARGB ints with a row stride equal to that width.
            int width = Math.min(image.getWidth(), destination.getWidth());
            int height = Math.min(image.getHeight(), destination.getHeight());
            int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
            destination.setPixels(pixels, 0, width, 0, 0, width, height);
        }

        @Implementation
        protected void close() {
        }

        /**
         * The media box of this page, read fresh on each call.
         */
        private PDRectangle box() {
            return document.getPage(index).getMediaBox();
        }
    }
}
