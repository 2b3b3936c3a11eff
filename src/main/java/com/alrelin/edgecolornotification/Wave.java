/*
 * Fills two closed paths, each a band centred on the view's width whose half-width widens and
 * narrows with a sine of the vertical position and of time. Callers set sizes with
 * initializeWaveSize and colours with the two setters, and must then call initializePainters;
 * until then onDraw draws nothing. Each draw takes its phase from the uptime clock and requests
 * the next frame 16 ms later, so the waves keep moving as long as the view is being drawn.
 */
package com.alrelin.edgecolornotification;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Two moving sine waves along the strip's length: a band centred on the strip whose width follows
 * a sine, the lower wave half transparent and a quarter turn behind the upper one.
 */
public class Wave extends View {
    private int aboveWaveColor;
    private int blowWaveColor;
    // wavelength in strip lengths / 2, depth of the wave, speed
    private int waveMultiple = 1;
    private int waveHeight = WaveView.MIDDLE;
    private int waveHz = 2;
    private boolean isGlow;
    private Paint abovePaint;
    private Paint blowPaint;
    private final Path path = new Path();

    public Wave(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param multiple wavelength as a multiple of half the view's length
     * @param height WaveView.LARGE, MIDDLE or LITTLE: how deep the waves cut into the band
     * @param hz speed of the waves
     */
    public void initializeWaveSize(int multiple, int height, int hz) {
        // A multiple below 1 is raised to 1, so the wavelength is never zero and never less than
        // half the view's height.
        waveMultiple = Math.max(1, multiple);
        waveHeight = height;
        waveHz = hz;
    }

    public void setAboveWaveColor(int color) {
        aboveWaveColor = color;
    }

    public void setBlowWaveColor(int color) {
        blowWaveColor = color;
    }

    public void initializePainters() {
        abovePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        abovePaint.setColor(aboveWaveColor);
        blowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        blowPaint.setColor(blowWaveColor);
        // The lower wave keeps its colour at half its alpha; for example, 255 becomes 127.
        blowPaint.setAlpha(Color.alpha(blowWaveColor) / 2);
        applyGlow();
        invalidate();
    }

    /**
     * A glow draws a soft halo of the wave's colour around each wave.
     */
    public void setIsGlow(boolean isGlow) {
        this.isGlow = isGlow;
        applyGlow();
        invalidate();
    }

    private void applyGlow() {
        // Before initializePainters has run there are no paints yet; the glow is applied when they
        // are built.
        if (abovePaint == null) {
            return;
        }
        if (isGlow) {
            // setShadowLayer on shapes needs a software layer to draw on hardware-accelerated
            // views.
            setLayerType(LAYER_TYPE_SOFTWARE, null);
            float radius = Utils.dpToPixels(6, getResources());
            abovePaint.setShadowLayer(radius, 0, 0, aboveWaveColor);
            blowPaint.setShadowLayer(radius, 0, 0, blowWaveColor);
        } else {
            abovePaint.clearShadowLayer();
            blowPaint.clearShadowLayer();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (abovePaint == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // The phase grows by 0.002 rad per ms times waveHz: with waveHz 2 that is 4 rad a second,
        // and NewWaveView's 1 halves it.
        float phase = SystemClock.uptimeMillis() * waveHz * 0.002f;
        // The lower wave is drawn first so that the upper wave paints over it.
        drawWave(canvas, blowPaint, phase + (float) (Math.PI / 2));
        drawWave(canvas, abovePaint, phase);
        // Each frame requests the next one, about 60 frames a second.
        postInvalidateDelayed(16);
    }

    private void drawWave(Canvas canvas, Paint paint, float phase) {
        float centre = getWidth() / 2f;
        // Depth is the most the band narrows: LARGE 0.6 lets the half-width fall to 40% of centre,
        // LITTLE 0.2 to 80%, and anything else 0.4 to 60%.
        float depth = waveHeight == WaveView.LARGE ? 0.6f : waveHeight == WaveView.LITTLE ? 0.2f : 0.4f;
        // The wavelength in pixels along the height; for example, a 1000 px tall view with
        // multiple 2 gives one wave per 1000 px.
        float wavelength = getHeight() / 2f * waveMultiple;
        path.reset();
        // The path runs down the right edge (side 1) and then back up the left edge (side -1), so
        // the two outlines form one band that close() seals.
        for (int side = 1; side >= -1; side -= 2) {
            for (int i = 0; i <= getHeight(); i += 4) {
                int y = side == 1 ? i : getHeight() - i;
                double sine = Math.sin(2 * Math.PI * y / wavelength + phase);
                // sine -1 keeps the full half-width, centre, and sine +1 shrinks it to centre * (1
                // - depth); for example, a width of 200 with depth 0.4 gives a half-width between
                // 60 and 100 px.
                float half = centre * (1 - depth * (float) (1 + sine) / 2);
                float x = centre + side * half;
                if (side == 1 && i == 0) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
            }
        }
        path.close();
        canvas.drawPath(path, paint);
    }
}
