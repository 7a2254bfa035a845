/*
 * Draws a scrolling pulse trace. Between startPulseDetection and stopPulseDetection, onPulse
 * collects pulse timestamps and stores them as millisecond offsets from the start. On every frame
 * onDraw maps each offset to an x position measured back from the newest moment, draws it as a
 * fixed pulse-shaped path and joins the pulses with a baseline. onSizeChanged must run before
 * anything is drawn, since it builds the path, the pixels-per-millisecond factor and the tick
 * buffer. A tick scale every 200 ms runs under the trace and either scrolls with time or, after
 * drawNumbers, stays fixed with whole-second numbers. While recording, or while a stop waits for
 * the last pulse to scroll fully into view, onDraw keeps invalidating itself, and a recording can
 * be saved as a comma-separated string and loaded back for static display.
 */
package com.drabevik.hydra.android.misc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;

import com.lanrano.helper.Dir;

import java.util.ArrayList;

public class PulseDrawer extends View {
    /**
     * Milliseconds covered by one pulse shape: onSizeChanged sets the pixels-per-millisecond
     * factor so that pulseWidth pixels span this duration.
     */
    public static final int PULSE_TIME = 280;
    /**
     * Upper bound of the reveal value set by setAnimShowArea; this value means fully shown, and
     * only smaller values make onDraw clip.
     */
    public static final int MAX_AREA = 10000000;
    public static final int COLOR_TIME = 0xFF9F9F9F;

    /**
     * Receives one call when a stop that had to wait for the last pulse finishes, from the first
     * frame that shows that pulse fully.
     */
    public static interface IFullPulseDrawCB {
        public void onFullPulseDraw();
    }

    /**
     * One second label of the numbered scale with its text position; generateTimeScaleForNumbers
     * rebuilds the list of these on every frame.
     */
    class SecondsNumberInCanvas {
        public final int num;
        public final float x;
        public final float y;
        public SecondsNumberInCanvas(int num,float x,float y) {
            this.num = num;
            this.x = x;
            this.y = y;
        }
        public String getNumber(){
            return String.valueOf(num);
        }
    }

    /**
     * Pulse times in milliseconds since startTime, in the order added; onDraw takes the last entry
     * as the newest pulse.
     */
    private final ArrayList<Long> pulseTimes = new ArrayList<Long>();


    private Path pathPulse;
    private IFullPulseDrawCB callback;
    /**
     * Null until drawNumbers is called; a non-null list switches onDraw to the fixed, numbered
     * scale.
     */
    private ArrayList<SecondsNumberInCanvas> seconds;

    /**
     * Tick line endpoints as x0, y0, x1, y1 groups for Canvas.drawLines, sized in onSizeChanged.
     */
    private float[] timeScale;

    private Paint textPaint;
    private final Paint paintPulse;
    private final Paint paintScale;

    private boolean hasTimeScale = true;

    /**
     * Inset in pixels at the inner edge where the newest moment is placed: measured from the right
     * in left-to-right layout and from the left in right-to-left.
     */
    private int leftOffset = 0;

    /**
     * pulseWidth is the horizontal size of one pulse shape and lineY the baseline height, both set
     * in onSizeChanged.
     */
    private int viewWidth, viewHeight, pulseWidth, pulseLastDrawOffset, lineY;

    /**
     * -1 means nothing recorded, and setPulseSequence sets it to 0 so loaded offsets are used as
     * they are. stopTime is a duration from startTime, not a clock time.
     */
    private long startTime = -1;
    private long stopTime = -1;
    private boolean isStarted = false;

    /**
     * Reveal amount from 0 to MAX_AREA, used to clip the drawing during an entry animation.
     */
    private int animShowArea = MAX_AREA;

    /**
     * True after a stop that waits for the last pulse; onDraw keeps advancing time until that
     * pulse is fully visible, then records the real stop time.
     */
    private boolean searchNewStopTime = false;

    private boolean lastPulseDrawn = true;

    /**
     * Pixels per millisecond, not a single pixel; for example, pulseWidth 43 gives 43/280 ≈ 0.154.
     */
    private float onePixel;

