// Stand-in for the pinned-header list library's SearchablePinnedHeaderListViewAdapter: a list
// adapter split into sections by a SectionIndexer, which fills the pinned header and the rows'
// section headers and keeps the PinnedHeaderListView's header in step while scrolling.
package lb.library;

import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;

public abstract class SearchablePinnedHeaderListViewAdapter<T> extends BaseAdapter
        implements SectionIndexer, AbsListView.OnScrollListener {

    private SectionIndexer mSectionIndexer;
    private int mPinnedHeaderBackgroundColor;
    private int mPinnedHeaderTextColor;

    public abstract CharSequence getSectionTitle(int sectionIndex);

    /** Whether the item matches a search text. */
    public abstract boolean doFilter(T item, CharSequence constraint);

    public abstract ArrayList<T> getOriginalList();

    public void setSectionIndexer(SectionIndexer sectionIndexer) {
        mSectionIndexer = sectionIndexer;
    }

    public void setPinnedHeaderBackgroundColor(int color) {
        mPinnedHeaderBackgroundColor = color;
    }

    public void setPinnedHeaderTextColor(int color) {
        mPinnedHeaderTextColor = color;
    }

    /**
     * Shows the section title in headerView on the first row of a section and keeps the space
     * (INVISIBLE) on the others; dividerView, when given, is hidden on a section's last row.
     */
    public void bindSectionHeader(TextView headerView, View dividerView, int position) {
        int section = getSectionForPosition(position);
        if (getPositionForSection(section) == position) {
            headerView.setText(getSectionTitle(section));
            headerView.setVisibility(View.VISIBLE);
        } else {
            headerView.setVisibility(View.INVISIBLE);
        }
        if (dividerView != null) {
            dividerView.setVisibility(getPositionForSection(section + 1) == position + 1
                    ? View.GONE : View.VISIBLE);
        }
    }

    /** Fills the pinned header with the section's title and the pinned header colours. */
    void configurePinnedHeader(View header, int section) {
        header.setBackgroundColor(mPinnedHeaderBackgroundColor);
        TextView text = findTextView(header);
        if (text != null) {
            text.setText(getSectionTitle(section));
            text.setTextColor(mPinnedHeaderTextColor);
        }
    }

    private static TextView findTextView(View view) {
        if (view instanceof TextView) return (TextView) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findTextView(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Override
    public int getCount() {
        return getOriginalList() == null ? 0 : getOriginalList().size();
    }

    @Override
    public Object getItem(int position) {
        return getOriginalList().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object[] getSections() {
        return mSectionIndexer == null ? new Object[0] : mSectionIndexer.getSections();
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        return mSectionIndexer == null ? 0 : mSectionIndexer.getPositionForSection(sectionIndex);
    }

    @Override
    public int getSectionForPosition(int position) {
        return mSectionIndexer == null ? 0 : mSectionIndexer.getSectionForPosition(position);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        if (view instanceof PinnedHeaderListView) {
            ((PinnedHeaderListView) view).configureHeaderView(firstVisibleItem);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
