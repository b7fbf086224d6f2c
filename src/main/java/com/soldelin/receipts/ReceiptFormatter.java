/*
 * Lays out a ReceiptData as a 48-column receipt, once as plain text and once as an ESC/POS byte
 * stream for a printer. Both builders emit the same sections in the same order: header, order
 * details, optional metrics, column heading, items, totals, optional note and footer. They share
 * the helpers line, center, separator and itemRows, so a layout change in one builder must be
 * mirrored in the other. Every text row passes through clean, while QR payloads go to the printer
 * as UTF-8. A dailySummary receipt swaps in sales wording for the column, subtotal, discount and
 * total labels.
 */
package com.soldelin.receipts;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

final class ReceiptFormatter {
    /**
     * Width in characters that separator, center, line, wrapSingle and itemRows lay text out to.
     */
    static final int CHARS_PER_LINE = 48;

    private ReceiptFormatter() {
    }

    static String buildPlainText(ReceiptData data) {
        StringBuilder output = new StringBuilder();
        appendCenteredIfPresent(output, data.businessName);
        appendCenteredIfPresent(output, data.businessSubtitle);
        appendCenteredIfPresent(output, data.tagline);
        appendCenteredIfPresent(output, data.address);
        if (!data.businessPhone.trim().isEmpty()) {
            output.append(center("Phone: " + data.businessPhone.trim())).append('\n');
        }
        output.append(separator()).append('\n');
        // Number and time rows are always written, even when their values are blank, leaving just
        // the label.
        output.append(line(data.numberLabel, data.orderNumber)).append('\n');
        output.append(line("Time", data.orderedAt)).append('\n');
        if (!data.orderType.trim().isEmpty()) {
            output.append(line(data.typeLabel, data.orderType.trim())).append('\n');
        }
        if (!data.paymentMethod.trim().isEmpty()) {
            output.append(line(data.paymentLabel, data.paymentMethod.trim())).append('\n');
        }
        if (!data.customerName.trim().isEmpty()) {
            output.append(line(data.partyLabel, data.customerName.trim())).append('\n');
        }
        if (!data.customerPhone.trim().isEmpty()) {
            output.append(line(data.contactLabel, data.customerPhone.trim())).append('\n');
        }
        output.append(separator()).append('\n');
        appendMetrics(output, data);
        // Column heading: lineLabel and Amount normally, or lineLabel plus " sales" and Gross for
        // a daily summary.
        output.append(line(data.dailySummary ? data.lineLabel + " sales" : data.lineLabel,
                data.dailySummary ? "Gross" : "Amount")).append('\n');
        output.append(separator()).append('\n');
        for (ReceiptLine item : data.lines()) {
            appendItem(output, item);
        }
        output.append(separator()).append('\n');
        output.append(line(data.dailySummary ? "Gross sales" : "Subtotal", money(data.subtotal())))
                .append('\n');
        // The discount row appears only when the discount is positive, with a minus before the
        // amount, e.g. -Rs 50.
        if (data.discount > 0) {
            output.append(line(data.dailySummary ? "Discounts" : "Discount", "-" + money(data.discount))).append('\n');
        }
        output.append(line(data.dailySummary ? "NET SALES" : "TOTAL", money(data.total()))).append('\n');
        output.append(separator()).append('\n');
        // The note is a single row cut to 48 characters including its Note: prefix; longer text is
        // dropped, not wrapped.
        if (!data.note.trim().isEmpty()) {
            output.append(wrapSingle("Note: " + clean(data.note.trim()))).append('\n');
            output.append(separator()).append('\n');
        }
        output.append(center(data.footer)).append('\n');
        return output.toString();
    }

