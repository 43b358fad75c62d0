/*
 * Draws a ring progress indicator: a light-grey full circle, then an arc from the top sweeping
 * value/100 of the turn, drawn with a sweep gradient when two or more colours are set and with one
 * colour otherwise; each setter stores its value and calls invalidate.
 */
package com.example.hlk_sw16_view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆形进度条：0-100，灰色底圈上画出已走过的弧，弧按颜色数组渐变
 */
public class CircleProgressBar extends View {
	private static final int MAX = 100;
	private int nowValue = 0;
	private int firstColor = Color.BLUE;
	private int[] colors;
	private int circleWidth = 4;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();

	public CircleProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
	}

	public int getNowValue() {
		return nowValue;
	}

	public void setProgress(int value) {
		// Clamps to 0..100, so 150 becomes 100 and -5 becomes 0.
		nowValue = Math.max(0, Math.min(MAX, value));
		invalidate();
	}

	public void setFirstColor(int color) {
		firstColor = color;
		invalidate();
	}

	/** 渐变颜色，传入颜色资源id */
	public void setColorArray(int[] colorIds) {
		colors = new int[colorIds.length];
		for (int i = 0; i < colorIds.length; i++) {
			colors[i] = getResources().getColor(colorIds[i]);
		}
		invalidate();
	}

	/** 圆环宽度，单位dp */
	public void setCircleWidth(int width) {
		circleWidth = width;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// A width of 4 dp at density 2 gives an 8 px stroke; insetting the oval by half of that
		// plus padding keeps the stroke inside the view.
		float stroke = circleWidth * getResources().getDisplayMetrics().density;
		float half = stroke / 2;
		oval.set(getPaddingLeft() + half, getPaddingTop() + half, getWidth() - getPaddingRight() - half,
				getHeight() - getPaddingBottom() - half);
		paint.setStrokeWidth(stroke);
		// The paint is reused between draws, so the arc's gradient must be cleared before the grey
		// ring is drawn.
		paint.setShader(null);
		paint.setColor(Color.LTGRAY);
		canvas.drawArc(oval, 0, 360, false, paint);
		if (colors != null && colors.length > 1) {
			paint.setShader(new SweepGradient(oval.centerX(), oval.centerY(), colors, null));
		} else {
			paint.setColor(firstColor);
		}
		// A value of 25 sweeps 90 degrees clockwise from the top.
		canvas.drawArc(oval, -90, 360f * nowValue / MAX, false, paint);
	}
}
