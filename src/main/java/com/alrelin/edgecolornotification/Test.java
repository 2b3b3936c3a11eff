/*
 * Activity that sizes an EdgeView_notused_test from the default display's width and adds it to the
 * EdgeDetailBody layout.
 */
package com.alrelin.edgecolornotification;

import android.app.Activity;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.widget.RelativeLayout;

public class Test extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test);

		EdgeView_notused_test lineChart = new EdgeView_notused_test(getApplicationContext());
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		int height = size.y;

		// The start point is the top right corner; the next three setters get width/4, /3 and /2
		// by integer division, e.g. 1080 gives 270, 360 and 540.
		lineChart.setStartX(width);
		lineChart.setStartY(0);
		lineChart.setQuarter(width/4);
		lineChart.setTercio(width/3);
		lineChart.setMedio(width/2);
		RelativeLayout detailBody = (RelativeLayout) findViewById(R.id.EdgeDetailBody);

		detailBody.addView(lineChart);
	}


	private float[] getRandomData() {    
	    return new float[]{10, 12, 7, 14, 15, 19, 13, 2, 10, 13, 13, 10, 15, 14};
	}

}
