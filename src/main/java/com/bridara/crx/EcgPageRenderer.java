/*
 * Renders one ECG page into a bitmap on a background task, then prints it or mails it as a PNG.
 * The constructor rounds the start time, applies the lead scheme, configures the paints and starts
 * the export task at once. drawReport lays down a tiled grid, calibration marks, header and footer
 * text and a parameter table cut from a fixed-width DSP string. It then draws the traces by
 * feeding recorded samples through DspNative one set at a time. All layout is in grid units of 118
 * px.
 */
package com.bridara.crx;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.bridara.crxps.PrintHelperCrx;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressLint("SimpleDateFormat")
class EcgPageRenderer {
	
	/**
	 * Supplies speedIndex and gainIndex; gainIndex must be at least 3, because gainIndex-3 is used
	 * both as an array index and as a shift count.
	 */
	private final DisplayScales.DisplayOptions settings;
	
	private final 	float	dpcm				= 118;	// printed dots per cm
	
	/**
	 * At 118 px per cm the page is about 29.7 by 21 cm, the A4 landscape size.
	 */
	private final	int		pageWidth			= 3504; // page width, in pixels
	private final	int		pageHeight			= 2478; // page height, in pixels
	private final	int		rowStep				= 1;
	private final	int		gridDivisions		= 4;
	/**
	 * Used only for the printed interval length, (1 << speedIndex)*25*25 ms: 625 ms at speedIndex
	 * 0 and 1250 ms at 1.
	 */
	private final	int		pixelsPerSecond		= 25;
	private final	int		bottomMargin		= 27;
	private final	int		topMargin			= 15;

	
	/**
	 * Indexed by LeadConfig.leadCount, so the count must be 0 to 12. Each entry gives, per lead,
	 * its baseline row in grid units below waveformTopMarginPx; with 3 leads the baselines fall at
	 * 826, 1298 and 1770 px.
	 */
	private final static int[][] leadRowMap = {
		{0},
		{7},
		{7},
		{3,7,11},
		{3,7,11},
		{3,7,11},
		{2,4,6,9,11,13},
		{2,4,6,9,11,13},
		{2,4,6,9,11,13},
		{2,4,6,9,11,13},
		{2,4,6,9,11,13},
		{2,4,6,9,11,13},
		{2,3,4,5,6,7,8,9,10,11,12,13}	// 12 leads
		};	
			
	/**
	 * Rounded in the constructor, then pulled back in drawReport so the interval does not run past
	 * the end of the recording.
	 */
	private float		startTimeMs;						// start of the printed interval, in ms
			
	private final int	traceBlueColor	= Color.rgb(0, 0, 255);
	private final int	whiteColor		= Color.rgb(255, 255, 255);
	private final int	redColor		= Color.rgb(255, 0, 0);
	private final int	markBlueColor	= Color.rgb(0, 0, 255);
	private final int	blackColor		= Color.rgb(0, 0, 0);

	private final Paint tracePaint			= new Paint(Paint.ANTI_ALIAS_FLAG);						// trace pen
	private final Paint gridPaint			= new Paint(Paint.ANTI_ALIAS_FLAG);						// grid pen, 1.5px width
	/**
	 * 1 px on and 1 px off for the cell edges; the coarse effect is 1 on and 4 off, for the
	 * sparser half-cell lines.
	 */
	private final DashPathEffect fineDashEffect	= new DashPathEffect(new float[] {1.0f, 1.0f}, 0.0f);
	private final DashPathEffect coarseDashEffect = new DashPathEffect(new float[] {1.0f, 4.0f}, 0.0f);

	private final Paint baselinePaint		= new Paint(Paint.ANTI_ALIAS_FLAG);						// calibration marks pen, 1.5px width
	private final Paint labelPaint			= new Paint(Paint.ANTI_ALIAS_FLAG);						// label strings
	private final Paint rightLabelPaint		= new Paint(Paint.ANTI_ALIAS_FLAG);						// label strings (right aligned)
	private final Paint valuePaint			= new Paint(Paint.ANTI_ALIAS_FLAG);						// value labels strings 
	private final Paint rightValuePaint		= new Paint(Paint.ANTI_ALIAS_FLAG);						// value labels strings (right aligned)
	
