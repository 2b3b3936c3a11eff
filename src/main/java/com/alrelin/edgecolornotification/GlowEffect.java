/*
 * Fades a view's alpha from 1 down to minAlpha/255 and back with an ObjectAnimator, either forever
 * or for one round trip, as chosen in the constructor. The instance remembers the one view and
 * animator it drives. Each glow call first stops any earlier pulse, and stopGlow cancels the
 * animator and puts the view back to full alpha.
 */
package com.alrelin.edgecolornotification;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;

/**
 * Pulses a view's alpha down and back up, like a breathing glow. It runs as a property animation,
 * so it does not replace a view Animation already running on the same view.
 */
public class GlowEffect {
    /**
     * 60 out of 255 gives a lowest alpha of about 0.24.
     */
    private static final int DEFAULT_MIN_ALPHA = 60;
    private final boolean repeat;
    private ObjectAnimator animator;
    private View view;

    public GlowEffect() {
        this(true);
    }

    /**
     * @param repeat true pulses until stopGlow; false pulses once.
     */
    public GlowEffect(boolean repeat) {
        this.repeat = repeat;
    }

    public void glow(View view, int duration) {
        glow(view, duration, DEFAULT_MIN_ALPHA);
    }

    /**
     * @param duration milliseconds from full alpha to the lowest and again as long back
     * @param minAlpha the lowest alpha of the pulse, 0 to 255
     */
    public void glow(View view, int duration, int minAlpha) {
        stopGlow();
        this.view = view;
        animator = ObjectAnimator.ofFloat(view, "alpha", 1f, minAlpha / 255f);
        animator.setDuration(duration);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        // With REVERSE, a repeat count of 1 plays down and then up once, so the view ends at full
        // alpha; INFINITE keeps going until stopGlow.
        animator.setRepeatCount(repeat ? ValueAnimator.INFINITE : 1);
        animator.start();
    }

    public void stopGlow() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        if (view != null) {
            // cancel leaves the alpha wherever the animation stopped, so full alpha is restored
            // here.
            view.setAlpha(1f);
            view = null;
        }
    }
}
