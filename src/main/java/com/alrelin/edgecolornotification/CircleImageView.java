/*
 * Draws the image through a circular clip whose radius is half the view's smaller side. While
 * setIsLock(true) is in force, it also paints a translucent black disc over the image and a white
 * padlock below the centre. setIsLock asks for a redraw, and the clip path and paint fields are
 * reused on every draw.
 */
package com.alrelin.edgecolornotification;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView drawn clipped to a circle. A locked (premium) slot is dimmed and shows a small
 * padlock at its bottom.
 */
public class CircleImageView extends ImageView {
    private final Path clip = new Path();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean isLock;

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIsLock(boolean isLock) {
        this.isLock = isLock;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy);
        clip.reset();
        clip.addCircle(cx, cy, radius, Path.Direction.CW);
        // save and the restore at the end limit the clip to this draw, so nothing drawn afterwards
        // on the same canvas is clipped.
        canvas.save();
        canvas.clipPath(clip);
        super.onDraw(canvas);
        if (isLock) {
            paint.setStyle(Paint.Style.FILL);
            // An alpha of 120 out of 255 darkens the image by a little under half.
            paint.setColor(Color.argb(120, 0, 0, 0));
            canvas.drawCircle(cx, cy, radius, paint);
            // padlock: a shackle over a body, in the lower part of the circle
            float size = radius / 3;
            float top = cy + radius / 3;
            paint.setColor(Color.WHITE);
            canvas.drawRect(cx - size / 2, top, cx + size / 2, top + size * 0.75f, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(size / 6);
            // Starting at 180 and sweeping 180 degrees strokes only the upper half of the oval,
            // which forms the arch over the body.
            canvas.drawArc(new RectF(cx - size / 3, top - size / 2, cx + size / 3, top + size / 6),
                    180, 180, false, paint);
        }
        canvas.restore();
    }
}
