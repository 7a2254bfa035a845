package com.drabevik.hydra.android.utils;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;

public class CommonUtils {
	/** Milliseconds a default pulse sequence covers. */
	private static final long DEFAULT_SEQUENCE_TIME = 15000;

	public static String capitalizeFirstLetter(String text) {
		// Null and "" come back unchanged, so the substrings below always have a first character.
		if (TextUtils.isEmpty(text))
			return text;
		return text.substring(0, 1).toUpperCase() + text.substring(1);
	}

	/**
	 * A sequence as PulseDrawer.generateDBPulseSequence writes it (pulse times in ms, then the stop
	 * time), with a beat every 60000/bpm ms; without a bpm it is a flat line.
	 */
	public static String getDefaultPulseSequence(int bpm) {
		StringBuilder sb = new StringBuilder();
		long time = DEFAULT_SEQUENCE_TIME;
		if (bpm > 0) {
			// Integer ms: bpm 60 gives 1000, so "1000,2000,...,14000,15000"; bpm 0 or less gives
			// "15000".
			long interval = 60000 / bpm;
			for (time = interval; time < DEFAULT_SEQUENCE_TIME; time += interval)
				sb.append(time).append(',');
		}
		return sb.append(time).toString();
	}

	/** A list selector: a light shade while pressed or focused. */
	public static Drawable getSelectorDrawable() {
		StateListDrawable d = new StateListDrawable();
		d.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(0x1F000000));
		d.addState(new int[] { android.R.attr.state_focused }, new ColorDrawable(0x1F000000));
		// The empty state matches everything, so it must stay last; the first matching state wins.
		d.addState(new int[0], new ColorDrawable(0));
		return d;
	}
}
