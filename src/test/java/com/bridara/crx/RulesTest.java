/*
 * Checks the lead schemes and the display scale tables, both held in static state. Each
 * assertScheme call applies a scheme, which replaces LeadConfig's static lead count and labels
 * left by the previous call. It then compares the reported system and the joined label line.
 */
package com.bridara.crx;

import static org.junit.Assert.assertEquals;

import com.bridara.crx.LeadConfig.LeadScheme;
import com.bridara.crx.LeadConfig.LeadSystem;

import org.junit.Test;

public class RulesTest extends AppTest {
	/**
	 * Passes false as the second argument and uses the scheme name as the failure message, so a
	 * failing line names its scheme; the labels are joined with single spaces.
	 */
	static void assertScheme(LeadScheme scheme, LeadSystem system, String leads) {
		assertEquals(system, LeadConfig.applyScheme(scheme, false));
		StringBuilder shown = new StringBuilder();
		for (int i = 0; i < LeadConfig.leadCount; i++) {
			shown.append(i == 0 ? "" : " ").append(LeadConfig.leadLabel(i));
		}
		assertEquals(scheme.name(), leads, shown.toString());
	}

	@Test
	public void eachSchemeShowsItsLeadsAndSystem() {
		// The result is discarded; reading the static field runs CardiaxActivity's class
		// initialization before LeadConfig is used.
		CardiaxActivity.recordStore.getClass(); // loads the DSP library
		assertScheme(LeadScheme._EINTH, LeadSystem.EINTHOVEN, "I II III");
		assertScheme(LeadScheme._GOLD, LeadSystem.EINTHOVEN, "aVR aVL aVF");
		assertScheme(LeadScheme._EIGO, LeadSystem.EINTHOVEN, "I II III aVR aVL aVF");
		assertScheme(LeadScheme._THOR, LeadSystem.THORAX, "V1 V2 V3 V4 V5 V6");
		assertScheme(LeadScheme._THOR1, LeadSystem.THORAX, "V1 V2 V3");
		assertScheme(LeadScheme._THOR2, LeadSystem.THORAX, "V4 V5 V6");
		assertScheme(LeadScheme._ALL12, LeadSystem.THORAX, "I II III aVR aVL aVF V1 V2 V3 V4 V5 V6");
		// A label can carry a sign, as in -aVR.
		assertScheme(LeadScheme._CABR, LeadSystem.EINTHOVEN, "aVL I -aVR II aVF III");
		assertScheme(LeadScheme._CABR_TH, LeadSystem.THORAX, "aVL I -aVR II aVF III V1 V2 V3 V4 V5 V6");
		assertScheme(LeadScheme._FRANK_V, LeadSystem.FRANK, "Vx Vy Vz I II V");
		assertScheme(LeadScheme._NEHB, LeadSystem.NEHB, "D A J");
		assertScheme(LeadScheme._SINGLE_V6, LeadSystem.THORAX, "V6");
	}

	@Test
	public void scaleLabelsMatchTheirValues() {
		for (int i = 0; i < DisplayScales.speedLabels.length; i++) {
			// Each label's leading number must equal ten times its value with zero tolerance; a
			// value of 2.5, for example, needs a label starting with 25.
			assertEquals(DisplayScales.speedValues[i] * 10, Float.parseFloat(DisplayScales.speedLabels[i].trim().split(" ")[0]), 0);
		}
		for (int i = 0; i < DisplayScales.gainLabels.length; i++) {
			assertEquals(DisplayScales.gainValues[i] * 10, Float.parseFloat(DisplayScales.gainLabels[i].trim().split(" ")[0]), 0);
		}
	}
}
