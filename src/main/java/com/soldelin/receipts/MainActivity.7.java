package com.soldelin.receipts;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import com.google.zxing.WriterException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

public final class MainActivity extends Activity {

    private boolean emphasizeEditShortcuts;
    private BusinessProfile profile;

    private View receiptActionsPanel() {
        BusinessFlow flow = currentBusinessFlow();
        LinearLayout panel = vertical();
        panel.setPadding(dp(14), dp(14), dp(14), dp(14));
        panel.setBackground(gradient(color("#E1F4EC"), color("#F8FBF9"), dp(20)));
        liftCard(panel, 5);

        panel.addView(text(capitalize(flow.documentNoun) + " actions", 18, color("#173A32"), Typeface.BOLD),
                matchWrap());
        panel.addView(text("Preview the printed " + flow.documentNoun + " or share its PDF before saving.",
                11, color("#60786F"), Typeface.NORMAL), topMargin(matchWrap(), dp(3)));

        LinearLayout actions = horizontal();
        Button preview = secondaryButton("Preview");
        setButtonIcon(preview, R.drawable.ui_icon_history, 19);
        preview.setContentDescription("Preview printed receipt");
        preview.setOnClickListener(v -> showFullScreenReceiptPreview());
        actions.addView(preview, weightWrap(1));

        Button share = primaryButton("Share PDF  ↗");
        setButtonIcon(share, R.drawable.ui_icon_share, 18);
        share.setContentDescription("Share digital receipt PDF");
        share.setOnClickListener(v -> shareDigitalBill());
        actions.addView(share, leftMargin(weightWrap(1), dp(8)));
        panel.addView(actions, topMargin(matchWrap(), dp(12)));
        return panel;
    }

    private View editSavedBillShortcuts() {
        BusinessFlow flow = currentBusinessFlow();
        LinearLayout panel = vertical();
        panel.setPadding(dp(15), dp(15), dp(15), dp(14));
        panel.setBackground(rounded(color("#E8F7EF"), dp(20), color("#16835F"), 2));
        liftCard(panel, 10);

        LinearLayout eyebrow = horizontal();
        eyebrow.setGravity(Gravity.CENTER_VERTICAL);
        eyebrow.addView(chip("START HERE", color("#F6C968"), color("#102B27")), wrapWrap());
        TextView eyebrowText = text("Choose a section to edit", 11, color("#16835F"), Typeface.BOLD);
        eyebrowText.setLetterSpacing(0.03f);
        eyebrow.addView(eyebrowText, leftMargin(wrapWrap(), dp(9)));
        panel.addView(eyebrow, matchWrap());

        TextView heading = text("What do you want to change?", 20, color("#102B27"), Typeface.BOLD);
        // setAccessibilityHeading exists only from API 28.
        if (Build.VERSION.SDK_INT >= 28) {
            heading.setAccessibilityHeading(true);
        }
        panel.addView(heading, topMargin(matchWrap(), dp(9)));
        panel.addView(text("Tap a section below. After editing, you’ll return here to review and save.",
                12, color("#49685F"), Typeface.NORMAL), topMargin(matchWrap(), dp(4)));

        GridLayout editButtons = new GridLayout(this);
        editButtons.setColumnCount(2);
        editButtons.addView(editBillShortcut(flow.stepOneLabel, 0), editBillShortcutParams());
        editButtons.addView(editBillShortcut(flow.paymentLabel, 1), editBillShortcutParams());
        editButtons.addView(editBillShortcut(capitalize(flow.partyNoun), 2), editBillShortcutParams());
        editButtons.addView(editBillShortcut(capitalize(flow.itemPlural), 3), editBillShortcutParams());
        panel.addView(editButtons, topMargin(matchWrap(), dp(13)));

        // The flag is cleared here, so the animation and announcement run only on the first build
        // after it is set.
        if (emphasizeEditShortcuts) {
            emphasizeEditShortcuts = false;
            panel.setAlpha(0.72f);
            panel.setScaleX(0.985f);
            panel.setScaleY(0.985f);
            // Posting lets the fade and scale start after the panel has been added to the layout.
            panel.post(() -> panel.animate()
                    .alpha(1f)
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(320)
                    .start());
            // The 400 ms delay lets the 320 ms animation finish before the announcement.
            panel.postDelayed(() -> panel.announceForAccessibility(
                    "Start here. Choose a section to edit this saved " + flow.documentNoun + "."), 400);
        }
        return panel;
    }

