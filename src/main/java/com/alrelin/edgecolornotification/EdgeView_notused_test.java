/*
 * Draws a filled, anti-aliased blue closed shape made of five cubic curves. The shape starts from
 * a point set by the one-argument constructor (519, 40) or by setStartX and setStartY.
 */
package com.alrelin.edgecolornotification;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class EdgeView_notused_test extends View{
	private int startPointX;
	private int startPointY;
	private float tercio;
	private float medio;
	private float quarter;
	public EdgeView_notused_test(Context context) {
		super(context);
		// The XML constructor leaves both start coordinates at 0.
		startPointX=519;
		startPointY=40;
	}

	public EdgeView_notused_test(Context context, AttributeSet attrs) {
		super(context, attrs);	
	}
	
	public void setStartX(int x) {
		startPointX=x;
	}
	public void setStartY(int y) {
		startPointY=y;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.save();
		Paint paint = new Paint();
		paint.setDither(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setColor(Color.BLUE);
		paint.setStrokeWidth(40);
		paint.setAntiAlias(true);
		Path mPath = new Path();

		mPath.moveTo(startPointX, startPointY);
		// Only the first curve and the closing curve follow the start point. With start (519, 40)
		// and quarter 19, the first curve ends at (500, 120) and the last ends at (519, 340)
		// before close joins it back to (519, 40).
		mPath.cubicTo(startPointX, startPointY +60, startPointX-100, startPointY+ 100, startPointX-quarter, 120);
		mPath.cubicTo(460, 140, 400, 140, 320, 160);
		mPath.cubicTo(300, 180, 300, 200, 320, 220);
		mPath.cubicTo(360, 240, 440, 240, 500, 260);

		mPath.cubicTo(520, 280, 520, 320,  startPointX, 340);
		mPath.close();
		canvas.drawPath(mPath, paint);
		canvas.restore();
	}

	public void setQuarter(float i) {
		quarter=i;
		
	}
	public void setTercio(float i) {
		tercio=i;
		
	}
	public void setMedio(float i) {
		medio=i;
		
	}

}
