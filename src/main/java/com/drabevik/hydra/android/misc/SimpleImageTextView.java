/*
 * Shows one label with an icon beside it, picked by index from parallel arrays, and cross-fades to
 * the next entry each time showNext is called, wrapping back to the first. The constructor checks
 * that the arrays match in length and measures a fixed preferred size from the widest string and
 * the largest drawable. onSizeChanged sets the text baseline and drawable bounds once per size,
 * mirrored for right-to-left layouts. onDraw runs the fade by invalidating itself until 100 ms
 * have passed, and showNext reports each change through the callback.
 */
package com.drabevik.hydra.android.misc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.lanrano.helper.Dir;
import com.drabevik.hydra.android.utils.FontUtils;

public class SimpleImageTextView extends View {
	private static final int ANIMATION_TIME = 100;
	
	/**
	 * strings, drawables and ids run in parallel, so index i of each describes one entry.
	 */
	private final String[] strings;
	private final Drawable[] drawables;
	private final Paint paint, paintAnim;
	private final int prefWidth, prefHeight, drawableWidth, drawableHeight, padding;
	private int viewWidth = -1, viewHeight = -1;
	private float textX = 0, textY = 0;
	private int idx = 0;
	/**
	 * A value of -1 means no fade is running; showNext ignores calls until onDraw sets it back.
	 */
	private long animationStart = -1L;
	private int fromIdx = -1, toIdx = -1;
	private final ISITVCallback cb;
	private final int[] ids;
	
	public SimpleImageTextView(Context context, ISITVCallback cb, int[] ids, String[] strings, Drawable[] drawables, int textSize, int textColor, int padding) {
		super(context);
		
		if (ids == null || strings == null || drawables == null || strings.length != drawables.length || strings.length != ids.length) {
			throw new IllegalArgumentException();
		}
		this.strings = strings;
		this.drawables = drawables;
		this.padding = padding;
		this.ids = ids;
		this.cb = cb;
		
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setTextSize(textSize);
		paint.setColor(textColor);
		paint.setTypeface(FontUtils.getRobotoLightCached(context));
		paint.setTextAlign(Paint.Align.RIGHT);
		// This copy of paint draws only the incoming label during a fade, so the two labels can
		// carry different alphas.
		paintAnim = new Paint(paint);
		
		int measures[] = measurePreferredSize(strings, drawables, paint, padding);
		prefWidth = measures[0];
		prefHeight = measures[1];
		drawableWidth = measures[2];
		drawableHeight = measures[3];
	}
	
	private static int[] measurePreferredSize(String[] strings, Drawable[] drawables, Paint paint, int padding) {		
		// Line height is rounded to the nearest pixel; for example, ascent -16.2 and descent 4.1
		// give 20.3 + .5, which truncates to 20.
		int prefHeight = (int)(paint.descent() - paint.ascent() + .5f);
		int textWidth = 0;
		for (String s : strings) {
			int tw = (int)(paint.measureText(s) + .5f);
			if (tw > textWidth) {
				textWidth = tw;
			}
		}
		
		int drawableW = 0;
		int drawableH = 0;
		for (Drawable d : drawables) {
			int dw = d.getIntrinsicWidth();
			int dh = d.getIntrinsicHeight();
			if (dw > drawableW) {
				drawableW = dw;
			}
			if (dh > drawableH) {
				drawableH = dh;
			}
		}
		
		prefHeight = Math.max(prefHeight, drawableH);
		// Width is the widest string plus the widest drawable plus padding on both sides; for
		// example, 55 + 24 + 2 * 8 = 95.
		int prefWidth = textWidth + drawableW + padding * 2;
		return new int[] { prefWidth, prefHeight, drawableW, drawableH };
	}
	
	public void setIdx(final int idx) {
		this.idx = idx;
	}
	
	public void showNext() {
		if (animationStart < 0) {
			int oldIdx = idx;
			fromIdx = idx;
			toIdx = idx + 1;
			if (toIdx >= strings.length) {
				toIdx = 0;
			}
			idx = toIdx;
			// With a single entry, toIdx wraps back to the same index, so no fade starts and the
			// callback is not called.
			if (idx != oldIdx) {
				animationStart = System.currentTimeMillis();
				// The callback is called with no null check and receives this view's id and the id
				// of the newly shown entry.
				cb.onSITVChange(getId(), ids[toIdx]);
				invalidate();
			}
		}
	}
	
	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		setMeasuredDimension(prefWidth, prefHeight);
	}
	
	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		if (w != viewWidth || h != viewHeight) {
			viewWidth = w;
			viewHeight = h;
			
			boolean rtl = Dir.isRTL();
			int textTop = (viewHeight - (int)(paint.descent() - paint.ascent() + .5f)) / 2;
			// Text is right-aligned, so textX is the label's right edge: in RTL it sits at the
			// padding, with the icon at the left; otherwise it sits the padding's width left of
			// the icon.
			textX = rtl ? viewWidth - padding : viewWidth - drawableWidth - padding;
			textY = textTop - paint.ascent();
			
			int drawableTop = (viewHeight - drawableHeight) / 2;
			for (Drawable d : drawables) {
				if (rtl) {
					d.setBounds(0, drawableTop, drawableWidth, drawableHeight + drawableTop);
				}else{
					d.setBounds(viewWidth - drawableWidth, drawableTop, viewWidth, drawableHeight + drawableTop);
				}
			}
		}
	}
	
	@Override
	protected void onDraw(final Canvas canvas) {
		if (viewWidth > 0 && viewHeight > 0) {
			if (animationStart > 0) {
				long elapsed = System.currentTimeMillis() - animationStart;		
				// For example, 50 ms in gives alpha 127, so the old entry draws at 128 and the new
				// one at 127; after 100 ms the clamps hold them at 0 and 255.
				float progress = elapsed / (float)ANIMATION_TIME;
				int alpha = (int)(progress * 255);
				int fromAlpha = Math.max(0, 255 - alpha);
				int toAlpha = Math.min(255, alpha);
				
				paint.setAlpha(fromAlpha);
				paintAnim.setAlpha(toAlpha);
				
				canvas.drawText(strings[fromIdx], textX, textY, paint);
				canvas.drawText(strings[toIdx], textX, textY, paintAnim);
				
				drawables[fromIdx].setAlpha(fromAlpha);
				drawables[toIdx].setAlpha(toAlpha);
				
				drawables[fromIdx].draw(canvas);
				drawables[toIdx].draw(canvas);
				
				if (elapsed < ANIMATION_TIME) {
					invalidate();
				}else{
					// Restoring full alpha and redrawing once hands drawing back to the static
					// branch, which uses paint and the drawable at idx.
					animationStart = -1L;
					paint.setAlpha(255);
					paintAnim.setAlpha(0);
					drawables[fromIdx].setAlpha(255);
					drawables[toIdx].setAlpha(255);
					invalidate();
				}
			}else{
				drawables[idx].draw(canvas);
				canvas.drawText(strings[idx], textX, textY, paint);
			}
		}
	}
	
	public interface ISITVCallback {
		public void onSITVChange(final int viewId, final int idx);
	}
}
