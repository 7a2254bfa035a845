/*
 * Shows facts from string resources named fact_1 to fact_20 as three text lines that scroll up one
 * line every 3.5 seconds. Each fact is wrapped to the view's width, and its lines are appended to
 * linesBuffer with a blank line between facts. fillAndMoveLine shows three lines starting at
 * currentLinesIndex, then advances it. resume restores the next fact id and starts the timer;
 * pause stops it, empties the buffer and saves the id.
 */
package com.drabevik.hydra.android.misc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drabevik.hydra.android.R;

import java.util.ArrayList;

@SuppressLint("ViewConstructor")
public class FunFactsViewer extends LinearLayout {
	
	private static final String PREF_FACTS = "facts";
	private static final int TIMER_DELAY = 3500;
	private static final int TOTAL_FACTS = 20;
	
	/**
	 * Id of the next fact to load, not the one on screen, so a resumed viewer starts with the fact
	 * after the last one loaded.
	 */
	private int currentFactId = 1;
	private ArrayList<String> linesBuffer;
	private TextView line1;
	private TextView line2;
	private TextView line3;
	private int currentLinesIndex = 0;
	private int timerId = 0;
	// Messages from a stopped timer carry an old id and are dropped
	private Handler onTimer = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == timerId) {
				fillAndMoveLine();
				// Reposting with the same id keeps the timer repeating until stopTimer changes
				// timerId.
				onTimer.sendEmptyMessageDelayed(msg.what, TIMER_DELAY);
			}
		}
	};
	
	public FunFactsViewer(Context context, Typeface dsFont, float density) {
		super(context);
		
		setOrientation(LinearLayout.VERTICAL);
		setGravity(Gravity.CENTER);
		
		int padding = (int) (20 * density);
		
		setPadding(padding, (int)(2*density), padding, (int)(14*density));
		
		linesBuffer = new ArrayList<String>();
		
		line1 = getTextView();
		line2 = getTextView();
		line3 = getTextView();
		
		addView(line1);
		addView(line2);
		addView(line3);
	}
	
	public void resume() {
		
		SharedPreferences prefs = getContext().getSharedPreferences(PREF_FACTS, Context.MODE_PRIVATE);
		currentFactId = prefs.getInt("current", currentFactId);
		
		setVisibility(VISIBLE);
		fillAndMoveLine();
		startTimer();
	}
	
	public void pause() {
		setVisibility(GONE);
		stopTimer();
		
		linesBuffer.clear();
		currentLinesIndex = 0;
		
		SharedPreferences.Editor ed = getContext().getSharedPreferences(PREF_FACTS, Context.MODE_PRIVATE).edit();
		ed.putInt("current", currentFactId);
		ed.commit();
	}
	
	
	private void startTimer() {
		timerId++;
		onTimer.sendEmptyMessageDelayed(timerId, TIMER_DELAY);
	}
	
	private void stopTimer() {
		timerId++;
	}
	
	private void fillAndMoveLine() {
		
		// Loads facts until more than three lines lie past currentLinesIndex, so the three reads
		// below stay in range; after fact 20 it wraps back to 1.
		while (linesBuffer.size() - currentLinesIndex <= 3) {
			if (currentFactId > TOTAL_FACTS) currentFactId = 1;
			loadStringsInBuffer(currentFactId);
			currentFactId++;
		}
		
		line1.setText(linesBuffer.get(currentLinesIndex));
		line2.setText(linesBuffer.get(currentLinesIndex+1));
		line3.setText(linesBuffer.get(currentLinesIndex+2));
		
		currentLinesIndex++;
		
	}
	
	private String getFact(int factId) {
		String fact = null;
		
		try {
			// Looks up the resource id by field name; a missing field makes this return null, and
			// the caller then skips the fact.
			int resId = R.string.class.getField("fact_" + factId).getInt(null);
			fact = getContext().getString(resId);
			
		} catch (Exception ex) {}
		
		return fact;
	}
	
	private TextView getTextView() {
		
		TextView v = new TextView(getContext());
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		v.setLayoutParams(params);
		v.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		v.setTextColor(Color.BLACK);
		
		return v;
	}
	
	private void loadStringsInBuffer(int factId) {
		String newLine = getFact(factId);
		if (newLine == null) return;
		
		TextPaint paint = new TextPaint(line1.getPaint());
		
		// Needs an explicit pixel width in the layout params, since the wrap width is that width
		// minus the horizontal padding.
		int width = getLayoutParams().width - (getPaddingLeft() + getPaddingRight());
		StaticLayout textLayout = new StaticLayout(newLine, paint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 1.0f, false);
		int totalLines = textLayout.getLineCount();
		
		if (totalLines > 0) {
			
			if (linesBuffer.size() > 0) {
				linesBuffer.add("");
			}
			
			for (int x = 0;  x < totalLines; x++) {
				int lineStart = textLayout.getLineStart(x);
				int lineEnd = textLayout.getLineEnd(x);
				linesBuffer.add(newLine.substring(lineStart, lineEnd));
			}
			
		}
		
		// Drops the lines already scrolled past and rewinds the index: an index of 2 removes the
		// first two lines and leaves 0.
		while (currentLinesIndex > 0) {
			linesBuffer.remove(0);
			currentLinesIndex--;
		}
		
	}
	
}