    /**
     * Millisecond value that the numbered scale aligns its ticks to, instead of the running time.
     */
    private long startTimeScaleOffset;

    private boolean isRTL = false;

    private int firstNumber = -1;

    public PulseDrawer(Context context) {
        super(context);

        paintPulse = new Paint();
        paintPulse.setDither(true);
        paintPulse.setAntiAlias(true);
        paintPulse.setStyle(Paint.Style.STROKE);
        paintPulse.setColor(0xFFE51C23);

        paintScale = new Paint();
        paintScale.setDither(true);
        paintScale.setAntiAlias(true);
        paintScale.setColor(COLOR_TIME);

        isRTL = Dir.isRTL();
    }
    /**
     * Creates a view whose numbered scale is aligned to the given millisecond offset.
     */
    public PulseDrawer(Context context,long startTimeScaleOffset) {
        this(context);
        this.startTimeScaleOffset = startTimeScaleOffset;
    }

    /**
     * if you don't want to show time scale at all
     **/
    public void setHasTimeScale(boolean hasTimeScale) {
        this.hasTimeScale = hasTimeScale;
    }

    /**
     * Sets only stroke widths; the horizontal pulse size comes from the view height in
     * onSizeChanged. The scale stroke is half the pulse stroke, and at least 1 pixel.
     */
    public void setPulseWidth(int pulseWidth) {
        paintPulse.setStrokeWidth(pulseWidth);
        paintScale.setStrokeWidth(Math.max(pulseWidth/2f,1f));
    }
    public void setLeftOffset(int leftOffset) {
        this.leftOffset = leftOffset;
    }

    /**
     * Starts a fresh recording at the current clock time and refreshes the layout direction; the
     * invalidate starts the self-repeating frame loop in onDraw.
     */
    public void startPulseDetection() {
        isStarted = true;
        startTime = System.currentTimeMillis();
        pulseTimes.clear();
        stopTime = -1;
        searchNewStopTime = false;
        lastPulseDrawn = true;
        isRTL = Dir.isRTL();
        invalidate();
    }

    /**
     * if returns false, then the PulseDrawer is still drawing the latest pulse, so it needs some more time.
     * Returns true if it's stopped right away.
     * In this case, you can use the callback to perform additional actions after the last pulse is drawn.
     */
    public boolean stopPulseDetection(boolean doNotSearchForStopTime, IFullPulseDrawCB callback) {
        // Calls made while not recording return true and change nothing; the callback is kept only
        // on the waiting path.
        if(isStarted){
            stopTime = System.currentTimeMillis()-startTime;
            isStarted = false;

            // pulse still not drawn. So wait until last pulse is drawn, then record new stop time
            if(!doNotSearchForStopTime && lastPulseDrawn == false){
                searchNewStopTime = true;
                this.callback = callback;
                return false;
            }
        }
        return true;
    }

    public boolean isSearchingForStopTime(){
        return searchNewStopTime;
    }

    /**
     * Ends a pending wait without running the callback; stopTime keeps the value set when
     * stopping.
     */
    public void stopSearchingForNewStopTime() {
        searchNewStopTime = false;
        callback = null;
    }

    /**
     * Times must come from the same clock as System.currentTimeMillis, since they are stored
     * relative to startTime. Pulses outside a recording are dropped, and the result is always
     * false.
     */
    public boolean onPulse(long time) {
        if(isStarted && startTime > 0){
            pulseTimes.add(time-startTime);
        }
        return false;
    }

    public String generateDBPulseSequence() {
        // Joins the pulse offsets and appends the stop time, for example "120,950,1800". With no
        // pulses the string is ",1800", which setPulseSequence reads back as no pulses and stop
        // time 1800.
        return TextUtils.join(",", pulseTimes)+","+stopTime;
    }

