/*
 * Hosts one Wave child in a vertical LinearLayout and sets its colors and size from the WaveView
 * styleable attributes when inflated, falling back to white and fixed defaults. A later color
 * change does not alter the child in place; it swaps in a freshly built Wave.
 */
package com.alrelin.edgecolornotification;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/* 
 * 
 *   class to call Wave. Wave class is capsulation on there.
 */
public class WaveView extends LinearLayout{
	
    // Wave type definition.    
	protected static final int LARGE = 1;
	protected static final int MIDDLE = 2;
	protected static final int LITTLE = 3;
    
    // Wave Resource.
    private int mProgress;
    private int mAboveWaveColor;
    private int mBlowWaveColor;
    private int mWaveHeight;
    private int mWaveMultiple;
    private int mWaveHz;
    private int mWaveToTop;
    
    // Wave Color.
    private final int DEFAULT_ABOVE_WAVE_COLOR = Color.WHITE;
    private final int DEFAULT_BLOW_WAVE_COLOR = Color.WHITE;
    private final int DEFAULT_PROGRESS = 80;
		
    // Wave object.
    private Wave mWave;
	
	public WaveView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.VERTICAL);
		
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.WaveView, R.attr.waveViewStyle, 0);	
		
		// Indices into R.styleable.WaveView
		mAboveWaveColor = a.getColor(0, DEFAULT_ABOVE_WAVE_COLOR);
		mBlowWaveColor = a.getColor(1, DEFAULT_BLOW_WAVE_COLOR);
		mProgress = a.getInt(2, DEFAULT_PROGRESS);
		// Attributes are read by raw index, so the order inside R.styleable.WaveView decides which
		// value lands where: index 4 feeds mWaveHeight and index 3 feeds mWaveMultiple.
		mWaveHeight = a.getInt(4, 2);
		mWaveMultiple = a.getInt(3, 1);
		mWaveHz = a.getInt(5, 2);
        
		// The TypedArray is recycled only after its last read; nothing may read from it afterward.
		a.recycle();
		
		mWave = new Wave(context, null);
		mWave.initializeWaveSize(mWaveMultiple, mWaveHeight, mWaveHz);
		mWave.setAboveWaveColor(mAboveWaveColor);
		mWave.setBlowWaveColor(mBlowWaveColor);
		// Colors are set before initializePainters, the same order used when setWaveColors
		// rebuilds the Wave.
		mWave.initializePainters();
        
        addView(mWave);
	}
	
	
	
	public void setWaveColors(Context context, int col1, int col2, boolean isGlow){
		removeView(mWave);
		
		mWave.setAboveWaveColor(col1);
		mWave.setBlowWaveColor(col2);
		
		// The replacement Wave reuses the size values captured in the constructor, so it differs
		// from the old one only in its colors and glow setting.
		mWave = new Wave(context, null);
		mWave.initializeWaveSize(mWaveMultiple, mWaveHeight, mWaveHz);
		mWave.setAboveWaveColor(col1);
		mWave.setBlowWaveColor(col2);
		mWave.initializePainters();
		mWave.setIsGlow(isGlow);
		
		addView(mWave);
		
	}

}
