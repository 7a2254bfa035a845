package com.drabevik.hydra.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.ImageView;

import com.drabevik.hydra.android.misc.PaperPainter;

/**
 * Shows a static bitmap of one BPM reading; d[0] is the value and d[1] is passed as an int.
 */
class Painter extends ImageView {
	public Painter(Context c, long[] d, float density, int width, int height) {
		super(c);
		String label = c.getString(R.string.bpm);
		final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		final PaperPainter pp = new PaperPainter(getContext(), density, null, true);
		pp.addBPM(d[0], (int)d[1], label);
		pp.getSnapshot(new Canvas(bitmap));
		setImageBitmap(bitmap);
	}
}
