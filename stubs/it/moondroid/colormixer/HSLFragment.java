// Stand-in for the colour mixer's HSLFragment: a colour picker dialog (hue, saturation and
// lightness bars, a preview swatch, OK/Cancel) that reports to the hosting activity.
package it.moondroid.colormixer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.graphics.ColorUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class HSLFragment extends DialogFragment implements SeekBar.OnSeekBarChangeListener {

    /** Implemented by the hosting activity, which receives every report. */
    public interface OnColorChangeListener {
        void onColorChange(int color);

        void onColorConfirmed(int color, int mode);

        void onColorCancel(int mode);
    }

    private int color;
    private int mode;
    private SeekBar hue, saturation, lightness;
    private View preview;

    public static HSLFragment newInstance(int color, int mode) {
        HSLFragment fragment = new HSLFragment();
        Bundle args = new Bundle();
        args.putInt("color", color);
        args.putInt("mode", mode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        color = getArguments().getInt("color");
        mode = getArguments().getInt("mode");
        float[] hsl = new float[3];
        ColorUtils.colorToHSL(color, hsl);

        Context context = getActivity();
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, pad);
        preview = new View(context);
        preview.setBackgroundColor(color);
        layout.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 3 * pad));
        hue = addBar(layout, "Hue", 359, Math.round(hsl[0]));
        saturation = addBar(layout, "Saturation", 100, Math.round(hsl[1] * 100));
        lightness = addBar(layout, "Lightness", 100, Math.round(hsl[2] * 100));

        return new AlertDialog.Builder(context)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        OnColorChangeListener listener = listener();
                        if (listener != null) listener.onColorConfirmed(color, mode);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        OnColorChangeListener listener = listener();
                        if (listener != null) listener.onColorCancel(mode);
                    }
                })
                .create();
    }

    private SeekBar addBar(LinearLayout layout, String label, int max, int progress) {
        TextView text = new TextView(layout.getContext());
        text.setText(label);
        layout.addView(text);
        SeekBar bar = new SeekBar(layout.getContext());
        bar.setMax(max);
        bar.setProgress(progress);
        bar.setOnSeekBarChangeListener(this);
        layout.addView(bar);
        return bar;
    }

    /** Back or a tap outside cancels like the Cancel button. */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        OnColorChangeListener listener = listener();
        if (listener != null) listener.onColorCancel(mode);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        color = ColorUtils.HSLToColor(new float[]{hue.getProgress(),
                saturation.getProgress() / 100f, lightness.getProgress() / 100f});
        preview.setBackgroundColor(color);
        OnColorChangeListener listener = listener();
        if (listener != null) listener.onColorChange(color);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    private OnColorChangeListener listener() {
        return getActivity() instanceof OnColorChangeListener
                ? (OnColorChangeListener) getActivity() : null;
    }
}