    private Button editBillShortcut(String target, int stepIndex) {
        Button button = secondaryButton(target);
        setButtonIcon(button, R.drawable.ui_icon_edit, 18);
        button.setTextColor(color("#174B3E"));
        button.setBackground(rounded(Color.WHITE, dp(14), color("#9CCFBA"), 1));
        button.setContentDescription("Edit " + target.toLowerCase(Locale.US) + " for this saved bill");
        // Step indexes 0 to 3 follow the same order as the four section labels above.
        button.setOnClickListener(v -> showNewBillStep(stepIndex));
        return button;
    }

    private GridLayout.LayoutParams editBillShortcutParams() {
        GridLayout.LayoutParams params = new GridLayout.LayoutParams();
        // A width of 0 with column weight 1 makes the two columns share the row width equally.
        params.width = 0;
        params.height = dp(46);
        params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
        params.setMargins(0, 0, dp(8), dp(8));
        return params;
    }

    private View digitalReceiptSection() {
        LinearLayout section = vertical();
        section.setPadding(dp(14), dp(14), dp(14), dp(14));
        section.setBackground(gradient(color("#E1F4EC"), color("#F6FBF8"), dp(20)));
        liftCard(section, 5);

        LinearLayout heading = horizontal();
        heading.setGravity(Gravity.CENTER_VERTICAL);
        heading.addView(iconTile(R.drawable.ui_icon_share, color("#16835F"), 5), fixed(dp(46), dp(46)));
        LinearLayout texts = vertical();
        texts.addView(text("Send a digital bill", 16, color("#173A32"), Typeface.BOLD), matchWrap());
        TextView subtitle = text("Share a PDF with Quick Share, WhatsApp, Messages, email, and more.",
                11, color("#60786F"), Typeface.NORMAL);
        subtitle.setMaxLines(2);
        texts.addView(subtitle, topMargin(matchWrap(), dp(2)));
        heading.addView(texts, leftMargin(weightWrap(1), dp(11)));
        heading.addView(chip("DIGITAL", color("#FFFFFF"), color("#0F6B57")), leftMargin(wrapWrap(), dp(8)));
        section.addView(heading, matchWrap());

        Button share = primaryButton("Share digital bill  ↗");
        setButtonIcon(share, R.drawable.ui_icon_share, 19);
        share.setOnClickListener(v -> shareDigitalBill());
        section.addView(share, topMargin(matchWrap(), dp(12)));

        TextView note = text("The order stays open so you can confirm it was shared before completing.",
                10, color("#71847D"), Typeface.NORMAL);
        note.setGravity(Gravity.CENTER);
        section.addView(note, topMargin(matchWrap(), dp(7)));
        return section;
    }

    private void showFullScreenReceiptPreview() {
        ReceiptData preview = buildReceiptData();
        // An invalid discount stops here, and no preview is shown.
        if (!validateDiscount(preview, true)) {
            return;
        }
        showReceiptDataPreview(
                "Printed receipt",
                "Exactly what your customer will receive",
                preview.orderNumber + "  ·  " + itemCount() + (itemCount() == 1 ? " item" : " items"),
                preview);
    }

