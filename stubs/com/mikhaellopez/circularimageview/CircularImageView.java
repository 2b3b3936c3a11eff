// Stand-in for CircularImageView: an ImageView drawn as a circle with a coloured border, which
// shows a letter on a filled circle instead of its image while a text is set.
package com.mikhaellopez.circularimageview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CircularImageView extends ImageView {

    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mClip = new Path();
    private String mText = "";

    public CircularImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        // The border here is always 3 dp wide and white until setBorderColor, and layout
        // attributes are ignored, whereas the library reads its border settings from them.
        mBorderPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        mBorderPaint.setColor(Color.WHITE);
        mFillPaint.setColor(Color.DKGRAY);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setBorderColor(int color) {
        mBorderPaint.setColor(color);
        invalidate();
    }

    /** A non-empty text is shown instead of the image; an empty one shows the image again. */
    public void setTextNotImage(String text) {
        mText = text == null ? "" : text;
        invalidate();
    }

    /** A new image replaces the text. */
    @Override
    public void setImageDrawable(Drawable drawable) {
        mText = "";
        super.setImageDrawable(drawable);
    }

    @Override
    public void setImageResource(int resId) {
        mText = "";
        super.setImageResource(resId);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        float radius = Math.min(cx, cy) - mBorderPaint.getStrokeWidth() / 2;
        if (mText.length() > 0) {
            canvas.drawCircle(cx, cy, radius, mFillPaint);
            mTextPaint.setTextSize(radius);
            canvas.drawText(mText, cx, cy - (mTextPaint.ascent() + mTextPaint.descent()) / 2, mTextPaint);
        } else {
            int saved = canvas.save();
            mClip.reset();
            mClip.addCircle(cx, cy, radius, Path.Direction.CW);
            canvas.clipPath(mClip);
            super.onDraw(canvas);
            canvas.restoreToCount(saved);
        }
        canvas.drawCircle(cx, cy, radius, mBorderPaint);
    }
}
