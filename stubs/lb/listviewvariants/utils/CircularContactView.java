// Stand-in for the list-variants sample's CircularContactView: a round contact tile that shows
// a photo, or an icon or a letter on a coloured circle.
package lb.listviewvariants.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class CircularContactView extends FrameLayout {

    private final ImageView mImageView;
    private final TextView mTextView;

    public CircularContactView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mImageView = new ImageView(context);
        mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(mImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mTextView = new TextView(context);
        mTextView.setGravity(Gravity.CENTER);
        addView(mTextView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public TextView getTextView() {
        return mTextView;
    }

    /** Shows the photo cut to a circle. */
    public void setImageBitmap(Bitmap bitmap) {
        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
        drawable.setCircular(true);
        setBackground(null);
        mImageView.setImageDrawable(drawable);
        mImageView.setVisibility(View.VISIBLE);
        mTextView.setVisibility(View.GONE);
    }

    /** Shows the icon on a circle of the given colour. */
    public void setImageResource(int resId, int backgroundColor) {
        setBackground(circle(backgroundColor));
        mImageView.setImageResource(resId);
        mImageView.setVisibility(View.VISIBLE);
        mTextView.setVisibility(View.GONE);
    }

    /** Shows the text (a letter) on a circle of the given colour. */
    public void setTextAndBackgroundColor(String text, int backgroundColor) {
        setBackground(circle(backgroundColor));
        mTextView.setText(text);
        mTextView.setVisibility(View.VISIBLE);
        mImageView.setVisibility(View.GONE);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.min(w, h) / 2f);
    }

    private static GradientDrawable circle(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        return drawable;
    }
}
