/*
 * Draws a rounded progress bar: a full-width track, then a fill whose width is the share of
 * completed steps, with step counted from zero.
 */
package com.soldelin.receipts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

final class StepProgressView extends View {
    private final int step;
    private final int total;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();
    private final RectF fill = new RectF();

    StepProgressView(Context context) {
        // The default shows step 0 of 1, which fills the whole bar.
        this(context, 0, 1);
    }

    StepProgressView(Context context, int step, int total) {
        super(context);
        this.step = step;
        // Clamping to at least 1 keeps the division in onDraw from dividing by zero.
        this.total = Math.max(1, total);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = getHeight() / 2f;
        track.set(0, 0, getWidth(), getHeight());
        paint.setColor(Color.parseColor("#DFE7E1"));
        canvas.drawRoundRect(track, radius, radius, paint);
        // Step 1 of total 4 gives (1 + 1) / 4 = 0.5, so the fill covers half the width.
        float percent = (step + 1f) / total;
        // The fill is never narrower than the bar's height, so at its smallest it is a full
        // circle.
        fill.set(0, 0, Math.max(getHeight(), getWidth() * percent), getHeight());
        paint.setColor(Color.parseColor("#20A77A"));
        canvas.drawRoundRect(fill, radius, radius, paint);
    }
}
