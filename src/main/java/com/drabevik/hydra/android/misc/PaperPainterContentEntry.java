/*
 * Holds one timed item, either a peak or a text, with its timestamp, length in time and position
 * fields, plus an optional prerendered bitmap.
 */
package com.drabevik.hydra.android.misc;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.text.TextPaint;

public class PaperPainterContentEntry {
	public final static int TYPE_PEAK = 1;
	public final static int TYPE_TEXT = 2;
	
	public final int type;
	public final long timestamp;
	public final float lengthTime;
	
	public float yOffset = 0f;
	public float marginLeft = 0f;
	public float marginRight = 0f;
	
	public Bitmap bitmap;
	public String text;
	public TextPaint paint;
	public float textHeight;
	
	public PaperPainterContentEntry(int type, long timestamp, float lengthTime) {
		this.type = type;
		this.timestamp = timestamp;
		this.lengthTime = lengthTime;
	}
	
	public void setText(String str, TextPaint paint, boolean cache) {
		this.paint = paint;
		// Ascent is negative, so this is the positive height above the baseline.
		textHeight = paint.ascent() * -1f;
		this.text = str;
		
		if (!cache) return;
		
		int width = (int) (paint.measureText(str) + 0.5);
		// With ascent -9.6 and descent 2.4, textHeight is 9.6 and the bitmap is 10 + 2 = 12 pixels
		// high; drawing at y = textHeight puts the text's top at the bitmap's top.
		int height = (int) (textHeight + 0.5) + (int) (paint.descent() + 0.5);
		
		this.bitmap = Bitmap.createBitmap(width, height, Config.ARGB_8888);
		
		Canvas c = new Canvas(this.bitmap);
		c.drawText(str, 0, this.textHeight, this.paint);
	}
}
