/*
 * Draws a start/stop toggle as a filled circle for a square view, or as a rectangle otherwise,
 * with a pulse-line path and a label below it. A press shrinks the drawing to 95% over 40 ms.
 * Release then starts a 120 ms animator that pulses the scale, swaps fill and text colours through
 * the setters and switches the label halfway through. When the animator ends, a posted runnable
 * flips isStarted and calls onBtnStart or onBtnStop, unless forceButtonState set the state during
 * the animation. The label's size, ellipsized strings and x positions are found once per view size
 * on a posted runnable and cached in preferences under keys that end in width_height, so later
 * layouts at that size skip the measuring.
 */
package com.drabevik.hydra.android.misc;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.lanrano.helper.Prefs;
import com.lanrano.helper.Res;
import com.drabevik.hydra.android.utils.CommonUtils;

public class StartStopButton extends View {
	/**
	 * Each prefix is joined to a "w_h" suffix, so every view size gets its own set of cached
	 * values.
	 */
	private static final String PREFS_TEXT_STRING = "vpsb_txt_";
	private static final String PREFS_TEXT_SIZE = "vpsb_txt_s_";
	private static final String PREFS_TEXT_START = "vpsb_txt_st_";
	private static final String PREFS_TEXT_STOP = "vpsb_txt_sp_";
	private static final String PREFS_TEXT_START_X = "vpsb_txt_stx_";
	private static final String PREFS_TEXT_STOP_X = "vpsb_txt_spx_";
	
	public final static int COLOR_OUTLINE = 0xffe51c23;
	
	private final int textMinSize, textMaxSize;
	private final String textStart, textStop;
	private final Paint paintOut, paintPath, paintIn;
	private final TextPaint paintText;
	
	private int btnWidth = -1, btnHeight = -1, btnHalfW = -1, btnHalfH = -1;
	private float strokeWidth = 0, btnRadius = 0;
	
	private int textPosX = -1, textPosY = -1;
	private String displayTextStart, displayText, displayTextStop;
	private boolean isInAnimation = false;
	/**
	 * Set when a new text layout arrives mid-animation, so the update listener applies the label
	 * again after the halfway point.
	 */
	boolean animationShouldUpdateText = false;
	private boolean isStarted = false;
	/**
	 * Set when forceButtonState runs during an animation; the end runnable then skips the flip and
	 * the callback.
	 */
	private boolean forceStopAnimation = false;
	
	private Path pathImpulse;
	
	private static final int TOUCH_MODE_IDLE = 0;
	private static final int TOUCH_MODE_DOWN = 1;
	private static final int TOUCH_MODE_CANCEL = 2;
	private int touchMode = TOUCH_MODE_IDLE;
	/**
	 * Time of the last press, or of a drag outside the view; onDraw measures the 40 ms press-in
	 * and spring-back from it, and -1 marks a reset.
	 */
	private long downTime = -1l;
	/**
	 * Set when the finger lifts before the 40 ms press-in finishes; onDraw starts the animation
	 * once the press-in frames stop.
	 */
	private boolean mustStartAnimation = false;
	
	private int bottomInset = 0;
	
	private int textStartX, textStopX; // positions of start and stop texts
	
	private final StartStopCallback callback; 
	
	public StartStopButton(final Context context, final Res r, final StartStopCallback callback, final int textStart, final int textStop, final Typeface f) {
		super(context);
		
		this.callback = callback;
		
		strokeWidth = r.s(1);
		
		textMinSize = r.s(15);
		textMaxSize = r.s(22);
		
		this.textStart = CommonUtils.capitalizeFirstLetter(context.getString(textStart));
		this.displayTextStart = this.textStart;
		this.displayText = this.textStart;
		
		this.textStop = CommonUtils.capitalizeFirstLetter(context.getString(textStop));
		this.displayTextStop = this.textStop;
		
		paintOut = new Paint();
		paintOut.setDither(true);
		paintOut.setAntiAlias(true);
		paintOut.setStyle(Paint.Style.STROKE);
		paintOut.setStrokeWidth(strokeWidth);
		paintOut.setColor(COLOR_OUTLINE);
		
		paintPath = new Paint();
		paintPath.setDither(true);
		paintPath.setAntiAlias(true);
		paintPath.setStyle(Paint.Style.STROKE);
		paintPath.setStrokeWidth(strokeWidth);
		paintPath.setColor(0xffffffff);
		
		paintIn = new Paint();
		paintIn.setDither(true);
		paintIn.setAntiAlias(true);
		paintIn.setColor(COLOR_OUTLINE);
		
		paintText = new TextPaint();
		paintText.setAntiAlias(true);
		paintText.setDither(true);
		paintText.setTextAlign(Paint.Align.LEFT);
		paintText.setColor(0xffffffff);
		paintText.setTypeface(f);
	}
	
