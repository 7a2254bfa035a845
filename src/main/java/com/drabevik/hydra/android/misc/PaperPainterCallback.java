/*
 * Single-method listener; implementers receive onPaperPainterFinished from whoever holds them.
 */
package com.drabevik.hydra.android.misc;

public interface PaperPainterCallback {
	public void onPaperPainterFinished();
}