    /**
     * Loads a string made by generateDBPulseSequence: every entry but the last is a pulse offset
     * (empty entries are skipped), the last is the stop time, and startTime becomes 0. Any parse
     * failure clears the pulses and resets both times to -1; for example, an empty string splits
     * into one empty entry that fails to parse. A null string leaves everything as it was.
     */
    public void setPulseSequence(String sequence) {
        if(sequence != null){
            String[] arr = sequence.split(",");
            if(arr != null && arr.length > 0){
                pulseTimes.clear();
                try{
                    if(arr.length > 0){
                        int length = arr.length-1;
                        for (int i = 0; i < length; i++) {
                            String item = arr[i];
                            if(!TextUtils.isEmpty(item)){
                                pulseTimes.add(Long.valueOf(item));
                            }
                        }
                        stopTime = Long.valueOf(arr[length]);
                        startTime = 0;
                    } else {
                        stopTime = -1;
                        startTime = -1;
                    }
                } catch(Exception x){
                    pulseTimes.clear();
                    stopTime = -1;
                    startTime = -1;
                }
                searchNewStopTime = false;
                lastPulseDrawn = true;
                callback = null;
                isRTL = Dir.isRTL();
                invalidate();
            }
        }
    }

    @Override protected void onSizeChanged(int w,int h,int oldw,int oldh) {
        // Rebuilds only when the size really changes and is positive, so repeated layout passes
        // keep the existing buffers.
        if((viewWidth != w || viewHeight != h) && w > 0 && h > 0){
            viewWidth = w;
            viewHeight = h;


            if(hasTimeScale) {
                // With a scale, the trace uses the top 72% of the height and the ticks use the
                // rest; for example, h 200 becomes 144 after the int cast.
                h *= 0.72f;
            }

            // how wide should a pulse be
            pulseWidth = (int)(h*0.3f);

            // the last pulse might be cut, so draw it some pixels after
            pulseLastDrawOffset = (int)(pulseWidth*1.1f);


            // Baseline sits in the middle of the trace area; for example, a height of 144 gives
            // lineY 72, pulseWidth 43 and pulseLastDrawOffset 47.
            lineY = h/2;
            pathPulse = createPulsePath(pulseWidth, h);

            onePixel = pulseWidth/(float)PULSE_TIME;

            // One tick per 200 ms of width: viewWidth 1080 at 0.154 px/ms covers about 7033 ms,
            // which is 35 steps or 140 floats. Since that is always a multiple of 4, the else
            // branch adds one more tick, giving 144.
            int timeScaleSize = Math.round((viewWidth/onePixel)/200f)*4;

            if(timeScaleSize%4 != 0){
                timeScaleSize += (4-timeScaleSize%4);
            } else {
                timeScaleSize += 4;
            }

            timeScale = new float[timeScaleSize];
        }
    }

    /**
     * Builds one pulse shape, pulseWidth pixels wide, starting on the mid line: a small bump and
     * dip, a tall spike up and down, then a small bump back to the line. The segment widths add up
     * to the whole width (0.02 + 3×0.09 + 2×0.335 + 0.04 = 1), and the final lineTo covers
     * rounding. Each quadTo peaks halfway to its control point, so the main spike reaches to about
     * 2 pixels from the top and bottom.
     */
    private static Path createPulsePath(final int pulseWidth,final int height) {
        Path p = new Path();

        final float qw7 = pulseWidth * 0.02f;
        final float qw2 = pulseWidth * 0.09f;
        final float qw1 = pulseWidth * 0.335f;
        final float qw0 = pulseWidth * 0.04f;

        final float hh = height / 2;

        float x = 0;

        p.moveTo(x, hh);

        p.quadTo(x + qw7*0.80f, hh - height * 0.005f, x + qw7, hh - height * 0.01f);
        x += qw7;
        p.quadTo(x + qw2*0.65f, hh - height * 0.039f, x + qw2, hh);
        x += qw2;
        p.quadTo(x + qw2*0.55f, hh + height * 0.080f, x + qw2, hh);
        x += qw2;
        p.quadTo(x + qw1*0.50f, hh - height + 4, x + qw1, hh);
        x += qw1;
        p.quadTo(x + qw1*0.50f, hh + height - 4, x + qw1, hh);
        x += qw1;

        p.quadTo(x + qw2*0.25f, hh - height * 0.060f, x + qw2, hh - height * 0.017f);
        x += qw2;
        p.quadTo(x + qw0*0.35f, hh - height * 0.005f, Math.min(x + qw0, pulseWidth), hh);

        x += qw0;

        if(x < pulseWidth){
            p.lineTo(pulseWidth, hh);
        }

        return p;
    }