	/**
	 * These fractions and the mark positions below stay zero until resetScales runs.
	 */
	private float		halfUnit			= 0;
	private float		thirdUnit			= 0;
	private float		quarterUnit			= 0;
	private float		fifthUnit			= 0;
	private float		tickWidth			= 0;	// calibration pulse width
	/**
	 * 118/25 = 4.72 px of trace per output sample.
	 */
	private float		tickSpacing			= 0;	// horizontal distance between samples
	
	
	// Vertical positions of the calibration marks
	private float		topLineY			= 0;
	/**
	 * Top of the calibration pulse, gainValues[gainIndex-3] grid units above topLineY (472 + 944 =
	 * 1416 px).
	 */
	private float		barY				= 0;
	private float		baseLineY			= 0;
	private float		tickBottomY			= 0;
	


	/**
	 * One grid cell equals one printed centimetre, because the same dpcm is handed to the print
	 * helper.
	 */
	private	final float gridUnit = dpcm;
	private final float waveformTopMarginPx 	= gridDivisions*gridUnit;
	private final float rightX 				= pageWidth - 200;
	private final float gridBottomY			= pageHeight - 2*gridUnit;
	private final float waveformLeftMarginPx	= 3*gridUnit;
	/**
	 * With a 118 px unit these come to a top margin of 472 px, rightX 3304, gridBottomY 2242, a
	 * left margin of 354 and a width of 2950 px, which is 625 samples at tickSpacing.
	 */
	private final float waveformWidthPx		= rightX - waveformLeftMarginPx;

	/**
	 * setLeadMode points this at a row of leadRowMap itself, so the row is shared with the table.
	 */
	private		int[]		leadOffsets			= {0,0,0,0,0,0,0,0,0,0,0,0};

	/**
	 * Lead labels are drawn at the same y as each lead's baseline.
	 */
	private		final float[]	leadYs			= {0,0,0,0,0,0,0,0,0,0,0,0};
	private		final float[]	leadBaseYs		= {0,0,0,0,0,0,0,0,0,0,0,0};
	private		final String[]	leadLabels		= new String[12];
	
	
	/**
	 * Counts pushSamples calls; every table column is read twice, since the column is
	 * sampleIndex/2.
	 */
	private		int			sampleIndex;						
	
	/**
	 * channels holds the 8 inputs given to ProcessNext; bchannels receives 12 lead outputs, which
	 * are read only when ProcessNext returns flag 8.
	 */
	private		final int[]	channels		= new int[8];
	private		final int[]	bchannels		= new int[12];
			
	private final PetRecord patient;
	private final Recording	recording;
	/**
	 * Filled by drawReport on the background thread and read in onPostExecute.
	 */
	private Bitmap	pageBitmap = null;
	
	/**
	 * Selects the branch taken in onPostExecute once the page is drawn.
	 */
	enum ExportAction
	{
		PRINT,
		SEND
	}

