/*
 * Draws a scrolling strip-chart recorder onto a SurfaceView. A background thread repaints the
 * paper tray, the unrolling graph paper, the inked trace and a moving needle at up to 60 frames
 * per second. Heartbeat peaks and text blocks are kept newest first in a copy-on-write list, each
 * stamped with paper time. Every frame turns each entry's age into a horizontal position, so older
 * marks drift right. Paper time is wall-clock time minus all paused time, so nothing scrolls while
 * paused and a paused frame is redrawn frozen. Each tick also arms a warning sound and then a
 * flatline sound, which fire only if no newer tick arrives.
 */
package com.drabevik.hydra.android.misc;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.drabevik.hydra.android.MainActivity;
import com.drabevik.hydra.android.R;
import com.drabevik.hydra.android.ViewMain;

import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.CopyOnWriteArrayList;

public class PaperPainter extends SurfaceView implements SurfaceHolder.Callback{
    private final static int FRAMES_PER_SECOND = 60;
    /**
     * Integer division gives a 16 ms frame budget, about 62 frames per second rather than exactly
     * 60.
     */
    private final static int SKIP_TICKS         = 1000 / FRAMES_PER_SECOND;
    /**
     * Both speeds are in density-independent pixels per second and are multiplied by density when
     * used. The needle traces a peak 8.4 times faster than the paper moves, which keeps peaks
     * narrow on the paper.
     */
    private final static float NEEDLE_SPEED     = 420.0f;
    private final static float PAPER_SPEED      = 50.0f;
    /**
     * The warning fires 2000 ms after the last tick, and the flatline 1500 ms after that warning,
     * each only if no newer tick has arrived in between.
     */
    private static final long FLATLINE_DELAY = 1500;
    private static final long WARNING_DELAY = 2000;
    
    /**
     * These bitmaps are static, so they are loaded once and shared by every instance. Once built,
     * paperGraph holds the pre-tiled strip made in the constructor rather than the raw resource.
     */
    private static Bitmap paperTray = null;
    private static Bitmap paperGraph = null;
    private static Bitmap paperCut = null;
    private static Bitmap paperHighlight = null;
    private static Bitmap needle = null;
    
    /**
     * Non-null means a delayed stop is pending. While it is set, addTick and startPaper do
     * nothing, until the stop handler clears it.
     */
    private PaperPainterCallback ppCallback;
    /**
     * Volatile because the painter thread polls it to decide whether to keep looping.
     */
    private volatile boolean doPaint = false;
    private boolean isPaperRunning = false;
    private long firstRunTime = 0;
    /**
     * pauseTime is the wall-clock millisecond at which the paper was paused, or 0 while running.
     * pauseTimeOffset is the total paused milliseconds, subtracted to get paper time.
     */
    private long pauseTime = 0;
    private long pauseTimeOffset = 0;
    private boolean hasProfileName = false;
    /**
     * Used as the Message.what token for the sound handlers. Changing it makes any delayed warning
     * or flatline message already queued compare unequal and be ignored.
     */
    private int soundPlayIndex = 0;
    private int warningSoundIdx = 0;
    private int flatlineSoundIdx = 0;
    private boolean singleOperationMode = false;
    
