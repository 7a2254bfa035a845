package com.drabevik.hydra.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.ImageView;

import com.drabevik.hydra.android.misc.PaperPainter;

/**
 * Shows a static bitmap of one BPM reading; drawData[0] is its time and drawData[1] its BPM.
 */
class Painter extends ImageView {
	public Painter(Context c, long[] drawData, float density, int width, int height) {
		super(c);
		String label = c.getString(R.string.bpm);
		final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		final PaperPainter pp = new PaperPainter(getContext(), density, null, true);
		pp.addBPM(drawData[0], (int)drawData[1], label);
		pp.getSnapshot(new Canvas(bitmap));
		setImageBitmap(bitmap);
	}
}
