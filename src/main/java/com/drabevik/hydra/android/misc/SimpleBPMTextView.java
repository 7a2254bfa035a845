/*
 * Draws one line of text with a single TextPaint and sizes itself from the text width and the
 * font's ascent and descent, plus padding. Measuring also stores the ascent that onDraw uses to
 * place the baseline.
 */
package com.drabevik.hydra.android.misc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.view.View;

/**
 * Lightweight single-line text view; a new text remeasures it only when the text length changes,
 * which suits fixed-width digit readouts.
 */
public class SimpleBPMTextView extends View {

    private final TextPaint paint = new TextPaint();

    private String text;

    /**
     * The font ascent (a negative value) as a whole number, set in measureHeight; onDraw uses it
     * so the top of the text meets the top padding.
     */
    private float ascent;

    public SimpleBPMTextView(Context context) {
        super(context);
        paint.setAntiAlias(true);
        paint.setDither(true);
    }

    public void setText(String text){
        // Remeasures on any change to or from null and on a change in length; text of the same
        // length only redraws.
        boolean needLayout = this.text == null || text == null || this.text.length() != text.length();

        this.text = text;

        if(needLayout){
            requestLayout();
        }
        invalidate();
    }

    public void setRawTextSize(int textSize){
        paint.setTextSize(textSize);
        requestLayout();
        invalidate();
    }

    public void setTextColor(int color){
        // Takes effect at the next redraw, since there is no invalidate here.
        paint.setColor(color);
    }

    public void setTypeface(Typeface tf){
        paint.setTypeface(tf);
        requestLayout();
        invalidate();
    }

    @Override protected void onMeasure(int widthMeasureSpec,int heightMeasureSpec) {
        setMeasuredDimension(
                measureWidth(widthMeasureSpec),
                measureHeight(heightMeasureSpec)
        );
    }

    @Override protected void onDraw(Canvas canvas){
        if(text != null){
            // The baseline is paddingTop minus the ascent; for example, ascent -30 with padding 4
            // puts it at 34.
            canvas.drawText(
                    text,
                    getPaddingLeft(),
                    getPaddingTop()-ascent,
                    paint
            );
        }
    }

    protected int measureWidth(int measureSpec){
        // Null text collapses the view to zero size in both directions.
        if (text == null) {
            return 0;
        }

        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if(specMode == MeasureSpec.EXACTLY){
            return specSize;
        }

        int result = 0;
        // Text width rounded to the nearest pixel, plus horizontal padding, capped by an AT_MOST
        // limit.
        result = (int)(paint.measureText(text)+0.5f);
        result += getPaddingLeft()+getPaddingRight();
        if(specMode == MeasureSpec.AT_MOST){
            result = Math.min(result,specSize);
        }

        return result;
    }

    protected int measureHeight(int measureSpec){
        if (text == null) {
            return 0;
        }

        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        // Read before the EXACTLY return so the drawing baseline stays current even when the
        // parent fixes the height.
        ascent = (int)paint.ascent();

        if(specMode == MeasureSpec.EXACTLY){
            return specSize;
        }

        int result = 0;
        result = (int)(-ascent + paint.descent());
        result += getPaddingTop() + getPaddingBottom();
        if(specMode == MeasureSpec.AT_MOST){
            result = Math.min(result, specSize);
        }

        return result;
    }
}
