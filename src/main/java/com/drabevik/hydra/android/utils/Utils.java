package com.drabevik.hydra.android.utils;

import android.content.Context;
import android.text.format.DateFormat;

import com.drabevik.hydra.android.R;

import java.util.Calendar;

public class Utils {
	/** Activity 1-4 (rest, warm-up, cardio, xtreme) to its icon; 0 for none. */
	public static int getActivityOnIcon(int activity) {
		switch (activity) {
			case 1:
				return R.drawable.rest;
			case 2:
				return R.drawable.warmup;
			case 3:
				return R.drawable.cardio;
			case 4:
				return R.drawable.xtreme;
			default:
				return 0;
		}
	}

	/**
	 * "Just now" under a minute, minutes under an hour, hours the same day, "yesterday" the day
	 * before, else the date.
	 */
	public static String getTimeString(Context context, long time) {
		long now = System.currentTimeMillis();
		// Whole minutes, truncated: 59 seconds ago, or any time in the future, gives "just now".
		long mins = (now - time) / 60000;
		if (mins < 1)
			return context.getString(R.string.just_now);
		if (mins < 60)
			return context.getString(R.string.mins_ago, String.valueOf(mins));

		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(now);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		// Local midnight today.
		long today = c.getTimeInMillis();
		if (time >= today) {
			// mins is at least 60 here, so hrs is at least 1; 119 minutes gives 1.
			long hrs = mins / 60;
			return hrs == 1 ? context.getString(R.string.hr_ago)
					: context.getString(R.string.hrs_ago, String.valueOf(hrs));
		}
		// Midnight the day before; add rolls over month and year boundaries.
		c.add(Calendar.DAY_OF_MONTH, -1);
		if (time >= c.getTimeInMillis())
			return context.getString(R.string.yesterday);
		return DateFormat.getMediumDateFormat(context).format(time);
	}
}