	public void setBottomInset(final int inset) {
		bottomInset = inset;
	}
	
	@Override
	public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {	
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);		
	}
	
	/**
	 * Returns true only when the cached text matches the longer label at this size and all five
	 * cached values are valid, and in that case applies them and builds the path.
	 */
	private boolean loadSavedProperties(final int w, final int h) {
		Context context = getContext();
		SharedPreferences prefs = Prefs.getVer(context);
		String sizeKey = "" + w + "_" + h;
		// The longer label serves as the cache fingerprint, and a tie picks textStop; changed
		// label strings make the cache miss.
		String text = this.textStart.length() > this.textStop.length() ? this.textStart : this.textStop;
		String savedText = prefs.getString(PREFS_TEXT_STRING + sizeKey, "");
		if (savedText.equals(text)) {
			float textSize = prefs.getFloat(PREFS_TEXT_SIZE + sizeKey, -1);
			String textStart = prefs.getString(PREFS_TEXT_START + sizeKey, "");
			String textStop = prefs.getString(PREFS_TEXT_STOP + sizeKey, "");
			int textStartX = prefs.getInt(PREFS_TEXT_START_X + sizeKey, -1);
			int textStopX = prefs.getInt(PREFS_TEXT_STOP_X + sizeKey, -1);
			
			if (textSize > 0 && 
				!TextUtils.isEmpty(textStart) && 
				!TextUtils.isEmpty(textStop) &&
				textStartX > -1 &&
				textStopX > -1) {
				paintText.setTextSize(textSize);
				displayTextStart = textStart;
				displayTextStop = textStop;
				this.textStartX = textStartX;
				this.textStopX = textStopX;
				if (isInAnimation) {
					animationShouldUpdateText = true;
				}else{
					// The locals textStart and textStop hide the fields here and hold the cached,
					// possibly ellipsized, strings.
					displayText = isStarted ? textStop : textStart;
					textPosX = isStarted ? textStopX : textStartX;
				}
				
				// The bottom inset is taken off the height, so the pulse sits within the uncovered
				// area.
				pathImpulse = createPulsePath(w, h - bottomInset);
				return true;
			}else{
				return false;
			}
		}else{
			return false;
		}
	}
	
	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		// Zero sizes and repeats of the current size are ignored.
		if (w > 0 && h > 0 && (w != btnWidth || h != btnHeight)) {
			btnWidth = w;
			btnHeight = h;
			btnHalfW = w / 2;
			btnHalfH = h / 2;
			
			btnRadius = btnHalfW - strokeWidth;
			
			// The baseline sits at 80% of the usable height for a circle and 84% for a rectangle;
			// for example, 200 px square with no inset gives 160.
			textPosY = (int)((h - bottomInset) * (w == h ? .8f : .84f));
			
			if (!loadSavedProperties(w, h)) {
				final int thisW = w;
				final int thisH = h; 
				// Measuring is deferred with post; the runnable drops its result if the size
				// changed before it ran.
				post(new Runnable() {
					
					@Override
					public void run() {
						if (thisW == btnWidth && thisH == btnHeight) {
							// A circle leaves 70% of the width for text and a rectangle 90%, so
							// 200 px wide gives 140 for a circle.
							float maxWidth = thisW * (thisW == thisH ? .7f : .9f);
							String text = textStart.length() > textStop.length() ? textStart : textStop;
							float textSize = calculateTextSize(maxWidth, text);
						
							paintText.setTextSize(textSize);
							// If ellipsize returns null, the full label is used.
							CharSequence start = TextUtils.ellipsize(textStart, paintText, maxWidth, TextUtils.TruncateAt.END);
							displayTextStart = start != null ? start.toString() : textStart;
							CharSequence stop = TextUtils.ellipsize(textStop, paintText, maxWidth, TextUtils.TruncateAt.END);
							displayTextStop = stop != null ? stop.toString() : textStop;
							
							// The label is centred horizontally; for example, width 200 and a text
							// width of 80 give x = 60.
							textStartX = (int)(thisW - paintText.measureText(displayTextStart)) / 2;
							textStopX = (int)(thisW - paintText.measureText(displayTextStop)) / 2;
							if (isInAnimation) {
								animationShouldUpdateText = true;
							}else{
								displayText = isStarted ? displayTextStop : displayTextStart;
								textPosX = isStarted ? textStopX : textStartX;
							}
							
							pathImpulse = createPulsePath(thisW, thisH - bottomInset);
							
							Context context = getContext();
							SharedPreferences.Editor editor = Prefs.getVer(context).edit();
							String sizeKey = "" + thisW + "_" + thisH;
							// These are the values loadSavedProperties reads back for this size.
							editor.putString(PREFS_TEXT_STRING + sizeKey, text);
							editor.putFloat(PREFS_TEXT_SIZE + sizeKey, textSize);
							editor.putString(PREFS_TEXT_START + sizeKey, displayTextStart);
							editor.putString(PREFS_TEXT_STOP + sizeKey, displayTextStop);
							editor.putInt(PREFS_TEXT_START_X + sizeKey, textStartX);
							editor.putInt(PREFS_TEXT_STOP_X + sizeKey, textStopX);
							Prefs.commit(editor, true);
							invalidate();
						}
					}
				});
			}
		}
	}
	
	/**
	 * Starts at 15% of the button height, clamped between the minimum and maximum sizes, and
	 * shrinks one pixel at a time until the text fits maxWidth. If the next size would drop below
	 * the minimum, the last size is returned even if the text is still too wide; for example, 120
	 * px tall starts at 18 before clamping.
	 */
	private float calculateTextSize(final float maxWidth, final String text) {
		float size = Math.min(textMaxSize, Math.max(textMinSize, btnHeight * .15f));
		
		paintText.setTextSize(size);
		boolean tooWide = paintText.measureText(text) > maxWidth;
		
		float nextSize = size - 1f;
		if (tooWide) {
			while(true) {
				if (nextSize < textMinSize) {
					break;
				}
				paintText.setTextSize(nextSize);
				tooWide = paintText.measureText(text) > maxWidth;
				if (tooWide) {
					size = nextSize;
					nextSize = size - 1;
				}else{
					size = nextSize;
					break;
				}
			}
		}
		
		return size;
	}
	
	/**
	 * The pulse spans 65% of the usable height, centred horizontally, and rises or falls by 40% of
	 * it; for example, h = 200 gives a width of 130, an amplitude of 80 and a square baseline of
	 * 120 / 1.52, about 78.9.
	 */
	private static Path createPulsePath(final int w, final int h) {
		Path path = new Path();
		
		float nr1 = .65f, nr2 = .8f;
		float pulseW = h * nr1;
		float pulseH = h * nr2 / 2f;

		float nr01 = .23f, nr02 = .07f, nr03 = .16f, nr04 = .14f, nr05 = .095f;
		float pulseW1 = pulseW * nr01;
		float pulseW2 = pulseW * nr02;
		float pulseW3 = pulseW * nr03;
		float pulseW4 = pulseW * nr04;
		float pulseW5 = pulseW * nr05;
		
		float startX = (w - pulseW) / 2f;
		float pX = startX;
		float pY = (h - pulseH) / (w == h ? 1.52f : 1.62f);
		
		path.moveTo(pX, pY);
		
		pX += pulseW1;
		path.lineTo(pX, pY);
		
		// After a flat lead-in, the curves make a small rise, a tall peak above the line, a trough
		// below it and a small ripple; the final lineTo extends the line to the full pulse width.
		path.quadTo(pX + pulseW2 * .8f, pY, pX + pulseW2, pY - pulseH * .2f);
		pX += pulseW2;
		
		path.quadTo(pX + pulseW3 * .58f, pY - pulseH, pX + pulseW3, pY);
		pX += pulseW3;
		
		path.quadTo(pX + pulseW4 * .62f, pY + pulseH, pX + pulseW4, pY);
		pX += pulseW4;
		
		path.quadTo(pX + pulseW5 * .3f, pY - pulseH * .15f, pX + pulseW5, pY - pulseH * .05f);
		pX += pulseW5;
		path.quadTo(pX + pulseW2 * .3f, pY * .98f, pX + pulseW2, pY);
		
		path.lineTo(startX + pulseW, pY);
		
		return path;
	}

	/**
	 * ObjectAnimator finds this setter and setTextColor by the property names "fillColor" and
	 * "textColor".
	 */
	public void setFillColor(final int color) {
		paintIn.setColor(color);
		invalidate();
	}
	
	public void setTextColor(final int color) {
		paintText.setColor(color);
		paintPath.setColor(color);
	}
	
	/**
	 * When stopped, the fill goes from red to white while the text goes from white to red, and
	 * when started it runs the other way. Scale runs .95, 1, 1.05, 1 linearly over 120 ms.
	 */
	private ObjectAnimator getCustomAnimation() {
		int colorOn = COLOR_OUTLINE, colorOff = 0xffffffff;
		int colorFrom = isStarted ? colorOff : colorOn, colorTo = isStarted ? colorOn : colorOff;
		int colorFromText = isStarted ? colorOff : colorOn, colorToText = isStarted ? colorOn : colorOff;
		
		PropertyValuesHolder holderX = PropertyValuesHolder.ofFloat("scaleX", .95f, 1f, 1.05f, 1f);
		PropertyValuesHolder holderY = PropertyValuesHolder.ofFloat("scaleY", .95f, 1f, 1.05f, 1f);
		PropertyValuesHolder holderColor = PropertyValuesHolder.ofObject("fillColor", new ArgbEvaluator(), colorFrom, colorTo);
		PropertyValuesHolder holderColorText = PropertyValuesHolder.ofObject("textColor", new ArgbEvaluator(), colorToText, colorFromText);
		 
		ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(this, holderX, holderY, holderColor, holderColorText);
		animator.setInterpolator(new LinearInterpolator());
		
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			boolean textChanged = false;
			
			public void onAnimationUpdate(final ValueAnimator animation) {
				// isStarted still holds the old state here, so past 49%, about 59 ms into the
				// animation, the opposite label is shown. textChanged keeps the swap to once,
				// unless a new layout asks for another.
				float a = animation.getInterpolator().getInterpolation(animation.getCurrentPlayTime() / (float)animation.getDuration());
				if ((!textChanged || animationShouldUpdateText) && a > .49f) {
					displayText = isStarted ? displayTextStart : displayTextStop;
					textPosX = isStarted ? textStartX : textStopX;
					textChanged = true;
					animationShouldUpdateText = false;
				}
			}
		});
		
		animator.addListener(new AnimatorListenerAdapter() {
			private boolean hasEnded = false;
			private boolean isCanceled = false;
			
			@Override
			public void onAnimationCancel(final Animator animation) {
				isCanceled = true;
			}
			
			@Override
			public void onAnimationEnd(final Animator animation) {
				// An Animator calls onAnimationEnd after onAnimationCancel as well, and hasEnded
				// handles the end only once.
				if (!hasEnded) {
					hasEnded = true;
					
					post(new Runnable() {
						@Override
						public void run() {
							if (!forceStopAnimation) {
								isStarted = !isStarted;
							}
							isInAnimation = false;
							
							// A state forced during the animation suppresses the flip and the
							// callback, and its look is set again over the animation's.
							if (callback != null && !forceStopAnimation) {
								if (isStarted) {
									callback.onBtnStart();
								}else{
									callback.onBtnStop();
								}
							}
							if (forceStopAnimation) {
								// isInAnimation is already false, so this call clears the forced
								// flag again and reapplies the forced look.
								forceButtonState(isStarted);
							}
							forceStopAnimation = false;
							
							// A cancelled animation may stop at an in-between scale or colour, so
							// the final look for the new state is set directly.
							if (isCanceled) {
								int btnColor = isStarted ? 0xffffffff : COLOR_OUTLINE;
								int textColor = isStarted ? COLOR_OUTLINE : 0xffffffff;
								setScaleX(1);
								setScaleY(1);
								setFillColor(btnColor);
								setTextColor(textColor);
							}
						}
					});
				}
			}
		});
		
		animator.setDuration(120);
		
		return animator;
	}	

	/**
	 * Sets the state and its look at once without calling the callback, and resets any touch in
	 * progress.
	 */
	public void forceButtonState(final boolean started) {
		if (isInAnimation) {
			forceStopAnimation = true;
		}else{
			forceStopAnimation = false;
		}
		this.isStarted = started;
		this.displayText = started ? displayTextStop : displayTextStart;
		this.textPosX = started ? textStopX : textStartX;
		
		int btnColor = started ? 0xffffffff : COLOR_OUTLINE;
		int textColor = started ? COLOR_OUTLINE : 0xffffffff;
		setScaleX(1);
		setScaleY(1);
		setFillColor(btnColor);
		setTextColor(textColor);
		mustStartAnimation = false;
		downTime = -1l;
		touchMode = TOUCH_MODE_IDLE;
	}
	
	@Override
	protected void onDraw(final Canvas canvas) {
		if (btnWidth > 0) {
			boolean needUpdate = false;
			
			if (isInAnimation) {
				//
				// Scale is handled by the animation itself
				//
			}else if (touchMode == TOUCH_MODE_DOWN || mustStartAnimation) {
				// Press-in scale runs from 1 down to .95 over 40 ms, then holds; for example, 20
				// ms gives .975.
				long m = System.currentTimeMillis() - downTime;
				if (m >= 0 && m < 40) {
					float p = Math.min(m / 40f, 1f);
					p = 1f - p * .05f;
					canvas.scale(p, p, btnHalfW, btnHalfH);
					needUpdate = true;
				}else{
					canvas.scale(.95f, .95f, btnHalfW, btnHalfH);
				}
			}else{
				// Spring-back after a drag outside the view runs from .95 up to 1 over 40 ms,
				// timed from the downTime that the drag reset.
				long m = System.currentTimeMillis() - downTime;
				if (m >= 0 && m < 40) {
					float p = Math.min(m / 40f, 1f);
					p = .95f + p * .05f;
					canvas.scale(p, p, btnHalfW, btnHalfH);
					needUpdate = true;
				}
			}
			
			// The stroke is taken off the radius so the outline stays inside the view.
			if (btnWidth == btnHeight) {
				canvas.drawCircle(btnHalfW, btnHalfH, btnRadius, paintIn);
				canvas.drawCircle(btnHalfW, btnHalfH, btnRadius, paintOut);
			}else{
				canvas.drawRect(0, 0, btnWidth, btnHeight, paintIn);
				canvas.drawRect(0, 0, btnWidth, btnHeight, paintOut);
			}
			// pathImpulse is set only once a text layout exists, either loaded or measured, so the
			// label is not drawn before then.
			if (pathImpulse != null) {
				canvas.drawPath(pathImpulse, paintPath);
				canvas.drawText(displayText, textPosX, textPosY, paintText);
			}

			if (needUpdate) {
				invalidate();
			}else{
				// A deferred start waits until the press-in frames have finished.
				if (mustStartAnimation) {
					startCustomAnimation();
				}
			}
		}
	}
	
	@Override
	public boolean onTouchEvent(final MotionEvent e) {
		switch(e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN: {
			// A press is accepted only when the view is enabled and idle, with no animation
			// running or pending; every branch returns true so the view keeps getting the gesture.
			if (isEnabled() && !isInAnimation) {
				if (touchMode == TOUCH_MODE_IDLE && !mustStartAnimation) {
					touchMode = TOUCH_MODE_DOWN;
					downTime = System.currentTimeMillis();
					invalidate();
				}
			}
			
			return true;
		}
		
		case MotionEvent.ACTION_MOVE: {
			if (touchMode == TOUCH_MODE_DOWN && !isInAnimation) {
				float x = e.getX(), y = e.getY();
				// Dragging outside the bounds cancels the press, so the coming ACTION_UP starts
				// nothing.
				if (x < 0 || y < 0 || x > btnWidth || y > btnHeight) {
					//
					// Outside of the view
					//
					touchMode = TOUCH_MODE_CANCEL;
					downTime = System.currentTimeMillis();
					invalidate();
				}
			}
			
			return true;
		}
		
		case MotionEvent.ACTION_CANCEL: {
			touchMode = TOUCH_MODE_IDLE;
			downTime = -1l;
			
			if (!isInAnimation) {
				invalidate();
			}
			
			return true;
		}
		
		case MotionEvent.ACTION_UP: {
			if (touchMode == TOUCH_MODE_DOWN && !isInAnimation) {
				long m = System.currentTimeMillis() - downTime;
				// A release within 40 ms of the press leaves onDraw to start the animation after
				// the press-in completes.
				if (m >= 0 && m < 40) {
					mustStartAnimation = true;
				}else{
					startCustomAnimation();	
				}
			}
			touchMode = TOUCH_MODE_IDLE;
			
			return true;
		}}
		
		return super.onTouchEvent(e);
	}
	
	private void startCustomAnimation() {
		// isInAnimation is set before start so that touches and the onDraw scaling stand aside
		// while the animator runs.
		isInAnimation = true;
		mustStartAnimation = false;
		
		getCustomAnimation().start();
	}
	
	
	/**
	 * onBtnStart follows a flip to started and onBtnStop a flip to stopped; forceButtonState calls
	 * neither.
	 */
	public interface StartStopCallback {
		public void onBtnStart();
		public void onBtnStop();
	}
}
