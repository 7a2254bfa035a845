/*
 * Splits a comma-separated sequence of numeric points into chart rows of equal span and adds one
 * PulseDrawer per row, stacked vertically. With a Res the view targets the screen: row size is
 * scaled, and rows are rebuilt once the view has a width and after each size change. With the PDF
 * constructor the row size is fixed at 742 by DRAWER_HEIGHT, at most four rows from a given row
 * are drawn and laid out at once, and nCount carries the numbering to the next page.
 * calculateNumberOfRowsInPDF repeats the split to count pages.
 */
package com.drabevik.hydra.android.views;

import android.content.Context;
import android.widget.LinearLayout;

import com.lanrano.helper.Res;
import com.drabevik.hydra.android.misc.PulseDrawer;
import com.drabevik.hydra.android.utils.FontUtils;

import java.util.ArrayList;

public class PulseDrawView extends LinearLayout {
	
	public static final int DRAWER_HEIGHT = 80;
	
	private Res res;
	private final String sequence;
	private int nCount;
	/**
	 * -1 marks screen mode, where every row is drawn; any other value is the first row index of a
	 * PDF page.
	 */
	private int pageOffset = -1;
	
	public PulseDrawView(Context context, Res res, String sequence) {
		super(context);
		this.res = res;
		setOrientation(LinearLayout.VERTICAL);
		this.sequence = sequence;
		
		if(res == null) {
			reloadMeasurements();
		} else {
			// Building is deferred because reloadMeasurements skips a screen view whose width is
			// still zero.
			post(new Runnable() {
				
				@Override
				public void run() {
					reloadMeasurements();
				}
				
			});
		}
	}
	/**
	 * PDF constructor: firstRow is the first row to draw, and startNumber is the number the row
	 * numbering continues from.
	 */
	public PulseDrawView(Context context, String sequence, int firstRow, int startNumber) {
		super(context);
		this.pageOffset = firstRow;
		this.nCount = startNumber;
		setOrientation(LinearLayout.VERTICAL);
		this.sequence = sequence;
		removeAllViews();
		reloadMeasurements();
	}

	
	@Override
	protected void onSizeChanged(final int w, final int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		// PDF views are sized by hand and are not rebuilt here.
		if(res == null) return;
		
		removeAllViews();
		post(new Runnable() {
			
			@Override
			public void run() {
				reloadMeasurements();
			}
			
		});
	}
	
