/*
 * Cuts a sprite sheet into equal frames once, at construction, and shows one frame at a time
 * through setFrame.
 */
package com.drabevik.hydra.android.misc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

public class SpriteImage extends ImageView {
	public final static int HORIZONTAL = 1;
	public final static int VERTICAL = 2;
	
	private int currentFrame;
	private Bitmap[] bitmaps;
		
	public SpriteImage(Context context, int spriteResource, int spriteOrientation, int totalFrames) {
		super(context);
		
		// The resource must be a bitmap drawable, or this cast throws.
		BitmapDrawable sprite = (BitmapDrawable) context.getResources().getDrawable(spriteResource);
		parseSprite(sprite, spriteOrientation, totalFrames);
	}
	
	private void parseSprite(BitmapDrawable sprite, int orientation, int totalFrames) {
		bitmaps = new Bitmap[totalFrames];
		
		Bitmap bm = sprite.getBitmap();
		int width = bm.getWidth();
		int height = bm.getHeight();
		// Integer division drops leftover pixels: a 302-pixel strip of 4 frames gives 75-pixel
		// frames, and the last 2 pixels are never used.
		int frameSize = orientation == HORIZONTAL ? width / totalFrames : height / totalFrames;
		
		for (int x = 0; x < totalFrames; x++) {
			Bitmap b = null;
			Canvas c;
			
			// An orientation other than HORIZONTAL or VERTICAL matches no case and leaves every
			// frame null.
			switch (orientation) {
				case HORIZONTAL:
					b = Bitmap.createBitmap(frameSize, height, Config.ARGB_8888);
					c = new Canvas(b);
					c.drawBitmap(bm, new Rect(x * frameSize, 0, x * frameSize + frameSize, height), new Rect(0, 0, frameSize, height), null);
					
					break;
				case VERTICAL:
					b = Bitmap.createBitmap(width, frameSize, Config.ARGB_8888);
					c = new Canvas(b);
					c.drawBitmap(bm, new Rect(0, x * frameSize, width, x * frameSize + frameSize), new Rect(0, 0, width, frameSize), null);
					
					break;
			}
			
			bitmaps[x] = b;
		}
	}
	
	public int getTotalFrames() {
		return bitmaps.length;
	}
	
	public void setFrame(int frame) {
		// An out-of-range frame throws here before currentFrame changes.
		setImageBitmap(bitmaps[frame]);
		currentFrame = frame;
	}
	
	public int getCurrentFrame() {
		return currentFrame;
	}
	
}
