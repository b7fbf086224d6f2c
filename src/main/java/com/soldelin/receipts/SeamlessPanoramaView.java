/*
 * Draws an endlessly scrolling, slightly tilted strip built from one decoded bitmap and its mirror
 * image. A ValueAnimator advances the shared phase field, which onDraw turns into horizontal
 * travel and a small vertical bob. The animator is created when the view is attached or shown and
 * cancelled when it is detached or hidden, so startAnimation and stopAnimation stay paired with
 * those callbacks.
 */
package com.soldelin.receipts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;
import android.view.animation.LinearInterpolator;

final class SeamlessPanoramaView extends View {
    private static final long LOOP_DURATION_MS = 150_000L;
    /**
     * Offset added to every animator value, so a freshly created animator starts partway through
     * the cycle rather than at phase zero.
     */
    private static final float START_PHASE = 0.16f;
    private static final float TILT_DEGREES = -1.15f;
    /**
     * The image is scaled to 110% of the view height, leaving margin above and below for the tilt
     * and the vertical bob.
     */
    private static final float OVERSCAN = 1.10f;

    private final Bitmap panorama;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    private final RectF destination = new RectF();
    private ValueAnimator animator;
    private float phase = START_PHASE;

    SeamlessPanoramaView(Context context, int resourceId) {
        super(context);
        panorama = BitmapFactory.decodeResource(getResources(), resourceId);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Visibility can change before attachment; only attached views start or stop here, while
        // onAttachedToWindow handles the first start.
        if (!isAttachedToWindow()) {
            return;
        }
        if (visibility == VISIBLE) {
            startAnimation();
        } else {
            stopAnimation();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (panorama == null || panorama.isRecycled() || getWidth() == 0 || getHeight() == 0) {
            return;
        }

        // For example, a 1000 px tall view and an 800x500 bitmap give scale 1000*1.1/500 = 2.2,
        // drawWidth 1760 and tileCycle 3520.
        float scale = getHeight() * OVERSCAN / panorama.getHeight();
        float drawWidth = panorama.getWidth() * scale;
        float drawHeight = panorama.getHeight() * scale;
        float tileCycle = drawWidth * 2f;
        float travel = phase * tileCycle;
        float verticalLift = (float) Math.sin(phase * Math.PI * 2d) * dp(3f);
        float top = (getHeight() - drawHeight) / 2f + verticalLift;
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;

        int save = canvas.save();
        canvas.rotate(TILT_DEGREES, centerX, centerY);
        // Travel lies in [0, tileCycle), so startX lies in [-2 cycles, -1 cycle) and the first
        // tile is always left of the view; endX one cycle past the right edge covers that side
        // even after rotation.
        float startX = -tileCycle + travel - tileCycle;
        float endX = getWidth() + tileCycle;
        // Each cycle draws the image followed by its mirror so the seams line up.
        for (float x = startX; x < endX; x += tileCycle) {
            drawTile(canvas, x, top, drawWidth, drawHeight, false);
            drawTile(canvas, x + drawWidth, top, drawWidth, drawHeight, true);
        }
        canvas.restoreToCount(save);
    }

    private void drawTile(Canvas canvas, float left, float top, float width, float height, boolean mirrored) {
        destination.set(left, top, left + width, top + height);
        if (!mirrored) {
            canvas.drawBitmap(panorama, null, destination, paint);
            return;
        }

        int save = canvas.save();
        // Scaling by -1 around the tile's own centre flips it horizontally in place, and the
        // save/restore keeps the flip from reaching later tiles.
        canvas.scale(-1f, 1f, destination.centerX(), destination.centerY());
        canvas.drawBitmap(panorama, null, destination, paint);
        canvas.restoreToCount(save);
    }

    private void startAnimation() {
        boolean animatorsDisabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !ValueAnimator.areAnimatorsEnabled();
        // An existing animator is already running, so repeated attach or visibility calls do not
        // stack animators; with system animations off, one redraw shows a still frame at the
        // current phase.
        if (animator != null || animatorsDisabled) {
            invalidate();
            return;
        }

        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(LOOP_DURATION_MS);
        animator.setInterpolator(new LinearInterpolator());
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(valueAnimator -> {
            // A value of 0.9 gives (0.16 + 0.9) % 1 = 0.06; the wrap is seamless because travel
            // then shifts by exactly one tileCycle, the period of the pattern.
            phase = (START_PHASE + (float) valueAnimator.getAnimatedValue()) % 1f;
            postInvalidateOnAnimation();
        });
        animator.start();
    }

    private void stopAnimation() {
        if (animator == null) {
            return;
        }
        animator.cancel();
        // Dropping the reference lets the next startAnimation build a new animator, which restarts
        // phase at START_PHASE.
        animator = null;
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }
}
