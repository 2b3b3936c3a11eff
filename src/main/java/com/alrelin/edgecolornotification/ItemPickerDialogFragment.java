/*
 * Builds an AlertDialog entirely from the arguments set by newInstance, so the title, items and
 * selection are rebuilt whenever the fragment is re-created from those arguments. A tap on a row
 * looks up the target fragment at that moment, passes it the item and its index, and dismisses the
 * dialog. The caller must set a target fragment that implements OnItemSelectedListener; otherwise
 * a tap only closes the dialog.
 */
package com.alrelin.edgecolornotification;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A list dialog of items; the picked item goes to the target fragment, the listener.
 */
public class ItemPickerDialogFragment extends DialogFragment {
    private static final String ARG_TITLE = "title";
    private static final String ARG_ITEMS = "items";
    private static final String ARG_SELECTED = "selectedIndex";

    public interface OnItemSelectedListener {
        void onItemSelected(ItemPickerDialogFragment fragment, Item item, int position);
    }

    /**
     * Serializable so that a list of items can be placed in the arguments Bundle; title is what
     * the list shows, and value is what the listener reads back.
     */
    public static class Item implements Serializable {
        private final String title;
        private final String value;

        public Item(String title, String value) {
            this.title = title;
            this.value = value;
        }

        public String getStringValue() {
            return value;
        }

        @Override
        public String toString() {
            // Returns the label, so the item reads as its title wherever it is turned into text.
            return title;
        }
    }

    /**
     * @param selectedIndex the item shown as chosen, or -1 for none
     */
    public static ItemPickerDialogFragment newInstance(String title, ArrayList<Item> items,
            int selectedIndex) {
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        // The ArrayList is stored as a Serializable and cast back in onCreateDialog, which is why
        // the unchecked warning is suppressed there.
        args.putSerializable(ARG_ITEMS, items);
        args.putInt(ARG_SELECTED, selectedIndex);
        ItemPickerDialogFragment fragment = new ItemPickerDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final ArrayList<Item> items = (ArrayList<Item>) getArguments().getSerializable(ARG_ITEMS);
        // Defaults to -1 when absent, which selects the plain list below.
        int selectedIndex = getArguments().getInt(ARG_SELECTED, -1);
        String[] titles = new String[items.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = items.get(i).title;
        }
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The listener is looked up on each tap rather than kept, so it reflects the
                // target fragment as it is when the tap happens.
                OnItemSelectedListener listener = findListener();
                if (listener != null) {
                    // which is the row index, and it matches items because titles was filled in
                    // the same order.
                    listener.onItemSelected(ItemPickerDialogFragment.this, items.get(which), which);
                }
                // A single-choice list does not close the dialog on a tap, so dismiss closes it in
                // both modes.
                dismiss();
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString(ARG_TITLE));
        // With a selection, the list shows radio buttons with that row checked; without one, it is
        // a plain list that reports the tap directly.
        if (selectedIndex >= 0) {
            builder.setSingleChoiceItems(titles, selectedIndex, onClick);
        } else {
            builder.setItems(titles, onClick);
        }
        return builder.create();
    }

    private OnItemSelectedListener findListener() {
        if (getTargetFragment() instanceof OnItemSelectedListener) {
            return (OnItemSelectedListener) getTargetFragment();
        }
        return null;
    }
}
