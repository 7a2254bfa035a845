/*
 * Draws a circular accuracy gauge around a heart icon. setAccuracy buckets an accuracy value into
 * a state from 0 up, and onDraw turns that state into a grey disc with a red wedge (full red from
 * state 6 on). The disc is then cut into a thin ring split by radial gaps. onSizeChanged must run
 * first, since it computes the centre, radius, arc rectangle and line endpoints that onDraw reads.
 * startAnimation shows a spinning wedge while the state is 0; onDraw keeps invalidating until
 * stopAnimation or setAccuracy clears the start time. When autoStop is set, a red-tinted copy of
 * the heart replaces the normal one.
 */
package com.drabevik.hydra.android.misc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.lanrano.helper.Res;

public class AccuracyIndicator extends View {

	private static final int COLOR_ACTIVE = 0xffef2e35;
	private static final int COLOR_INACTIVE = 0xffd9d9d9;

	/**
	 * Cumulative wedge angles in degrees for states 0 to 5; the same angles place the six radial
	 * gap lines, so a filled wedge always ends on a gap.
	 */
	private final int[] degrees = new int[] {
		 0, 25, 61, 108, 171, 245
	};

	/**
	 * Six segments of four floats each (startX, startY, endX, endY), in the layout
	 * Canvas.drawLines expects.
	 */
	private final float[] lines =  new float[24];

	private final Paint paintDummy;
	private final Paint paintActive;
	private final Paint paintInActive;
	private final Paint paintLines;
	private final Paint paintCut;

	private RectF rect;

	private final Drawable heart;
	private final Drawable heartAutoStop;

	private int viewWidth = -1;
	private int viewHeight = -1;

	private final int prefSize;
	private final float stroke;

	private int centerX = -1;
	private int centerY = -1;
	private float radius = 0f;
	private short state = 0;
	private boolean autoStop = false;
	private long waitAnimationStart = -1;


	public AccuracyIndicator(Context c, Res res, int drawableResID) {
		super(c);

		paintDummy = new Paint();

		paintActive = new Paint();
		paintActive.setAntiAlias(true);
		paintActive.setDither(true);
		paintActive.setColor(COLOR_ACTIVE);

		paintInActive = new Paint();
		paintInActive.setAntiAlias(true);
		paintInActive.setDither(true);
		paintInActive.setColor(COLOR_INACTIVE);

		paintLines = new Paint();
		paintLines.setAntiAlias(true);
		paintLines.setDither(true);
		paintLines.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

		paintCut = new Paint();
		paintCut.setAntiAlias(true);
		paintCut.setDither(true);
		paintCut.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));


		heart = res.getDrawable(drawableResID);
		// The preferred square side is 2.2 times the heart's width, e.g. a 40 px heart gives 88
		// px.
		prefSize = (int) (heart.getIntrinsicWidth() * 2.2f);
		stroke = res.s(1);

		// Requires the heart to be a BitmapDrawable; SRC_IN tinting keeps only the heart's shape
		// and fills it solid red.
		heartAutoStop = res.createBitmapDrawable(((BitmapDrawable)heart).getBitmap());
		heartAutoStop.setColorFilter(COLOR_ACTIVE, PorterDuff.Mode.SRC_IN);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(prefSize, prefSize);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Geometry is recomputed only when the size actually changes.
		if (viewWidth == w && viewHeight == h)
			return;

		viewWidth = w;
		viewHeight = h;

		centerX = viewWidth / 2;
		centerY = viewHeight / 2;
		radius = Math.min(viewWidth, viewHeight) / 2;

		paintLines.setStrokeWidth(stroke * 2f);
		rect = new RectF(
			centerX - radius,
			centerY - radius,
			centerX + radius,
			centerY + radius
		);

		for (int i=0, ii=0; i<6; ++i, ii+=4) {
			final double angle = Math.toRadians(degrees[i]);
			// Endpoint on the circle, measured from the top and going counter-clockwise: with the
			// square size from onMeasure, radius equals centerX and centerY, so angle 0 gives
			// (centerX, 0) and 90 would give (0, centerY).
			final float x = (float) (radius * (1 - Math.sin(angle)));
			final float y = (float) (radius * (1 - Math.cos(angle)));

			this.lines[ii] = centerX;
			this.lines[ii+1] = centerY;
			this.lines[ii+2] = x;
			this.lines[ii+3] = y;
		}

		final int halfWidth = heart.getIntrinsicWidth() / 2;
		final int halfHeight = heart.getIntrinsicHeight() / 2;
		// Shifts the heart down by 3.3% of its width, rounded, e.g. 60 px gives 2 px.
		final int yOffset = (int)(heart.getIntrinsicWidth() * 0.033f + 0.5f);

		heart.setBounds(centerX - halfWidth, centerY - halfHeight + yOffset, centerX + halfWidth, centerY + halfHeight + yOffset);
		heartAutoStop.setBounds(centerX - halfWidth, centerY - halfHeight + yOffset, centerX + halfWidth, centerY + halfHeight + yOffset);
	}

	public void setAccuracy(float acc, boolean autoStop) {

		// The wait spinner ends on any accuracy update, even when the state check below then
		// returns early.
		if (waitAnimationStart > 0)
			waitAnimationStart = -1;

		// Buckets accuracy in steps of 0.143: 0.5 gives 3, a 108 degree wedge, and values from
		// about 0.86 up give 6 or more, drawn as a full circle.
		short newState = (short) (acc / 0.143f);
		if (newState == state && this.autoStop == autoStop) {
			return;
		}

		this.state = newState;
		this.autoStop = autoStop;
		invalidate();

	}

	public void startAnimation() {
		waitAnimationStart = System.currentTimeMillis();
		invalidate();
	}

	public void stopAnimation() {
		waitAnimationStart = -1;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		if (viewWidth > 0 && viewHeight > 0) {

			// Drawing into an offscreen layer makes the CLEAR paints below punch holes only in the
			// gauge, not in whatever lies behind the view.
			canvas.saveLayer(0f, 0f, viewWidth, viewHeight, paintDummy, Canvas.ALL_SAVE_FLAG);


			if (state == 0) {

				canvas.drawCircle(centerX, centerY, radius, paintInActive);
				if (waitAnimationStart > 0) {
					final long delta = System.currentTimeMillis() - waitAnimationStart;
					// A 60 degree wedge that moves one degree per 5 ms, a full turn every 1.8 s; a
					// delta of 1000 ms starts it at 200 degrees.
					canvas.drawArc(rect, (delta / 5) % 360, 60, true, paintActive);
				}

			} else if (state < 6) {

				final float angle = degrees[state];
				canvas.drawCircle(centerX, centerY, radius, paintInActive);
				// Starts at the top (270) and sweeps counter-clockwise, the same direction as the
				// gap lines.
				canvas.drawArc(rect, 270, -angle, true, paintActive);

			} else {
				canvas.drawCircle(centerX, centerY, radius, paintActive);
			}


			canvas.drawLines(lines, paintLines);
			// Clears the interior, leaving a ring one stroke wide that the cleared lines split
			// into segments.
			canvas.drawCircle(centerX, centerY, radius - stroke, paintCut);

			canvas.restore();

			// The heart is drawn after restore, so the clears above cannot erase it.
			if (autoStop) {
				heartAutoStop.draw(canvas);
			} else {
				heart.draw(canvas);
			}

			// Requests the next frame only while the spinner is showing.
			if (waitAnimationStart > 0 && state == 0) {
				invalidate();
			}

		}

	}

}
