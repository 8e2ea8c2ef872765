package com.garsavio.circuitcalculator;

import caldatia.Analysis;
import caldatia.Settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.garsavio.circuitcalculator.demo.R;

import calc2.AxisFormatter;
import calc2.FrequencyUnit;
import calc2.UnitFormatter;

import numeric.Complex;

import ui2.ChartView;
import ui2.UiHelper;

import java.io.Serializable;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;

/**
 * The compensation design activity. Shows the Bode plot of the power stage together with
 * the compensation response and the resulting loop margins.
 */
public final class ChartSMPSBodePlotActivity extends Activity implements View.OnClickListener,
	AdapterView.OnItemSelectedListener, View.OnFocusChangeListener, View.OnKeyListener, TextView.OnEditorActionListener {

	/**
	 * The bundle |settings| for the intent holding the plot settings to save.
	 */
	private static final class PlotSettings implements Serializable {

		/**
		 * The plot mode the user selected.
		 */
		private int mode = 0;

		/**
		 * The minimum frequency, in hertz.
		 */
		private double rangeMin = 10.0;

		/**
		 * The maximum frequency, in hertz.
		 */
		private double rangeMax = 1e6;

		/**
		 * The number of points to calculate; negative means log scale.
		 */
		private int pointCount = -200;

		/**
		 * The gmps value text to be shown in the edit box.
		 */
		private String gmpsText = "";

		/**
		 * The SLM value text to be shown in the edit box.
		 */
		private String slmText = "";

		/**
		 * The Vramp value text to be shown in the edit box.
		 */
		private String vrampText = "";

		/**
		 * The crossover frequency text.
		 */
		private String crossoverFreqText = "";

		/**
		 * The attenuation ratio text, in decibels.
		 */
		private String ratioText = "";

		/**
		 * Unused spare field.
		 */
		private String spareText = "";

		/**
		 * The zero Fz1 text.
		 */
		private String zero1Text = "";

		/**
		 * The pole Fp1 text.
		 */
		private String pole1Text = "";

		/**
		 * The zero Fz2 text.
		 */
		private String zero2Text = "";

		/**
		 * The pole Fp2 text.
		 */
		private String pole2Text = "";

		/**
		 * Normalizes the settings in the object.
		 */
		private void normalize() {
			// Normalize the mode flags
			mode = Math.max(0, Math.min(3, mode));
			// Normalize the range if needed
			if (rangeMin < 0.1 || rangeMin > rangeMax) {
				// Both ends are reset together when the lower one is below 0.1 Hz or above the
				// upper one.
				rangeMin = 10;
				rangeMax = 1e6;
			}
			// Normalize the sweep
			int pc = Math.abs(pointCount);
			if (pc < 10 || pc > 10000) {
				// A point count whose size is outside 10…10000 falls back to 200 logarithmic
				// points.
				pointCount = -200;
			}
			// Replace the missing text fields with empty strings
			if (gmpsText == null) {
				// Text fields read back from the intent may be null; empty strings keep later
				// setText and parsing calls from receiving null.
				gmpsText = "";
			}
			if (slmText == null) {
				slmText = "";
			}
			if (vrampText == null) {
				vrampText = "";
			}
			if (crossoverFreqText == null) {
				crossoverFreqText = "";
			}
			if (ratioText == null) {
				ratioText = "";
			}
			if (spareText == null) {
				spareText = "";
			}
			if (zero1Text == null) {
				zero1Text = "";
			}
			if (pole1Text == null) {
				pole1Text = "";
			}
			if (zero2Text == null) {
				zero2Text = "";
			}
			if (pole2Text == null) {
				pole2Text = "";
			}
		}
	}

	/**
	 * Holds one point on the plot.
	 */
	private static final class Marker {

		/**
		 * The frequency to use on the graph.
		 */
		private final double frequency;

		/**
		 * The response of the marker point.
		 */
		private final Complex response;

		/**
		 * The label to show at the chart marker.
		 */
		private final String label;

		/**
		 * Constructs the marker for a given frequency point on the graph.
		 *
		 * @param frequency The frequency value.
		 * @param response The response of the marker point.
		 * @param label The label to show at the marker.
		 */
		private Marker(double frequency, Complex response, String label) {
			this.frequency = frequency;
			this.response = response;
			this.label = label;
		}
	}

	/**
	 * Holds one point used when calculating the phase crossovers.
	 */
	private static final class PhasePoint {

		/**
		 * The frequency to use when searching for angle values.
		 */
		private final double frequency;

		/**
		 * The angle in degrees corresponding to the frequency.
		 */
		private final double value;

		/**
		 * Constructs the phase point for a given frequency.
		 *
		 * @param frequency The frequency.
		 * @param value The angle in degrees at the frequency.
		 */
		private PhasePoint(double frequency, double value) {
			this.frequency = frequency;
			this.value = value;
		}
	}

	/**
	 * The saved plot settings to save.
	 */
	private PlotSettings settings = null;

	/**
	 * The source data for the Bode plot.
	 */
	private Analysis bodeData = null;

	/**
	 * The list of frequency values to use when drawing the chart.
	 */
	private double[] frequencies = null;

	/**
	 * The samples of the plant response on the chart.
	 */
	private Complex[] plantResponse = null;

	/**
	 * The samples of the compensation response on the chart.
	 */
	private Complex[] compensatedResponse = null;

	/**
	 * The compensation settings to use.
	 */
	private Settings compensation;

	/**
	 * The points of the plant response to show on the first chart plot.
	 */
	private final ArrayList firstMarkers = new ArrayList(4);

	/**
	 * The points of the compensation response to show on the second chart plot.
	 */
	private final ArrayList secondMarkers = new ArrayList(5);

	/**
	 * The frequency where the loop gain crosses unity.
	 */
	private double phaseCrossFreq = 0;

	/**
	 * The phase margin, in degrees.
	 */
	private double phaseMargin = 0;

	/**
	 * The frequency of the minimal phase before the gain crossover.
	 */
	private double minPhaseFreq = 0;

	/**
	 * The minimal phase value, in degrees.
	 */
	private double minPhase = 0;

	/**
	 * The frequency at which the phase crosses zero.
	 */
	private double gainMarginFreq = 0;

	/**
	 * The gain at the zero phase crossing, as a ratio.
	 */
	private double gainMargin = 0;

	/**
	 * The area showing the Gmps and SLM fields.
	 */
	private LinearLayout gmpsPanel;

	/**
	 * The area showing the Vramp field.
	 */
	private LinearLayout vrampPanel;

	/**
	 * The spinner holding the kind of the chart to show.
	 */
	private Spinner modeSpinner;

	/**
	 * The edit box for the "from frequency" value.
	 */
	private EditText freqFromEdit;

	/**
	 * The edit box for the "to frequency" value.
	 */
	private EditText freqToEdit;

	/**
	 * The "from frequency" units selector.
	 */
	private Spinner freqFromUnit;

	/**
	 * The "to frequency" units selector.
	 */
	private Spinner freqToUnit;

	/**
	 * The Gmps value entering area.
	 */
	private EditText gmpsEdit;

	/**
	 * The SLM value entering area.
	 */
	private EditText slmEdit;

	/**
	 * The Vramp value entering area.
	 */
	private EditText vrampEdit;

	/**
	 * The active chart view to show the plot.
	 */
	private ChartView plotView;

	/**
	 * Adds the given markers to one of the chart plots.
	 *
	 * @param series The series index in the chart to show the markers at.
	 * @param markers The list of markers to evaluate and show.
	 * @param phase The list of phase wrapping points.
	 */
	private void addMarkers(int series, ArrayList markers, ArrayList phase) {
		// Get the frequency range of the chart
		double minF = frequencies[0];
		double maxF = frequencies[frequencies.length - 1];
		for (int i = 0, n = markers.size(); i < n; i++) {

			// Get the currently added marker
			Marker m = (Marker)markers.get(i);

			// Add if it is in the range
			double f = m.frequency;
			// Markers outside the swept range are dropped, not clamped.
			if (f >= minF && f <= maxF) {

				// Find the wrapping point below the marker frequency
				int j = phase.size();
				// Scans backwards for the last wrap point at or below f and adds its offset, so
				// the marker sits on the same unwrapped curve as its series.
				while (--j >= 0) {
					if (f >= ((PhasePoint)phase.get(j)).frequency) {
						break;
					}
				}
				if (j >= 0) {

					// Find the phase value and add the marker to the chart
					double angle = ((PhasePoint)phase.get(j)).value;
					plotView.addPointMarker(series, f, m.response.phaseDegrees() + angle, m.label);
				}
			}
		}
	}

	/**
	 * Recomputes the plant response for the given frequency range.
	 *
	 * @param fromF The minimum frequency to show at the chart.
	 * @param toF The maximum frequency to show at the chart.
	 * @param pointCount The number of points to show; negative indicates logarithmic scale.
	 */
	private void recompute(double fromF, double toF, int pointCount) {

		// Exit if nothing to show
		if (bodeData == null) {
			return;
		}
		// Compute the frequency axis
		frequencies = UnitFormatter.makeSweep(fromF, toF, pointCount);
		// The response array is sized by |pointCount|, so the sweep must return exactly that many
		// frequencies.
		Complex[] resp = new Complex[Math.abs(pointCount)];
		plantResponse = bodeData.computeResponse(compensation, frequencies, resp);

		// Load the evaluation points
		firstMarkers.clear();
		double[] points = bodeData.getXValues(compensation);
		resp = bodeData.computeResponse(compensation, points, new Complex[points.length]);
		String[] names = bodeData.getUnits(compensation);
		// names is indexed like points and must be at least as long.
		for (int i = 0; i < points.length; i++) {
			firstMarkers.add(new Marker(points[i], resp[i], names[i]));
		}
		points = bodeData.getYValues(compensation);
		resp = bodeData.computeResponse(compensation, points, new Complex[points.length]);
		names = bodeData.getNames(compensation);
		for (int i = 0; i < points.length; i++) {
			firstMarkers.add(new Marker(points[i], resp[i], names[i]));
		}

		// Recompute the compensation response
		computeCompensation();
	}

	/**
	 * Builds an intent with the settings to return to the parent activity.
	 *
	 * @return The intent with the settings to commit as the result.
	 */
	private Intent buildResultIntent() {

		// Save the mode to restore and read the range fields
		settings.mode = modeSpinner.getSelectedItemPosition();
		try {
			// The sweep is always saved as 200 logarithmic points, whatever was loaded.
			settings.pointCount = -200;
			double fromF = UnitFormatter.parseScaledValue(freqFromEdit.getText().toString(),
				((FrequencyUnit)freqFromUnit.getSelectedItem()).getFactor());
			double toF = UnitFormatter.parseScaledValue(freqToEdit.getText().toString(),
				((FrequencyUnit)freqToUnit.getSelectedItem()).getFactor());
			// An invalid or reversed range keeps the previously saved one; the ends are not
			// swapped here as they are for the range edits.
			if (fromF >= 0.1 && fromF < toF) {
				settings.rangeMin = fromF;
				settings.rangeMax = toF;
			}
		} catch (NumberFormatException ignored) {
			// A parse error is reported, but the text fields below are still saved.
			UiHelper.showErrorText(this, ignored.getMessage());
		}

		// Update with Gmps, SLM and Vramp
		settings.gmpsText = gmpsEdit.getText().toString();
		settings.slmText = slmEdit.getText().toString();
		settings.vrampText = vrampEdit.getText().toString();

		// Return the intent with the settings
		return getIntent().putExtra("settings", settings);
	}

	/**
	 * Computes the one zero, one pole compensation circuit response at a frequency point.
	 *
	 * @param w The angular frequency to compute the response at.
	 * @param k The gain factor of the compensation.
	 * @param fz The zero angular frequency.
	 * @param fp The pole angular frequency.
	 *
	 * @return The compensation circuit response at a frequency point.
	 */
	private Complex leadResponse(double w, double k, double fz, double fp) {
		// Evaluates j·k·fp·(fz + jω) / (ω·fz·(fp + jω)) with the products expanded into a single
		// complex division.
		double zp = fz * fp;
		return new Complex(-w * k * fp, k * zp)
			.divide(zp * w, w * w * fz);
	}

	/**
	 * Computes the one zero compensation circuit response at a frequency point.
	 *
	 * @param w The angular frequency to compute the response at.
	 * @param k The gain factor of the compensation.
	 * @param fz The zero angular frequency.
	 *
	 * @return The one zero compensation circuit response at a frequency point.
	 */
	private Complex singlePoleResponse(double w, double k, double fz) {
		// Equals j·k·(fz + jω) / (ω·fz): gain k/ω well below fz and flat k/fz well above it.
		return new Complex(-k / fz, k / w);
	}

	/**
	 * Computes the two zeros, two poles compensation circuit response at a frequency point.
	 *
	 * @param w The angular frequency to compute the response at.
	 * @param k The gain factor of the compensation.
	 * @param fz1 The first zero angular frequency.
	 * @param fz2 The second zero angular frequency.
	 * @param fp1 The first pole angular frequency.
	 * @param fp2 The second pole angular frequency.
	 *
	 * @return The two zeros compensation circuit response at a frequency point.
	 */
	private Complex twoPairResponse(double w, double k, double fz1, double fz2, double fp1, double fp2) {
		// Evaluates j·k·fp1·fp2·(fz1 + jω)(fz2 + jω) / (ω·fz1·fz2·(fp1 + jω)(fp2 + jω)) with both
		// quadratics expanded.
		double ww = w * w;
		double fwwf = fp1 * fp2;
		double fzzf = fz1 * fz2;
		return new Complex(-w * k * fwwf * (fz1 + fz2), k * fwwf * (fzzf - ww))
			.divide(w * fzzf * (fwwf - ww), ww * fzzf * (fp1 + fp2));
	}

	/**
	 * Parses the numeric value with units from the string.
	 *
	 * @param s The string with the units to parse.
	 *
	 * @return The parsed value, or zero in case of an exception.
	 */
	private double parseValue(String s) {
		try {
			return UnitFormatter.parseValue(s);
		} catch (NumberFormatException ignored) {
		}
		return 0.0;
	}

	/**
	 * Computes the compensation response and its markers from the settings.
	 */
	private void computeCompensation() {

		// Load the settings as angular frequencies
		double fc = parseValue(settings.crossoverFreqText) * (2 * Math.PI);

		// Exit here in case of nothing to show
		secondMarkers.clear();
		// Without a crossover frequency there is no compensator: compensatedResponse stays null
		// and both plots show the plant alone.
		if (fc <= 0) {
			compensatedResponse = null;
			return;
		}
		double ratio = UnitFormatter.dbToRatio(parseValue(settings.ratioText));
		double fz1 = parseValue(settings.zero1Text) * (2 * Math.PI);
		double fp1 = parseValue(settings.pole1Text) * (2 * Math.PI);
		double fz2 = parseValue(settings.zero2Text) * (2 * Math.PI);
		double fp2 = parseValue(settings.pole2Text) * (2 * Math.PI);

		// Compute the compensation response
		double k;
		double w;
		int i, n;
		Complex[] resp = new Complex[frequencies.length];
		// Any corner not above zero counts as missing and picks the topology: no Fz1 gives an
		// integrator, no Fp1 an integrator with one zero, a missing Fz2 or Fp2 the lead network,
		// otherwise two zeros and two poles.
		if (fz1 <= 0) {

			// Integrator
			k = fc * ratio;
			for (i = 0, n = frequencies.length; i < n; i++) {
				w = frequencies[i] * (2 * Math.PI);
				// -1 / (jω/k) equals jk/ω, the same +90-degree integrator that the other branches
				// start from.
				resp[i] = new Complex(-1, 0).divide(0, w / k);
			}
			compensatedResponse = resp;

		} else if (fp1 <= 0) {

			// Integrator with one zero
			k = fc * fz1 * ratio / Math.sqrt(fz1 * fz1 + fc * fc);
			for (i = 0, n = frequencies.length; i < n; i++) {
				w = frequencies[i] * (2 * Math.PI);
				resp[i] = singlePoleResponse(w, k, fz1);
			}
			compensatedResponse = resp;

			// Add zero markers
			secondMarkers.add(new Marker(fz1 / (2 * Math.PI), singlePoleResponse(fz1, k, fz1), "Fz1"));

		} else if (fz2 <= 0 || fp2 <= 0) {

			// Lead compensation - one zero and one pole
			k = fc * Math.sqrt(fp1 * fp1 + fc * fc) * fz1 * ratio /
				(Math.sqrt(fz1 * fz1 + fc * fc) * fp1);
			for (i = 0, n = frequencies.length; i < n; i++) {
				w = frequencies[i] * (2 * Math.PI);
				resp[i] = leadResponse(w, k, fz1, fp1);
			}
			compensatedResponse = resp;

			// Add the zero and the pole markers
			secondMarkers.add(new Marker(fz1 / (2 * Math.PI), leadResponse(fz1, k, fz1, fp1), "Fz1"));
			secondMarkers.add(new Marker(fp1 / (2 * Math.PI), leadResponse(fp1, k, fz1, fp1), "Fp1"));

		} else {

			// Two zeros, two poles compensation
			k = fc * Math.sqrt(fp1 * fp1 + fc * fc) * Math.sqrt(fp2 * fp2 + fc * fc) * fz1 * fz2 * ratio /
				(fp1 * fp2 * Math.sqrt(fz1 * fz1 + fc * fc) * Math.sqrt(fz2 * fz2 + fc * fc));
			for (i = 0, n = frequencies.length; i < n; i++) {
				w = frequencies[i] * (2 * Math.PI);
				resp[i] = twoPairResponse(w, k, fz1, fz2, fp1, fp2);
			}
			compensatedResponse = resp;

			// Add the zero and the pole markers
			secondMarkers.add(new Marker(fz1 / (2 * Math.PI),
				twoPairResponse(fz1, k, fz1, fz2, fp1, fp2), "Fz1"));
			secondMarkers.add(new Marker(fz2 / (2 * Math.PI),
				twoPairResponse(fz2, k, fz1, fz2, fp1, fp2), "Fz2"));
			secondMarkers.add(new Marker(fp1 / (2 * Math.PI),
				twoPairResponse(fp1, k, fz1, fz2, fp1, fp2), "Fp1"));
			secondMarkers.add(new Marker(fp2 / (2 * Math.PI),
				twoPairResponse(fp2, k, fz1, fz2, fp1, fp2), "Fp2"));
		}
	}

	/**
	 * Finds the phase and gain margins in the given response and shows them on the chart.
	 *
	 * @param resp The response to find margins in.
	 */
	private void findMargins(Complex[] resp) {
		// Reset the crossovers
		double phaseDeg, compPhaseDeg, delPh;
		phaseCrossFreq = 0;
		minPhaseFreq = 0;
		gainMarginFreq = 0;
		phaseMargin = Double.POSITIVE_INFINITY;
		minPhase = Double.POSITIVE_INFINITY;
		gainMargin = Double.NEGATIVE_INFINITY;
		// Starts from the first sample; resp must hold at least one value and be indexed like
		// frequencies.
		double prevMagn = resp[0].magnitude();
		double prevPhaseDeg = resp[0].phaseDegrees();

		// Scan the response for phase margin point
		double magnitude;
		double lowestPhase = Double.MAX_VALUE;
		int i = 0, iMin = 0, n = resp.length;
		double delta = 0;
		while (++i < n) {

			// Track the lowest phase value seen so far
			if (lowestPhase > prevPhaseDeg) {
				lowestPhase = prevPhaseDeg;
				iMin = i - 1;
			}

			// Unwrap the phase when it jumps
			phaseDeg = resp[i].phaseDegrees() + delta;
			delPh = prevPhaseDeg - phaseDeg;
			// A jump of more than 135 degrees between samples is taken as a wrap and shifted by a
			// full turn, and delta carries the shift to all later samples.
			if (delPh < -135) {
				phaseDeg -= 360;
				delta -= 360;
			} else if (delPh > 135) {
				phaseDeg += 360;
				delta += 360;
			}
			magnitude = resp[i].magnitude();

			// Check if crossing the unity gain
			if (prevMagn > 1 && magnitude <= 1) {

				// Compute the phase value here and crossing frequency
				if (phaseMargin > phaseDeg) {
					// Linear interpolation of where the magnitude reaches 1: going from 2 to 0.5
					// gives df = 1 / 1.5 ≈ 0.67 of the interval.
					double df = (prevMagn - 1) / (prevMagn - magnitude);
					phaseCrossFreq = frequencies[i - 1] + (frequencies[i] - frequencies[i - 1]) * df;
					compPhaseDeg = prevPhaseDeg + (phaseDeg - prevPhaseDeg) * df;
					// Reduces the interpolated phase into [-180, 180): 400 gives 400 -
					// 360·floor(580/360) = 40.
					phaseMargin = compPhaseDeg - 360 * Math.floor((compPhaseDeg + 180) / 360);
				}
				// Minimal phase below the phase margin
				if (lowestPhase < phaseMargin) {
					minPhase = resp[iMin].phaseDegrees();
					minPhaseFreq = frequencies[iMin];
				}
			}

			// Check if crossing zero degrees
			if (prevPhaseDeg * phaseDeg <= 0 && prevPhaseDeg - phaseDeg < 180) {

				// Interpolate the gain at the crossing and keep the largest one
				double df = prevPhaseDeg / (prevPhaseDeg - phaseDeg);
				double freq = frequencies[i - 1] + (frequencies[i] - frequencies[i - 1]) * df;
				double value = resp[i - 1].magnitude() + (resp[i].magnitude() - resp[i - 1].magnitude()) * df;
				// The largest gain over all zero-phase crossings is kept, since that is the
				// smallest gain margin.
				if (value > gainMargin) {
					gainMargin = value;
					gainMarginFreq = freq;
				}
			}
			prevPhaseDeg = phaseDeg;
			prevMagn = magnitude;
		}

		// Compose the result message
		if (phaseCrossFreq > 0) {
			String msg = TheApp.formatString(R.string.ChartMsgPhase2,
				UnitFormatter.formatDegrees(phaseMargin), UnitFormatter.formatHertz(phaseCrossFreq));
			// Margins under 45 degrees are flagged with a leading warning mark.
			if (phaseMargin < 45) {
				msg = "! " + msg;
			}

			// Show the overshoot and the maximal delay
			if (phaseMargin > 0) {
				double psi = Math.toRadians(phaseMargin);
				// Damping estimate from the phase margin; above 90 degrees the cosine is negative,
				// the square root gives NaN, and the overshoot below shows as zero.
				double zeta = Math.sqrt(Math.cos(psi)) / Math.sin(psi);
				// The formula needs 4·zeta² > 1; at 60 degrees zeta ≈ 0.816 and the overshoot is
				// about 8.8 %.
				double os = zeta > 0.5 ? Math.exp(-Math.PI / Math.sqrt(4 * zeta * zeta - 1)) : 0.0;
				msg += '\n' + TheApp.formatString(R.string.ChartMsgOvershoot1, UnitFormatter.formatPercent(100 * os));

				// The delay that would use up the whole margin at crossover: 45 degrees at 10 kHz
				// gives 45 / 3.6e6 = 12.5 µs.
				msg += '\n' + TheApp.formatString(R.string.ChartMsgMaxDelay1, UnitFormatter.formatSeconds(phaseMargin / (360 * phaseCrossFreq)));
			}

			// Show the phase crossover
			plotView.addVerticalLine(2, phaseCrossFreq);
			if (minPhase < phaseMargin) {
				String line = TheApp.formatString(R.string.ChartMsgMinPhase2,
					UnitFormatter.formatDegrees(minPhase),
					UnitFormatter.formatHertz(minPhaseFreq));
				msg += '\n' + (minPhase < 45 ? "! " + line : line);
			}
			if (gainMarginFreq > 0) {
				String line = TheApp.formatString(R.string.ChartMsgGain2,
					UnitFormatter.formatDb(UnitFormatter.ratioToDb20(gainMargin)),
					UnitFormatter.formatHertz(gainMarginFreq));
				// A ratio above 0.501 is a gain margin of less than about 6 dB and gets the
				// warning mark.
				msg += '\n' + (gainMargin > 0.501 ? "! " + line : line);
			}

			plotView.addTextBox(2, msg, 0);
		}
	}

	/**
	 * Updates the activity state after changing the chart mode.
	 *
	 * @param mode The new chart mode to change to and to show the response.
	 */
	private void onModeChanged(int mode) {

		// Adjust the visibility of the settings
		UiHelper.hideKeyboard(this);
		switch (mode) {
			case 0: // Magnitude with Gmps and SLM
				setModeVisibility(false);
				setSlmEnabled(false);
				drawMagnitudePlot();
				break;

			case 1: // Phase with Gmps and SLM
				setModeVisibility(false);
				setSlmEnabled(false);
				drawPhasePlot();
				break;

			case 2: // Magnitude with Vramp
				setModeVisibility(true);
				setSlmEnabled(true);
				drawMagnitudePlot();
				break;

			case 3: // Phase with Vramp
				setModeVisibility(true);
				setSlmEnabled(true);
				drawPhasePlot();
				break;
		}
	}

	/**
	 * Adjusts the visible state so only one group of items is enabled.
	 */
	private void setModeVisibility(boolean useRamp) {
		// The two input groups are exclusive: only one is enabled and visible at a time.
		gmpsEdit.setEnabled(!useRamp);
		slmEdit.setEnabled(!useRamp);
		vrampEdit.setEnabled(useRamp);
		gmpsPanel.setVisibility(useRamp ? View.GONE : View.VISIBLE);
		vrampPanel.setVisibility(useRamp ? View.VISIBLE : View.GONE);
	}

	/**
	 * Adjusts the mode flag of the compensation settings and re-computes the response to show.
	 *
	 * @param enable true for the Vramp modes.
	 */
	private void setSlmEnabled(boolean enable) {

		// Change the flag
		if (compensation.active != enable) {
			compensation.active = enable;
			// Recomputes only when the flag actually changes, over the saved range with 200
			// logarithmic points rather than the range in the edit boxes.
			recompute(settings.rangeMin, settings.rangeMax, -200);
		}
	}

	/**
	 * Applies the range entered in the edit boxes to the chart.
	 */
	private void applyRangeInput() {

		// Update the range
		try {
			double fRange1 = Math.max(0.1, UnitFormatter.parseScaledValue(freqFromEdit.getText().toString(),
				((FrequencyUnit)freqFromUnit.getSelectedItem()).getFactor()));
			double fRange2 = UnitFormatter.parseScaledValue(freqToEdit.getText().toString(),
				((FrequencyUnit)freqToUnit.getSelectedItem()).getFactor());
			// Only the visible chart range changes and nothing is recomputed; equal ends are
			// ignored and reversed ends swapped. A from value at or below 0.1 Hz is clamped to
			// 0.1 Hz and accepted.
			if (fRange1 != fRange2 && fRange1 >= 0.1 && fRange2 > 0.1) {
				if (fRange1 > fRange2) {
					double df = fRange2;
					fRange2 = fRange1;
					fRange1 = df;
				}
				plotView.updateRange(fRange1, fRange2);
				plotView.invalidate();
			}
		} catch (NumberFormatException ignored) {
			UiHelper.showErrorText(this, ignored.getMessage());
		}
	}

	/**
	 * Updates the range value to show in the controls.
	 */
	private void updateRangeFields() {

		// Show the "from" part
		double freq = frequencies[0];
		freqFromEdit.setText(UnitFormatter.formatHertz(freq));
		freqFromUnit.setSelection(((Enum)UnitFormatter.pickClosestValue(FrequencyUnit.values(), freq, 4)).ordinal());

		// Show the "to" part
		freq = frequencies[frequencies.length - 1];
		freqToEdit.setText(UnitFormatter.formatHertz(freq));
		freqToUnit.setSelection(((Enum)UnitFormatter.pickClosestValue(FrequencyUnit.values(), freq, 4)).ordinal());
	}

	/**
	 * Updates the plot magnitude response of one chart.
	 */
	private void drawMagnitudePlot() {

		// Show the plant markers
		plotView.clearAnnotations();
		for (int i = 0, n = firstMarkers.size(); i < n; i++) {
			Marker m = (Marker)firstMarkers.get(i);
			plotView.addPointMarker(0, m.frequency, m.response.magnitude(), m.label);
		}

		// Compute and show the chart when the compensated plant is showing
		AxisFormatter xAxis, yAxis;
		ArrayList plotData = new ArrayList(plantResponse.length);
		int i, chartCount;
		if (compensatedResponse != null) {

			// Add the unity gain line
			plotView.addHorizontalLine(-1, 1);

			// Show the second chart markers
			for (i = 0, chartCount = secondMarkers.size(); i < chartCount; i++) {
				Marker m = (Marker)secondMarkers.get(i);
				plotView.addPointMarker(1, m.frequency, m.response.magnitude(), m.label);
			}

			// Multiply the responses to prepare the data
			Complex[] resp = new Complex[plantResponse.length];
			double[] points;
			for (i = 0, chartCount = plantResponse.length; i < chartCount; i++) {
				Complex cp = plantResponse[i];
				Complex cc = compensatedResponse[i];
				resp[i] = new Complex(cp).multiply(cc);
				// Series 0 is the plant, 1 the compensator, 2 their product, the loop gain.
				points = new double[] {cp.magnitude(), cc.magnitude(), resp[i].magnitude()};
				plotData.add(new ChartView.Sample(frequencies[i], points));
			}

			// Show the phase margin, its frequency and minimal phase value
			findMargins(resp);
			if (gainMarginFreq > 0) {
				// Arrow from unity gain to the gain at the zero-phase crossing.
				plotView.addArrow(2, gainMarginFreq, 1, gainMarginFreq, gainMargin);
			}

			plotView.addLegend(new String[]{
				TheApp.getStringById(R.string.ChartMsgPwr),
				TheApp.getStringById(R.string.ChartMsgComp),
				TheApp.getStringById(R.string.ChartMsgTotal)
			}, 3);

			xAxis = UnitFormatter::formatHertz;
			yAxis = UnitFormatter::formatNumber;
			chartCount = 3;

		} else {

			// Load the data into the chart array
			plotView.addTextBox(0, bodeData.getTitle(compensation), 0);
			for (i = 0, chartCount = frequencies.length; i < chartCount; i++) {
				double[] points = new double[] {plantResponse[i].magnitude()};
				plotData.add(new ChartView.Sample(frequencies[i], points));
			}

			xAxis = UnitFormatter::formatHertz;
			yAxis = UnitFormatter::formatNumber;
			chartCount = 1;
		}

		// Set the data series on the plot
		plotView.setData(plotData, chartCount, 5, null, Double.NEGATIVE_INFINITY, xAxis, yAxis);
	}

	/**
	 * Updates the plot phase response of both charts.
	 */
	private void drawPhasePlot() {

		// Clear the chart
		plotView.clearAnnotations();
		ArrayList plotData = new ArrayList(plantResponse.length);

		// Compute and show the chart when the compensated plant is showing
		AxisFormatter xAxis, yAxis;
		int i, chartCount;
		if (compensatedResponse != null) {

			// Add the zero line
			plotView.addHorizontalLine(-1, 0);

			// Multiply the responses to prepare the data
			double[][] points = new double[frequencies.length][];
			Complex[] resp = new Complex[frequencies.length];
			for (i = 0, chartCount = frequencies.length; i < chartCount; i++) {
				resp[i] = new Complex(plantResponse[i]).multiply(compensatedResponse[i]);
				// Rows are filled column by column by unwrapPhase; each series is unwrapped on its
				// own, so markers use that series' wrap offsets.
				points[i] = new double[3];
			}

			// Unwrap the curve, fill first series and get markers data
			ArrayList phase = unwrapPhase(points, 0, plantResponse);
			addMarkers(0, firstMarkers, phase);

			// Fill second series and get markers data
			phase = unwrapPhase(points, 1, compensatedResponse);
			addMarkers(1, secondMarkers, phase);

			// Fill combined series
			unwrapPhase(points, 2, resp);

			// Add data to chart array
			for (i = 0, chartCount = frequencies.length; i < chartCount; i++) {
				plotData.add(new ChartView.Sample(frequencies[i], points[i]));
			}

			// Show the minimal phase or the phase margin
			findMargins(resp);
			// Points at the minimum phase when it dips below the margin, otherwise at the margin
			// itself.
			if (minPhase < phaseMargin) {
				plotView.addArrow(2, minPhaseFreq, 0, minPhaseFreq, minPhase);
			} else if (phaseCrossFreq > 0) {
				plotView.addArrow(2, phaseCrossFreq, 0, phaseCrossFreq, phaseMargin);
			}

			plotView.addLegend(new String[] {
				TheApp.getStringById(R.string.ChartMsgPwr),
				TheApp.getStringById(R.string.ChartMsgComp),
				TheApp.getStringById(R.string.ChartMsgTotal)
			}, 3);

			xAxis = UnitFormatter::formatHertz;
			yAxis = UnitFormatter::formatDegrees;
			chartCount = 3;

		} else {

			// Load the data into the chart array
			plotView.addTextBox(0, bodeData.getTitle(compensation), 0);
			double[][] points = new double[frequencies.length][];
			for (i = 0, chartCount = frequencies.length; i < chartCount; i++) {
				points[i] = new double[1];
			}

			// Unwrap the curve, fill first series and get markers data
			ArrayList phase = unwrapPhase(points, 0, plantResponse);

			// Fill data structure
			for (i = 0, chartCount = frequencies.length; i < chartCount; i++) {
				plotData.add(new ChartView.Sample(frequencies[i], points[i]));
			}

			// Add data to chart markers array
			addMarkers(0, firstMarkers, phase);

			xAxis = UnitFormatter::formatHertz;
			yAxis = UnitFormatter::formatDegrees;
			chartCount = 1;
		}

		// Set the data series on the plots
		plotView.setData(plotData, chartCount, 9, null, 0.0, xAxis, yAxis);
	}

	/**
	 * Unwraps the series of response points.
	 *
	 * @param points The array of points to store the data in.
	 * @param index The index in the points array to store the data to.
	 * @param response The calculated response values.
	 *
	 * @return The list of wrapping points with the accumulated phase offsets.
	 */
	private ArrayList unwrapPhase(double[][] points, int index, Complex[] response) {
		// Fill the series and find the wrapping points
		double deltaDeg, phaseDeg, delta = 0;
		ArrayList phase = new ArrayList(4);
		// The entry at frequency 0 with offset 0 means addMarkers finds a wrap point for every
		// non-negative marker frequency; later entries follow in sweep order.
		phase.add(new PhasePoint(0, 0));
		// Each value is compared with the next, so the last one is stored after the loop; response
		// must hold at least one value.
		int n = response.length - 1;
		for (int i = 0; i < n; i++) {

			// Save the phase angle to array
			phaseDeg = response[i].phaseDegrees();
			points[i][index] = phaseDeg + delta;

			// Find any step crossing the phase boundary
			deltaDeg = response[i + 1].phaseDegrees() - phaseDeg;
			if (Math.abs(deltaDeg) >= 180) {
				// Reduces the step into [-180, 180): a step of 350 gives 350 - 360·floor(530/360)
				// = -10, so delta changes by -360.
				double wrapped = deltaDeg - Math.floor((deltaDeg + 180) / 360) * 360;
				// A step of exactly +180 reduces to -180; it is kept at +180 so a half-turn step
				// keeps its sign and delta is unchanged.
				if (wrapped == -180 && deltaDeg > 0) {
					wrapped = 180;
				}
				// Wrapped and deltaDeg differ by a whole number of turns, so delta only ever
				// accumulates multiples of 360.
				delta += wrapped - deltaDeg;

				// Interpolate to find the frequency of the wrapping point
				double wrapFreq = frequencies[i] + (frequencies[i + 1] - frequencies[i]) * (180 - Math.abs(phaseDeg)) / Math.abs(wrapped);
				phase.add(new PhasePoint(wrapFreq, delta));
			}
		}

		// Save the last response value
		points[n][index] = response[n].phaseDegrees() + delta;

		return phase;
	}

	@Override
	public final void onBackPressed() {
		// The result must be set before super.onBackPressed finishes the activity.
		setResult(RESULT_OK, buildResultIntent());
		super.onBackPressed();
	}

	@Override
	public final void onItemSelected(AdapterView av, View view, int position, long id) {
		if (av == this.modeSpinner) {
			onModeChanged(position);
		}
	}

	@Override
	public final void onNothingSelected(AdapterView av) {
	}

	@Override
	public final void onFocusChange(View v, boolean hasFocus) {
		if (!hasFocus && (v == freqFromEdit || v == freqToEdit)) {
			applyRangeInput();
		}
	}

	@Override
	public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_DONE && (v == freqFromEdit || v == freqToEdit)) {
			applyRangeInput();
		}
		// Returning false leaves the default handling of the editor action in place.
		return false;
	}

	@Override
	public final boolean onKey(View v, int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN
			&& (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_MEDIA_NEXT || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)
			&& (v == freqFromEdit || v == freqToEdit)) {
			applyRangeInput();
			// Consumes Enter so the edit box does not also handle it.
			return true;
		}
		return false;
	}

	@Override
	public final void onClick(View v) {
		switch (v.getId()) {
			case R.drawable.ico_return:
				// Return to the parent activity with the settings
				setResult(RESULT_OK, buildResultIntent());
				finish();
				break;

			case R.drawable.ico_execute:
				// Recompute the results
				try {
					double fRange1 = Math.max(0.1, UnitFormatter.parseScaledValue(freqFromEdit.getText().toString(),
						((FrequencyUnit)freqFromUnit.getSelectedItem()).getFactor()));
					double fRange2 = UnitFormatter.parseScaledValue(freqToEdit.getText().toString(),
						((FrequencyUnit)freqToUnit.getSelectedItem()).getFactor());
					// This bound is inclusive, so 0.1 Hz is accepted here.
					if (fRange1 != fRange2 && fRange1 >= 0.1 && fRange2 >= 0.1) {
						if (fRange1 > fRange2) {
							double df = fRange2;
							fRange2 = fRange1;
							fRange1 = df;
						}
						int mode = this.modeSpinner.getSelectedItemPosition();
						switch (mode) {
							case 0: // Gmps and SLM magnitude
							case 1: // Gmps and SLM phase
								double vIn = UnitFormatter.parseValue(this.gmpsEdit.getText().toString());
								// SLM is entered in percent; the check below accepts 50 % up to
								// but not including 100 %.
								double slm = UnitFormatter.parseValue(this.slmEdit.getText().toString()) * 0.01;
								if (vIn <= 0) {
									throw new NumberFormatException(TheApp.getStringById(R.string.ChartExGmps));
								}
								if (slm < 0.5 || slm >= 1) {
									throw new NumberFormatException(TheApp.getStringById(R.string.ChartExSLM));
								}
								compensation.maxValue = vIn;
								compensation.minValue = slm;
								break;

							case 2: // Vramp magnitude
							case 3: // Vramp phase
								vIn = UnitFormatter.parseValue(this.vrampEdit.getText().toString());
								if (vIn <= 0) {
									throw new NumberFormatException(TheApp.getStringById(R.string.ChartExVramp));
								}
								compensation.factor = vIn;
								break;
						}
						// Recompute before redrawing, since onModeChanged draws from the arrays
						// filled here.
						recompute(fRange1, fRange2, -200);
						onModeChanged(mode);
					}
				} catch (NumberFormatException ignored) {
					UiHelper.showErrorText(this, ignored.getMessage());
				}
				this.gmpsEdit.requestFocus();
				break;

			case R.drawable.ico_help:
				// Show the help dialog
				UiHelper.showHelpDialog(this, "Compensation", null);
				break;
		}
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {

		// Apply the theme and hide the title
		setTheme(TheApp.getAppThemeResId());
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		// Set the decimal separator
		DecimalFormatSymbols dfs = (DecimalFormatSymbols)DecimalFormatSymbols.getInstance();
		dfs.setDecimalSeparator('.');

		// Load and check the settings
		bodeData = (Analysis)getIntent().getSerializableExtra("bode");
		try {
			// A missing, foreign or unreadable object leaves settings null and falls back to
			// defaults; with no serialVersionUID, changing the fields of PlotSettings changes its
			// default stream id.
			settings = (PlotSettings)getIntent().getSerializableExtra("settings");
		} catch (Exception ignored) {
		}
		if (settings == null) {
			settings = new PlotSettings();
		} else {
			settings.normalize();
		}
		boolean ramp = (settings.mode == 2 || settings.mode == 3);

		// Parse the stored compensation inputs
		try {
			double gmps = UnitFormatter.parseValue(settings.gmpsText);
			double slm = UnitFormatter.parseValue(settings.slmText) / 100;
			double vr = UnitFormatter.parseValue(settings.vrampText);
			compensation = new Settings(gmps, slm, vr, ramp);
		} catch (NumberFormatException ignored) {
			compensation = new Settings(ramp);
			settings.gmpsText = UnitFormatter.formatNumber(compensation.maxValue);
			// Written back in percent, the inverse of the division by 100 above.
			settings.slmText = UnitFormatter.formatNumber(100 * compensation.minValue);
			settings.vrampText = UnitFormatter.formatNumber(compensation.factor);
		}

		// Run the analysis for the first time
		recompute(settings.rangeMin, settings.rangeMax, settings.pointCount);

		// Build the main layout
		LinearLayout mainLayout = new LinearLayout(this);
		mainLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mainLayout.setOrientation(LinearLayout.VERTICAL);

		// Build the toolbar
		LinearLayout toolbar = new LinearLayout(this);
		toolbar.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams lpBtn = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);

		toolbar.addView(UiHelper.createToolbarButton(this, R.drawable.ico_return, this));
		modeSpinner = new Spinner(this);
		modeSpinner.setAdapter(UiHelper.createSpinnerAdapterArray(this, new String[] {
			getString(R.string.ChartLblMagCM),
			getString(R.string.ChartLblPhaseCM),
			getString(R.string.ChartLblMagVM),
			getString(R.string.ChartLblPhaseVM)
		}));
		toolbar.addView(modeSpinner, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 2));
		toolbar.addView(UiHelper.createToolbarButton(this, R.drawable.ico_help, this));
		mainLayout.addView(toolbar, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		// Build the input panels
		LinearLayout.LayoutParams lpPanel = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
		LinearLayout.LayoutParams lpCtrl = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);

		// Build the Gmps and SLM panel and the Vramp panel
		gmpsPanel = new LinearLayout(this);
		gmpsPanel.setOrientation(LinearLayout.VERTICAL);
		vrampPanel = new LinearLayout(this);
		vrampPanel.setOrientation(LinearLayout.VERTICAL);
		LinearLayout row = new LinearLayout(this);
		row.addView(UiHelper.createBorderedTextRes(this, R.string.ChartHdrGmps), lpPanel);
		row.addView(UiHelper.createBorderedTextRes(this, R.string.ChartHdrSLM), lpPanel);
		gmpsPanel.addView(row);
		row = new LinearLayout(this);
		gmpsEdit = UiHelper.createInputEdit(this, 1);
		gmpsEdit.setHint("> 0");
		slmEdit = UiHelper.createInputEdit(this, 2);
		slmEdit.setHint("50\u202675");
		row.addView(gmpsEdit, lpPanel);
		row.addView(slmEdit, lpPanel);
		gmpsPanel.addView(row);
		row = new LinearLayout(this);
		row.addView(UiHelper.createBorderedTextRes(this, R.string.ChartHdrVramp), lpPanel);
		vrampPanel.addView(row);
		vrampEdit = UiHelper.createInputEdit(this, 3);
		vrampEdit.setHint("> 0");
		row = new LinearLayout(this);
		row.addView(vrampEdit, lpPanel);
		vrampPanel.addView(row);

		row = new LinearLayout(this);
		row.addView(gmpsPanel, lpPanel);
		row.addView(vrampPanel, lpPanel);
		row.addView(UiHelper.createToolbarButton(this, R.drawable.ico_execute, this), lpBtn);
		mainLayout.addView(row);

		// Build the range labels
		row = new LinearLayout(this);
		row.addView(UiHelper.createBorderedTextRes(this, R.string.ChartHdrFreqFrom), lpPanel);
		row.addView(UiHelper.createBorderedTextRes(this, R.string.ChartHdrFreqTo), lpPanel);
		mainLayout.addView(row);

		// Add the range controls
		row = new LinearLayout(this);
		freqFromEdit = UiHelper.createInputEdit(this, 4);
		freqFromEdit.setHint("> 0");
		freqToEdit = UiHelper.createInputEdit(this, 5);
		freqToEdit.setHint("> 0");
		freqFromUnit = new Spinner(this);
		freqFromUnit.setAdapter(UiHelper.createSpinnerAdapterArray(this, FrequencyUnit.values()));
		freqToUnit = new Spinner(this);
		freqToUnit.setAdapter(UiHelper.createSpinnerAdapterArray(this, FrequencyUnit.values()));
		row.addView(freqFromEdit, lpPanel);
		row.addView(freqFromUnit, lpCtrl);
		row.addView(freqToEdit, lpPanel);
		row.addView(freqToUnit, lpCtrl);
		mainLayout.addView(row);

		// Complete the mode control
		modeSpinner.setOnItemSelectedListener(this);

		// Add the chart plot
		plotView = new ChartView(this);
		mainLayout.addView(plotView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

		// Show the main layout
		setContentView(mainLayout);

		// Load the settings into the controls after loading the layout
		gmpsEdit.setText(settings.gmpsText);
		slmEdit.setText(settings.slmText);
		vrampEdit.setText(settings.vrampText);

		// Register the range edit focus changes
		freqFromEdit.setOnFocusChangeListener(this);
		freqToEdit.setOnFocusChangeListener(this);

		// Register the key pressing in the area
		freqFromEdit.setOnKeyListener(this);
		freqToEdit.setOnKeyListener(this);
		freqFromEdit.setOnEditorActionListener(this);
		freqToEdit.setOnEditorActionListener(this);

		// Load the range into the controls
		updateRangeFields();

		// Select the specified mode
		modeSpinner.setSelection(Math.max(0, Math.min(modeSpinner.getCount() - 1, settings.mode)));

		// Move the focus away from the edit boxes
		mainLayout.setFocusableInTouchMode(true);
		// A focusable layout takes the initial focus so neither edit box starts focused.
		mainLayout.requestFocus();
	}
}