	/**
	 * settings must be assigned before setLeadMode, because resetScales reads settings.gainIndex.
	 * runExport is called last, so every paint is configured before the background task uses it.
	 */
	EcgPageRenderer(Context context, PetRecord patient, Recording recording, DisplayScales.DisplayOptions settings, int start, ExportAction action)
	{
		this.patient = patient;
		this.recording = recording;
		this.settings = settings;
		if(start < 0)
		{
			this.startTimeMs = 0;
		}
		else
		{
			// Rounds to the nearest 100 ms, with a remainder of 50 rounding down: 1251 gives 1300,
			// 1250 gives 1200.
			this.startTimeMs = ((start+49)/100)*100;
		}
		
		setLeadMode(GraphView.leadScheme);
		
		tracePaint.setStyle(Paint.Style.STROKE);
		tracePaint.setStrokeWidth(1.5f);
		tracePaint.setColor(traceBlueColor);

		gridPaint.setStyle(Paint.Style.STROKE);
		gridPaint.setStrokeWidth(1.5f);
		gridPaint.setColor(redColor);
		
		baselinePaint.setStyle(Paint.Style.STROKE);
		baselinePaint.setStrokeWidth(1.5f);
		baselinePaint.setColor(markBlueColor);
		
		labelPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		labelPaint.setStrokeWidth(1);
		labelPaint.setColor(blackColor);
		
		rightLabelPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		rightLabelPaint.setStrokeWidth(1);
		rightLabelPaint.setColor(blackColor);
		rightLabelPaint.setTextAlign(Paint.Align.RIGHT);

		
		valuePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		valuePaint.setStrokeWidth(1);
		valuePaint.setColor(blackColor);
		
		rightValuePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		rightValuePaint.setStrokeWidth(1);
		rightValuePaint.setColor(blackColor);
		rightValuePaint.setTextAlign(Paint.Align.RIGHT);

		resetScales();
		
		// 0.4 cm gives 47.2 px label text; value text is 35.4 px.
		labelPaint.setTextSize(0.4f*dpcm);
		rightLabelPaint.setTextSize(0.4f*dpcm);
		valuePaint.setTextSize(0.3f*dpcm);
		rightValuePaint.setTextSize(0.3f*dpcm);

		
		// The constructor returns while rendering is still running.
		runExport(context, action);
	}
	
	/**
	 * Every value here comes from gridUnit, settings or leadOffsets, so it must run again whenever
	 * leadOffsets changes.
	 */
	private void resetScales()
	{
		this.halfUnit = gridUnit / 2.0f;
		this.thirdUnit = gridUnit / 3.0f;
	
		this.quarterUnit = gridUnit / gridDivisions;
		this.fifthUnit = gridUnit / 5.0f;
		this.tickWidth = gridUnit / 6.0f;
		this.tickSpacing = gridUnit / 25.0f;
							
		this.topLineY = waveformTopMarginPx + 8.0f*gridUnit; 
		// For example, a gain value of 1 puts barY at 1298 px, one grid unit above topLineY.
		this.barY = waveformTopMarginPx + (8.0f - DisplayScales.gainValues[settings.gainIndex - 3])*gridUnit;
		this.tickBottomY = gridBottomY - 0.6f*gridUnit;
		this.baseLineY = gridBottomY - gridUnit / 2.0f;

		for (int i = 0; i < LeadConfig.leadCount; ++i)
		{
			leadBaseYs[i] = waveformTopMarginPx + leadOffsets[i]*gridUnit;
			leadYs[i] = leadBaseYs[i];
			leadLabels[i] = LeadConfig.leadLabel(i);
		}
	}
	
	/**
	 * Runs on the AsyncTask worker thread and resets the scales first, so it works from the
	 * current leadOffsets.
	 */
	private void drawReport(Context context)
	{
		resetScales();
		
		// Holds the previous sample's y for each lead, so every new sample can be joined to it
		// with a segment.
		final int[] samplesY_old = new int[12];
		final int[] samplesY = new int[12];
		
		pageBitmap = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.RGB_565);
		pageBitmap.eraseColor(whiteColor);
		final Canvas canvas = new Canvas(pageBitmap);
		
		//----------------------------------------------------
		// prepare grid background
		//----------------------------------------------------
		final float cellUnit = gridUnit;
		// A one-cell tile of 118 by 118 px; the page background is painted by repeating it.
		Bitmap bitmap = Bitmap.createBitmap((int)cellUnit, (int)cellUnit, Bitmap.Config.RGB_565);
		bitmap.eraseColor(whiteColor);
		Canvas gridCanvas = new Canvas(bitmap);

		
		gridPaint.setPathEffect(fineDashEffect);
		// The tile's left and top edges become the 1 cm lines once the tile repeats.
		gridCanvas.drawLine(0f, 0f, 0f, cellUnit, gridPaint);
		gridCanvas.drawLine(0f, 0f, cellUnit, 0f, gridPaint);
		
