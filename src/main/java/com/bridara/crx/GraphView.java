package com.bridara.crx;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.VelocityTracker;
import android.view.View;
import android.view.WindowManager;

import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * ECG plot surface: shows the live recording (RECORD mode) or the whole recording as a scrollable
 * static plot (STATIC mode).
 *
 * Zooming:
 *   speedIndex - 1..4
 *   gainIndex  - 4..6 (tables are indexed from 3)
 *
 * Pinch (zoom gesture for touch screen), evaluated when the second finger goes up:
 * 1. Speed (horizontal):
 *      fingers apart    - speedIndex down
 *      fingers together - speedIndex up
 * 2. Amplitude (vertical):
 *      fingers apart    - gainIndex down
 *      fingers together - gainIndex up
 */
@SuppressLint("WrongCall")
public final class GraphView extends SurfaceView
  implements SurfaceHolder.Callback, View.OnClickListener, View.OnTouchListener
{
  private GraphThread          graphThread  = null;       //: Thread to draw the plot

  private FlingTask            flingTask    = null;       //: Flinger started by zoom, resize or finger up
  private static SurfaceHolder sfhHolder;                 //: Holder assigned by the drawing thread and used in drawFrame()
  
  private static boolean       heartRateValid;            //: a new average RR is ready
  private static boolean       initialBeats;              //: We are waiting for initial 2 or 4 beats
  private static int           averageRr;                 //: milliseconds: average of 2, 4 or 8 RRs
  private static int           beatCount;                 //: beats accumulated for formula
  private static int           rrSum;                     //: RR accumulated for formula
  private static long          lastRr          = 0;       //: RR value reported at the last beat
  private static int           heartRate;
  private static long          lastBeatMillis  = 0;       //: uptime of the last beat
  private static boolean       beatBlink       = false;   //: visual blink flag
  private static boolean       heartBeatSound;            //: beep sound enabled
  static LeadConfig.LeadScheme leadScheme;                //: current lead display scheme
  private static String        warningText;               //: noise warning to show in corner
  private static int           demoIndex;                 //: demo data index
  
  private static MonitorActivity activity;
  private static String          patientName; 
  private static String          sessionLabel;            //: date and time of the recording

  private static boolean resizePending; //: restart static rendering on the next onSizeChanged()
  
  final static DisplayScales.DisplayOptions displayOptions = new DisplayScales.DisplayOptions();
  private static boolean lastFilter50    = true; 
  private static boolean lastFilter60    = false;
  private static boolean lastBaseline    = false;
  private static boolean lastNoRc        = false;
  private static boolean lastNoSin       = false;
  private static boolean lastNoSpline    = false;
  
  private static long  sampleCount   = 0;          //: counter of processed samples
  private static int   delaySamples  = 0;          //: count of samples of the filter delay
  private static boolean dataLoaded  = false;      //: the recording is already interpreted for the static plot

  public static boolean demoMode  = false;         //: demo mode: data from resource instead of the device
  private static boolean demoLoaded = false;       //: demo data is loaded into demoData
  private static String  demoWarning = null;
  private static final short[][]  demoData  = new short[12][];  //: demo data loaded from raw resource
   
  enum DisplayMode {
    NONE,       //: nothing rendered yet
    STATIC,     //: static - scroll offset figured out by touch or fling
    RECORD      //: record - live plot
  }
  static DisplayMode displayMode = DisplayMode.NONE;

  private static  final Object        drawLock       = new Object();
  private static  final CollectThread collectThread  = new CollectThread();
  private static  final DemoThread    demoThread     = new DemoThread();
  
  private static Bitmap  recordBitmap     = null;  //: Bitmap for 'realtime' mode.  One page size
  private static Canvas  recordCanvas     = null;  //: canvas drawing into recordBitmap
  private static Bitmap  staticBitmap     = null;  //: Bitmap for grid, filled with background only once
  private static Bitmap  scrollBitmap     = null;  //: Bitmap for static mode.  Created by renderStaticBitmap()
  private static final Rect srcRect               = new Rect();
  private static final Rect dstRect               = new Rect();

  private static final int  colorBlack            = Color.rgb(0,   0,   0);
  private static final int  colorAmber            = Color.rgb(255, 204, 68);
  private static final int  colorNavy             = Color.rgb(0,   17,  34); 
  private static final int  colorSkyBlue          = Color.rgb(51,  181, 229);
  private static final int  colorPaleBlue         = Color.rgb(102, 181, 229);
  private static final int  colorSteelBlue        = Color.rgb(51,  181, 229);
  private static final int  colorRed              = Color.rgb(255, 68,  0);
  private static final int  colorOrange           = Color.rgb(255, 153, 0);
  
  private static final Paint fillPaint            = new Paint(Paint.ANTI_ALIAS_FLAG);
  private static final Paint tracePaint           = new Paint(Paint.ANTI_ALIAS_FLAG);
  private static final Paint backgroundPaint      = new Paint();
  private static final Paint gridPaint            = new Paint(Paint.ANTI_ALIAS_FLAG);
  private static final DashPathEffect dashEffect  = new DashPathEffect (new float[] {2,2,2,2}, 0);
  private static final Paint calibrationPaint     = new Paint(Paint.ANTI_ALIAS_FLAG);
  private static final Paint labelPaint           = new Paint(Paint.ANTI_ALIAS_FLAG);
  private static final Paint sessionPaint         = new Paint(Paint.ANTI_ALIAS_FLAG);
  private static final Paint heartRatePaint       = new Paint(Paint.ANTI_ALIAS_FLAG);
  private static final Paint warningPaint         = new Paint(Paint.ANTI_ALIAS_FLAG);
  private static final Paint demoPaint            = new Paint(Paint.ANTI_ALIAS_FLAG);

  ///////////////////////////////////////////////////////////////////////////////////////////////
  //                               Cached values for different scales                          //
  ///////////////////////////////////////////////////////////////////////////////////////////////
  
  private static int    viewWidth    = 0;    //: view width in pixels
  private static int    viewHeight   = 0;    //: view height in pixels
  private static float  pixelsPerUnit = 0;   //: grid cell dimension, main scale unit

  private static float  halfUnit     = 0;    //: half of pixelsPerUnit
  private static float  thirdUnit    = 0;    //: third part of pixelsPerUnit
  private static float  quarterUnit  = 0;    //: 1/4 of pixelsPerUnit
  private static float  fifthUnit    = 0;    //: 1/5 of pixelsPerUnit
  private static float  sixthUnit    = 0;    //: 1/6 of pixelsPerUnit
  private static float  sampleStepX  = 0;    //: X distance between drawn samples
  private static int    drawnWidth   = 0;    //: width of the static plot in pixels
  
  private static float  calibrationTopY   = 0;  //: Y coordinate of the base line of the calibration pulse
  private static float  calibrationStepY  = 0;  //: Y coordinate of the top of the calibration pulse
  private static float  calibrationHighY  = 0;  //: Y coordinate of horizontal line of the speed bar
  private static float  calibrationLowY   = 0;  //: Y coordinate of the ends of the speed bar
  
  private static float  labelRowY     = 0;   //: Y coordinate of label for speed and gain
  private static float  heartRateRowY = 0;   //: Y coordinate of the heart rate
  private static float  warningRowY   = 0;   //: Y coordinate of the warning text

  private static final ToneGenerator beepTone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);

  /** Grid rows of the lead base lines, indexed by lead count */
  private static final int[][] leadRowTable = {
    {0},
    {7},
    {7},
    {3,7,11},
    {3,7,11},
    {3,7,11},
    {2,4,6,    9,11,13},
    {2,4,6,    9,11,13},
    {2,4,6,    9,11,13},
    {2,4,6,    9,11,13},
    {2,4,6,    9,11,13},
    {2,4,6,    9,11,13},
    {2,3,4,5,6,7, 9,10,11,12,13,14}
  };
  private static int[] leadRowSlots = {0,0,0, 0,0,0, 0,0,0, 0,0,0};
  
  /** cached Y coordinates of lead labels */
  private static final float[] labelY = {0,0,0, 0,0,0, 0,0,0, 0,0,0}; 
  
  /** cached Y coordinates of lead base lines */
  private static final float[] leadBaseY = {0,0,0, 0,0,0, 0,0,0, 0,0,0};

  private static final String leadNameLabels[] = new String[12];

  private static boolean viewInitialized  = false;
  
  private static volatile VelocityTracker   velocityTracker  = null;  //: finger speed tracker  
  private static float pinchOffset    = 0;    //: touch x-position minus scroll offset at the moment of touch down
  private static boolean tapCandidate = true; //: candidate for tap recognition - no movement nor pinch
  private static boolean flinging     = false;//: fling in flight
  private static float pinchStartDx   = 0;    //: X pinch size - start
  private static float pinchStartDy   = 0;    //: Y pinch size - start
  private static float touchDownX     = 0;    //: X of the touch down
  private static float touchDownY     = 0;    //: Y of the touch down
  private static float scrollOffset   = 0;    //: X scroll offset of the static plot
  private static int   activePointerId = MotionEvent.INVALID_POINTER_ID;  //: active finger

  private static final AtomicBoolean redrawNeeded = new AtomicBoolean(true);  //: static plot must be drawn again
  
  private enum ZoomGesture {
    NONE,       //: movement is too short
    UP_SPEED,   //: fingers moved apart horizontally
    DOWN_SPEED, //: fingers moved together horizontally
    UP_AMP,     //: fingers moved apart vertically
    DOWN_AMP    //: fingers moved together vertically
  }
  
  ///////////////////////////////////////////////////////////////////////////////////////////////
  //                               Data variables for live drawing                             //
  ///////////////////////////////////////////////////////////////////////////////////////////////
   
  private static final int[][] sampleBuffer = new int[12][1300];   //: channel index, sample index
  private static  int writeIndex   = 0;          //: index in channels buffers
  
  private static  int  segmentStartX    = 0;    //: left-most X coordinate of the latest drawn segment
  private static  int  segmentEndX      = 0;    //: right-most X coordinate of the latest drawn segment
  
  /** Samples passed to the DSP. */
  private static final int channelValues[] = new int[8]; 
                        
  /** Filtered lead values from the DSP. */
  private static final int channelDeltas[] = new int[12];
  private static int       statusFlags = 0;
  private static int       lastNoiseCode = 0;                   //: lastly reported noise status (for duplicate suppression)
  private static final int noiseCodes[]  = new int[8];          //: Filter noise status
  private static final char lastNoiseText[] = new char[80];
  private static final char noiseText[]     = new char[80];
  
  ///////////////////////////////////////////////////////////////////////////////////////////////
  
  /**
   * Common part of the constructors.
   */
  private void initView() {
    getHolder().addCallback(this);
    setFocusable(true);
    
    patientName    = CardiaxActivity.patientRecord.getName();
    sessionLabel   = CardiaxActivity.recordStore.getDateTimeText();
    
    resetScrollState();

    setOnTouchListener(this);
    setOnClickListener(this);

    displayOptions.lowcutDsp1 = false;
    displayOptions.lowcutDsp2 = false;
    displayOptions.filter35Hz = false;     // 35Hz
    displayOptions.dynFilter = true;      // Dyn
    displayOptions.cmrrFilter = false;
    displayOptions.pitterFilter = false;
    displayOptions.extrasystoleFilter = false;
    displayOptions.recordingSeconds = CardiaxActivity.recordStore.seconds;
    
    resetHeartRate();

    warningText = null;
    lastNoiseCode = 0;
    
    // One-time setup shared by all instances, because the paints, the DSP buffers and the threads
    // are static.
    if (!viewInitialized) {
      displayMode  = DisplayMode.NONE;
      DspNative.DspAlloc(8, 0);
      DspNative.channelTable = DspNative.GetChnPtr();
      setLeads(LeadConfig.LeadScheme._ALL12);
      
      fillPaint.setStyle(Paint.Style.FILL);
      fillPaint.setStrokeWidth(1);
      fillPaint.setColor(colorBlack);
      
      tracePaint.setStyle(Paint.Style.STROKE);
      tracePaint.setStrokeWidth(2);
      tracePaint.setColor(colorAmber);
      
      backgroundPaint.setStyle(Paint.Style.FILL);
      backgroundPaint.setStrokeWidth(1);
      backgroundPaint.setColor(colorNavy);

      gridPaint.setStyle(Paint.Style.STROKE);
      gridPaint.setStrokeWidth(1);
      gridPaint.setColor(colorSkyBlue);
      gridPaint.setPathEffect(dashEffect);
      
      calibrationPaint.setStyle(Paint.Style.STROKE);
      calibrationPaint.setStrokeWidth(2);
      calibrationPaint.setColor(colorPaleBlue);
      
      labelPaint.setStyle(Paint.Style.FILL_AND_STROKE);
      labelPaint.setStrokeWidth(1);
      labelPaint.setColor(colorSteelBlue);
      
      sessionPaint.setStyle(Paint.Style.FILL_AND_STROKE);
      sessionPaint.setStrokeWidth(1);
      sessionPaint.setColor(colorSteelBlue);
      sessionPaint.setTextAlign(Paint.Align.RIGHT);
     
      heartRatePaint.setStyle(Paint.Style.FILL_AND_STROKE);
      heartRatePaint.setStrokeWidth(1);
      heartRatePaint.setColor(colorSteelBlue);
      heartRatePaint.setTextAlign(Paint.Align.RIGHT);

      warningPaint.setStyle(Paint.Style.FILL_AND_STROKE);
      warningPaint.setStrokeWidth(1);
      warningPaint.setColor(colorRed);
      warningPaint.setTextAlign(Paint.Align.RIGHT);

      demoPaint.setStyle(Paint.Style.STROKE);
      demoPaint.setStrokeWidth(2);
      demoPaint.setColor(colorOrange);
      demoPaint.setTextAlign(Paint.Align.CENTER);
      
      loadDemoData();
      
      viewInitialized = true;
    }
    
    recomputeScale();
    
    // startRecording calls loadDemoData again before the demo starts.
    demoMode = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("demo_mode", true);

    applyKeepScreenOn();
    
    resetDisplay();
    
    // Each thread is started once; begin and halt switch it on and off later.
    if (demoMode) { 
      if (!demoThread.isAlive()) demoThread.start();
    } else {
      if (!collectThread.isAlive()) collectThread.start();
    }
  }
  
  /**
   * Turns off screen timeout lock depending on options.
   */
  private void applyKeepScreenOn() {
    if (PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("keep_screen_on", false)) {
      activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
  }

  /**
   * Pushes all display parameters and filter settings into the DSP.
   */
  private static void resetDisplay() {
    pushDspParams();
    applyFilters(true);
    dataLoaded = false;
  }

  /**
   * Pushes all display parameters to the DSP.
   */
  private static void pushDspParams() {
    DspNative.DspSetAllParams(
      displayOptions.lowcutDsp1, 
      displayOptions.lowcutDsp2, 
      displayOptions.cmrrFilter, 
      displayOptions.pitterFilter, 
      displayOptions.extrasystoleFilter, 
      displayOptions.pinFilter, 
      displayOptions.recordingSeconds, 
      displayOptions.speedIndex);
  }

  /**
   * Loads demo data from a resource file and keeps a copy of the channels for demo mode.
   */
  private static void loadDemoData() {
    // The demo data is loaded only once.
    if (!demoLoaded && demoMode) {
      demoWarning = activity.getString(R.string.warning_demo_mode);
      try {
        Recording reading = new Recording();
        InputStream is = activity.getResources().openRawResource(R.raw.demo);
        reading.readStream(is, false);
        is.close();
      } catch (Exception e) {
        e.printStackTrace();
      } 
      for (int ch = 0; ch < 12; ch ++) {
        // Each channel is cloned, so the demo keeps its own samples apart from the DSP channel
        // table.
        demoData[ch] = DspNative.channelTable[ch].clone();
      }
      demoLoaded = true;
    }
  }

  /**
   * Resets all scrolling-related variables.
   */
  private static void resetScrollState() {
    pinchOffset = 0;
    scrollOffset = 0;
    pinchStartDy = 0; pinchStartDx = 0; touchDownY = 0; touchDownX = 0;
    tapCandidate = true;
    flinging = false;
    activePointerId = MotionEvent.INVALID_POINTER_ID;
    if (velocityTracker == null) velocityTracker = VelocityTracker.obtain();
  }
  
  /**
   * Computes various derivative constants of the display projection. Needed on initializing, zooming, 
   * and size change.
   */
  private static void recomputeScale() {
    halfUnit         = pixelsPerUnit / 2f;
    thirdUnit        = pixelsPerUnit / 3f;
    quarterUnit      = pixelsPerUnit / 4f;
    fifthUnit        = pixelsPerUnit / 5f;
    sixthUnit        = pixelsPerUnit / 6f;
    // 25 drawn samples per grid unit.
    sampleStepX      = pixelsPerUnit / 25f;  
    
    calibrationTopY  = pixelsPerUnit * 8f;
    // gainValues starts at gainIndex 3. The calibration pulse rises that many units above its base
    // line at 8 units.
    calibrationStepY = (8f - DisplayScales.gainValues[displayOptions.gainIndex - 3]) * pixelsPerUnit;
    // The speed bar is a tenth of a unit high near the bottom of the 15 rows.
    calibrationHighY = 14.9f * pixelsPerUnit;
    calibrationLowY  = 14.8f * pixelsPerUnit;
    
    labelRowY = pixelsPerUnit * 15f - quarterUnit; 
    heartRateRowY = pixelsPerUnit * 15f - pixelsPerUnit / 8; 
    warningRowY = pixelsPerUnit + halfUnit; 

    // The integer math inside the parentheses truncates before scaling. Example: seconds 16 and
    // speedIndex 2 give 16*400/4/10 = 160 units, so the width is 160*pixelsPerUnit + 1 px. Each
    // step down in speed doubles it.
    drawnWidth = (int) (pixelsPerUnit
        * (CardiaxActivity.recordStore.seconds * 400 / (1<<displayOptions.speedIndex) / 10)) + 1;
    
    for(int i = 0; i < LeadConfig.leadCount; i ++) {
      leadBaseY[i]  = pixelsPerUnit * leadRowSlots[i];
      labelY[i]       = leadBaseY[i] - halfUnit;
      leadNameLabels[i] = LeadConfig.leadLabel(i);
    }
  }
  
  ///////////////////////////////////////////////////////////////////////////////////////////////
  //                          Pinch & Zoom gesture support methods                             //
  ///////////////////////////////////////////////////////////////////////////////////////////////

  private void zoomAmpIn() {      // more amplitude
    // gainIndex stays in 4..6. Each step doubles or halves the trace height through the shift in
    // appendSample.
    if(displayOptions.gainIndex > 4) {
      displayOptions.gainIndex--;
      recomputeScale(); 
      if(displayMode == DisplayMode.RECORD) restoreRecordBuffer();
      else {
        startStaticRender();
        redrawNeeded.set(true);
      }
    }
  }

  private void zoomAmpOut() {     // less amplitude
    if(displayOptions.gainIndex < 6) {
      displayOptions.gainIndex++;
      recomputeScale(); 
      if(displayMode == DisplayMode.RECORD) restoreRecordBuffer();
      else {
        startStaticRender();
        redrawNeeded.set(true);
      }
    }
  }

  private void zoomSpeedOut() {
    // speedIndex stays in 1..4. speedLabels is indexed by it directly, while gainLabels is indexed
    // by gainIndex - 3.
    if(displayOptions.speedIndex > 1) {
      displayOptions.speedIndex--;
      recomputeScale();
      pushDspParams();
      if(displayMode == DisplayMode.RECORD) restoreRecordBuffer();
      else {
        // A step down in speed doubles drawnWidth. The bitmap X under the view center, viewWidth/2
        // - scrollOffset, doubles too, and solving for the new offset gives 2*scrollOffset -
        // viewWidth/2. Example: with viewWidth 1000 and offset -1000, the center moves from 1500
        // to 3000 and the offset becomes -2500.
        scrollOffset = scrollOffset * 2 - viewWidth / 2;  // keep the static image center
        startStaticRender();
        redrawNeeded.set(true);
        // A fling with speed 0 only pulls the offset back inside the new borders.
        startFling(0);
      }
    }
  }

  private void zoomSpeedIn() {
    if(displayOptions.speedIndex < 4) {
      displayOptions.speedIndex++;
      recomputeScale(); 
      pushDspParams();
      if(displayMode == DisplayMode.RECORD) restoreRecordBuffer();
      else {
        // Halving the plot halves the center position, giving offset/2 + viewWidth/4. Example:
        // viewWidth 1000 and offset -2500 give -1000, the inverse of zoomSpeedOut.
        scrollOffset = scrollOffset / 2 + viewWidth / 4;  // keep the static image center
        startStaticRender();
        redrawNeeded.set(true);
        startFling(0);
      }
    }
  }
  
  ///////////////////////////////////////////////////////////////////////////////////////////////
  //                             Static Bitmap preparation and drawing                         //
  ///////////////////////////////////////////////////////////////////////////////////////////////
    
  /**
   * Draws background with grid into #staticBitmap.
   */
  private static void buildGrid() {
    synchronized (drawLock) {
      staticBitmap =
        Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.RGB_565);
      staticBitmap.eraseColor(colorNavy);
      Canvas bitmapCanvas = new Canvas(staticBitmap); 
      for (float x = 0; x < viewWidth; x += pixelsPerUnit) {
        bitmapCanvas.drawLine(x, 0, x, viewHeight, gridPaint);
      }
      for (float y = 0; y < viewHeight; y += pixelsPerUnit) {
        bitmapCanvas.drawLine(0, y, viewWidth, y, gridPaint);
      }
    }
  }

  /**
   * Renders the static plot in background while a progress dialog is shown.
   */
  private static void startStaticRender() {
    // NONE makes the graph thread show only the grid and makes drag scrolling do nothing until
    // rendering ends.
    displayMode = DisplayMode.NONE;  // no static display while rendering
    redrawNeeded.set(true);
    try {
      // AsyncTask runs onPreExecute and onPostExecute on the UI thread, so this must be started
      // from the UI thread, which also owns the dialog.
      class RenderTask extends AsyncTask<Integer,Integer,Object> {
        private final ProgressDialog dialog = new ProgressDialog(activity);

        protected Object render(Integer... params) 
        {
          renderStaticBitmap();
          return null; 
        }
        @Override protected Object doInBackground(Integer... params) {
          return render(params);
        }
        @Override protected void onPostExecute(Object result) 
        {
          super.onPostExecute(result);
          // The mode returns to STATIC only after the bitmap is complete.
          displayMode = DisplayMode.STATIC;  // enable display after rendering has completed
          redrawNeeded.set(true);
          dialog.dismiss();
        }
        /** before the long op starts */
        @Override
        protected void onPreExecute() {
          super.onPreExecute();
          dialog.setMessage(activity.getString(R.string.please_wait));
          dialog.show();
        }
      }
      new RenderTask().execute(null, null, null);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * The Async body for static plot rendering 
   */
  private static void renderStaticBitmap() 
  {
    recomputeScale();
     
    int       bitmapWidth = drawnWidth;
      
    int[]     prevData    = new int[12];
    int[]     nextData    = new int[12];

    // drawLock stays held for the whole replay, so a drawFrame call from any thread waits until
    // the bitmap is complete.
    synchronized (drawLock) {
      if (scrollBitmap != null) scrollBitmap.recycle();
      scrollBitmap = null;
      scrollBitmap =
        Bitmap.createBitmap(bitmapWidth, viewHeight, Bitmap.Config.RGB_565);
      scrollBitmap.eraseColor(colorNavy);
      Canvas bitmapCanvas = new Canvas(scrollBitmap);
      for (float x = 0; x < bitmapWidth; x += pixelsPerUnit) {
        bitmapCanvas.drawLine(x, 0, x, viewHeight, gridPaint);
      }
      for (float y = 0; y < viewHeight; y += pixelsPerUnit) {
        bitmapCanvas.drawLine(0, y, bitmapWidth, y, gridPaint);
      }
      displayOptions.recordingSeconds = CardiaxActivity.recordStore.seconds;
        
      // The interpretation runs once per recording. resetDisplay, startPlayback and startRecording
      // clear dataLoaded to force a new run.
      if (!dataLoaded) {
        activity.interpretResult = 
          DspNative.InterpretRun( 
            2, 
            true,
            DspNative.languageIndex(),
            CardiaxActivity.recordStore.sampleRate, 
            CardiaxActivity.recordStore.sampleRate * CardiaxActivity.recordStore.seconds,
            CardiaxActivity.patientRecord.sexCode(),
            CardiaxActivity.patientRecord.ageInYears(null),
            false);
        dataLoaded = true;
          
        int meanRR = DspNative.RRGet();
        if (meanRR > 0) {
          // Beats per minute from the mean RR, rounded to nearest; 0 when the DSP reports no mean
          // RR.
          heartRate = (60000 + meanRR / 2) / meanRR;
        } else {
          heartRate = 0;
        }
        // The DSP is reset and the display parameters are pushed again before the replay below.
        DspNative.DspReset(true);
        pushDspParams();
      }

      demoIndex = 0;
      statusFlags = 0;
      float x = 0;
      int sampleIndex = 0;
      // The loop stops at the right edge of the bitmap, or when ReplayNext sets flag 0x1000, which
      // ends the data here.
      while (x < bitmapWidth - 2 && 0 == (statusFlags & 0x1000)) {   // until end of data
        // Fills channelValues from channelTable, starting from demoIndex 0 set above.
        feedDemoSample(DspNative.channelTable);
          
        statusFlags = DspNative.ReplayNext(channelValues, channelDeltas);
          
        // Flag 8 marks a point to draw. Other samples only advance the replay.
        if (0 != (statusFlags & 8)) {   // a sample to draw is ready
          for(int i = 0; i < LeadConfig.leadCount; i ++) {
            // Same projection as appendSample, so the static plot matches the live one at equal
            // gain.
            nextData[i] = (int) (leadBaseY[i]
              - ((int)(5*8*pixelsPerUnit*channelDeltas[i]/8192f) >> (displayOptions.gainIndex - 3)));
          }
              
          float xx1 = (sampleIndex - 1) * sampleStepX;
          x = sampleStepX * sampleIndex;
            
          // The first drawn point only seeds prevData.
          if (sampleIndex > 0 && x > 0) {
            for(int i = 0; i < LeadConfig.leadCount; i ++) {
              bitmapCanvas.drawLine(xx1, prevData[i], x, nextData[i], tracePaint);
            }
          }
              
          System.arraycopy(nextData, 0, prevData, 0, 12);
          sampleIndex ++;
        }
      }
    }
  }
  
  /**
   * Clears #recordBitmap by copying the grid from #staticBitmap.
   */
  private static void restoreRecordBuffer() {
    synchronized (drawLock) { 
      if (recordCanvas != null && staticBitmap != null) {
        // Restarts the live trace at the left edge on a clean grid.
        writeIndex = 0;
        srcRect.set(0, 0, viewWidth, viewHeight);
        dstRect.set(srcRect);
        recordCanvas.drawBitmap(staticBitmap, srcRect, dstRect, null);
      }
    }
  }
  
  /**
   * Selects static plot mode from the start of the recording.
   */
  private static void showStatic() {
    displayMode = DisplayMode.STATIC;
    scrollOffset = 0;
    startStaticRender();
    redrawNeeded.set(true);
  }
  
  /** 
   * Draws the current bitmap and all labels to the screen.
   */
  private static void drawFrame() {
    float correctionX = 0; 
    synchronized (drawLock) 
    {
      // sfhHolder is set only when GraphThread is built in surfaceCreated, so drawFrame must not
      // run before that. lockCanvas returns null while the surface is not ready, and then nothing
      // is drawn.
      Canvas canvas = sfhHolder.lockCanvas(null);
      try {
        if (canvas != null) 
        {
          switch (displayMode) {
            case NONE:
              if (staticBitmap != null) canvas.drawBitmap(staticBitmap, 0, 0, null);
              break;
            case STATIC:
              if (scrollBitmap != null) {
                // scrollOffset is the screen X of the bitmap's left edge. It is 0 at the start of
                // the recording, negative when scrolled into it, and positive only while a fling
                // overshoots.
                canvas.drawBitmap(scrollBitmap, scrollOffset, 0, null);

                // fill the sides outside the bitmap
                if (scrollOffset > 0) {
                  // correctionX moves the labels and calibration marks with whichever bitmap edge
                  // is in view, so they stay with the plot when it is dragged past either end.
                  canvas.drawRect(0, 0, scrollOffset, viewHeight, fillPaint);
                  correctionX = scrollOffset;
                } else {
                  correctionX = 0;
                }

                if (scrollOffset < viewWidth - drawnWidth) {
                  canvas.drawRect(drawnWidth + scrollOffset, 0, viewWidth, viewHeight, fillPaint);
                  if (drawnWidth > viewWidth) {
                    // This is negative when the end of the plot lies left of the screen's right
                    // edge. Example: drawnWidth 2000, viewWidth 1000 and scrollOffset -1100 leave
                    // a 100 px gap, and the labels shift by -100.
                    correctionX = drawnWidth + scrollOffset - viewWidth; 
                  }
                }
              }
              break;
            case RECORD:
              if (recordBitmap != null) {
                canvas.drawBitmap(recordBitmap, 0, 0, null);

                if (warningText != null) {
                  canvas.drawText(warningText, viewWidth - fifthUnit, warningRowY, warningPaint);
                }
                if (demoMode) {
                  canvas.drawText(demoWarning, viewWidth/2, 8 * pixelsPerUnit, demoPaint);
                }
              }
              break;

            default:
              break;
          }

          for(int i = 0; i < LeadConfig.leadCount; i ++) {
            canvas.drawText(leadNameLabels[i], halfUnit + correctionX, labelY[i], labelPaint);
          }
          canvas.drawText( DisplayScales.speedLabels[displayOptions.speedIndex], 
                correctionX, labelRowY, labelPaint);
          canvas.drawText(DisplayScales.gainLabels[displayOptions.gainIndex - 3], 
              3 * pixelsPerUnit + correctionX, labelRowY, labelPaint);

          canvas.drawText(patientName, fifthUnit + correctionX, halfUnit, labelPaint);
          canvas.drawText(sessionLabel, viewWidth - fifthUnit + correctionX, pixelsPerUnit, sessionPaint);
          
          // Heart rate is never drawn into a bitmap, only to the screen
          if (heartRate != 0) {
            canvas.drawText(
                displayMode == DisplayMode.RECORD && beatBlink ?  
                "\u2661" + Integer.toString(heartRate):
                Integer.toString(heartRate), 
                viewWidth - 5 + correctionX, heartRateRowY, heartRatePaint);
          }
          
          drawCalibration(canvas, correctionX);
        }
      } finally {
        if (canvas != null) {
          sfhHolder.unlockCanvasAndPost(canvas);
        }
      }
    }
  }

  /**
   * Clears the heart rate and its averaging state.
   */
  private static void resetHeartRate() {
    heartRate = 0;
    averageRr = 0;
    beatCount = 0;
    rrSum = 0;
    heartRateValid = false;
    initialBeats = true;
  }
    
  private static void updateHeartRate() {
    long rr = DspNative.GetRR();
    if (rr != 0) {
      if (lastRr != 0) {
        int rrDiff = (int)(rr - lastRr); 
        // Only intervals above 200 and below 2100 count, which is roughly 29 to 300 beats per
        // minute. Any other interval clears the shown rate but keeps the averaging counters.
        if (rrDiff > 200 && rrDiff < 2100) {
          beatCount ++;
          rrSum += rrDiff;
          // While initialBeats is set, a rate is shown after the 2nd and the 4th good interval.
          // rrSum is not cleared at 4, so the first 8-interval average includes those first 4
          // intervals. Later averages start from zero each time.
          if (initialBeats) {         
            if (beatCount == 2) {
              averageRr = rrSum / 2;
              heartRateValid = true;
            } else if (beatCount == 4) {
              averageRr = rrSum / 4;
              heartRateValid = true;
              initialBeats = false;
            } else {
              heartRateValid = false; 
            }
          } else {
            if (beatCount == 8) {
              averageRr = rrSum / 8;
              beatCount = 0;
              rrSum = 0;
              heartRateValid = true;
            } else {
              heartRateValid = false; 
            }
          }
          if (heartRateValid) {
            int heartRateNew = 0;
            if (averageRr != 0) {
              // Rounded to the nearest beat: an averageRr of 800 ms gives (60000 + 400) / 800 =
              // 75.
              heartRateNew = (60000 + (averageRr >> 1)) / averageRr;
            }
            // Results outside 20..400 are stored as 0, and drawFrame does not draw a rate of 0.
            if (heartRateNew < 20 || heartRateNew > 400) {
              heartRateNew = 0;
            }
            heartRate = heartRateNew;
            heartRateValid = false; 
          }    
          beatBlink = true;
          if (heartBeatSound && MonitorActivity.isMonitorResumed()) beepTone.startTone(ToneGenerator.TONE_PROP_BEEP, 200);
        } else {
          heartRate = 0;
        }
      } // lastRr == 0 means first beat after timeout
      lastRr = rr;
      lastBeatMillis = SystemClock.uptimeMillis();
    } else { // no new beat
      // The heart symbol stays on for 200 ms after each beat.
      if (lastRr != 0
          && SystemClock.uptimeMillis() > lastBeatMillis + 200) {
        beatBlink = false;
      }
      // After 2800 ms without a beat, the rate is cleared and lastRr is reset. The next beat then
      // only sets a new reference, so no interval spans the gap.
      if (lastRr != 0
          && SystemClock.uptimeMillis() > lastBeatMillis + 2800) {
        lastRr = 0;
        heartRate = 0;
        beatBlink = false;
      }
    }
  }
    
  /**
   * Draws the latest processed sample into #recordBitmap and clears the strip ahead of it.
   */
  private static void appendSample () {
      synchronized(drawLock) {
        // The new point goes to slot writeIndex + 1. The previous call left its point in slot
        // writeIndex, and the segment below starts from that point. writeIndex + 1 must stay below
        // 1300. The index grows to about viewWidth / sampleStepX + 2, that is 375 * viewWidth /
        // (viewHeight - 1) + 2, so it fits while the view is at most about 3.4 times as wide as it
        // is high.
        for(int i = 0; i < LeadConfig.leadCount; i ++) {
          // Y in pixels is the base line minus the scaled delta, halved once for each gain step
          // above 3. Example: with pixelsPerUnit 40 and delta 1024, 40*40*1024/8192 = 200.
          // gainIndex 4 shifts by 1 to give 100 px, and gainIndex 6 shifts by 3 to give 25 px. The
          // shift works on the truncated int, so negative values round down.
          sampleBuffer[i][writeIndex + 1] = (int) (leadBaseY[i]
            - ((int)(5*8*pixelsPerUnit*channelDeltas[i]/8192f) >> (displayOptions.gainIndex - 3)));
        }
        segmentStartX = (int)((writeIndex - 1) * sampleStepX);
        segmentEndX   = (int)((writeIndex    ) * sampleStepX);
        
        if (recordCanvas != null) {
          // The first two calls after a reset or a wrap only store points. At writeIndex 0 the
          // start X would be negative.
          if (writeIndex > 1) {
            for(int i = 0; i < LeadConfig.leadCount; i ++) {
              recordCanvas.drawLine(segmentStartX, sampleBuffer[i][writeIndex],
                segmentEndX, sampleBuffer[i][writeIndex + 1], tracePaint);
            }
          }
          // Restore a vertical strip of the grid 50 px ahead of the trace (wrapping around)
          if (segmentStartX + 50 >= viewWidth) {
            // Past the right edge the cleared strip wraps to the left. With viewWidth 1000 and
            // segmentStartX 970, the grid is copied back at X 20.
            srcRect.set(
                segmentStartX - viewWidth + 50,
                0,
                (segmentEndX - viewWidth + 50) + 1,
                viewHeight);
          } else {
            srcRect.set(
                segmentStartX + 50,
                0,
                (segmentEndX + 50) + 1,
                viewHeight);
          }
          dstRect.set(srcRect);
          // recordCanvas is only set in onSizeChanged, which builds staticBitmap under the same
          // lock. So whenever recordCanvas exists, the grid exists too.
          recordCanvas.drawBitmap(staticBitmap, srcRect, dstRect, null);
        }
        writeIndex ++;
        // The trace wraps to the left once the segment start passes the right edge.
        if (segmentStartX >= viewWidth) writeIndex = 0;
      }
  }

  /**
   * Updates the recording progress and the noise warning after a processed sample.
   */
  private static void updateNoiseStatus() {
    if (activity != null && activity.progressBar != null) {
      sampleCount ++;
      int progressIndex = (int)(sampleCount - delaySamples);
      // Progress moves in steps of 1000 samples and stops at seconds * 1000, the bar maximum set
      // in startPlayback.
      if (progressIndex % 1000 == 0 && sampleCount - delaySamples <= CardiaxActivity.recordStore.seconds * 1000) {
        activity.progressBar.setProgress(progressIndex);
      }
    
      // During the first delaySamples samples the trace is drawn flat. Callers run this before
      // appendSample so the zeroed deltas are the ones drawn.
      if (sampleCount < delaySamples) { 
        for (int i = 0; i < 12; i ++) {
          channelDeltas[i] = 0;
        }
      }
      
      // Noise is checked every 500 samples after the first 5000.
      if (sampleCount > 5000 && sampleCount % 500 == 0) {
        int noiseCode = DspNative.DspGetNoise(noiseCodes, noiseText);
        if (noiseCode != 0) {
          // The warning is rebuilt only when the code or the text changes. An unlisted nonzero
          // code keeps the previous warning.
          if (noiseCode != lastNoiseCode || !Arrays.equals(noiseText, lastNoiseText)) {
            System.arraycopy(noiseText, 0, lastNoiseText, 0, 80);
            switch (noiseCode) {
            case 256:   
              warningText = String.valueOf(lastNoiseText).trim() + " " + 
                activity.getString(R.string.dsp_error_electrodes);
              break;
            case 512: 
              warningText = String.valueOf(lastNoiseText).trim() + " " + 
                activity.getString(R.string.dsp_error_no_signal);
              break;
            case 1024:
              warningText = String.valueOf(lastNoiseText).trim() + " " + 
                activity.getString(R.string.dsp_error_noise);
              break;
            default:
              break;
            }
          }
        } else {
          // Code 0 clears the warning.
          warningText = null;
        }
        lastNoiseCode = noiseCode;
      }
    }
  }

  /**
   * Copies one sample of the stored channels into #channelValues.
   */
  private static void feedDemoSample(short[][] channels) {
    // Inputs 0 and 1 come from channels 0 and 1, and inputs 2..7 come from channels 6..11.
    for (int i = 0; i < 8; i ++) {
      if (i < 2) {
        // Each stored sample is fed twice (demoIndex / 2), so every channel array needs at least
        // seconds * 500 + 1 entries.
        channelValues[i] = channels[i][demoIndex / 2];
      } else {
        channelValues[i] = channels[i + 4][demoIndex / 2];
      }
    }
    demoIndex ++;
    // Wraps after seconds * 1000 + 1 calls, so the demo repeats.
    if (demoIndex > CardiaxActivity.recordStore.seconds * 1000) {
      demoIndex = 0;
    }
  }

  /**
   * Draws the calibration pulse and the speed bar at the left side.
   */
  private static void drawCalibration(Canvas canvas, float correctionX) {
    float  stepLeft = sixthUnit, stepRight = thirdUnit, stepEnd = halfUnit;
    canvas.drawLine(0 + correctionX,        calibrationTopY,   stepLeft + correctionX,  calibrationTopY,   calibrationPaint);
    canvas.drawLine(stepLeft + correctionX, calibrationTopY,   stepLeft + correctionX,  calibrationStepY,  calibrationPaint);
    canvas.drawLine(stepLeft + correctionX, calibrationStepY,  stepRight + correctionX, calibrationStepY,  calibrationPaint);
    canvas.drawLine(stepRight + correctionX,calibrationStepY,  stepRight + correctionX, calibrationTopY,   calibrationPaint);
    canvas.drawLine(stepRight + correctionX,calibrationTopY,   stepEnd + correctionX,   calibrationTopY,   calibrationPaint);

    float barEnd = DisplayScales.speedValues[displayOptions.speedIndex] * pixelsPerUnit;
    canvas.drawLine(1 + correctionX,      calibrationLowY,     1 + correctionX,       calibrationHighY, calibrationPaint);
    canvas.drawLine(1 + correctionX,      calibrationHighY,    barEnd + correctionX,  calibrationHighY, calibrationPaint);
    canvas.drawLine(barEnd + correctionX, calibrationHighY,    barEnd + correctionX,  calibrationLowY,  calibrationPaint);
  }

  ///////////////////////////////////////////////////////////////////////////////////////////////
  //                               Settings / Filter change handlers                           //
  ///////////////////////////////////////////////////////////////////////////////////////////////

  /**
   * Reads the filter preferences and passes them to the DSP when forced or changed.
   */  
  public static void applyFilters(boolean force) {

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
    
    heartBeatSound = prefs.getBoolean("heart_beat_sound", false);
    
    boolean filter35Hz = prefs.getBoolean("35Hz",      false);       
    boolean dynFilter  = prefs.getBoolean("DynFilter", true);       
    boolean filter50 = prefs.getBoolean("50Hz",      true);
    boolean filter60 = prefs.getBoolean("60Hz",      false);
    boolean baseLine = prefs.getBoolean("baseline",  false);

    boolean noRc     = prefs.getBoolean("no_rc_filter", false);
    boolean noSin    = prefs.getBoolean("no_sin_filter", false);
    boolean noSpline = prefs.getBoolean("no_spline_filter", false);

    // change is computed from the old values before they are overwritten below.
    boolean change = displayOptions.filter35Hz != filter35Hz || displayOptions.dynFilter != dynFilter || lastBaseline != baseLine; 
    change        |= lastFilter50 != filter50 || lastFilter60 != filter60 || lastBaseline != baseLine;
    change        |= lastNoRc != noRc || lastNoSin != noSin || lastNoSpline != noSpline;
    
    displayOptions.filter35Hz = filter35Hz;         // 35Hz
    displayOptions.dynFilter = dynFilter;         // Dyn
    lastBaseline = baseLine;                  // baseline
    lastFilter50 = filter50;                  // 50Hz
    lastFilter60 = filter60;                  // 60Hz
    lastNoRc = noRc;
    lastNoSin = noSin;
    lastNoSpline = noSpline;

    // force sends the settings even when nothing changed, as resetDisplay needs after a DSP
    // restart.
    if (force || change) {
      DspNative.FiltersSet( 
          0,
          true,
          lastBaseline,
          displayOptions.filter35Hz,
          displayOptions.dynFilter,
          displayMode == DisplayMode.RECORD ? 1000 : CardiaxActivity.recordStore.sampleRate,
          displayMode == DisplayMode.RECORD,
          demoMode,  
          lastFilter50, lastFilter50, lastFilter50,
          lastFilter60, lastFilter60, lastFilter60,
          noRc, noSin, noSpline); 
    } 
  }

  /**
   * Tells whether the whole recording time has been collected.
   */
  static boolean isRecordComplete() {
    // Uses the same count as the progress bar maximum.
    return sampleCount - delaySamples >= CardiaxActivity.recordStore.seconds * 1000;
  }

  /**
   * Releases the velocity tracker and resets the display mode.
   */
  public static void release() {
    if (velocityTracker != null) {
      // resetScrollState obtains a new tracker when the next view is built.
      velocityTracker.recycle();
      velocityTracker = null;
    }
    displayMode = DisplayMode.NONE;
  }
  
  /** Data collecting thread - reads samples from the device */
  private static class CollectThread extends Thread {
    private static volatile boolean running;
    
    CollectThread() {
      setName("coll");
      running = false;
    }
    
    static void begin() {
      writeIndex = 0; 
      running = true;
    }
    
    static void halt() {
      running = false;
      collectThread.interrupt();
    }
    
    @Override public void run() {
      try {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
      } catch (Exception e) { /* maybe permission problem */ }

      while (true) {
        if(running) {
          if (TcpDriver.readSamples(channelValues)) {
            statusFlags = DspNative.ProcessNext(channelValues, channelDeltas, true);  
            
            updateHeartRate(); 

            updateNoiseStatus();
            
            if (0 != (statusFlags & 8)) {
              appendSample();
            }
          }
        } else {
          SystemClock.sleep(1000);
        }
      }
    }
  }

  /** Demo thread - replays the demo data */
  private static class DemoThread extends Thread {
    private static volatile boolean running;
    private static volatile boolean idle;
    
    DemoThread() {
      setName("demo");
      running = false;
      idle = false;
    }

    static void begin() {
      writeIndex = 0; statusFlags = 0;
      running = true;
    }

    /** Stops the replay and waits until the thread has finished its current sample */
    static void halt() {
      // This blocks the caller until the demo thread finishes a loop pass with running false. idle
      // starts false, so it waits until the thread has completed at least one pass. It must not be
      // called from the demo thread itself.
      running = false;
      demoThread.interrupt();
      synchronized (demoThread) {
        while (!idle) {
          try {
            demoThread.wait();
          } catch (InterruptedException ex) {
          }
        }
      }
    }
    
    @Override
    public void run() {
      try {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
      } catch (Exception e) { /* maybe permission problem */ }
      FrameLimiter frameLimiter = new FrameLimiter(1, 0, true);
      statusFlags = 0; writeIndex = 0; demoIndex = 0; 
      
      while (true) {
        // The replay pauses once ProcessNext sets flag 0x1000; begin clears statusFlags to resume
        // it.
        if (running && 0 == (statusFlags & 0x1000)) {
          idle = false;
          // A halt that came before idle was cleared may have seen the last pass's idle and
          // returned, so no sample is processed once running is false.
          if (!running) continue;
          
          frameLimiter.waitFrame();
          
          feedDemoSample(demoData);
          statusFlags = DspNative.ProcessNext(channelValues, channelDeltas, true);
          
          updateHeartRate();

          updateNoiseStatus();
          
          if (0 != (statusFlags & 8)) {
            appendSample();
          }
        } else {
          SystemClock.sleep(1000);
          frameLimiter = new FrameLimiter(1, 0, true);
        }
        
        synchronized (demoThread) {
          // Set after every pass, idle ones included, so halt wakes after at most one sample or
          // one 1 s sleep.
          idle = true;
          demoThread.notifyAll();
        }
      }
    }
  }

  /** 
   * Applies changed settings and redraws the current mode.
   */
  public static void refresh() {
    synchronized (drawLock) {
      applyFilters(false);

      if (displayMode == DisplayMode.RECORD) {
        restoreRecordBuffer();
      } else if (displayMode == DisplayMode.STATIC) {
        startStaticRender();
        redrawNeeded.set(true);
      }
    } 
  }

  /** 
   * Resets the live plot and the progress bar for a new recording.
   */
  public static void startPlayback() 
  {
    dataLoaded = false;
    LeadConfig.applyScheme(leadScheme, false);
    sampleCount   = 0; 
    // delaySamples is subtracted from the progress and completion counts.
    delaySamples  = DspNative.GetDelay();
    
    writeIndex = 0;
    segmentStartX = 0; segmentEndX = 0;

    restoreRecordBuffer();
    activity.progressBar.setMax(CardiaxActivity.recordStore.seconds * 1000); 
    activity.progressBar.setProgress(0);
  }

  /** Starts a fling of the static plot unless one is already running */
  private void startFling(int initialSpeed) {
    // At most one fling runs at a time; a request made while one is running is dropped.
    if (flingTask == null) {
      flingTask = new FlingTask();
      flingTask.execute(initialSpeed, null, null);
    }
  }

  public static void startRecording() 
  {
    System.gc();
    final SharedPreferences prefs = 
      PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
    // Any value other than "sec_32" gives 16 seconds.
    final int recordingSeconds = prefs.getString("recording_seconds", "sec_16").equals("sec_32") ? 32 : 16;
    boolean rcFilter = !prefs.getBoolean("no_rc_filter", false);              
    
    Recording store = CardiaxActivity.recordStore;
    store.reset(CardiaxActivity.patientRecord, rcFilter);
    store.setPatientInfo(CardiaxActivity.patientRecord, TcpDriver.serialNum);
    store.setSeconds(recordingSeconds);
    displayOptions.recordingSeconds = recordingSeconds;
    store.setNow();
    sessionLabel = CardiaxActivity.recordStore.getDateTimeText();
    
    resetHeartRate();
    dataLoaded = false;
    
    if (demoMode) {
      loadDemoData();
      DemoThread.begin();
    } else {
      CollectThread.begin();
    }
    // RECORD is set before resetDisplay so that applyFilters passes the live rate of 1000 and the
    // live flag. startPlayback then reads the filter delay after the filters are set.
    displayMode = DisplayMode.RECORD;
    DspNative.FiltersExit();
    resetDisplay();
    startPlayback();
  }

  /**
   * Inverse of the startRecording, interrupts ongoing demo or recording.
   */
  public static void stopRecording () {
    if (displayMode == DisplayMode.RECORD) {
      if (demoMode) {
        DemoThread.halt();
      } else {
        CollectThread.halt();
        TcpDriver.pauseStreaming();
        TcpDriver.stopThread();
        WifiClientController.turnOffWifiIfAutoOff(activity.getApplicationContext());
      }
      DspNative.DspShortStoreAlign(CardiaxActivity.recordStore.seconds);
    }
  }

  public static void stopAndClear ()
  {
    stopRecording();
    
    // stopRecording leaves displayMode unchanged, so this check still sees RECORD.
    if (displayMode == DisplayMode.RECORD) {
      showStatic();
      activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
  }

  /** Time offset of the static plot scroll position in milliseconds */
  public static int getMsecOffset() {
    // This inverts the plot scale of 40 / 2^speedIndex grid units per second. Example:
    // scrollOffset -400, pixelsPerUnit 40 and speedIndex 2 give 1000*1600/40/40 = 1000 ms.
    return (int) (1000f * (-scrollOffset * (1 << displayOptions.speedIndex)) / pixelsPerUnit / 40f);
  }

  /** Re-renders the static plot on the next size change */
  public static void requestResize() {
    resizePending = true;
  }
  
  /** Drawing Thread - separately from data collecting */
  private class GraphThread extends Thread {
    private volatile boolean running = true;
    
    GraphThread(SurfaceHolder sfh) { 
      // drawFrame uses this static holder from every thread that draws.
      setName("graph"); sfhHolder = sfh; 
    }

    void setRunning(boolean run) { running = run; }
    
    @Override
    public void run() {
      try {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
      } catch (Exception e) { /* maybe permission problem */ }
  
      FrameLimiter frameLimiter = new FrameLimiter(30, 10, false);
      
      while (running) {
        switch (displayMode) {
        case NONE:  case STATIC:  
          // compareAndSet clears the flag before drawing, so a request made during the draw
          // produces one more frame.
          if (redrawNeeded.compareAndSet(true, false)){
            drawFrame();
          } 
          break;
        case RECORD:  
          // The live plot is drawn on every frame, whether or not redrawNeeded is set.
          drawFrame();
          break; 
        default:
          break;
        }
        frameLimiter.waitFrame();
      }
    }
  }

  /** Scrolls the static plot with decaying speed and pulls it back inside its borders */
  private class FlingTask extends AsyncTask<Integer, Void, Void> {
    @Override
    protected Void doInBackground(Integer... params) {
      float speed = params[0].intValue();
      float minOffset = viewWidth - drawnWidth;
      flinging = true;
      // The fling continues while the offset is more than 2 px outside either border or the speed
      // is above 2 px per step. A touch down or a resize clears flinging and stops it early.
      // Example: speed 100, divided by 1.1 each step, falls to 2 after 42 steps, about 420 ms of
      // sleeps plus drawing.
      while (flinging && (scrollOffset > 2 || scrollOffset < minOffset - 2 || Math.abs(speed) > 2)) {
        if (drawnWidth >= viewWidth) {
          synchronized (drawLock) {
            if (scrollOffset > 2) {
              // An overshoot past the left border shrinks to a third each step.
              scrollOffset = scrollOffset / 3;
            } else if (scrollOffset < minOffset - 2) {
              // An overshoot past the right border closes by a third of the gap each step.
              scrollOffset += (minOffset - scrollOffset) / 3;
            }
            scrollOffset += speed;
            speed = (float) (speed / 1.1);
            drawFrame();
            SystemClock.sleep(10);
            // Re-read because a resize can change drawnWidth during the fling.
            minOffset = viewWidth - drawnWidth;
          }
        } else {
          // A plot narrower than the view stays pinned at the left.
          scrollOffset = 0;
          break;
        }
      }
      return null;
    }

    @Override
    protected void onPostExecute(Void result) {
      super.onPostExecute(result);
      // Cleared on the UI thread so startFling can start the next fling.
      flingTask = null;
    }
  }

  public static void setLeads(LeadConfig.LeadScheme scheme)
  {
    leadScheme  = scheme;
    synchronized (drawLock) {
      LeadConfig.applyScheme(scheme, false);
      // leadRowTable is indexed by lead count, so leadCount must be in 0..12.
      leadRowSlots = leadRowTable[LeadConfig.leadCount];
      recomputeScale();

      if (displayMode == DisplayMode.RECORD) {
        restoreRecordBuffer();
      } else if (displayMode == DisplayMode.STATIC) {
        startStaticRender();
        redrawNeeded.set(true);
      }
    }
  }

  /**
   * A tap on the plot shows the menu.
   */
  @Override
  public void onClick(View arg0) {
    activity.showMenu(activity);
  }
  
  public GraphView(Context context) {
    super(context);
    activity = (MonitorActivity)context;
    initView();
  }
  
  public GraphView(Context context, AttributeSet attrs) {
    super(context, attrs);
    activity = (MonitorActivity)context;
    initView();
  }
  
  public GraphView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    activity = (MonitorActivity)context;
    initView();
  }
  
  /** 
   * Rescales the plot and recreates the bitmaps for the new size.
   */
  @Override
  protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
    if (xNew == 0 || yNew == 0) return;              // do nothing with empty layout
    float scaleOld = 0;
    // Stops a running fling. xOld 0 marks the first layout, where there is no old scale to rescale
    // from.
    if(xOld != 0) { flinging = false; scaleOld = pixelsPerUnit; }
    synchronized (drawLock) {
      viewWidth    = xNew;
      // The height comes from the R.id.graph view, not from yNew.
      viewHeight   = findViewById(R.id.graph).getHeight();
      // Fifteen grid rows fill the height, and the -1 keeps the last grid line inside the bitmap.
      // Example: a height of 601 gives 40 px per unit.
      pixelsPerUnit = (viewHeight - 1) / 15f;
      
      recomputeScale();
      if (xOld != 0) {
        // Keeps the same part of the recording in view after the scale changes.
        scrollOffset = scrollOffset * pixelsPerUnit / scaleOld;
        startFling(0);
      }
      if (recordBitmap != null) recordBitmap.recycle();
      recordBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.RGB_565);
      recordBitmap.eraseColor(colorNavy);
      recordCanvas = new Canvas(recordBitmap);
      labelPaint.setTextSize(halfUnit);
      sessionPaint.setTextSize(halfUnit);
      heartRatePaint.setTextSize(pixelsPerUnit);
      warningPaint.setTextSize(halfUnit);
      demoPaint.setTextSize(pixelsPerUnit);

      // The grid is rebuilt at the new size; restoreRecordBuffer below copies it.
      buildGrid();
    }
    if (displayMode == DisplayMode.STATIC) {
      redrawNeeded.set(true);
    } else {
      restoreRecordBuffer();
    }
    
    // A resize requested through requestResize rebuilds the static plot at the new scale.
    if (resizePending) {
      displayMode = DisplayMode.NONE;
      startStaticRender();
      resizePending = false;
    }
  }
  
  /** Tap, scrolling, fling and pinch zoom. */
  @Override
  public boolean onTouch(View v, MotionEvent event) 
  {
    float delta = 0;
    if (velocityTracker != null) velocityTracker.addMovement(event);
      
    switch (event.getAction() & MotionEvent.ACTION_MASK) {
      case MotionEvent.ACTION_DOWN:
        flinging = false;
        // The distance between the finger and the bitmap edge is kept, so the point under the
        // finger stays there while dragging.
        pinchOffset = event.getX() - scrollOffset;
        touchDownX = event.getX();
        touchDownY = event.getY();
        activePointerId = event.getPointerId(0);
        // Only a touch that starts with a single pointer can become a tap.
        tapCandidate = event.getPointerCount() == 1; 
        break;

      case MotionEvent.ACTION_UP:
        if (tapCandidate && event.getPointerCount() == 1) {
          // performClick leads to onClick, which shows the menu.
          v.performClick();
        } else if(displayMode == DisplayMode.STATIC && drawnWidth >= viewWidth
              && velocityTracker != null) {
          // Velocity in pixels per 50 ms, used directly as the fling's per-step speed.
          velocityTracker.computeCurrentVelocity(50);
          startFling((int)velocityTracker.getXVelocity());
          velocityTracker.clear();
        } 
        break;
  
      case MotionEvent.ACTION_MOVE:
        if (tapCandidate && event.getPointerCount() == 1) {
          float dx = Math.abs(touchDownX - event.getX());   
          float dy = Math.abs(touchDownY - event.getY());
          // A movement of 10 px in either direction ends the tap.
          if (dx >= 10 || dy >= 10) tapCandidate = false;
        }
        if (displayMode == DisplayMode.STATIC && event.getPointerCount() == 1) {
          final int pointerIndex = event.findPointerIndex(activePointerId);
          if (pointerIndex >= 0) {
            // Only a plot wider than the view can be dragged.
            if (drawnWidth > viewWidth) {
              scrollOffset = event.getX(pointerIndex) - pinchOffset;
            } else {
              scrollOffset = 0;
            }
            if (scrollBitmap != null) {
              drawFrame();
            }
          }
        }
        break;
  
      case MotionEvent.ACTION_CANCEL:
        if (velocityTracker != null) velocityTracker.clear();
        break;

      case MotionEvent.ACTION_POINTER_DOWN:
        tapCandidate = false; // no tap when more than 1 touch
        // Only pointers 0 and 1 are measured; any further fingers are ignored.
        pinchStartDx = Math.abs(event.getX(0) - event.getX(1) );   
        pinchStartDy = Math.abs(event.getY(0) - event.getY(1) );
        break;
  
      case MotionEvent.ACTION_POINTER_UP: {
        if (displayMode == DisplayMode.STATIC && velocityTracker != null) velocityTracker.clear();

        float dx = Math.abs(event.getX(0) - event.getX(1));
        float dy = Math.abs(event.getY(0) - event.getY(1));
        ZoomGesture gesture = ZoomGesture.NONE;
        // The span must change by at least one grid unit, so small finger drift during a pinch
        // gives no zoom.
        if (dx > pinchStartDx + pixelsPerUnit) {
          delta = dx - pinchStartDx;
          gesture = ZoomGesture.UP_SPEED;
        } else if (dx < pinchStartDx - pixelsPerUnit) {
          delta = pinchStartDx - dx;
          gesture = ZoomGesture.DOWN_SPEED;
        }
        // the vertical pinch wins when it is larger than the horizontal one
        if (dy > pinchStartDy + pixelsPerUnit) {
          if (delta < dy - pinchStartDy) gesture = ZoomGesture.UP_AMP;
        } else if (dy < pinchStartDy - pixelsPerUnit && delta < pinchStartDy - dy) {
          gesture = ZoomGesture.DOWN_AMP;
        }
            
        switch(gesture) {
          // Fingers moving apart horizontally widen the plot (speedIndex down); fingers moving
          // together narrow it.
          case UP_SPEED:   playSoundEffect(SoundEffectConstants.CLICK); zoomSpeedOut(); break;
          case DOWN_SPEED: playSoundEffect(SoundEffectConstants.CLICK); zoomSpeedIn();  break;
          // Fingers moving apart vertically raise the amplitude (gainIndex down).
          case UP_AMP:     playSoundEffect(SoundEffectConstants.CLICK); zoomAmpIn();    break;
          case DOWN_AMP:   playSoundEffect(SoundEffectConstants.CLICK); zoomAmpOut();   break;
          default: break;
        }
        break;
      }

      default:
        break;
    }
    return true;
  }
  
  @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
  }

  @Override        
  public void surfaceCreated(SurfaceHolder holder) {
    graphThread = new GraphThread(this.getHolder());
    graphThread.setRunning(true);
    graphThread.start();
    redrawNeeded.set(true);
  }
  
  @Override        
  public void surfaceDestroyed(SurfaceHolder holder) {
    graphThread.setRunning(false);
    try {
      // Waits for the graph thread to stop so it no longer locks the canvas of a surface that is
      // gone.
      graphThread.join();
    } catch (InterruptedException e) {
    }
  }
}