    public void setAnimShowArea(int area,boolean runInvalidate){
        // Clamped to 0..MAX_AREA; a value of 0 makes onDraw draw nothing.
        animShowArea = Math.min(Math.max(area,0),MAX_AREA);
        if(runInvalidate){
            invalidate();
        }
    }

    @SuppressLint("DrawAllocation")
    @Override protected void onDraw(Canvas canvas) {
        if(pathPulse != null && animShowArea > 0){

            boolean draw = true;

            if(animShowArea < MAX_AREA){
                // The scale clip runs 12% of the width ahead of the pulses; for example, area
                // 5,000,000 shows 62% of the scale but, below, only half of the pulse area.
                float offset = Math.min((animShowArea/(float)MAX_AREA)+0.12f,1);

                float areaW = viewWidth*offset;

                if(isRTL){
                    canvas.clipRect(viewWidth - areaW, 0, viewWidth, viewHeight);
                } else {
                    canvas.clipRect(0, 0, areaW, viewHeight);
                }
            }

            long expectedStopTime = stopTime;
            // While recording, while waiting for the last pulse, or when no stop time is stored,
            // the right end of the trace is the current moment. Otherwise it stays at the saved
            // stop time, so a loaded sequence is static.
            if(isStarted || stopTime <= 0 || searchNewStopTime){
                expectedStopTime = System.currentTimeMillis()-startTime;
            }

            // draw seconds
            if(hasTimeScale && seconds == null){
                // just draw a dotted line
                int timeLines = generateTimeScale(expectedStopTime, timeScale, viewWidth, viewHeight, onePixel, isRTL);
                canvas.drawLines(timeScale,0,timeLines,paintScale);
            } else if(hasTimeScale && seconds != null){
                // The numbered scale uses the fixed startTimeScaleOffset, so it does not scroll;
                // the call also refills seconds, which is drawn just below.
                int timeLines = generateTimeScaleForNumbers(startTimeScaleOffset, timeScale, viewWidth, viewHeight, onePixel, isRTL);
                canvas.drawLines(timeScale, 0, timeLines, paintScale);
                if(seconds != null) {
                    for (SecondsNumberInCanvas item : seconds) {
                        String number = item.getNumber();
                        // The text baseline sits slightly above the tall label ticks, which begin
                        // at 89% of the height.
                        canvas.drawText(number, 0, number.length(), item.x, item.y*0.95f, textPaint);
                    }
                }
            }

            // lastX is the x where the baseline segment to the next pulse ends. It starts at the
            // inner edge of the offset area and moves towards older pulses.
            float lastX = isRTL ? leftOffset : viewWidth-leftOffset;

            // This clip intersects the one above, so the pulses are revealed by the exact fraction
            // of the area inside leftOffset.
            if(animShowArea < MAX_AREA){

                float clipWidth;

                if(isRTL){
                    clipWidth = ((viewWidth-leftOffset)*(float)animShowArea/MAX_AREA);
                } else {
                    clipWidth = (animShowArea*lastX/MAX_AREA);
                }

                draw = clipWidth > 0;
                if(draw){
                    if(isRTL){
                        canvas.clipRect(viewWidth - clipWidth, 0, viewWidth, viewHeight);
                    } else {
                        canvas.clipRect(0, 0, clipWidth, viewHeight);
                    }
                }
            } else if(leftOffset > 0){
                if(isRTL){
                    canvas.clipRect(lastX, 0, viewWidth, viewHeight);
                } else {
                    canvas.clipRect(0, 0, lastX, viewHeight);
                }
            }

            // Reset on every frame; only the check on the newest pulse below can make it false,
            // and stopPulseDetection reads it.
            lastPulseDrawn = true;

            // remember whether we were waiting for the last pulse before this frame
            boolean wasSearchingStopTime = searchNewStopTime;

            if(draw){

                final int size = pulseTimes.size();

                int i = size-1;

                // With no pulses there is nothing to wait for, so the wait ends in this frame and
                // the callback below fires.
                if(searchNewStopTime && i < 0){
                    searchNewStopTime = false;
                }

                // Walks from the newest pulse to the oldest and stops once the baseline end has
                // left the view.
                for(; i >= 0 && ((!isRTL && lastX > 0) || (isRTL && lastX < viewWidth));i--){

                    float x = 0;

                    Long item = pulseTimes.get(i);
                    long diff = expectedStopTime - item;

                    // pulses after the stop time are skipped
                    if(diff <= 0){
                        continue;
                    }

                    // The pulse's left edge lies diff×onePixel before the inner edge, so a fresh
                    // pulse starts mostly hidden beyond that edge and then scrolls outward.
                    x = diff*onePixel;

                    if(isRTL){
                        x = leftOffset-pulseWidth+x;
                    } else {
                        x = viewWidth-x-leftOffset;
                    }

                    // The newest pulse counts as drawn once diff×onePixel reaches
                    // pulseLastDrawOffset, for example 47 / 0.154 ≈ 306 ms after the pulse. Only
                    // then is a waiting stop completed with the current time.
                    if(i == size-1){
                        if(isRTL){
                            lastPulseDrawn = x - (pulseLastDrawOffset-pulseWidth) >= leftOffset;
                        } else {
                            lastPulseDrawn = x + pulseLastDrawOffset <= viewWidth - leftOffset;
                        }
                        if(lastPulseDrawn && searchNewStopTime){
                            stopTime = System.currentTimeMillis()-startTime;
                            searchNewStopTime = false;
                        }
                    }

                    // In left-to-right layout, a pulse whose right edge is at or past the left
                    // edge ends the loop, because all older pulses lie further out.
                    if((!isRTL && x > 0 - pulseWidth) || (isRTL && x < viewWidth)){
                        if(isRTL){
                            if(lastX < x){
                                canvas.drawLine(lastX, lineY, x, lineY, paintPulse);
                            }
                        } else {
                            // The baseline joins this pulse's trailing edge to the newer pulse's
                            // leading edge, or to the inner edge.
                            if(x+pulseWidth < lastX){
                                canvas.drawLine(x + pulseWidth, lineY, lastX, lineY, paintPulse);
                            }
                        }

                        canvas.save();
                        canvas.translate(x, 0);
                        canvas.drawPath(pathPulse, paintPulse);
                        canvas.restore();

                        // Moves the baseline end to this pulse's far side.
                        lastX = isRTL
                                ? x+pulseWidth
                                : x;
                    } else {
                        break;
                    }
                }

                if(!isRTL && lastX > 0) {
                    // Baseline before the oldest visible pulse, from where time zero maps (never
                    // past the edge) up to lastX.
                    float timeZeroX = Math.max(viewWidth-expectedStopTime*onePixel-leftOffset, 0);
                    canvas.drawLine(timeZeroX, lineY, lastX, lineY, paintPulse);
                } else if(isRTL && lastX < viewWidth) {
                    float timeZeroX = Math.min(expectedStopTime*onePixel+leftOffset, viewWidth);
                    canvas.drawLine(lastX, lineY, timeZeroX, lineY, paintPulse);
                }
            }

            // The callback fires only in the frame where this draw ended the wait; otherwise,
            // while recording or waiting, each frame schedules the next one.
            if(!isStarted && !searchNewStopTime){
                if(searchNewStopTime != wasSearchingStopTime && callback != null){
                    callback.onFullPulseDraw();
                    callback = null;
                }
                return;
            } else {
                invalidate();
            }
        }
    }