		gridPaint.setPathEffect(coarseDashEffect);
		gridCanvas.drawLine(halfUnit, 0, halfUnit, cellUnit, gridPaint);
		gridCanvas.drawLine(0, halfUnit, cellUnit, halfUnit, gridPaint);
		
		gridPaint.setPathEffect(fineDashEffect);
		
		// Dots at 11.8 px steps; any point in the fifth row or column (59 px, on the coarse half
		// lines) is skipped, leaving 64 dots.
		final int crossNum = 9;
		for (int x=1; x<=crossNum; ++x)
			for (int y=1; y<=crossNum; ++y)
				if (x != crossNum/2+1 && y != crossNum/2+1)
					gridCanvas.drawPoint(x*cellUnit/(crossNum+1), y*cellUnit/(crossNum+1), gridPaint);
		
		//----------------------------------------------------
		// draw background
		//----------------------------------------------------
		Paint gridBackPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
		// The shader tiles from the canvas origin, and the rect's left (118) and top (472) are
		// multiples of 118, so the tile edges line up with the grid area. The +1 includes the last
		// line.
		gridBackPaint.setShader(new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
		canvas.drawRect(cellUnit, waveformTopMarginPx, rightX + 1, gridBottomY + 1, gridBackPaint); // background
		
		//----------------------------------------------------
		// visible interval, in ms
		//----------------------------------------------------
		float length = (1<<settings.speedIndex)*pixelsPerSecond*25;
		
		// With a 10 s recording, a start of 9800 and a length of 625, startTimeMs becomes 9375.
		float milliSeconds = recording.seconds*1000;
		
		if (startTimeMs + length > milliSeconds)
			startTimeMs = milliSeconds - length;
		
		// units in pixels, corrected by the filter delay
		float scrollOffset = cellUnit*((DspNative.GetDelay() + startTimeMs)*400.0f/1000.0f/(1<<settings.speedIndex)/10.0f);

		// Draws the calibration pulse and time-scale marks on top of the tiled background.
		drawGrid(canvas);
		
		canvas.drawLine(cellUnit, gridBottomY + 0.7f*cellUnit, rightX, gridBottomY + 0.7f*cellUnit, labelPaint);
		canvas.drawText(context.getString(R.string.app_name) + " " + CardiaxActivity.versionName, cellUnit, gridBottomY + 1.2f*cellUnit, labelPaint);
				
		final Date currentTime = new Date();
		final String printDateTime = new SimpleDateFormat().format(currentTime);
		
		canvas.drawText(printDateTime, rightX, gridBottomY + 1.2f*cellUnit, rightLabelPaint);		
		// For example, a start of 1200 and a length of 625 print "T: 1.2 sec - 1.825 sec".
		canvas.drawText("T: " + startTimeMs/1000.0f + " sec - " +
				(startTimeMs + length)/1000.0f + " sec", cellUnit, gridBottomY + cellUnit/2, valuePaint);
		
		canvas.drawText(DisplayScales.speedLabels[settings.speedIndex] + "  " + DisplayScales.gainLabels[settings.gainIndex - 3], rightX, gridBottomY + cellUnit/2, rightValuePaint);
	

		// draw names of leads
		for(int i = 0; i < LeadConfig.leadCount; ++i)
		{
			canvas.drawText(leadLabels[i], 2*cellUnit, leadYs[i], labelPaint);
		}
		
		//----------------------------------------------------
		// draw chip number, name, etc.
		//----------------------------------------------------
						
		canvas.drawText(context.getString(R.string.text_name) + ": " + patient.getName(), cellUnit, cellUnit, labelPaint);
		canvas.drawText(context.getString(R.string.text_code) + ": " + patient.getChipNumber(), cellUnit, cellUnit + halfUnit, labelPaint);
		canvas.drawText(context.getString(R.string.text_born) + ": " + patient.getBirthDate(), cellUnit, 2*cellUnit, labelPaint);
		

		final String sexChoices[] = context.getResources().getStringArray(R.array.spinner_sex_array);
		// Header fields sit in three columns, at x = 118, 1298 and 2478 px, on rows at y = 118,
		// 177 and 236 px; sexCode() indexes the resource string array.
		canvas.drawText(context.getString(R.string.text_sex) + ": " + sexChoices[patient.sexCode()], 11*cellUnit, cellUnit, labelPaint);
		canvas.drawText(context.getString(R.string.text_height) + ": " + patient.getWeight(), 11*cellUnit, cellUnit + halfUnit, labelPaint);
		canvas.drawText(context.getString(R.string.text_weight) + ": " + patient.getHeight(), 11*cellUnit, 2*cellUnit, labelPaint);
		
		canvas.drawText(context.getString(R.string.text_recording_time) + ": " + recording.getDateTimeText(), 21*cellUnit, cellUnit, labelPaint);
		canvas.drawText(context.getString(R.string.text_doctor) + ": " + patient.getCoat(), 21*cellUnit, cellUnit + halfUnit, labelPaint);
		canvas.drawText(context.getString(R.string.text_diagnosis) + ": " + patient.getOwner(), 21*cellUnit, 2*cellUnit, labelPaint);
		
		//----------------------------------------------------
		// get data from dsp
		//----------------------------------------------------
		
		String sbuff = DspNative.PrGlobParGet();
		
		// Holds the four trimmed text fields of one table cell.
		class ParameterGroup
		{
			private String first;
			private String second;
			private String third;
			private String fourth;

			ParameterGroup(String first_, String second_, String third_, String fourth_)
			{
				first = first_.trim();
				second = second_.trim();
				third = third_.trim();
				fourth = fourth_.trim();
			}
		}
		
		// The DSP string is a run of 21-character fields. Each cell takes four consecutive fields,
		// starting at field (row*4+col)*4, so row 1, column 2 reads its fields at offsets 504,
		// 525, 546 and 567.
		final ParameterGroup[][] rows = new ParameterGroup[3][4];
		for (int row = 0; row < 3; ++row)
		{
			for (int col = 0; col < 4; ++col)
			{
				// Each parameter is 20 characters followed by a separator, 21 characters in total
				final int oft = (row*4 + col)*4;
				final int len = 21;
				// Each end index is one short of the next field, which leaves out the separator
				// character.
				rows[row][col] = new ParameterGroup(sbuff.substring(oft*len, (oft+1)*len-1), sbuff.substring((oft+1)*len, (oft+2)*len-1), sbuff.substring((oft+2)*len, (oft+3)*len-1), sbuff.substring((oft+3)*len, (oft+4)*len-1));
				// Cells are 4 grid units apart horizontally and one third of a unit apart
				// vertically, starting at x = 118 and y = 354 px.
				float tabley = 3.0f*cellUnit + row*cellUnit/3.0f;
				float tablex = cellUnit + col*4*cellUnit;
				
				canvas.drawText(rows[row][col].first, tablex, tabley, valuePaint); 									  
				canvas.drawText(rows[row][col].second, tablex + 1.50f*cellUnit, tabley, rightValuePaint);
				canvas.drawText(rows[row][col].third, tablex + 1.70f*cellUnit, tabley, valuePaint);
				canvas.drawText(rows[row][col].fourth, tablex + 2.00f*cellUnit, tabley, valuePaint);
			}
		}
		
		// parameters following the 3x4 table
		final int tailStart = 3*4*4*21;
		// The tail starts at field 48 (offset 1008) and reads four more fields, so sbuff must be
		// at least 1091 characters or substring throws StringIndexOutOfBoundsException.
		final ParameterGroup macroRow = new ParameterGroup(sbuff.substring(tailStart, tailStart + 20), sbuff.substring(tailStart + 21, tailStart + 21 + 20), sbuff.substring(tailStart + 42, tailStart + 42 + 20), sbuff.substring(tailStart + 63, tailStart + 63 + 20));
		// Placed as a third table row at x = 2242 px; only the first two fields are drawn.
		canvas.drawText(macroRow.first, 19*cellUnit, 3.0f*cellUnit + 2*cellUnit/3.0f, valuePaint);
		canvas.drawText(macroRow.second, 19*cellUnit + 2.50f*cellUnit, 3.0f*cellUnit + 2*cellUnit/3.0f, rightValuePaint); 							  

		// Restarting at 0 makes every render feed the recording from its first column.
		sampleIndex = 0;
		int statusFlags = 0;
		int sampleNo = 0;
		float xtraceClear = 0;
		
		//----------------------------------------------------
		// draw traces
		//----------------------------------------------------
		
		while (xtraceClear - scrollOffset < waveformWidthPx - 2.0f && (statusFlags & 0x1000) == 0)
		{
			// Feeds one input set per iteration. The loop stops once the trace is within 2 px of
			// the right edge or ProcessNext sets flag 0x1000.
			pushSamples(DspNative.channelTable);
			statusFlags = DspNative.ProcessNext(channels, bchannels, false);
			
			if ((statusFlags & 8) != 0)
			{
				for (int i = 0; i < LeadConfig.leadCount; ++i)
				{
					// Canvas y grows downward, so positive values are subtracted from the
					// baseline. With bchannels 8192 and gainIndex 4, the offset is 4720 >> 1 =
					// 2360 px.
					samplesY[i] = (int) (leadBaseYs[i] - (((int)(40.0f*cellUnit*bchannels[i]/8192.0f)) >> (settings.gainIndex-3)));					
				}
				
				// scrollOffset = 118*(delay + startTimeMs)*0.04/(1 << speedIndex). At speedIndex 0
				// with zero delay, a start of 1000 ms gives 4720 px, the position of the 1000th
				// sample, so earlier samples fall left of the margin.
				float xtrace = (sampleNo - 1)*tickSpacing;
				xtraceClear = sampleNo*tickSpacing;
				
				// connect the previous sample to the current one inside the visible interval
				if (sampleNo > 1 && xtrace > scrollOffset)
				{
					// The guard above skips the earliest samples and any segment that would start
					// left of waveformLeftMarginPx.
					for (int i = 0; i < LeadConfig.leadCount; ++i)
					{
						canvas.drawLine(waveformLeftMarginPx + xtrace - scrollOffset, samplesY_old[i], waveformLeftMarginPx + xtraceClear - scrollOffset, samplesY[i], tracePaint);
					}
				}
				
				// Copied only after drawing, so the next segment starts from this sample.
				System.arraycopy(samplesY, 0, samplesY_old, 0, samplesY.length);
				
				++sampleNo;
			}
		}
	}
	