	private void reloadMeasurements() {
		if(sequence == null) return;
		else if(res != null && getWidth() <= 0) return;
		
		final int h = res != null ? res.s(DRAWER_HEIGHT) : DRAWER_HEIGHT;
		final int w = res == null ? 742 : getWidth();
		
		// With the PDF height of 80 this is (int)(57 * 0.3) = 17 pixels. That gives coef = 17 /
		// 280 and a row span of round(742 / coef) = 12221 units, so one pulse takes 280 units.
		int pulseWidth = (int) ((int) (h * 0.72f) * 0.3f);
		
		float coef = pulseWidth / 280f;
		long maxNumMeasures = Math.round(w / coef);
		String[] strings = sequence.split(",");
		// without a page offset the numbering starts over from zero
		int startAt = pageOffset == -1 ? 0 : nCount;
		// For a 12221-unit row this is 1000 - 221 = 779; multiplied by the row index, it gives
		// each PulseDrawer its value t.
		long mdiff = 1000 - maxNumMeasures % 1000;
		if(strings != null && strings.length > 0) {
			
			StringBuilder sb = new StringBuilder();
			ArrayList<String> rows = new ArrayList<String>();
			
			// Every entry must parse as a long, or Long.parseLong throws NumberFormatException.
			// ref is the first point of the current row, and positions are measured from it.
			long ref = Long.parseLong(strings[0]);
			long next = 0;
			// carry-over of the point that didn't fit into the previous row
			long shift = 0;
			
			int lastRowWidth = -1;
			
			// split the sequence into rows that each fit the drawer width
			for(int i=0; i<strings.length; i++) {
				long a = Long.parseLong(strings[i]) - ref + shift;
				if(a <= maxNumMeasures) {
					if(next != 0) {
						sb.append(-next + ",");
						next = 0;
					}
					if(i != strings.length - 1) {
						sb.append(a + ",");
					} else {
						// The last row ends at its last point rather than at the full span, and
						// lastRowWidth converts that point back to pixels for a narrower row.
						sb.append(a);
						rows.add(sb.toString());
						lastRowWidth = Math.round(a * coef);
					}
					// When less than one pulse width (280 units) remains after this point, the
					// remaining room is kept. The next row then opens with its negative, where the
					// cut part of the pulse continues.
					if(maxNumMeasures - a < pulseWidth / coef) {
						next = maxNumMeasures - a;
					}
					if(i < strings.length - 1) {
						long b = Long.parseLong(strings[i+1]) - ref + shift;
						// Trace: with a 12221 span, a next point at 15000 closes this row at 12221
						// and places that point at 15000 - 12221 = 2779 in the next row.
						if(b > maxNumMeasures) {
							shift = b - maxNumMeasures;
							sb.append(String.valueOf(maxNumMeasures));
							rows.add(sb.toString());
							sb.delete(0, sb.length());
							ref = Long.parseLong(strings[i+1]);
							// A gap longer than a row leaves each row it spans empty; the first one
							// takes the carry-over of the point before the gap.
							while(shift > maxNumMeasures) {
								rows.add((next != 0 ? -next + "," : "") + maxNumMeasures);
								next = 0;
								shift -= maxNumMeasures;
							}
						}
					}
				}
			}

			int rowsOnPage = 0;
			int rowIndex = -1;
			for(String s : rows) {
				rowIndex++;
				// In PDF mode, rows before pageOffset are skipped and drawing stops after four
				// rows.
				if(pageOffset > 0 && rowIndex < pageOffset) continue;
				if(pageOffset >= 0 && rowsOnPage >= 4) return;
				
				rowsOnPage++;
				long t = mdiff * rowIndex;
				PulseDrawer pd = new PulseDrawer(getContext(), t);
				pd.drawNumbers(startAt, res == null ? 8 : res.s(8), FontUtils.getRobotoLightCached(getContext()));
				// nCount follows startAt after each row, so getNumCount returns the number the
				// next page should start with.
				startAt += pd.getLastDrawnNumber(t, w, h, coef);
				nCount = startAt;
				
				pd.setPulseWidth(res == null ? 1 : res.s(1));
				
				if(s.length() > 0) {
					if(s.endsWith(",")) {
						pd.setPulseSequence(s.substring(0, s.lastIndexOf(",")));
					} else {
						pd.setPulseSequence(s);
					}
					if(rowIndex == rows.size() - 1 && lastRowWidth != -1) {
						LinearLayout.LayoutParams lp = new LayoutParams(lastRowWidth, h);
						lp.topMargin = res == null ? 12 : res.s(3);
						pd.setLayoutParams(lp);
					} else {
						LinearLayout.LayoutParams lp = new LayoutParams(w, h);
						lp.topMargin = res == null ? 12 : res.s(3);
						pd.setLayoutParams(lp);
					}
					addView(pd);
					// PDF rows are measured and laid out here at once, with the same width chosen
					// for their layout params, and cached for drawing.
					if(res == null) {
						pd.setWillNotDraw(false);
						pd.setDrawingCacheEnabled(true);
	
						pd.measure(MeasureSpec.makeMeasureSpec(rowIndex == rows.size() - 1 && lastRowWidth != -1 ? lastRowWidth : w, MeasureSpec.EXACTLY),
								MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
	
						pd.layout(0, 0, pd.getMeasuredWidth(), pd.getMeasuredHeight());
						pd.requestLayout();
						pd.invalidate();
					}
				}
			}
		}
	}
	
	
	public int getNumCount() {
		return nCount;
	}
	
	public static int calculateNumberOfRowsInPDF(String seq) {
		// Returns -1 for a null sequence; otherwise it returns the number of PDF pages, using the
		// fixed PDF row size of the drawing code.
		if(seq == null) return -1;
		final int h = DRAWER_HEIGHT;
		final int w = 742;
		int pulseWidth = (int) ((int) (h * 0.72f) * 0.3f);
		
		float coef = pulseWidth / 280f;
		long maxNumMeasures = Math.round(w / coef);
		String[] strings = seq.split(",");
		ArrayList<String> rows = new ArrayList<String>();
		if(strings != null && strings.length > 0) {
			StringBuilder sb = new StringBuilder();
			long ref = Long.parseLong(strings[0]);
			long next = 0;
			for(int i=0; i<strings.length; i++) {
				long value = Long.parseLong(strings[i]);
				long a = Long.parseLong(strings[i]) - ref + next;
				if(a <= maxNumMeasures) {
					if(i != strings.length - 1) {
						sb.append(a + ",");
					}
					if(i < strings.length - 1) {
						long b = Long.parseLong(strings[i+1]) - ref + next;
						if(b > maxNumMeasures) {
							long gap = Long.parseLong(strings[i+1]) - value ;
							sb.append(String.valueOf(maxNumMeasures));
							rows.add(sb.toString());
							sb.delete(0, sb.length());
							ref = Long.parseLong(strings[i+1]);
							// The carry-over here is the gap between two points minus the space
							// left in the row, the same overflow that drawing carries as shift.
							next = gap - (maxNumMeasures - a);
							// A gap longer than a row leaves each row it spans in full empty.
							while(next > maxNumMeasures) {
								rows.add(String.valueOf(maxNumMeasures));
								next -= maxNumMeasures;
							}
							continue;
						}
					}
					if(i == strings.length - 1) {
						sb.append(String.valueOf(maxNumMeasures));
						rows.add(sb.toString());
					}
				}
			}
		}
		// four rows per PDF page, rounded up
		float raw = rows.size() / 4f;
		int whole = (int) raw;
		return raw - whole > 0 ? (whole + 1) : whole;
	}
	
	/**
	 * Rebuilds the rows on demand; a screen view with no width yet is left as it is.
	 */
	public void onResume() {
		reloadMeasurements();
	}
	
}