    // fills x0, y0, x1, y1 for every tick and returns the number of floats written
    private int generateTimeScaleForNumbers(long expectedStopTime, float[] timeScale, int viewWidth, int viewHeight, float onePixel, boolean isRTL) {
        int counter = 0;

        float long_line_h = 0.94f*viewHeight;

        float text_h = 0.89f*viewHeight;

        float x = isRTL ? viewWidth : 0;

        int msFromSecond = 200;

        int seconds = 0;

        int number = firstNumber;
        if(this.seconds != null){
            this.seconds.clear();
        }

        // Aligns the first tick to the next 200 ms mark; msFromSecond is the ms distance of that tick
        // from a whole second, so msFromSecond % 1000 == 0 marks a label tick.
        if(expectedStopTime % 1000 != 0){
            // For example, offset 300 gives tmp 100, so the first tick sits 100 ms in; next is
            // 400, so msFromSecond becomes 800, and the second tick, 300 ms in, is the first
            // label.
            int tmp = (int)(expectedStopTime % 200);
            x = isRTL ? viewWidth - (tmp*onePixel) : (tmp*onePixel);

            long next = expectedStopTime - tmp + msFromSecond;
            if(next >= 1000){
                msFromSecond = 1000 - (int)(expectedStopTime - tmp);
            } else {
                msFromSecond = (1000 - (int)(expectedStopTime - tmp))%1000;
            }

            tmp = 0;
        } else {
            msFromSecond = 0;
        }

        if(isRTL){
            // Right-to-left ticks start at the right edge and step left 200 ms at a time.
            while(x >= 0 && counter <= timeScale.length){
                timeScale[counter] = x;
                if(msFromSecond % 1000 == 0){
                    timeScale[counter+1] = text_h;
                    if(this.seconds != null){
                        // Right-to-left labels are pre-incremented, so they start at firstNumber +
                        // 1, while the left-to-right branch starts at firstNumber.
                        int labelNumber = ++number;
                        String label = String.valueOf(labelNumber);

                        // The label is centred on its tick, but left-aligned near the start edge
                        // and right-aligned near the end edge so it stays inside the view.
                        float labelShift = textPaint.measureText(label, 0, label.length())/2f;
                        if(x <= labelShift){
                            labelShift = 0;
                        } else if(x >= viewWidth-labelShift){
                            labelShift *= 2;
                        }

                        this.seconds.add(new SecondsNumberInCanvas(labelNumber,x-labelShift, text_h));
                    }
                } else {
                    timeScale[counter+1] = long_line_h;
                }
                timeScale[counter+2] = x;
                timeScale[counter+3] = viewHeight;
                counter += 4;
                if(msFromSecond > 0){
                    seconds = 0;
                }
                x = (x - onePixel*200);
                msFromSecond += 200;
            }
        } else {
            while(x <= viewWidth && counter <= timeScale.length){
                timeScale[counter] = x;
                if(msFromSecond % 1000 == 0){
                    timeScale[counter+1] = text_h;
                    if(this.seconds != null){

                        // Post-increment: the label shows the value before the increment, which is
                        // why the stored number is number - 1.
                        String item = String.valueOf(number++);
                        float labelShift = textPaint.measureText(item, 0, item.length())/2f;
                        if(x <= labelShift){
                            labelShift = 0;
                        } else if(x >= viewWidth-labelShift){
                            labelShift *= 2;
                        }

                        this.seconds.add(new SecondsNumberInCanvas(number-1,x-labelShift, text_h));


                    }
                } else {
                    timeScale[counter+1] = long_line_h;
                }
                timeScale[counter+2] = x;
                timeScale[counter+3] = viewHeight;
                counter += 4;
                if(msFromSecond > 0){
                    seconds = 0;
                }
                x = (x + onePixel*200);
                msFromSecond += 200;
            }
        }

        return counter;
    }

