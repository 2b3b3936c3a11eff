/*
 * Animation that interpolates between two values set through setParams: type 0 sets the view's
 * layout width and requests layout, type 1 moves its x position, and other types change nothing.
 * setParams must run before the animation starts, or start and delta stay 0.
 */
package com.alrelin.edgecolornotification;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ResizeAnimation extends Animation {
    private View view;
    private int startHeight;
    private int deltaHeight;
    private int type;

    public ResizeAnimation(View v, int animationType) {
        view = v;
        type = animationType;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
    	if(type==0){
    		view.getLayoutParams().width = ((int) (startHeight + deltaHeight * interpolatedTime));
    		view.requestLayout();
    	}else if(type==1){
    		view.setX(startHeight + deltaHeight * interpolatedTime);
    	}
    }
    
    /**
     * Example: start 100, end 40 gives delta -60, so at time 0.5 the value is 70.
     */
    public void setParams(int start, int end){
    	startHeight = start;
        deltaHeight = end - startHeight;
    }

    /**
     * Floats are truncated before the delta is taken: 10.7 to 3.2 gives start 10, delta 3 - 10 =
     * -7.
     */
    public void setParams(float start, float end){
    	startHeight = (int) start;
        deltaHeight = (int) end - startHeight;
    }
    
    
    @Override
    public void setDuration(long durationMillis) {
        super.setDuration(durationMillis);
    }

    /**
     * Only width animation (type 0) reports changed bounds.
     */
    @Override
    public boolean willChangeBounds() {
        return type == 0;
    }
}
