/*
 * Shows measured parameters from the native interpretation. One run is made with the last flag set
 * to false, and its output is shown in two views. getGlobalParameters slices the fixed-width
 * native string into 52 fields of 21 characters and joins them into five text lines. The per-lead
 * parameter text is shown monospaced in a scrolling view, and a negative run result shows the
 * native error text instead.
 */
package com.bridara.crx;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

public class ParametersActivity extends Activity
{
	/**
	 * The string needs at least 52 * 21 - 1 = 1091 characters, or substring throws. Fields are
	 * read in groups of four.
	 */
	static String getGlobalParameters()
	{
		String glParam = "";
		
		String sParce = DspNative.PrGlobParGet();    
		
		// Joins its four trimmed fields, each followed by one space. Empty fields are skipped, so
		// four empty fields give an empty string.
		class Entry
		{
			private String first;
			private String second;
			private String third;
			private String fourth;
			
			Entry(String _first, String _second, String _third, String _fourth)
			{
				first = _first.trim();
				second = _second.trim();
				third = _third.trim();
				fourth = _fourth.trim();
			}
			
			public String toString()
			{
				String line = (first.equals("") ? "" : (first + " ")) + 
						(second.equals("") ? "" : (second + " ")) + 
						(third.equals("") ? "" : (third + " ")) + 
						(fourth.equals("") ? "" : (fourth + " "));
						
				return line;
			}
		}
		
		Entry entries[][] = new Entry[3][4];
	
		// fields are 21 characters wide, the last character of each is cut off
		for (int i = 0; i < 4; i++)
		{
			for (int k = 0; k < 3; k++)
			{
				// The outer index i picks the output line, and k walks through groups i, i+4 and
				// i+8 on that line. For i=1, k=2, n=(8+1)*4=36, so fields 36 to 39 are read, the
				// first starting at 36*21=756. The largest n is 44, so fields 44 to 47 are the
				// last read here.
				int n = (k * 4 + i) * 4;
				entries[k][i] = new Entry(
						sParce.substring((n + 0) * 21, (n + 1) * 21 - 1),
						sParce.substring((n + 1) * 21, (n + 2) * 21 - 1),
						sParce.substring((n + 2) * 21, (n + 3) * 21 - 1),
						sParce.substring((n + 3) * 21, (n + 4) * 21 - 1));
				
				glParam += entries[k][i].toString();
			}
			
			glParam += "\n";
		}
		
		// Fields 48 to 51 form a fifth line, which follows the fourth newline and has no newline
		// of its own.
		Entry e = new Entry(
				sParce.substring(48 * 21, 49 * 21 - 1),
				sParce.substring(49 * 21, 50 * 21 - 1),
				sParce.substring(50 * 21, 51 * 21 - 1),
				sParce.substring(51 * 21, 52 * 21 - 1));
		
		glParam += e.toString();
		
		return glParam;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_parameters);
		final int lang = DspNative.languageIndex();
		// The same native call as in InterpretActivity's first run, which fills both the global
		// and the per-lead parameters.
		int result = DspNative.InterpretRun(0, false, lang, CardiaxActivity.recordStore.sampleRate, CardiaxActivity.recordStore.seconds * CardiaxActivity.recordStore.sampleRate, CardiaxActivity.patientRecord.sexCode(), CardiaxActivity.patientRecord.ageInYears(null), false);

		TextView view = findViewById(R.id.parameters);

		if (result < 0)
		{
			view.setText(String.format(getString(R.string.diagnosis_cannot), DspNative.ErrorstringGet()));
		}
		else
		{
			String paramText = getGlobalParameters();
			TextView globalView = findViewById(R.id.globalParameters);
			globalView.setText(paramText);

			String interpretMessage = DspNative.ParametersGet();
			// Drops the last character of the native text. An empty result would make substring
			// throw.
			interpretMessage = interpretMessage.substring(0, interpretMessage.length() - 1);
			view.setText(interpretMessage);
			view.setMovementMethod(new ScrollingMovementMethod());
			view.setTypeface(Typeface.MONOSPACE);
			view.setHorizontallyScrolling(true);
			view.setMaxLines(20);
			view.setText(interpretMessage);
			view.scrollTo(0,0);
		}
	}
}