    static byte[] buildEscPosBytes(ReceiptData data) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // ESC @ resets the printer so no alignment or emphasis from an earlier job carries over;
        // ESC a 1 centers, ESC E 1 sets bold, and GS ! 0x11 doubles width and height for the
        // business name only.
        command(output, 0x1B, '@');
        command(output, 0x1B, 'a', 1);
        command(output, 0x1B, 'E', 1);
        command(output, 0x1D, '!', 0x11);
        writeLineIfPresent(output, data.businessName);
        // Size returns to normal before the subtitle, which stays bold; bold ends before the
        // tagline.
        command(output, 0x1D, '!', 0x00);
        writeLineIfPresent(output, data.businessSubtitle);
        command(output, 0x1B, 'E', 0);
        writeLineIfPresent(output, data.tagline);
        writeLineIfPresent(output, data.address);
        if (!data.businessPhone.trim().isEmpty()) {
            writeLine(output, "Phone: " + data.businessPhone.trim());
        }
        // ESC a 0 returns to left alignment, which the space-padded rows below depend on.
        command(output, 0x1B, 'a', 0);
        writeLine(output, separator());
        writeLine(output, line(data.numberLabel, data.orderNumber));
        writeLine(output, line("Time", data.orderedAt));
        if (!data.orderType.trim().isEmpty()) {
            writeLine(output, line(data.typeLabel, data.orderType.trim()));
        }
        if (!data.paymentMethod.trim().isEmpty()) {
            writeLine(output, line(data.paymentLabel, data.paymentMethod.trim()));
        }
        if (!data.customerName.trim().isEmpty()) {
            writeLine(output, line(data.partyLabel, data.customerName.trim()));
        }
        if (!data.customerPhone.trim().isEmpty()) {
            writeLine(output, line(data.contactLabel, data.customerPhone.trim()));
        }
        writeLine(output, separator());
        writeMetrics(output, data);
        writeLine(output, line(data.dailySummary ? data.lineLabel + " sales" : data.lineLabel,
                data.dailySummary ? "Gross" : "Amount"));
        writeLine(output, separator());
        for (ReceiptLine item : data.lines()) {
            String[] rows = itemRows(item);
            for (String row : rows) {
                writeLine(output, row);
            }
        }
        writeLine(output, separator());
        writeLine(output, line(data.dailySummary ? "Gross sales" : "Subtotal", money(data.subtotal())));
        if (data.discount > 0) {
            writeLine(output, line(data.dailySummary ? "Discounts" : "Discount", "-" + money(data.discount)));
        }
        // Only the total row is printed in bold.
        command(output, 0x1B, 'E', 1);
        writeLine(output, line(data.dailySummary ? "NET SALES" : "TOTAL", money(data.total())));
        command(output, 0x1B, 'E', 0);
        writeLine(output, separator());
        if (!data.note.trim().isEmpty()) {
            writeLine(output, wrapSingle("Note: " + clean(data.note.trim())));
            writeLine(output, separator());
        }
        // QR codes and the footer are centered; an over-long payload makes writeQrCode throw
        // IllegalArgumentException, and then no bytes are returned.
        command(output, 0x1B, 'a', 1);
        if (data.hasPaymentQr()) {
            writeLine(output, "Scan to pay");
            writeQrCode(output, data.paymentQrPayload);
            writeLine(output, "Complete payment before leaving");
            writeLine(output, "");
        }
        if (data.hasReviewQr()) {
            writeLine(output, "Share your feedback");
            writeQrCode(output, data.reviewQrPayload);
            writeLine(output, "Scan to leave a review");
            writeLine(output, "");
        }
        writeLine(output, data.footer);
        writeLine(output, "");
        writeLine(output, "");
        writeLine(output, "");
        // ESC d 3 feeds three more lines after the blank rows above.
        command(output, 0x1B, 'd', 3);
        return output.toByteArray();
    }

    /**
     * Whole units only, and Locale.US keeps the digits ASCII so clean never strips them; 1250
     * becomes Rs 1250.
     */
    static String money(int amount) {
        return String.format(Locale.US, "Rs %d", amount);
    }

    private static void appendItem(StringBuilder output, ReceiptLine item) {
        String[] rows = itemRows(item);
        for (String row : rows) {
            output.append(row).append('\n');
        }
    }

    private static void appendCenteredIfPresent(StringBuilder output, String value) {
        if (!clean(value).isEmpty()) {
            output.append(center(value)).append('\n');
        }
    }

    /**
     * A metric with a blank value prints as an uppercase heading row, and any other metric as a
     * label-value row; the closing separator appears only when at least one metric exists.
     */
    private static void appendMetrics(StringBuilder output, ReceiptData data) {
        if (data.metrics().isEmpty()) {
            return;
        }
        for (ReceiptMetric metric : data.metrics()) {
            if (clean(metric.value).isEmpty()) {
                output.append(clean(metric.label).toUpperCase(Locale.US)).append('\n');
            } else {
                output.append(line(metric.label, metric.value)).append('\n');
            }
        }
        output.append(separator()).append('\n');
    }

    /**
     * Byte-stream twin of appendMetrics; the two must stay in step.
     */
    private static void writeMetrics(ByteArrayOutputStream output, ReceiptData data) throws IOException {
        if (data.metrics().isEmpty()) {
            return;
        }
        for (ReceiptMetric metric : data.metrics()) {
            if (clean(metric.value).isEmpty()) {
                writeLine(output, clean(metric.label).toUpperCase(Locale.US));
            } else {
                writeLine(output, line(metric.label, metric.value));
            }
        }
        writeLine(output, separator());
    }

    /**
     * One row when the quantity and name plus the amount leave at least one space, as with 2 x Tea
     * (7 chars) and Rs 60 (5). Otherwise the first row holds the quantity and name cut to 48
     * characters, and the second holds the unit price and line total; a 40-char name at quantity 2
     * gives a 44-char left side, too long beside Rs 1200.
     */
    private static String[] itemRows(ReceiptLine item) {
        String left = item.quantity + " x " + clean(item.name);
        String right = money(item.total());
        if (left.length() + right.length() + 1 <= CHARS_PER_LINE) {
            return new String[] {line(left, right)};
        }
        return new String[] {
                left.substring(0, Math.min(left.length(), CHARS_PER_LINE)),
                line("  @" + money(item.unitPrice), right)
        };
    }

    private static String wrapSingle(String value) {
        String clean = clean(value);
        if (clean.length() <= CHARS_PER_LINE) {
            return clean;
        }
        return clean.substring(0, CHARS_PER_LINE);
    }

    /**
     * Pads on the left only, rounding down: an 11-char value gets (48 - 11) / 2 = 18 spaces, and
     * values of 48 or more are cut to 48.
     */
    private static String center(String value) {
        String clean = clean(value);
        if (clean.length() >= CHARS_PER_LINE) {
            return clean.substring(0, CHARS_PER_LINE);
        }
        int padding = (CHARS_PER_LINE - clean.length()) / 2;
        return repeat(" ", padding) + clean;
    }

    private static String separator() {
        return repeat("-", CHARS_PER_LINE);
    }

    /**
     * Pushes right to the end of the row: Total (5) and Rs 60 (5) leave 38 spaces. On a collision
     * the left text is cut to keep one space, so a 45-char left and a 10-char right become 37 + 1
     * + 10. With a right side of 48 or more, space goes negative, repeat adds nothing, and the row
     * runs past 48.
     */
    private static String line(String left, String right) {
        String cleanLeft = clean(left);
        String cleanRight = clean(right);
        int space = CHARS_PER_LINE - cleanLeft.length() - cleanRight.length();
        if (space < 1) {
            int available = Math.max(1, CHARS_PER_LINE - cleanRight.length() - 1);
            cleanLeft = cleanLeft.substring(0, Math.min(cleanLeft.length(), available));
            space = CHARS_PER_LINE - cleanLeft.length() - cleanRight.length();
        }
        return cleanLeft + repeat(" ", space) + cleanRight;
    }

    /**
     * Removes every character outside printable ASCII (space to tilde), so accented letters, tabs
     * and emoji vanish, then trims; null becomes empty.
     */
    private static String clean(String value) {
        if (value == null) {
            return "";
        }
        return value.replaceAll("[^\\x20-\\x7E]", "").trim();
    }

    /**
     * A zero or negative count gives an empty string.
     */
    private static String repeat(String value, int count) {
        StringBuilder output = new StringBuilder();
        for (int index = 0; index < count; index++) {
            output.append(value);
        }
        return output.toString();
    }

    /**
     * Each int is written as one byte, keeping only its low eight bits; char arguments pass as
     * their ASCII codes.
     */
    private static void command(ByteArrayOutputStream output, int... bytes) {
        for (int value : bytes) {
            output.write(value);
        }
    }

    private static void writeLine(ByteArrayOutputStream output, String value) throws IOException {
        // US_ASCII loses nothing here because clean has already removed every non-ASCII character.
        output.write(clean(value).getBytes(StandardCharsets.US_ASCII));
        output.write('\n');
    }

    private static void writeLineIfPresent(ByteArrayOutputStream output, String value) throws IOException {
        if (!clean(value).isEmpty()) {
            writeLine(output, value);
        }
    }

    /**
     * Uses the ESC/POS GS ( k sequence to select the model, set module size 6, set error
     * correction, store the data and then print it. The store length counts the three bytes 1 P 0
     * plus the data and is sent low byte first: a 300-byte payload gives 303, sent as 47 and 1.
     */
    static void writeQrCode(ByteArrayOutputStream output, String payload) throws IOException {
        // The limit is checked in characters, but the stored bytes are UTF-8, so non-ASCII text
        // stores more bytes than characters.
        byte[] data = QrPayload.clean(payload).getBytes(StandardCharsets.UTF_8);
        command(output, 0x1D, '(', 'k', 4, 0, '1', 'A', 50, 0);
        command(output, 0x1D, '(', 'k', 3, 0, '1', 'C', 6);
        command(output, 0x1D, '(', 'k', 3, 0, '1', 'E', '1');
        int storeCount = data.length + 3;
        command(output, 0x1D, '(', 'k',
                storeCount & 0xFF, (storeCount >> 8) & 0xFF, '1', 'P', '0');
        output.write(data);
        command(output, 0x1D, '(', 'k', 3, 0, '1', 'Q', '0');
        output.write('\n');
    }

    /**
     * Applies the same trimming and limits as QrCodeUtils.cleanPayload, throwing
     * IllegalArgumentException for blank or over-long text.
     */
    private static final class QrPayload {
        static String clean(String value) {
            String payload = value == null ? "" : value.trim();
            if (payload.isEmpty()) {
                throw new IllegalArgumentException("QR content is empty.");
            }
            if (payload.length() > QrCodeUtils.MAX_PAYLOAD_LENGTH) {
                throw new IllegalArgumentException("QR content is too long.");
            }
            return payload;
        }
    }
}