    /**
     * Counts the whole-second label ticks that the numbered scale fits into the given width for
     * the given alignment offset. It uses the same start alignment as generateTimeScaleForNumbers
     * but fills no buffer, and firstNumber plays no part.
     */
    public int getLastDrawnNumber(long expectedStopTime,int viewWidth,int viewHeight, float onePixel) {
        int counter = 0;

        float x = isRTL ? viewWidth : 0;

        int msFromSecond = 200;

        int seconds = 0;

        if(expectedStopTime % 1000 != 0){
            int tmp = (int)(expectedStopTime % 200);
            x = isRTL ? viewWidth - (tmp*onePixel) : (tmp*onePixel);

            long next = expectedStopTime - tmp + msFromSecond;
            if(next >= 1000){
                msFromSecond = 1000 - (int)(expectedStopTime - tmp);
            } else {
                msFromSecond = (1000 - (int)(expectedStopTime - tmp))%1000;
            }

            tmp = 0;
        } else {
            msFromSecond = 0;
        }

        int labelCount = 0;
        if(isRTL){
            while(x >= 0){
                if(msFromSecond % 1000 == 0){
                    labelCount++;
                }

                if(msFromSecond > 0){
                    seconds = 0;
                }
                x = (x - onePixel*200);
                msFromSecond += 200;
            }
        } else {
            while(x <= viewWidth){
                if(msFromSecond % 1000 == 0){
                    labelCount++;
                }

                if(msFromSecond > 0){
                    seconds = 0;
                }
                x = (x + onePixel*200);
                msFromSecond += 200;
            }
        }

        return labelCount;
    }

