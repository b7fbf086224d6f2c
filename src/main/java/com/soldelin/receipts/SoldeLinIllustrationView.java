/*
 * Draws one of five flat vector scenes, chosen once at construction by a scene constant, in a 280
 * by 190 design space centred in the view and scaled uniformly to fit. onDraw paints four
 * decorative dots, then dispatches to one scene method, and any unrecognised scene value falls
 * back to the receipt. All drawing shares a single Paint and Path, so each step sets the colour it
 * needs and clears any shadow layer it sets before the next shape.
 */
package com.soldelin.receipts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

final class SoldeLinIllustrationView extends View {
    static final int RECEIPT = 0;
    static final int BUSINESS = 1;
    static final int CATALOG = 2;
    static final int PRINTER = 3;
    static final int EMPTY_BILL = 4;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final int scene;

    SoldeLinIllustrationView(Context context) {
        this(context, RECEIPT);
    }

    SoldeLinIllustrationView(Context context, int scene) {
        super(context);
        this.scene = scene;
        // With hardware acceleration, older Android versions do not render shadow layers on
        // non-text shapes, so the view draws in software.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        // Before layout the size is zero, so nothing is drawn.
        if (width <= 0 || height <= 0) {
            return;
        }

        canvas.save();
        canvas.translate(width / 2f, height / 2f);
        // The uniform scale keeps proportions: a 560 by 190 view gives min(2.0, 1.0) = 1, so the
        // 280-wide design is centred with empty space on both sides.
        float scale = Math.min(width / 280f, height / 190f);
        canvas.scale(scale, scale);

        // Dots are painted before the scene, so any scene shape drawn over them hides them.
        dot(canvas, -112, -58, 13, "#F6C968");
        dot(canvas, 112, 58, 9, "#FF8D70");
        dot(canvas, 92, -68, 7, "#74C9AD");
        dot(canvas, -102, 64, 5, "#2E5B52");

        if (scene == PRINTER) {
            drawPrinter(canvas);
        } else if (scene == CATALOG) {
            drawCatalog(canvas);
        } else if (scene == BUSINESS) {
            drawBusiness(canvas);
        } else if (scene == EMPTY_BILL) {
            drawEmptyBill(canvas);
        } else {
            drawReceipt(canvas, 0, 0, 1f);
        }
        // Restoring undoes the translate and scale so later drawing by the framework is
        // unaffected.
        canvas.restore();
    }

    /**
     * x and y are the receipt centre and scale multiplies every offset, letting the printer and
     * empty-bill scenes reuse it smaller; the grey shadowed rect drawn first shows past the white
     * sheet on the right and bottom.
     */
    private void drawReceipt(Canvas canvas, float x, float y, float scale) {
        float receiptWidth = 120 * scale;
        RectF receipt = new RectF(x - receiptWidth / 2f, y - 76 * scale, x + receiptWidth / 2f, y + 74 * scale);

        paint.setColor(Color.parseColor("#D8DED8"));
        paint.setShadowLayer(18 * scale, 0, 10 * scale, 0x35000000);
        canvas.drawRoundRect(receipt, 16 * scale, 16 * scale, paint);
        paint.clearShadowLayer();

        paint.setColor(Color.WHITE);
        canvas.drawRoundRect(new RectF(x - 62 * scale, y - 82 * scale, x + 58 * scale, y + 68 * scale), 16 * scale, 16 * scale, paint);

        paint.setColor(Color.parseColor("#12332D"));
        canvas.drawRoundRect(new RectF(x - 42 * scale, y - 56 * scale, x + 18 * scale, y - 46 * scale), 5 * scale, 5 * scale, paint);
        paint.setColor(Color.parseColor("#73C9AA"));
        canvas.drawRoundRect(new RectF(x - 42 * scale, y - 33 * scale, x + 38 * scale, y - 25 * scale), 4 * scale, 4 * scale, paint);

        paint.setColor(Color.parseColor("#DDEAE4"));
        for (int i = 0; i < 4; i++) {
            // Four lines start at y - 6 and step 19 units: at scale 1 their tops are at -6, 13, 32
            // and 51.
            float lineY = y - 6 * scale + i * 19 * scale;
            canvas.drawRoundRect(new RectF(x - 42 * scale, lineY, x + 34 * scale, lineY + 7 * scale), 3 * scale, 3 * scale, paint);
        }

        paint.setColor(Color.parseColor("#F6C968"));
        canvas.drawCircle(x + 43 * scale, y - 51 * scale, 14 * scale, paint);
        paint.setColor(Color.parseColor("#12332D"));
        // Centred alignment places the symbol on the yellow circle's x; its baseline at y - 45
        // sits a little below the circle centre at y - 51.
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(16 * scale);
        paint.setFakeBoldText(true);
        canvas.drawText("₹", x + 43 * scale, y - 45 * scale, paint);
        paint.setFakeBoldText(false);
    }

