/*
 * Holds two system typefaces in static fields, creating each on its first request and returning
 * the same instance after that, and adds size or color spans to a range of a Spannable. The fonts
 * come from family names alone; the context arguments are not read.
 */
package com.drabevik.hydra.android.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;

/** Roboto Light and Thin (the system's sans-serif families), created once. */
public class FontUtils {
	private static Typeface robotoLight;
	private static Typeface robotoThin;

	public static Typeface getRobotoLightCached(Context context) {
		if (robotoLight == null)
			robotoLight = Typeface.create("sans-serif-light", Typeface.NORMAL);
		return robotoLight;
	}

	public static Typeface getRobotoThin(Context context) {
		if (robotoThin == null)
			robotoThin = Typeface.create("sans-serif-thin", Typeface.NORMAL);
		return robotoThin;
	}

	public static void resizeText(Spannable text, float proportion, int start, int end) {
		// With SPAN_EXCLUSIVE_EXCLUSIVE, text inserted at either edge of start..end is not
		// resized; a proportion of 0.5 halves the text in the range.
		text.setSpan(new RelativeSizeSpan(proportion), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	public static void colorText(Spannable text, int color, int start, int end) {
		// Like resizeText, the span covers start..end, and text later inserted at its edges is
		// left uncolored.
		text.setSpan(new ForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	}
}