    // fills x0, y0, x1, y1 for every tick and returns the number of floats written
    private int generateTimeScale(long time,float[] result,int viewWidth,int viewHeight,float onePixel,boolean isRTL) {
        int count = 0;

        // Ticks fall where elapsed time is a multiple of 200 ms: N steps back to the last 100 ms
        // mark, and an odd hundreds digit steps back 100 ms more. For example, time 2350 gives N
        // 50 plus 100 more, so the first tick is 150 ms before the edge (time 2200), and ms100
        // reaching 0, -1000, and so on marks whole seconds with a taller tick.
        int ms100 = (int)(time%1000);

        int N = ms100%100;

        float x = 0;
        if(isRTL){
            x = N*onePixel;
        } else {
            // Measured from the view edge itself; leftOffset is not applied to this scale.
            x = viewWidth-N*onePixel;
        }

        float step = 200*onePixel;
        if(isRTL){
            step *= 1;
        } else {
            step *= -1;
        }
        ms100 -= N;
        int N2 = ms100%200;

        if(N2 > 0){
            ms100 -= 100;
            if(isRTL){
                x += 100*onePixel;
            } else {
                x += -100*onePixel;
            }
        }


        float lineY_start = viewHeight;

        float long_line_h = viewHeight*0.94f;

        float text_h = viewHeight*0.89f;

        if(isRTL){
            while(x <= viewWidth && count < result.length){
                result[count] = x;
                // we show lines every 0.2 second
                if(ms100 % 1000 != 0){
                    result[count+1] = long_line_h;
                } else {
                    result[count+1] = text_h;
                }
                result[count+2] = x;
                result[count+3] = lineY_start;
                // 4 params
                count+=4;
                x += step;
                ms100 -= 200;
            }
        } else {
            while(x >= 0 && count < result.length){
                result[count] = x;
                // we show lines every 0.2 second
                if(ms100 % 1000 != 0){
                    result[count+1] = long_line_h;
                } else {
                    result[count+1] = text_h;
                }
                result[count+2] = x;
                result[count+3] = lineY_start;
                // 4 params
                count+=4;
                x += step;
                ms100 -= 200;
            }
        }

        return count;
    }

    /**
     * Switches the scale to numbered mode. Labels are collected into seconds by
     * generateTimeScaleForNumbers starting at startNumber; it rebuilds the list on every draw.
     */
    public void drawNumbers(int startNumber,int fontSize,Typeface tf) {
        firstNumber = startNumber;
        seconds = new ArrayList<PulseDrawer.SecondsNumberInCanvas>();

        // A new paint is made on each call; the text paint exists only after drawNumbers, and the
        // numbered scale needs it to measure labels.
        textPaint = new Paint();
        textPaint.setColor(PulseDrawer.COLOR_TIME);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(fontSize);
        textPaint.setFilterBitmap(true);
        textPaint.setDither(true);
        if(tf != null){
            textPaint.setTypeface(tf);
        }
    }
}
