/*
 * Holds at most one page bitmap open at a time, plus a list of finished ones that writeTo
 * serialises. Unlike Android's PdfDocument, which keeps drawn text and shapes as vector content,
 * every page here is written as a raster image.
 */
package com.soldelin.receipts.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for Android's PDF renderer, android.graphics.pdf.PdfDocument, which Robolectric does
 * not implement. Each page's canvas draws into a bitmap of the page's size; writeTo writes a plain
 * PDF with one page per finished page, each page an image of its bitmap. Registered for every
 * Robolectric run in src/test/resources/robolectric.properties.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    private final List<Bitmap> finishedPages = new ArrayList<>();
    private Bitmap currentPage;
    private boolean closed;

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo pageInfo) {
        if (closed || currentPage != null) {
            throw new IllegalStateException(closed ? "document is closed!" : "current page not finished!");
        }
        currentPage = Bitmap.createBitmap(pageInfo.getPageWidth(), pageInfo.getPageHeight(),
                Bitmap.Config.ARGB_8888);
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, new Canvas(currentPage)),
                ClassParameter.from(PdfDocument.PageInfo.class, pageInfo));
    }

    /**
     * This stub ignores the page argument and only checks that some page is open. Android's
     * PdfDocument throws if the page is null, is not the current page, or is already finished.
     */
    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        if (currentPage == null) {
            throw new IllegalStateException("no page started");
        }
        finishedPages.add(currentPage);
        currentPage = null;
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        if (closed) {
            throw new IllegalStateException("document is closed!");
        }
        PdfWriter pdf = new PdfWriter();
        pdf.text("%PDF-1.4\n");
        int pageCount = finishedPages.size();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pageCount; i++) {
            kids.append(3 + 3 * i).append(" 0 R ");
        }
        pdf.object("<< /Type /Catalog /Pages 2 0 R >>");
        pdf.object("<< /Type /Pages /Kids [" + kids + "] /Count " + pageCount + " >>");
        for (int i = 0; i < pageCount; i++) {
            Bitmap bitmap = finishedPages.get(i);
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int page = 3 + 3 * i;
            pdf.object("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + width + " " + height + "]"
                    + " /Resources << /XObject << /Im0 " + (page + 2) + " 0 R >> >>"
                    + " /Contents " + (page + 1) + " 0 R >>");
            pdf.stream("", ("q " + width + " 0 0 " + height + " 0 0 cm /Im0 Do Q")
                    .getBytes(StandardCharsets.US_ASCII));
            pdf.stream("/Type /XObject /Subtype /Image /Width " + width + " /Height " + height
                    + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode ", rgb(bitmap));
        }
        pdf.finish(out);
    }

    @Implementation
    protected void close() {
        closed = true;
        finishedPages.clear();
        currentPage = null;
    }

    private static byte[] rgb(Bitmap bitmap) throws IOException {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflate = new DeflaterOutputStream(bytes)) {
            for (int pixel : pixels) {
                deflate.write(pixel >> 16);
                deflate.write(pixel >> 8);
                deflate.write(pixel);
            }
        }
        return bytes.toByteArray();
    }

    /** Numbers objects in order and writes the cross-reference table that a PDF reader needs. */
    private static final class PdfWriter {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private final List<Integer> offsets = new ArrayList<>();

        void text(String value) {
            byte[] data = value.getBytes(StandardCharsets.US_ASCII);
            bytes.write(data, 0, data.length);
        }

        void object(String body) {
            offsets.add(bytes.size());
            text(offsets.size() + " 0 obj\n" + body + "\nendobj\n");
        }

        void stream(String dictionary, byte[] data) {
            offsets.add(bytes.size());
            text(offsets.size() + " 0 obj\n<< " + dictionary + "/Length " + data.length + " >>\nstream\n");
            bytes.write(data, 0, data.length);
            text("\nendstream\nendobj\n");
        }

        void finish(OutputStream out) throws IOException {
            int xref = bytes.size();
            StringBuilder table = new StringBuilder("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
            for (int offset : offsets) {
                table.append(String.format("%010d 00000 n \n", offset));
            }
            text(table + "trailer\n<< /Size " + (offsets.size() + 1) + " /Root 1 0 R >>\nstartxref\n"
                    + xref + "\n%%EOF\n");
            bytes.writeTo(out);
        }
    }
}
