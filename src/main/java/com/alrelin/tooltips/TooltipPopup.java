/*
 * Builds its views in code: a vertical column of an up arrow, a padded body holding the title,
 * image and text, and a down arrow. The column is wrapped in a focusable PopupWindow sized to its
 * content. Callers fill it through setTooltipItem or the text setters and set the background and
 * arrow images. They then call show, which places the window as a drop-down and leaves only the
 * arrow on the anchor's side visible.
 */
package com.alrelin.tooltips;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A help bubble under (or, without room, above) an anchor view: a title, an optional image and a
 * text on a background, with an arrow pointing at the anchor. A tap anywhere dismisses it.
 */
public class TooltipPopup {

    public interface OnDismissListener {
        void onDismiss();
    }

    private final PopupWindow popup;
    private final ImageView arrowUp;
    private final ImageView arrowDown;
    private final LinearLayout body;
    private final TextView title;
    private final ImageView image;
    private final TextView content;

    public TooltipPopup(Context context) {
        // 12 dp in pixels, for example 36 px at density 3.0; the cast drops any fraction.
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        arrowUp = new ImageView(context);
        arrowDown = new ImageView(context);
        body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(padding, padding, padding, padding);
        title = new TextView(context);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        image = new ImageView(context);
        // Hidden until an item with an image is set.
        image.setVisibility(View.GONE);
        content = new TextView(context);
        body.addView(title);
        body.addView(image);
        body.addView(content);
        // Both arrows stay in the layout; show decides which one is visible.
        root.addView(arrowUp, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(body, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(arrowDown, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // popup is read only when a tap happens, by which time the constructor has assigned it.
        root.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                popup.dismiss();
            }
        });

        // true makes the window focusable, so it also receives key events such as Back, which
        // closes it.
        popup = new PopupWindow(root, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A background is what lets a touch outside dismiss the popup.
        popup.setBackgroundDrawable(new ColorDrawable(0));
        popup.setOutsideTouchable(true);
    }

    public void setBackgroundResources(int background, int arrowUpResource, int arrowDownResource) {
        body.setBackgroundResource(background);
        arrowUp.setImageResource(arrowUpResource);
        arrowDown.setImageResource(arrowDownResource);
    }

    public void setTooltipItem(TooltipActionItem item) {
        title.setText(item.getTitle());
        content.setText(item.getContent());
        image.setImageDrawable(item.getImage());
        image.setVisibility(item.getImage() == null ? View.GONE : View.VISIBLE);
    }

    /**
     * The views themselves are returned so that callers can change them beyond what the setters
     * cover.
     */
    public TextView getTitle() {
        return title;
    }

    public TextView getContent() {
        return content;
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    public void setContent(String text) {
        content.setText(text);
    }

    public void setOnDismissListener(final OnDismissListener listener) {
        // Each call replaces the previous listener, since the PopupWindow holds only one; it fires
        // however the popup is closed.
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            public void onDismiss() {
                listener.onDismiss();
            }
        });
    }

    /**
     * Shows the tooltip at the anchor, the arrow on the side facing it.
     */
    public void show(View anchor) {
        popup.showAsDropDown(anchor);
        // isAboveAnchor is read after showing, once PopupWindow has decided whether there was room
        // below the anchor.
        boolean above = popup.isAboveAnchor();
        arrowUp.setVisibility(above ? View.GONE : View.VISIBLE);
        arrowDown.setVisibility(above ? View.VISIBLE : View.GONE);
    }
}