    private void shareDigitalBill() {
        BusinessFlow flow = currentBusinessFlow();
        // Sharing is refused with no items, while the preview has no such check.
        if (itemCount() == 0) {
            Toast.makeText(this, "Add at least one " + flow.itemSingular + " before sharing.",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        ReceiptData receiptData = buildReceiptData();
        if (!validateDiscount(receiptData, true)) {
            return;
        }
        shareReceiptPdf(receiptData);
    }

    private void shareCompletedBill(CompletedOrder order) {
        // Without stored lines the receipt cannot be rebuilt for the PDF.
        if (order.lines.isEmpty()) {
            Toast.makeText(this, "This bill was saved in an older version and can’t be shared as a PDF.",
                    Toast.LENGTH_LONG).show();
            return;
        }
        shareReceiptPdf(receiptFromCompletedOrder(order));
    }

    private void shareReceiptPdf(ReceiptData receipt) {
        try {
            File pdf = createDigitalReceiptPdf(receipt);
            // The authority must match the FileProvider the app declares, or getUriForFile throws
            // and the catch below shows the error toast.
            Uri uri = FileProvider.getUriForFile(
                    this,
                    getPackageName() + ".fileprovider",
                    pdf);
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("application/pdf");
            share.putExtra(Intent.EXTRA_STREAM, uri);
            share.putExtra(Intent.EXTRA_SUBJECT, profile.businessName + " receipt " + receipt.orderNumber);
            share.putExtra(Intent.EXTRA_TEXT, digitalBillShareMessage(receipt));
            // The ClipData carries the URI together with the read grant, so the app chosen from
            // the chooser can open the cached file.
            share.setClipData(ClipData.newRawUri("SoldeLin digital receipt", uri));
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(share, "Share digital bill"));
        } catch (Exception error) {
            Toast.makeText(this, "Could not prepare the digital bill. Try again.",
                    Toast.LENGTH_LONG).show();
        }
    }

    private File createDigitalReceiptPdf(ReceiptData receipt) throws IOException {
        String receiptText = ReceiptFormatter.buildPlainText(receipt);
        // The -1 limit keeps trailing empty strings, so blank lines at the end still count toward
        // the page height and line spacing.
        String[] lines = receiptText.split("\\n", -1);
        // One slot for each QR that is present, from 0 to 2.
        int qrCount = (receipt.hasPaymentQr() ? 1 : 0) + (receipt.hasReviewQr() ? 1 : 0);
        int pageHeight = Math.max(420, 150 + lines.length * 12 + qrCount * 145);
        PdfDocument document = new PdfDocument();
        PdfDocument.Page page = document.startPage(
                new PdfDocument.PageInfo.Builder(360, pageHeight, 1).create());
        Canvas canvas = page.getCanvas();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawColor(color("#F8F5EE"));

        paint.setColor(color("#103B32"));
        canvas.drawRoundRect(12, 12, 348, 82, 18, 18, paint);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        paint.setTextSize(17);
        paint.setColor(Color.WHITE);
        // The business name is limited to 25 characters so it fits the dark header band.
        canvas.drawText(pdfLabel(profile.businessName, 25), 26, 42, paint);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
        paint.setTextSize(9);
        paint.setColor(color("#B8DCCF"));
        canvas.drawText("DIGITAL RECEIPT · " + receipt.orderNumber, 26, 61, paint);

        paint.setColor(Color.WHITE);
        canvas.drawRoundRect(16, 96, 344, pageHeight - 18, 16, 16, paint);
        paint.setTypeface(Typeface.MONOSPACE);
        paint.setTextSize(7.4f);
        paint.setColor(color("#182521"));
        // Text starts at 122 and advances 12 per line, matching the 12 per line reserved in the
        // page height.
        float y = 122;
        for (String line : lines) {
            canvas.drawText(line, 27, y, paint);
            y += 12;
        }

        if (receipt.hasPaymentQr()) {
            // The payment QR returns the next free top, which places the review QR below it.
            y = drawPdfQr(canvas, paint, receipt.paymentQrPayload, "SCAN TO PAY", y + 8, 360);
        }
        if (receipt.hasReviewQr()) {
            // Nothing is drawn after the review QR, so its returned position is not needed.
            drawPdfQr(canvas, paint, receipt.reviewQrPayload, "SCAN TO LEAVE A REVIEW", y + 8, 360);
        }
        document.finishPage(page);

        File directory = new File(getCacheDir(), "shared_receipts");
        // The document is closed before throwing, because the normal close below is never reached
        // on this path.
        if (!directory.exists() && !directory.mkdirs()) {
            document.close();
            throw new IOException("Unable to create receipt share directory");
        }
        // Every earlier PDF in the share directory is deleted before writing, so each share leaves
        // only the newest receipt file. Delete results are ignored, so a file that cannot be
        // removed simply stays.
        File[] cached = directory.listFiles();
        if (cached != null) {
            for (File old : cached) {
                if (old.isFile() && old.getName().endsWith(".pdf")) {
                    //noinspection ResultOfMethodCallIgnored
                    old.delete();
                }
            }
        }
        // Anything other than letters, digits, underscore or hyphen becomes an underscore, so the
        // order number cannot add path separators to the file name. Example: "A/12 #3" becomes
        // "A_12__3".
        String safeOrder = receipt.orderNumber.replaceAll("[^A-Za-z0-9_-]", "_");
        // The same order number always maps to the same file name, so sharing it again overwrites
        // the earlier file.
        File file = new File(directory, "SoldeLin-" + safeOrder + ".pdf");
        // The document is closed in finally, so it is released whether or not the write succeeds.
        try (FileOutputStream stream = new FileOutputStream(file)) {
            document.writeTo(stream);
        } finally {
            document.close();
        }
        return file;
    }

    private float drawPdfQr(Canvas canvas,
                            Paint paint,
                            String payload,
                            String title,
                            float top,
                            int width) throws IOException {
        try {
            Bitmap qr = QrCodeUtils.createBitmap(payload, 108);
            paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            paint.setTextSize(9);
            paint.setColor(color("#173A32"));
            float labelWidth = paint.measureText(title);
            // The label is centred but never starts left of x = 20 when the title is wide.
            canvas.drawText(title, Math.max(20, (width - labelWidth) / 2f), top + 10, paint);
            canvas.drawBitmap(qr, (width - qr.getWidth()) / 2f, top + 16, paint);
            qr.recycle();
        } catch (IllegalArgumentException | WriterException error) {
            throw new IOException("Unable to render receipt QR code", error);
        }
        // The next block starts 136 points below this one's top. The caller adds another 8, so
        // each QR uses 144 of the 145 points reserved for it in the page height.
        return top + 122 + 14;
    }

    private String digitalBillShareMessage(ReceiptData receipt) {
        // A null or blank customer name is left out of the message.
        String customer = (receipt.customerName == null || receipt.customerName.trim().isEmpty())
                ? ""
                : " for " + receipt.customerName.trim();
        return profile.businessName + " digital receipt" + customer
                + "\nOrder: " + receipt.orderNumber
                + "\nTotal: " + ReceiptFormatter.money(receipt.total())
                + "\nThe PDF receipt is attached.";
    }

    /**
     * Null becomes "" and the value is trimmed. A longer value is cut to maxCharacters - 1
     * characters plus "…". Example: a 30-character name with a limit of 25 gives 24 characters and
     * the ellipsis.
     */
    private String pdfLabel(String value, int maxCharacters) {
        String safe = value == null ? "" : value.trim();
        if (safe.length() <= maxCharacters) {
            return safe;
        }
        return safe.substring(0, Math.max(1, maxCharacters - 1)) + "…";
    }

    private void showReceiptTextPreview(String title, String subtitle, String meta, String receiptText) {
        showReceiptPreviewDialog(title, subtitle, meta, receiptText, null, null);
    }

    private void showReceiptTextPreview(String title,
                                        String subtitle,
                                        String meta,
                                        String receiptText,
                                        CompletedOrder reprintTarget) {
        // A null reprintTarget means no ReceiptData is passed, so the dialog shows no QR cards.
        showReceiptPreviewDialog(
                title,
                subtitle,
                meta,
                receiptText,
                reprintTarget,
                reprintTarget == null ? null : receiptFromCompletedOrder(reprintTarget));
    }

    private void showReceiptDataPreview(String title,
                                        String subtitle,
                                        String meta,
                                        ReceiptData receipt) {
        showReceiptPreviewDialog(
                title,
                subtitle,
                meta,
                ReceiptFormatter.buildPlainText(receipt),
                null,
                receipt);
    }

    private void showReceiptPreviewDialog(String title,
                                          String subtitle,
                                          String meta,
                                          String receiptText,
                                          CompletedOrder reprintTarget,
                                          ReceiptData receipt) {
        Dialog dialog = new Dialog(this, android.R.style.Theme_Material_Light_NoActionBar_Fullscreen);
        LinearLayout root = vertical();
        root.setBackgroundColor(color("#F8F5EE"));

        LinearLayout header = horizontal();
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(20), dp(16), dp(20), dp(16));
        header.setBackground(gradient(color("#123B32"), color("#0B241F"), 0));
        header.addView(iconTile(R.drawable.ui_icon_history, color("#F6C968"), 5), fixed(dp(44), dp(44)));
        LinearLayout headerText = vertical();
        headerText.addView(text(title, 21, Color.WHITE, Typeface.BOLD), matchWrap());
        headerText.addView(text(subtitle, 11, color("#A9D7C7"), Typeface.NORMAL), topMargin(matchWrap(), dp(1)));
        header.addView(headerText, leftMargin(weightWrap(1), dp(12)));
        Button close = iconButton(R.drawable.ui_icon_close);
        close.setContentDescription("Close receipt preview");
        close.setOnClickListener(v -> dialog.dismiss());
        header.addView(close, fixed(dp(44), dp(44)));
        root.addView(header, matchWrap());

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        LinearLayout content = vertical();
        content.setPadding(dp(18), dp(18), dp(18), dp(24));

        LinearLayout metaRow = horizontal();
        metaRow.setGravity(Gravity.CENTER_VERTICAL);
        metaRow.addView(chip("LIVE PREVIEW", color("#E3F4EC"), color("#16835F")), wrapWrap());
        TextView metaText = text(meta, 12, color("#71847D"), Typeface.BOLD);
        metaText.setGravity(Gravity.END);
        metaRow.addView(metaText, leftMargin(weightWrap(1), dp(10)));
        content.addView(metaRow, matchWrap());

        LinearLayout paper = vertical();
        paper.setPadding(dp(12), dp(12), dp(12), dp(12));
        paper.setBackground(rounded(color("#E6EEE9"), dp(24), 0, 0));
        TextView receiptView = text(receiptText, 10, color("#17211E"), Typeface.NORMAL);
        // This overrides the size of 10 passed to text().
        receiptView.setTextSize(10.5f);
        receiptView.setTypeface(Typeface.MONOSPACE);
        receiptView.setTextIsSelectable(true);
        receiptView.setLineSpacing(dp(2), 1f);
        receiptView.setPadding(dp(14), dp(22), dp(14), dp(28));
        receiptView.setBackground(rounded(Color.WHITE, dp(17), color("#D9DFDA"), 1));
        liftCard(receiptView, 8);
        paper.addView(receiptView, matchWrap());
        content.addView(paper, topMargin(matchWrap(), dp(14)));
        addReceiptQrPreviews(content, receipt);

        LinearLayout bottomHint = horizontal();
        bottomHint.setGravity(Gravity.CENTER);
        TextView hint = text("Scroll to review · Long-press to copy text", 11, color("#71847D"), Typeface.NORMAL);
        hint.setGravity(Gravity.CENTER);
        bottomHint.addView(hint, matchWrap());
        content.addView(bottomHint, topMargin(matchWrap(), dp(14)));
        scroll.addView(content, matchWrap());
        // A height of 0 with weight 1 lets the scroll area fill the space between the header and
        // the action bar.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        LinearLayout actionBar = vertical();
        actionBar.setPadding(dp(18), dp(12), dp(18), dp(16));
        actionBar.setBackgroundColor(Color.WHITE);
        // Without a completed order there is only a Done button. Share, edit and reprint appear
        // only for a saved bill.
        if (reprintTarget == null) {
            Button done = primaryButton("Done viewing  →");
            setButtonIcon(done, R.drawable.ui_icon_close, 18);
            done.setOnClickListener(v -> dialog.dismiss());
            actionBar.addView(done, matchWrap());
        } else {
            Button share = primaryButton("Share PDF  ↗");
            setButtonIcon(share, R.drawable.ui_icon_share, 19);
            share.setContentDescription("Share this completed bill as a PDF");
            share.setOnClickListener(v -> shareCompletedBill(reprintTarget));
            actionBar.addView(share, matchWrap());

            LinearLayout actions = horizontal();
            Button edit = secondaryButton("Edit bill");
            setButtonIcon(edit, R.drawable.ui_icon_edit, 18);
            edit.setOnClickListener(v -> {
                // The preview is dismissed before editing starts, so the dialog does not stay
                // above the editor.
                dialog.dismiss();
                beginEditingOrder(reprintTarget);
            });
            actions.addView(edit, weightWrap(1));
            // Printer availability is read once, when the dialog is built. The button label and
            // its action stay fixed even if the printer state changes while the dialog is open.
            boolean canUsePrinterNow = canPrintNow();
            Button reprint = secondaryButton(canUsePrinterNow ? "Reprint now" : "Printer options");
            setButtonIcon(reprint, R.drawable.ui_icon_printer, 18);
            reprint.setOnClickListener(v -> {
                if (canUsePrinterNow) {
                    reprintCompletedOrder(reprintTarget);
                } else {
                    showPrinterRecoveryDialog(dialog);
                }
            });
            actions.addView(reprint, leftMargin(weightWrap(1.35f), dp(10)));
            actionBar.addView(actions, topMargin(matchWrap(), dp(8)));
        }
        root.addView(actionBar, matchWrap());
        applySafeArea(root);
        dialog.setContentView(root);
        // Full-screen settings are applied once the dialog is showing, and insets are requested
        // again so applySafeArea can use the dialog's own window.
        dialog.setOnShowListener(activeDialog -> {
            configureFullScreenDialog(dialog);
            root.requestApplyInsets();
        });
        // Closing the preview returns the activity to full-screen mode.
        dialog.setOnDismissListener(activeDialog -> enableFullScreenMode());
        dialog.show();
    }