    private void drawPrinter(Canvas canvas) {
        // The receipt is drawn first at 0.68 scale and raised by 33, so the printer body painted
        // afterwards covers its lower part from y -5 to about 17.
        drawReceipt(canvas, 0, -33, 0.68f);
        paint.setColor(Color.parseColor("#12332D"));
        paint.setShadowLayer(16f, 0, 9f, 0x33000000);
        canvas.drawRoundRect(new RectF(-86, -5, 86, 70), 20, 20, paint);
        paint.clearShadowLayer();
        paint.setColor(Color.parseColor("#2E5B52"));
        canvas.drawRoundRect(new RectF(-64, 19, 64, 77), 13, 13, paint);
        paint.setColor(Color.parseColor("#F7F3EA"));
        canvas.drawRoundRect(new RectF(-49, 34, 49, 79), 7, 7, paint);
        paint.setColor(Color.parseColor("#74C9AD"));
        canvas.drawCircle(59, 15, 6, paint);
        paint.setColor(Color.parseColor("#F6C968"));
        canvas.drawCircle(40, 15, 6, paint);
    }

    private void drawCatalog(Canvas canvas) {
        String[] colors = {"#FF8D70", "#F6C968", "#74C9AD"};
        for (int i = 0; i < 3; i++) {
            // Three cards 67 units apart at x -92, -25 and 42; the middle card (odd i) sits 18
            // lower.
            float x = -92 + i * 67;
            float y = -42 + (i % 2) * 18;
            paint.setColor(Color.WHITE);
            paint.setShadowLayer(13f, 0, 7f, 0x28000000);
            canvas.drawRoundRect(new RectF(x, y, x + 57, y + 86), 14, 14, paint);
            paint.clearShadowLayer();
            paint.setColor(Color.parseColor(colors[i]));
            canvas.drawCircle(x + 29, y + 27, 16, paint);
            paint.setColor(Color.parseColor("#DDEAE4"));
            canvas.drawRoundRect(new RectF(x + 11, y + 55, x + 46, y + 62), 4, 4, paint);
            canvas.drawRoundRect(new RectF(x + 17, y + 69, x + 40, y + 75), 3, 3, paint);
        }
    }

    private void drawBusiness(Canvas canvas) {
        paint.setColor(Color.parseColor("#12332D"));
        canvas.drawRoundRect(new RectF(-88, -20, 88, 70), 16, 16, paint);
        paint.setColor(Color.parseColor("#F7F3EA"));
        canvas.drawRect(-73, -4, 73, 70, paint);
        paint.setColor(Color.parseColor("#F6C968"));
        // The shared Path must be reset before reuse, or each redraw would add another roof
        // contour.
        path.reset();
        path.moveTo(-99, -20);
        path.lineTo(-76, -66);
        path.lineTo(76, -66);
        path.lineTo(99, -20);
        path.close();
        canvas.drawPath(path, paint);
        paint.setColor(Color.parseColor("#FF8D70"));
        for (int i = 0; i < 4; i++) {
            // Four stripes at x -74, -36, 2 and 40, each 24 wide.
            int lane = -74 + i * 38;
            canvas.drawRoundRect(new RectF(lane, -31, lane + 24, -9), 0, 0, paint);
        }
        paint.setColor(Color.parseColor("#74C9AD"));
        canvas.drawRoundRect(new RectF(-52, 14, -11, 70), 7, 7, paint);
        paint.setColor(Color.parseColor("#DDEAE4"));
        canvas.drawRoundRect(new RectF(8, 12, 57, 45), 7, 7, paint);
    }

    private void drawEmptyBill(Canvas canvas) {
        // The receipt is shifted left and shrunk to 0.8, putting its right edge at 38 and leaving
        // room for the dark circle centred at (74, 38).
        drawReceipt(canvas, -10, 1, 0.80f);
        paint.setColor(Color.parseColor("#12332D"));
        canvas.drawCircle(74, 38, 31, paint);
        paint.setColor(Color.WHITE);
        // A horizontal and a vertical white bar, both centred on (74, 38), cross to form a plus
        // sign.
        canvas.drawRoundRect(new RectF(59, 34, 89, 42), 4, 4, paint);
        canvas.drawRoundRect(new RectF(70, 23, 78, 53), 4, 4, paint);
    }

    /**
     * The colour string is parsed on every call, so each frame converts it anew.
     */
    private void dot(Canvas canvas, float x, float y, float radius, String color) {
        paint.setColor(Color.parseColor(color));
        canvas.drawCircle(x, y, radius, paint);
    }
}