	/**
	 * The dialog is shown in onPreExecute, the page is drawn in doInBackground, and onPostExecute
	 * prints or sends it. The catch only covers building and starting the task; exceptions inside
	 * doInBackground do not reach it.
	 */
	private void runExport(final Context context, final ExportAction action)
	{
		try
		{
			new AsyncTask<ExportAction, Integer, Object>()
			{
				private final ProgressDialog dialog = new ProgressDialog(context);

				private ExportAction action;
				
				@Override
				protected Object doInBackground(ExportAction... params)
				{
					// The action is the first argument given to execute().
					this.action = params[0];
					
					drawReport(context);
						
					return null;
				} 

				@Override
				protected void onPreExecute()
				{
					this.dialog.setMessage(context.getString(R.string.please_wait));
					this.dialog.show();
				}

				
				@Override
				protected void onPostExecute(final Object result)
				{
					switch(action)
					{
						case PRINT:
						{
							// Printing here
							PrintHelperCrx printHelper = new PrintHelperCrx(context);
							printHelper.setOrientation(1);
					        printHelper.setScaleMode(3);
					        // dpcm is the density the page was laid out with.
					        printHelper.setDpcm(dpcm);
							printHelper.printBitmap("Cardiax", pageBitmap);
							
							break;
						}
						
						case SEND:
						{
							// save the page as PNG and mail it
							String path = StoragePaths.getTempDir();
							(new File(path)).mkdirs();
							// The temp directory is created first; a random id names the PNG file.
							path += File.separator + PetRecord.randomId()+".png"; 
							File file = new File(path);
							
							try
							{
								OutputStream stream = new FileOutputStream(file);
								// PNG is lossless, so Android ignores the quality value 80.
								pageBitmap.compress(Bitmap.CompressFormat.PNG, 80, stream);
								stream.close();
								
								List<String> imageList = new ArrayList<String>();
								imageList.add(path);
								
								SharedPreferences shprefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
								// The recipient comes from the "mail_account" preference, with an
								// empty default.
								EmailSender.sendEmail(context, shprefs.getString("mail_account", ""), 
										null, 
										"ECG recording", 
										"Recording image file", "image/png", imageList);
								
							}
							catch (IOException e)
							{
								// On a write failure nothing is mailed; the user is told and the
								// dialog is still dismissed.
								e.printStackTrace();
								Toast.makeText(context, context.getString(R.string.email_error_sending) + e.getMessage(), Toast.LENGTH_LONG).show();
							}
							
							break;
						}
						
						default:
							break;
					}
					
					// Reached after either branch, including after a write failure.
					this.dialog.dismiss();
				}
			}.execute(action, null, null);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * The pulse starts at x = 118: flat to +19.7 px, up to barY, flat to +39.3 px, back down, then
	 * flat to +59 px.
	 */
	private void drawGrid(Canvas canvas)
	{
		// Calibration pulse
		canvas.drawLine(gridUnit + 0.0f,				topLineY, gridUnit + 0.0f + tickWidth,		topLineY, baselinePaint);			// top
		canvas.drawLine(gridUnit + 0.0f + tickWidth,		topLineY, gridUnit + 0.0f + tickWidth,		barY, baselinePaint);				// height
		canvas.drawLine(gridUnit + 0.0f + tickWidth,		barY, gridUnit + 0.0f + thirdUnit,		barY, baselinePaint);				// top
		canvas.drawLine(gridUnit + 0.0f + thirdUnit,		barY, gridUnit + 0.0f + thirdUnit,				topLineY, baselinePaint);			// height
		canvas.drawLine(gridUnit + 0.0f + thirdUnit,		topLineY, gridUnit + 0.0f + halfUnit,		topLineY, baselinePaint);			// top
		
		// Time scale marks
		float markSpacing = DisplayScales.speedValues[settings.speedIndex]*gridUnit/10.0f;
		
		// markSpacing is speedValues[speedIndex]*11.8 px. Ten spacings give eleven ticks, which
		// run 11.8 px upward from baseLineY (2183) to tickBottomY (2171.2).
		canvas.drawLine(waveformLeftMarginPx,		baseLineY, waveformLeftMarginPx + 10.0f*markSpacing,	baseLineY, baselinePaint);	// horizontal
			
		for (int i = 0; i < 11; ++i)
		{
			canvas.drawLine(				waveformLeftMarginPx + i*markSpacing,		baseLineY, 
									waveformLeftMarginPx + i*markSpacing,		tickBottomY, baselinePaint);	// vertical
		}			
	}
	
	/**
	 * applyScheme must run first because it sets the leadCount that selects the leadRowMap row;
	 * resetScales then recomputes the lead baselines.
	 */
	private void setLeadMode(final LeadConfig.LeadScheme mode)
	{
		LeadConfig.applyScheme(mode, false);
		leadOffsets = leadRowMap[LeadConfig.leadCount];
		resetScales();
	}
	
	/**
	 * Channels 0 and 1 come from table rows 0 and 1, and channels 2 to 7 from rows 6 to 11; for
	 * example, sampleIndex 5 reads column 2.
	 */
	private void pushSamples(final short[][] table)
	{
		for (int i = 0; i < 8; ++i)
			if (i < 2)
				channels[i] = table[i][sampleIndex/2];
			else
				channels[i] = table[i+4][sampleIndex/2];
		++sampleIndex;
		
		// Wraps back to column 0 after seconds*1000 calls.
		if (sampleIndex > CardiaxActivity.recordStore.seconds*1000)
			sampleIndex = 0;
	}
}