    private void addReceiptQrPreviews(LinearLayout content, ReceiptData receipt) {
        // A text-only preview has no receipt data, so no QR cards are added.
        if (receipt == null) {
            return;
        }
        if (receipt.hasPaymentQr()) {
            View payment = receiptQrPreview(
                    "SCAN TO PAY",
                    "Open your UPI app and confirm the business name and amount.",
                    receipt.paymentQrPayload);
            if (payment != null) {
                content.addView(payment, topMargin(matchWrap(), dp(14)));
            }
        }
        if (receipt.hasReviewQr()) {
            View review = receiptQrPreview(
                    "LEAVE A REVIEW",
                    "Scan to share your experience with this business.",
                    receipt.reviewQrPayload);
            if (review != null) {
                content.addView(review, topMargin(matchWrap(), dp(14)));
            }
        }
    }

    /**
     * Returns null when the QR cannot be rendered, and the callers skip the card.
     */
    private View receiptQrPreview(String title, String subtitle, String payload) {
        try {
            // The 480 px bitmap is scaled down to fit the 190 dp image.
            Bitmap qr = QrCodeUtils.createBitmap(payload, 480);
            LinearLayout card = vertical();
            card.setGravity(Gravity.CENTER_HORIZONTAL);
            card.setPadding(dp(16), dp(16), dp(16), dp(16));
            card.setBackground(rounded(Color.WHITE, dp(20), color("#D9DFDA"), 1));
            liftCard(card, 6);
            TextView heading = text(title, 13, color("#173A32"), Typeface.BOLD);
            heading.setLetterSpacing(0.1f);
            heading.setGravity(Gravity.CENTER);
            card.addView(heading, matchWrap());
            ImageView image = new ImageView(this);
            image.setImageBitmap(qr);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setContentDescription(title.toLowerCase(Locale.US) + " QR code");
            card.addView(image, topMargin(fixed(dp(190), dp(190)), dp(10)));
            TextView note = text(subtitle, 11, color("#60786F"), Typeface.NORMAL);
            note.setGravity(Gravity.CENTER);
            note.setMaxLines(3);
            card.addView(note, topMargin(matchWrap(), dp(8)));
            return card;
        } catch (IllegalArgumentException | WriterException error) {
            // The QR card is left out when the code cannot be rendered.
            return null;
        }
    }
}
