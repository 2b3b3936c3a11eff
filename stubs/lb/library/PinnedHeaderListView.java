// Stand-in for the pinned-header list library's PinnedHeaderListView: a ListView that draws the
// current section's header on top of its first rows; the next section's header pushes it up.
package lb.library;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

public class PinnedHeaderListView extends ListView {

    private View mHeaderView;
    private boolean mHeaderVisible;
    private int mHeaderTop;
    private int mHeaderAlpha = 255;
    private boolean mEnableHeaderTransparencyChanges = true;

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPinnedHeaderView(View view) {
        mHeaderView = view;
        requestLayout();
    }

    /** When enabled, the header fades while the next one pushes it up. */
    public void setEnableHeaderTransparencyChanges(boolean enable) {
        mEnableHeaderTransparencyChanges = enable;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        configureHeaderView(getFirstVisiblePosition());
    }

    /** Fills, measures and places the header for the section holding the given position. */
    public void configureHeaderView(int position) {
        ListAdapter adapter = getAdapter();
        mHeaderVisible = mHeaderView != null && adapter instanceof SearchablePinnedHeaderListViewAdapter
                && adapter.getCount() > 0;
        if (mHeaderVisible) {
            SearchablePinnedHeaderListViewAdapter<?> pinned = (SearchablePinnedHeaderListViewAdapter<?>) adapter;
            int section = pinned.getSectionForPosition(position);
            pinned.configurePinnedHeader(mHeaderView, section);
            measureChild(mHeaderView, MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));
            int height = mHeaderView.getMeasuredHeight();
            mHeaderView.layout(0, 0, mHeaderView.getMeasuredWidth(), height);
            mHeaderTop = 0;
            View first = getChildAt(0);
            if (first != null && pinned.getPositionForSection(section + 1) == position + 1
                    && first.getBottom() < height) {
                mHeaderTop = first.getBottom() - height;
            }
            mHeaderAlpha = mEnableHeaderTransparencyChanges && height > 0
                    ? 255 * (height + mHeaderTop) / height : 255;
        }
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mHeaderVisible) {
            int saved = canvas.save();
            canvas.translate(0, mHeaderTop);
            if (mHeaderAlpha < 255) {
                canvas.saveLayerAlpha(0, 0, mHeaderView.getWidth(), mHeaderView.getHeight(), mHeaderAlpha);
            }
            mHeaderView.draw(canvas);
            canvas.restoreToCount(saved);
        }
    }
}
