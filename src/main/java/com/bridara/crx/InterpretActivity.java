/*
 * Runs the native interpretation on the current recording, using the patient's sex and age in
 * years. The sample count passed is seconds times sampleRate, so 10 s at 500 Hz gives 5000. A
 * negative result shows the native error text. Otherwise the global parameters are shown, and a
 * second run with the last flag set to true supplies the interpretation text.
 */
package com.bridara.crx;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class InterpretActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_interpret);
		final int lang = DspNative.languageIndex();
		int result = DspNative.InterpretRun(0, false, lang, CardiaxActivity.recordStore.sampleRate, CardiaxActivity.recordStore.seconds * CardiaxActivity.recordStore.sampleRate, CardiaxActivity.patientRecord.sexCode(), CardiaxActivity.patientRecord.ageInYears(null), false);

		TextView view = findViewById(R.id.interpret);

		if (result < 0)
		{
			view.setText(String.format(getString(R.string.diagnosis_cannot), DspNative.ErrorstringGet()));
		}
		else
		{
			// Read between the two runs, so the text reflects the first run's output.
			String paramText = ParametersActivity.getGlobalParameters();
			view = findViewById(R.id.globalParameters);
			view.setText(paramText);

			result = DspNative.InterpretRun(0, false, DspNative.languageIndex(), CardiaxActivity.recordStore.sampleRate, CardiaxActivity.recordStore.seconds * CardiaxActivity.recordStore.sampleRate, CardiaxActivity.patientRecord.sexCode(), CardiaxActivity.patientRecord.ageInYears(null), true);

			view = findViewById(R.id.interpret);

			// The second run can fail on its own, and then its error replaces the interpretation
			// text.
			if (result < 0)
			{
				view.setText(String.format(getString(R.string.diagnosis_cannot), DspNative.ErrorstringGet()));
			}
			else
			{
				String interpretMessage = DspNative.InterpretGet();
				view.setText(interpretMessage);
			}
		}
	}
}
