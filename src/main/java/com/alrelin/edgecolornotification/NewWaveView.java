/*
 * Configures Wave for a wavelength of one full view height (multiple 2), the deepest cut and the
 * lowest speed, and paints both waves in a single colour.
 */
package com.alrelin.edgecolornotification;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The "dune" edge style: slow, long and deep waves in a single colour.
 */
public class NewWaveView extends Wave {

    public NewWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeWaveSize(2, WaveView.LARGE, 1);
    }

    public void setColor(int color) {
        setAboveWaveColor(color);
        setBlowWaveColor(color);
        // The painters must be rebuilt for a new colour to take effect; the lower wave still draws
        // at half this colour's alpha.
        initializePainters();
    }
}