    /**
     * Runs on the looper of the thread that built the view, not on the painter thread that sends
     * the message. internalStartPaper is called directly because startPaper ignores calls while
     * ppCallback is set. Clearing ppCallback afterwards turns any repeated messages into no-ops.
     */
    private Handler stopDelayedHandler = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
    		if(ppCallback != null){
    			internalStartPaper(false);
    			
    			ppCallback.onPaperPainterFinished();
    			ppCallback = null;
    		}
    	}
    };
    
    /**
     * Fires only if no tick has changed soundPlayIndex since this message was queued. It then
     * queues the flatline with the same token, so a tick arriving during the gap cancels the
     * flatline too.
     */
    private Handler warningHandler = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
    		if(msg.what != soundPlayIndex){
    			return;
    		}
    		
    		playWarning();
    		flatlineHandler.sendEmptyMessageDelayed(soundPlayIndex, FLATLINE_DELAY);
    	}
    };
    
    private Handler flatlineHandler = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
    		if(msg.what != soundPlayIndex){
    			return;
    		}
    		
    		playFlatline();
    	}
    };
    
    private int paperBaseXOffset, paperBaseYOffset, paperTrayWidth;
    private int needleBaseXOffset, needleBaseYOffset, needleBaseYOffsetEnd;
    private int needleWidth, needleHeight;
    private float needleMiddleYOffset;
    private float needleBaseYPos;
    private float graphicBottomPeak, graphicBottomPeak2, graphicBottomPeak3;
    /**
     * Total along-path length of one peak, the time the needle takes to trace it, and the paper
     * width that time covers. All three are fixed in the constructor.
     */
    private float totalPeakLength, totalPeakTime, totalPeakPixelsX;
    private float density;
    private Thread painterThread;
    private Paint standardPaint, linePaint;
    private TextPaint bpmPaint, datePaint, labelPaint, profilePaint, welcomePaint;
    private Matrix drawMatrix;
    private Rect tmpRect;
    private RectF tmpRectF;
    private Path path;
    /**
     * Ordered newest first: new entries go to index 0, and only synthetic history ticks are
     * appended at the end. The copy-on-write list lets the painter thread iterate while other
     * threads add and remove.
     */
    private CopyOnWriteArrayList<PaperPainterContentEntry> ticks;
    private ViewMain viewMain;
    private DateFormat dateTimeFormat;

    public PaperPainter(Context context, float density, ViewMain viewMain, boolean singleOperationMode) {
    	super(context);
    	
    	this.density = density;
    	this.viewMain = viewMain;
    	this.singleOperationMode = singleOperationMode;
    	
    	getHolder().addCallback(this);
    	
    	ticks = new CopyOnWriteArrayList<PaperPainterContentEntry>();
    	
    	standardPaint = new Paint();
    	linePaint = new Paint();
    	
    	standardPaint.setAntiAlias(true);
    	standardPaint.setFilterBitmap(true);
    	
    	linePaint.setColor(0xff000000);
    	linePaint.setAntiAlias(true);
    	linePaint.setStrokeWidth(1.3f * density);
    	linePaint.setStyle(Paint.Style.STROKE);
    	linePaint.setStrokeJoin(Paint.Join.ROUND);
    	linePaint.setStrokeCap(Paint.Cap.ROUND);
    	
    	bpmPaint = new TextPaint();
    	bpmPaint.setColor(0xff000000);
    	bpmPaint.setAntiAlias(true);
    	bpmPaint.setTextSize(34 * density);
    	bpmPaint.setTypeface(Typeface.DEFAULT_BOLD);
    	
    	datePaint = new TextPaint();
    	datePaint.setColor(0xff000000);
    	datePaint.setAntiAlias(true);
    	datePaint.setTextSize(16 * density);
    	datePaint.setTypeface(Typeface.DEFAULT_BOLD);
    	
    	labelPaint = new TextPaint();
    	labelPaint.setColor(0xff000000);
    	labelPaint.setAntiAlias(true);
    	labelPaint.setTextSize(21 * density);
    	labelPaint.setTypeface(Typeface.DEFAULT_BOLD);
    	
    	if(!singleOperationMode){
	    	profilePaint = new TextPaint();
	    	profilePaint.setColor(0xff000000);
	    	profilePaint.setAntiAlias(true);
	    	profilePaint.setTextSize(25 * density);
	    	profilePaint.setTypeface(Typeface.DEFAULT_BOLD);
	    	
	    	welcomePaint = new TextPaint();
	    	welcomePaint.setColor(0xff000000);
	    	welcomePaint.setAntiAlias(true);
	    	welcomePaint.setTextSize(17 * density);
	    	welcomePaint.setTypeface(Typeface.DEFAULT_BOLD);
    	}
    	
    	Resources res = context.getResources();
			// Displays wider than 480 pixels get the larger tray bitmap.
			boolean isQHD = ((MainActivity)context).getWindowManager().getDefaultDisplay().getWidth() > 480;
			int paperTrayBgResId =isQHD ? R.drawable.paper_tray_bg_tab : R.drawable.paper_tray_bg;
			
	 	Bitmap paperBase = null;
    	
    	if(paperTray == null){
    		paperTray = ((BitmapDrawable)res.getDrawable(paperTrayBgResId)).getBitmap();
    	}
    	
    	// The plain base texture is needed only to bake the tiled strip, so it is loaded only
    	// while that strip has not yet been built.
    	if(paperGraph == null){
    		paperBase = ((BitmapDrawable)res.getDrawable(R.drawable.paper_base)).getBitmap();
    	}
    	
    	if(paperGraph == null){
    		paperGraph = ((BitmapDrawable)res.getDrawable(R.drawable.paper_graph)).getBitmap();
    	}
    	
    	if(paperCut == null){
    		paperCut = ((BitmapDrawable)res.getDrawable(R.drawable.paper_cut)).getBitmap();
    	}
    			
				if(paperHighlight == null){
					paperHighlight = ((BitmapDrawable)res.getDrawable(R.drawable.paper_roll_hilite)).getBitmap();
				}
    	
    	if(needle == null){
    		needle = ((BitmapDrawable)res.getDrawable(R.drawable.needle)).getBitmap();
    	}
    	
    	paperTrayWidth = paperTray.getWidth();
    	paperBaseXOffset = (int)(50 * density);
    	paperBaseYOffset = (int)(7 * density);
    	
    	needleBaseXOffset = (int)(15 * density);
    	needleBaseYOffset = (int)(8 * density);
    	needleBaseYOffsetEnd = (int)(83 * density);
    	
    	needleWidth = needle.getWidth();
    	needleHeight = needle.getHeight();
    	
    	// Worked at density 1: (83 - 8) / 2 = 37.5 px, the vertical middle of the needle's travel.
    	needleMiddleYOffset = (needleBaseYOffsetEnd - needleBaseYOffset) / 2f;
    	needleBaseYPos = needleMiddleYOffset - (needleHeight / 2f);
    	
    	// Peak heights are fractions of the half travel. At density 1 they are 11.25, 26.25 and
    	// 5.625 px.
    	graphicBottomPeak = needleMiddleYOffset * 0.3f;
    	graphicBottomPeak2 = needleMiddleYOffset * 0.7f;
    	graphicBottomPeak3 = needleMiddleYOffset * 0.15f;
    	
    	// The four strokes of a peak (down, up, down, back up) at density 1 sum to 11.25 + 37.5 +
    	// 31.875 + 5.625 = 86.25 px.
    	totalPeakLength = graphicBottomPeak + (graphicBottomPeak + graphicBottomPeak2) + (graphicBottomPeak3 + graphicBottomPeak2) + graphicBottomPeak3;
    	// 86.25d / 420d is about 0.205 s for any density. At 50 px/s that is about 10.3 px of
    	// paper at density 1.
    	totalPeakTime = needleTimeForPixels(totalPeakLength);
    	totalPeakPixelsX = paperPixelsForTime(totalPeakTime);
    	
    	drawMatrix = new Matrix();
    	tmpRect = new Rect();
    	tmpRectF = new RectF();
    	path = new Path();
    	dateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
    	
    	// Bakes a strip ten graph-tiles wide, with the base texture under the graph texture, into
    	// one bitmap. Each frame then needs fewer tile draws.
    	if(paperBase != null){
	    	int factor = 10;
	    	Bitmap tmp = Bitmap.createBitmap(paperGraph.getWidth() * factor, paperGraph.getHeight(), Bitmap.Config.ARGB_8888);
	    	
	    	Canvas tmpC = new Canvas(tmp);
	    	fillTexture(tmpC, paperBase, null, 0, paperGraph.getWidth() * factor, 0, false);
	    	fillTexture(tmpC, paperGraph, null, 0, paperGraph.getWidth() * factor, 0, false);
	    	
	    	paperGraph = tmp;
    	}
    	
    	// The view starts paused: this records pauseTime, so the painter thread draws a frozen
    	// frame until the paper is started.
    	startPaper(false);
    	
    	setLayoutParams(new RelativeLayout.LayoutParams(paperTrayWidth, paperTray.getHeight()));
    	getHolder().setSizeFromLayout();
    }
	
	/**
	 * Resets all content and timing. The following startPaper(false) records a fresh pause time,
	 * because pauseTime was just zeroed.
	 */
	public void clearEntries() {
		ticks.clear();
		hasProfileName = false;
		firstRunTime = 0;
		pauseTime = 0;
		pauseTimeOffset = 0;
		startPaper(false);
	}

	/**
	 * The live thread must be stopped first so it cannot draw while this renders; surfaceDestroyed
	 * also pauses the paper. The frame is then drawn at the frozen paper time into a tray-sized
	 * RGB_565 bitmap.
	 */
	public void getSnapshot(ImageView snapshot) {
		boolean wasPainting = doPaint;
		boolean wasRunning = isPaperRunning;
		
		if(wasPainting){
			//stop painting here
			surfaceDestroyed(getHolder());
		}
		
  	Bitmap snapshotBitmap = Bitmap.createBitmap(paperTrayWidth, paperTray.getHeight(), Bitmap.Config.RGB_565);
  	Canvas c = new Canvas(snapshotBitmap);
  	
  	onPaint(time(), c, false);
  	
  	snapshot.setImageBitmap(snapshotBitmap);
  	
  	// Restarts the painter thread and puts the paper back into the running or paused state it had
  	// before.
  	if(wasPainting){
  		surfaceCreated(getHolder());
  		startPaper(wasRunning);
  	}
	}

	/**
	 * Draws only the ink path at the current paper time onto the caller's canvas. The tray, paper
	 * and needle are left out.
	 */
	public void getSnapshot(Canvas c) {
  	onPaint(time(), c, true);
	}
	
	public boolean inDelayedStop(){
		return ppCallback != null;
	}
	
	/**
	 * A tick is accepted only while the paper runs and no delayed stop is pending. Bumping
	 * soundPlayIndex stops any playing alarm and invalidates queued alarm messages before a new
	 * warning is armed.
	 */
	public void addTick() {
		if(isPaperRunning && ppCallback == null){
			soundPlayIndex++;
			
			stopFlatline();
			
    	// The paper is running here, so pauseTime is 0 and this equals time().
    	long currentTime = System.currentTimeMillis() - pauseTimeOffset;
    	
    	addTickInternal(currentTime, true);
    	viewMain.playSound(R.raw.beat, false, false);
    	clearData(currentTime);
    	
			warningHandler.sendEmptyMessageDelayed(soundPlayIndex, WARNING_DELAY);
    }
	}

	/**
	 * reverse = true puts the entry in front as the newest. false appends it as the oldest, which
	 * addBPM uses to back-fill history.
	 */
	private void addTickInternal(long time, boolean reverse) {
		PaperPainterContentEntry e = new PaperPainterContentEntry(PaperPainterContentEntry.TYPE_PEAK, time, totalPeakTime);
		
		if(reverse) {
			ticks.add(0, e);
		}else{
			ticks.add(e);
		}
	}
	
	/**
	 * Adds a bpm number, an exercise label and a timestamp as text blocks that share one paper
	 * timestamp. This is accepted while running, or at any time in single-operation mode, and
	 * resetting soundPlayIndex cancels pending alarms.
	 */
	public void addBPM(long timestamp, int bpm, String exerciseName) {
		if(isPaperRunning || singleOperationMode){
    	stopFlatline();
    	
    	soundPlayIndex = 0;
    	
    	long currentTime = System.currentTimeMillis() - pauseTimeOffset;
    	float globalYOffset = 0;
    	
    	String date = dateTimeFormat.format(new Date(timestamp));
    	float dateLen = datePaint.measureText(date);
    	float dateLenInTime = paperTimeForPixels(dateLen);
    	float dateMarginRight = 10 * density;
    	
    	if(singleOperationMode){
    		// In single-operation mode the timestamp is moved back by the date's width plus its
    		// margin, so the text has already passed the needle. The block is also raised 4 dp.
    		currentTime -= (long)((paperTimeForPixels(dateMarginRight) + dateLenInTime) * 1000);
    		globalYOffset = -4 * density;
    		
    		// A bpm of 0 or less adds no history ticks, which also avoids dividing by zero.
    		if(bpm > 0){
    			float peaksDiffInTime = 60f / bpm;
    			
    			for(int i=0;i<6;i++){
    				// Worked with bpm 60: peaksDiffInTime is 1 s, and the six ticks land 300,
    				// 1300, 2300, 3300, 4300 and 5300 ms before currentTime.
    				addTickInternal(currentTime - ((long)(totalPeakTime + (i * peaksDiffInTime * 1000)) + 300), false);
    			}
    		}
    	}
    	
    	PaperPainterContentEntry dateE = new PaperPainterContentEntry(PaperPainterContentEntry.TYPE_TEXT, currentTime, dateLenInTime);
    	dateE.marginRight = dateMarginRight;
    	dateE.yOffset = 19 * density;
    	dateE.yOffset += globalYOffset;
    	dateE.setText(date, datePaint, true);
    	// With the later inserts, the front of the list reads bpm, label, date.
    	ticks.add(0, dateE);
    	
    	String bpmString = Integer.toString(bpm);
    	float bpmLen = bpmPaint.measureText(bpmString);
    	
    	PaperPainterContentEntry bpmE = new PaperPainterContentEntry(PaperPainterContentEntry.TYPE_TEXT, currentTime, paperTimeForPixels(bpmLen));
    	bpmE.marginLeft = 20 * density;
    	// Text is drawn with its right edge at beginX - marginRight. This margin puts the bpm's
    	// left edge at the date's left edge, aligning the two lines on the left.
    	bpmE.marginRight = dateE.marginRight + dateLen - bpmLen;
    	bpmE.yOffset = 38 * density;
    	bpmE.yOffset += globalYOffset;
    	bpmE.setText(bpmString, bpmPaint, true);
    	
    	float labelLen = labelPaint.measureText(exerciseName);
    	
    	PaperPainterContentEntry labelE = new PaperPainterContentEntry(PaperPainterContentEntry.TYPE_TEXT, currentTime, paperTimeForPixels(labelLen));
    	// This puts the label's left edge 5 dp to the right of the bpm number's right edge.
    	labelE.marginRight = bpmE.marginRight - labelLen - 5 * density;
    	labelE.setText(exerciseName, labelPaint, true);
    	// Aligns the bottom of the label with the bottom of the bpm number.
    	labelE.yOffset = 38 * density + bpmE.textHeight - labelE.textHeight;
    	labelE.yOffset += globalYOffset;
    	
  		ticks.add(0, labelE);
  		ticks.add(0, bpmE);
    	
    	clearData(currentTime);
		}
	}

	/**
	 * Adds a two-line greeting once per clear, with the shorter line centred under the longer one.
	 * It needs profilePaint and welcomePaint, which exist only when not in single-operation mode.
	 */
	public void addProfileName(String profileName, String welcomeBack) {
		if(!hasProfileName){
			hasProfileName = true;
			long currentTime = time();
			
			float welcomeRightMargin = 0, nameRightMargin = 0;
			float welcomeLeftMargin = 0, nameLeftMargin = 0;
			float welcomeTime = 0, nameTime = 0;
			
			boolean welcomeLonger = false;
			
			float profileNameLen = profilePaint.measureText(profileName);
			float profileNameTime = paperTimeForPixels(profileNameLen);
			
			float welcomeBackLen = welcomePaint.measureText(welcomeBack);
			float welcomeBackTime = paperTimeForPixels(welcomeBackLen);
			
			float timeDiff = 0;
			float leftMargin = 30 * density;
			
			if(welcomeBackLen > profileNameLen){
				welcomeLonger = true;
				
				// Half of the length difference, taken as a right margin, gives both lines the
				// same centre.
				nameRightMargin = (welcomeBackLen - profileNameLen) / 2;
				welcomeLeftMargin = leftMargin;
				
				welcomeTime = welcomeBackTime;
				nameTime = profileNameTime;
				
				timeDiff = welcomeTime + paperTimeForPixels(welcomeLeftMargin);
			}else{
				welcomeRightMargin = (profileNameLen - welcomeBackLen) / 2;
				nameLeftMargin = leftMargin;
				
				welcomeTime = welcomeBackTime;
				nameTime = profileNameTime;
				
				timeDiff = nameTime + paperTimeForPixels(nameLeftMargin);
			}
			
			// Back-dating by the longer line's time plus its 30 dp margin time places the block's
			// left edge exactly at the needle when it is added.
			currentTime -= (long)(timeDiff * 1000);
			
			// If nothing has been painted yet, the paper's start is anchored to the greeting so
			// the paper already covers it.
			if(firstRunTime == 0){
				firstRunTime = currentTime;
			}
			
			PaperPainterContentEntry welcomeE = new PaperPainterContentEntry(PaperPainterContentEntry.TYPE_TEXT, currentTime, welcomeTime);
			welcomeE.marginRight = welcomeRightMargin;
			welcomeE.marginLeft = welcomeLeftMargin;
			welcomeE.yOffset = 22 * density;
			welcomeE.setText(welcomeBack, welcomePaint, true);
			
			PaperPainterContentEntry nameE = new PaperPainterContentEntry(PaperPainterContentEntry.TYPE_TEXT, currentTime, nameTime);
			nameE.marginRight = nameRightMargin;
			nameE.marginLeft = nameLeftMargin;
			nameE.yOffset = welcomeE.yOffset + 20 * density;
			nameE.setText(profileName, profilePaint, true);
			
			if(welcomeLonger){
				ticks.add(0, nameE);
				ticks.add(0, welcomeE);
			}else{
				ticks.add(0, welcomeE);
				ticks.add(0, nameE);
			}
		}
	}
	
	/**
	 * Example: run from 0, pause at 10000, resume at 13000, so the offset is 3000. At wall time
	 * 14000 this returns 11000. While paused it returns the frozen pause moment minus the offset.
	 */
	private long time(){
  	long t = pauseTime > 0 ? pauseTime : System.currentTimeMillis();
  	t -= pauseTimeOffset;
  	
  	return t;
  }
	
	/**
	 * Paper time of the last pruning pass. 0 means no pass has run yet.
	 */
	private long lastDataClearTime;
	
	/**
	 * Prunes at most once per 5000 ms of paper time. It removes entries whose left edge, margins
	 * included, has scrolled past the tray's right edge. Entries with future timestamps are kept.
	 */
	private void clearData(long currentTime){
		if(lastDataClearTime == 0 || (currentTime - lastDataClearTime) >= 5000){
			lastDataClearTime = currentTime;
			int cnt = ticks.size();
			int baseX = needleBaseXOffset + needleWidth;
			
			PaperPainterContentEntry entry;
			
			// Walks from the oldest entry down, so removing by index leaves the unvisited indices
			// valid. The loop stops before index 0, so the newest entry is never removed.
			for(int x=cnt-1;x > 0;x--){
				entry = ticks.get(x);
				long timeDiff =  (currentTime - entry.timestamp);
				
				if(timeDiff >= 0 ){
					float beginX = baseX + paperPixelsForTime(timeDiff / 1000f);
					float endX = beginX - (paperPixelsForTime(entry.lengthTime) + entry.marginLeft + entry.marginRight);
					
					if(endX < paperTrayWidth) continue;
					
					ticks.remove(x);
				} 
			}
		}
	}
  
  /**
   * Ignored while a delayed stop is pending, so that stop cannot be cancelled or pre-empted this
   * way.
   */
  public void startPaper(boolean state){
  	if(ppCallback == null) internalStartPaper(state);
  }
  
  /**
   * Registers a stop only while running. The paper halts later, when the newest entry is a text
   * block that has fully cleared the needle.
   */
  public void stopPaperDelayed(PaperPainterCallback ppCallback) {
  	if(isPaperRunning){
  		this.ppCallback = ppCallback;
  	}
  }
  
  /**
   * Pause and resume are idempotent. Only the first stop records pauseTime, and only a resume from
   * a recorded pause adds the paused span to pauseTimeOffset.
   */
  private void internalStartPaper(boolean state){
  	isPaperRunning = state;
  	long currentTime = System.currentTimeMillis();
  	
  	if(state){
  		if(pauseTime > 0){
  				pauseTimeOffset = pauseTime > 0 ? pauseTimeOffset + (currentTime - pauseTime) : 0;
  				pauseTime = 0;
  		}
  		
  		// Raises the painter thread's priority while the paper moves and lowers it while paused.
  		if(painterThread != null) painterThread.setPriority(Thread.MAX_PRIORITY);
  	}else{
  		if(pauseTime == 0){
  			pauseTime = currentTime;
  			
  			stopFlatline();
  			
  			soundPlayIndex = 0;
  		}
  		
  		if(painterThread != null) painterThread.setPriority(Thread.NORM_PRIORITY);
  	}
  }
  
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

	/**
	 * Starts a fresh painter thread each time the surface is created. The thread runs until
	 * doPaint is cleared.
	 */
	public void surfaceCreated(SurfaceHolder holder) {		
		if(holder.getSurface() == null) return;
		
		doPaint = true;
		
		painterThread = new Thread(new Runnable() {
			public void run() {
				long nextGameTick = System.currentTimeMillis();
				long lastLoopTime;
				long lastFpsTime = 0;
				int fps = 0;
				
				while(doPaint){
					lastLoopTime = System.currentTimeMillis();
          
					// Paper time is computed like time(), but from this loop's own clock sample.
					if(isPaperRunning || pauseTime > 0){
						long t = pauseTime > 0 ? pauseTime : lastLoopTime;
						t -= pauseTimeOffset;

						onPaint(t, null, false);
					}
					
					if(((lastLoopTime - lastFpsTime) / 1000) >= 1){
						lastFpsTime = lastLoopTime;
						fps = 0;
					}else{
						fps += 1;
					}
					
					// The schedule advances 16 ms per loop from a fixed start. When a frame
					// overruns, sleepTime goes negative and the next frames run without sleeping
					// to catch up.
					nextGameTick += SKIP_TICKS;
					
					long sleepTime = nextGameTick - lastLoopTime;
					
					if(sleepTime >= 0){
						try{
							Thread.sleep(sleepTime);
						}catch (Exception e){}
					}
				}
			}
		});
		
		painterThread.start();
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		startPaper(false);
		// Clearing doPaint ends the loop after its current iteration; the thread is joined so it
		// no longer draws once this returns.
		Thread thread = painterThread;
		painterThread = null;
		doPaint = false;
		if(thread != null){
			try{
				thread.join();
			}catch (Exception e){}
		}
	}
	
	/**
	 * Starts the warning only if no warning handle is held. A positive return value is kept so
	 * stopFlatline can stop it later.
	 */
	private void playWarning(){
		if(warningSoundIdx <= 0){
			warningSoundIdx = viewMain.playSound(R.raw.warning, false, false);
		}
	}

	/**
	 * The flatline plays through playSound with a third argument of true, unlike the warning.
	 */
	private void playFlatline(){
		if(flatlineSoundIdx <= 0){
			flatlineSoundIdx = viewMain.playSound(R.raw.flatline, false, true);
		}
	}
	
	/**
	 * Stops both alarm sounds and zeroes their handles, so the next warning or flatline can start
	 * again.
	 */
	private void stopFlatline(){
		if(warningSoundIdx > 0){
			viewMain.stopSound(warningSoundIdx);
			warningSoundIdx = 0;
		}
		
		if(flatlineSoundIdx > 0){
			viewMain.stopSound(flatlineSoundIdx);
			flatlineSoundIdx = 0;
		}
	}
	
	/**
	 * Synchronized because the painter thread and the snapshot methods share path, drawMatrix and
	 * the temporary rects. A null canvas means draw to the surface; otherwise the caller's canvas
	 * is used and nothing is posted.
	 */
	private synchronized void onPaint(long currentTime, Canvas _c /*for export*/, boolean drawPathsOnly) {
		SurfaceHolder sh = null;
		
		final Canvas c;
		
		if(_c == null){
			sh = getHolder();
			c = sh.lockCanvas();
			
			// lockCanvas returns null while the surface is not ready, and the frame is then
			// skipped.
			if(c == null) return;
		}else{
			c = _c;
		}
		
		// The first painted time anchors how far the paper has unrolled.
		if(firstRunTime == 0) firstRunTime = currentTime;
		
		performPaint(c, currentTime, drawPathsOnly);
		
		if(sh != null) sh.unlockCanvasAndPost(c);
	}
	
	private void performPaint(Canvas c, long currentTime, boolean drawPathsOnly){
		float paperOffset = 0;
		
		// Example at density 1: 4 s after the first paint the paper has unrolled 200 px.
		long runDiff = currentTime - firstRunTime;
		if(runDiff > 0){
			paperOffset = paperPixelsForTime(runDiff / 1000f);
		}
		
		if(!drawPathsOnly) setPaperOffset(c, paperOffset);
		drawLineAndNeedle(c, currentTime, paperOffset, drawPathsOnly);
	}
	
	private void setPaperOffset(Canvas c, float paperOffset) {
		// Shifting by half the needle width centres the paper's leading edge on the needle.
		paperOffset += needleWidth / 2f;
		
		//Let's draw the tray
		c.drawBitmap(paperTray, 0, 0, standardPaint);
		
		//Let's draw some jagged cut
		if(paperBaseXOffset + paperOffset < paperTrayWidth){
			// The jagged cut bitmap sits at the paper's leading edge and is drawn only until that
			// edge leaves the tray.
			drawMatrix.setTranslate(paperBaseXOffset + paperOffset, paperBaseYOffset + 0.1f);
			drawMatrix.postScale(1f, 0.99f);
			
			c.drawBitmap(paperCut, drawMatrix, standardPaint);
		}
		
		//Let's draw graph texture
		fillTexture(c, paperGraph, standardPaint, 
				paperBaseXOffset, paperBaseXOffset + paperOffset, 
				paperBaseYOffset, true);
		
		//Let's draw the roll highlight on top
		c.drawBitmap(paperHighlight,  paperBaseXOffset, paperBaseYOffset, standardPaint);
	}

	/**
	 * Builds one path for all visible ink and places the needle. Entries are visited newest first,
	 * so each one lies further right than the previous. currentY tracks where the pen should be,
	 * either the end of the newest peak or the scribble over emerging text.
	 */
	private void drawLineAndNeedle(Canvas c, long currentTime, float paperOffset, boolean drawOnlyPaths) {
		path.reset();
		
		float baseDrawX;
		
		// The x where ink leaves the needle. Single-operation mode uses a fixed 10 dp inset
		// instead.
		if(singleOperationMode){
			baseDrawX = 10 * density;
		}else{
			baseDrawX = needleBaseXOffset + needleWidth - (3 * density);
		}
		
		float baseDrawY = needleBaseYOffset + needleBaseYPos + (needleHeight / 2f) + (0.3f * density);
		float currentY = 0;
		int entryIndex = 0;
		long lastPeakTime = currentTime;
		float endX;
		PaperPainterContentEntry lastEntry = null;
		boolean moveNeedleOnPrevious = false;
		
		for(PaperPainterContentEntry e: ticks){
			// Entries stamped at or after the drawn moment are skipped, for example ones that fall
			// after the frozen time while paused.
			if(e.timestamp < currentTime){
				float peakTime =  (currentTime - e.timestamp) / 1000f;
				
				if(e.type == PaperPainterContentEntry.TYPE_TEXT){
					//We add length to render from right to left. We should also add margin to compensate for padding
					float beginX = baseDrawX + paperPixelsForTime(peakTime); 
					float width = paperPixelsForTime(e.lengthTime) + e.marginLeft + e.marginRight;
					endX = beginX - width;
					
					//Let's clip ticks' text when it goes under graph needle area
					if(endX < baseDrawX){
						// Part of the text is still left of the needle, so drawing is clipped to
						// the region between the needle and the text's right end.
						c.save();
						
						tmpRectF.left = baseDrawX;
						tmpRectF.right = beginX;
						tmpRectF.top = 0;
						tmpRectF.bottom = paperTray.getHeight();
						
						c.clipRect(tmpRectF);
					}
					
					if(e.bitmap != null){
						drawMatrix.setTranslate(e.marginLeft + endX, e.yOffset);
						
						//Let's use a bit shorter bitmap
						drawMatrix.postScale(1f, 0.98f);
						
						c.drawBitmap(e.bitmap, drawMatrix, standardPaint);
					}else{
						c.drawText(e.text, e.marginLeft + endX, e.yOffset + e.textHeight, e.paint);
					}
					
					if(endX < baseDrawX){		
						c.restore();
						
						//Move needle up based on how character for text will roughly look like.
						//Only do that if next tick was drawn before and if we passed upper-left point
						if((entryIndex == 0 || moveNeedleOnPrevious || Math.random() > 0.5)){
							float currentDiff = baseDrawX - endX;
							
							// The scribble applies only while the emerged width is inside the text
							// body, excluding the margins. Outside it, the next entry is flagged
							// to scribble instead.
							if(currentDiff >= e.marginLeft && currentDiff <= width - e.marginRight){
								float maxPointEveryXPixels = 3 * density;
								// This makes a sawtooth every 3 dp. At density 1 an emerged width
								// of 7.5 px gives 7.5 % 3 = 1.5 and a factor of 0.5, so the pen
								// sits halfway between 4 px below the text top and the text
								// bottom.
								float currentPoint = currentDiff % maxPointEveryXPixels;
								float currentYFactor = (currentPoint > 0) ? (currentPoint / maxPointEveryXPixels) : 0;
								
								float minPoint = e.yOffset + 4 * density;
								float maxPoint = e.yOffset + e.textHeight;
								
								currentY = minPoint + (maxPoint - minPoint) * currentYFactor;
								
								moveNeedleOnPrevious = false;
							}else{
								moveNeedleOnPrevious = true;
							}
						}
					}else if(entryIndex == 0 && ppCallback != null){
						stopDelayedHandler.sendEmptyMessage(0);
					}
				}else{
					// The left end of a peak is its start position minus the paper width it
					// covered while being traced.
					endX = baseDrawX + paperPixelsForTime(peakTime) - totalPeakPixelsX;
				}
				
				float drawState;
				
				// A peak younger than its trace time is drawn in part, in proportion to its age.
				// Older entries fully off the tray's right edge are culled without drawing or
				// connecting.
				if(totalPeakTime >= peakTime){
					//The peak is still being drawn
					drawState = peakTime / totalPeakTime;
				}else{
					//We draw some path ONLY for actually visible (on screen) elements
					if(endX >= paperTrayWidth){ entryIndex++; continue;}
					
					drawState = 1;
					
					if(entryIndex == 0){
						//If we need it, let's draw an extension of the last peak. "Needle" entryIndex is 0
						if(endX > baseDrawX){
							path.moveTo(endX, baseDrawY);
							path.lineTo(baseDrawX, baseDrawY);
						}
					}else if(lastPeakTime > 0){
						//If we have a previous peak and it's earlier in time than this one...
						//Let's draw a line based on time passed
						double diff = 0;
						
						//Let's make sure we don't need to make flat line because of text added
						if(lastEntry != null && (e.type == PaperPainterContentEntry.TYPE_TEXT || (lastEntry.type == PaperPainterContentEntry.TYPE_TEXT))){
							// When text is involved, diff is the gap between one entry's timestamp
							// plus its lengthTime and the other's timestamp. Overlap is forced to
							// 1, so no connector is drawn.
							if(((double)lastEntry.timestamp + lastEntry.lengthTime) < e.timestamp){
								diff = e.timestamp - ((double)lastEntry.timestamp + lastEntry.lengthTime);
							}else if(((double)e.timestamp + e.lengthTime) < lastEntry.timestamp){
								diff = lastEntry.timestamp - ((double)e.timestamp + e.lengthTime);
							}else{
								//We have overlap of some sort. Time to do something to prevent that
								diff = 1;
							}
						}
						
						// A connector is drawn when no text is involved or the gap exceeds 50. It
						// runs from this entry's left end to the newer entry's position.
						if(diff == 0 || diff > 50){
							//Let's draw the flat line between this and the previous entry
							path.moveTo(endX, baseDrawY);
							path.lineTo(paperPixelsForTime((currentTime - lastPeakTime) / 1000f)
									+ baseDrawX
									, baseDrawY);
						}
					}
				}
				
				lastPeakTime = e.timestamp;
				lastEntry = e;
				
				if(e.type == PaperPainterContentEntry.TYPE_PEAK){
					float y = drawPeak(path, paperPixelsForTime(peakTime) + baseDrawX, drawState, baseDrawY);
					
					// Only the newest peak drives the needle height.
					if(entryIndex == 0) currentY = y;
				}
				
				entryIndex++;
			}
		}
		
		//And let's draw flat line from what was our most RIGHT peak
		if(!singleOperationMode){
			// Trailing baseline from the oldest drawn entry out to the paper's leading edge,
			// capped at the tray width.
			float endLineBegin = baseDrawX + paperPixelsForTime((currentTime - lastPeakTime) / 1000f); 
			if(endLineBegin < paperTrayWidth){
				float endLineEnd = (baseDrawX + paperOffset < paperTrayWidth) ? (baseDrawX + paperOffset) : paperTrayWidth;
				
				path.moveTo(endLineBegin, baseDrawY);
				path.lineTo(endLineEnd, baseDrawY);
			}
		}
		
		c.drawPath(path, linePaint);
		
		if(!drawOnlyPaths){
			// A positive currentY lifts the needle so its lower tip meets the pen point. Otherwise
			// the needle stays in its rest position.
			setNeedleOffset(c, (currentY > 0) ? (currentY - (needleHeight + 1.5f * density)) : needleBaseYPos);
		}
	}

	/**
	 * Traces up to four strokes: down by peak 1, up by peaks 1 and 2, down by peaks 2 and 3, and
	 * up by peak 3 back to the baseline. drawState cuts the trace short, and the return value is
	 * the pen's y at the cut. Example at density 1 with state 0.5: 43.125 px remain, the first
	 * stroke uses 11.25, and the second stops 31.875 px in at baseline - 20.625.
	 */
	private float drawPeak(Path path, float xOffset, float drawState, float baseDrawY){
		path.moveTo(xOffset, baseDrawY);
		
		float remainingLength = totalPeakLength * drawState;
		float drawPeakPointAt = graphicBottomPeak;
		float drawLen;
		
		if(remainingLength > graphicBottomPeak){
			remainingLength -= graphicBottomPeak;
		}else{
			drawPeakPointAt = remainingLength;
			remainingLength = 0;
		}
		
		//drawLen holds the length of the peak drawn so far
		drawLen = drawPeakPointAt;
		addPeakPoint(path, xOffset, baseDrawY + drawPeakPointAt, drawLen);
		
		// The trace is cut inside the first stroke, so the pen stops there.
		if(remainingLength == 0) return baseDrawY + drawPeakPointAt;
		
		drawPeakPointAt = graphicBottomPeak + graphicBottomPeak2;
		
		if(remainingLength > drawPeakPointAt){
			remainingLength -= drawPeakPointAt;
		}else{
			drawPeakPointAt = remainingLength;
			remainingLength = 0;
		}
		
		drawLen += drawPeakPointAt;
		addPeakPoint(path, xOffset, baseDrawY + (graphicBottomPeak - drawPeakPointAt), drawLen);
		
		if(remainingLength == 0) return baseDrawY + (graphicBottomPeak - drawPeakPointAt);
		
		drawPeakPointAt = graphicBottomPeak2 + graphicBottomPeak3;
		
		if(remainingLength > drawPeakPointAt){
			remainingLength -= drawPeakPointAt;
		}else{
			drawPeakPointAt = remainingLength;
			remainingLength = 0;
		}
		
		drawLen += drawPeakPointAt;
		addPeakPoint(path, xOffset, baseDrawY - (graphicBottomPeak2 - drawPeakPointAt), drawLen);
		
		if(remainingLength == 0) return baseDrawY - (graphicBottomPeak2 - drawPeakPointAt);
		
		// At drawState 1 the remaining length equals peak 3, so this final point returns to the
		// baseline.
		addPeakPoint(path, xOffset, baseDrawY - remainingLength + graphicBottomPeak3, drawLen + remainingLength);
		
		return baseDrawY - remainingLength + graphicBottomPeak3;
	}
	
	/**
	 * Turns the length traced so far into the paper drift during that time. At density 1, 86.25 px
	 * of trace gives about 10.3 px leftward.
	 */
	private void addPeakPoint(Path path, float xOffset, float peakPoint, float diff) {
		float x = paperPixelsForTime(needleTimeForPixels(diff));
		path.lineTo(xOffset - x, peakPoint);
	}
	
	private float needleTimeForPixels(float pixels){
		return pixels / (NEEDLE_SPEED * density);
	}
	
	private float paperPixelsForTime(float time){
		return (PAPER_SPEED * density) * time;
	}

	private float paperTimeForPixels(float pixels) {
		return pixels / (PAPER_SPEED * density);
	}
	
	private void setNeedleOffset(Canvas c, float needlePosResult){		
		float y = needleBaseYOffset + needlePosResult;
		// Clamps the needle so its bottom never goes past the end of its travel.
		if(y + needleHeight > needleBaseYOffsetEnd) y = needleBaseYOffsetEnd - needleHeight;
		c.drawBitmap(needle, needleBaseXOffset, y, standardPaint);
	}
	
	/**
	 * Fills from xFromOffset to xToOffset with whole tiles laid leftward from xToOffset. The
	 * leftmost remainder tile is cropped. Tiles lying entirely past the tray's right edge are
	 * skipped. The last argument adds a 0.99 vertical scale and crops by clipping instead of by
	 * source rect.
	 */
	private void fillTexture(Canvas c, Bitmap texture, Paint p, float xFromOffset, float xToOffset, float yOffset, boolean doFlip){
		float req = xToOffset - xFromOffset;
		if(req <= 0) return;
		
		final int paperWidth = texture.getWidth();
		// Example: a span of 250 with 100-wide tiles gives 3 tiles. Two full tiles end at
		// xToOffset, and the last covers the remaining 50 starting at xFromOffset.
		final int repeatTextureCount = (int)Math.ceil(req / paperWidth);
		
		int skip = 0;
		// Tile x covers xToOffset - (x+1)·width to xToOffset - x·width. Every index below skip
		// therefore starts at or beyond the tray width.
		if(xToOffset - paperTrayWidth > 0){
			skip = (int)((xToOffset - paperTrayWidth) / paperWidth);
		}
		
		for(int x=skip;x<repeatTextureCount;x++){
			if(x == repeatTextureCount - 1){
				float bmSubset = (float)Math.ceil(req - ((repeatTextureCount - 1) * paperWidth));
				if(doFlip){
					c.save();
					c.clipRect(xFromOffset, yOffset, xFromOffset + bmSubset, yOffset + texture.getHeight());
					drawMatrix.setTranslate(xToOffset - ((x + 1) * paperWidth), yOffset);
					drawMatrix.postScale(1f, 0.99f);
					
					c.drawBitmap(texture, drawMatrix, p);
					
					c.restore();
				}else{
					// The source rect takes the rightmost bmSubset columns of the texture, so the
					// cropped tile joins the full tile to its right.
					int bmLeft = (int)Math.ceil(paperWidth - bmSubset);
					
					tmpRect.left = bmLeft;
					tmpRect.right = paperWidth;
					tmpRect.bottom = texture.getHeight();
					
					tmpRectF.left = xFromOffset;
					tmpRectF.top = yOffset;
					tmpRectF.right = xFromOffset + bmSubset;
					tmpRectF.bottom = yOffset + texture.getHeight();
					
					c.drawBitmap(texture, tmpRect, tmpRectF, p);
				}
			}else{
				drawMatrix.setTranslate(xToOffset - ((x + 1) * paperWidth), yOffset);
				if(doFlip) drawMatrix.postScale(1f, 0.99f);
				c.drawBitmap(texture, drawMatrix, p);
			}
		}
	}
}
