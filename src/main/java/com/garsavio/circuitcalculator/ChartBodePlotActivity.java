/*
 * Shows a simulated frequency response, passed in through the launching Intent, as a magnitude
 * chart, an unwrapped phase chart or a table for one series, with controls for the frequency range
 * and the number of points. onCreate reads the "bode" result and any saved "settings". If the
 * settings are missing or invalid it uses a default range. It then builds the sweep frequencies,
 * computes the responses for each series and collects the marked points per series into fields
 * shared by all the drawing code. Every redraw goes through showMode, reached from the view
 * spinner or the execute button; the execute button first rebuilds frequencies and then responses.
 * Editing a range field only rescales the current chart. On return or back, buildResultIntent
 * packs the view, selection and inputs into a ChartSettings under "settings" in the result.
 */
package com.garsavio.circuitcalculator;

import ui2.ChartView;
import ui2.DataTableView;
import ui2.UiHelper;

import calc2.FrequencyUnit;
import calc2.SimulationResult;
import calc2.UnitFormatter;
import numeric.Complex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.garsavio.circuitcalculator.demo.R;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * <pre><b>Activity zur Anzeige des Bode-Diagramms.</b></pre>
 */
public final class ChartBodePlotActivity extends Activity
		implements View.OnClickListener, AdapterView.OnItemSelectedListener, View.OnFocusChangeListener, View.OnKeyListener, TextView.OnEditorActionListener
{

	/**
	 * Allgemeine Einstellungen für das Anzeige-Diagramm
	 */
	private static final class ChartSettings implements Serializable
	{
		/**
		 * <pre><b>Hauptansicht des Diagramms.
		 * <br>Index für {@link Spinner#setSelection(int)}.</br></b></pre>
		 */
		private int mode = 0;
		/**
		 * Frequenz von der die Daten angezeigt/erzeugt werden sollen (in Hz)
		 */
		private double freqFrom = -1;
		/**
		 * Frequenz bis zu welcher Daten angezeigt/erzeugt werden sollen (in Hz)
		 */
		private double freqTo = -1;
		/**
		 * Anzahl erzeugter Datenpunkte für Graph/Tabelle (als negativer Wert gespeichert)
		 */
		private int points = -200;
		/**
		 * Aktuell in der Tabelle selektierte Frequenz
		 */
		private double selectedFreq = 0;
		
		
		/** Normalisiert die deserialisierten Werte. */
		private void normalize()
		{
			// Only the lower bound is enforced here; onCreate later limits mode to the number of
			// spinner entries.
			mode = Math.max(0, mode);
			// A reversed range sets freqTo to -1, which makes onCreate's validity check fail and
			// fall back to the default range.
			if (freqFrom > freqTo)		freqTo = -1;
			// Counts are stored negated, so the magnitude is checked; for example, a stored -5 or
			// 20000 is reset to -200.
			if (Math.abs(points) < 10 || Math.abs(points) > 10000)		points = -200;
		}
	}


	/**
	 * Frequenz und zugehörige Werte eines markierten Punktes im Diagramm.
	 */
	private static final class ChartPoint
	{
		/**
		 * Marker frequency in Hz, also compared against the sweep bounds in plotSeries.
		 */
		private final double freq;
		/**
		 * Response at freq: showMode uses its magnitude for the magnitude chart and plotSeries
		 * uses its phase in degrees for the phase chart.
		 */
		private final Complex response;
		private final String label;


		private ChartPoint (double freq, Complex response, String label)
		{
			this.freq = freq;
			this.response = response;
			this.label = label;
		}
	}


	/**
	 * Frequenz eines Phasensprungs und die ab dort geltende kumulierte Phasenkorrektur.
	 * @see #unwrapPhase(double[][], int, Complex[])
	 */
	private static final class FreqOffset
	{
		/**
		 * Frequency from which this correction applies; unwrapPhase always starts the list with an
		 * entry at 0 and then appends in sweep order.
		 */
		private final double freq;
		/**
		 * Cumulative correction in degrees, added to the raw phase of every point at or above
		 * freq.
		 */
		private final double offset;


		private FreqOffset(double freq, double offset)
		{
			this.freq = freq;
			this.offset = offset;
		}
	}


	/**
	 * Dies ist das Spinner-Feld für die Auswahl der Ansicht (Phasen, Tabelle, ...).
	 */
	private Spinner viewSpinner;

	
	/** Spinner für die Auswahl der Anfangsfrequenz. */
	private Spinner freqFromUnits;
	/** Spinner für die Auswahl der Endfrequenz. */
	private Spinner freqToUnits;
	/** Editor für die Auswahl der Anfangsfrequenz. */
	private EditText freqFromEdit;
	/** Editor für die Auswahl der Endfrequenz. */
	private EditText freqToEdit;
	/** Editor für die Anzahl benötigter Datenpunkte. */
	private EditText pointsEdit;
	
	/** Tabelle für die Auflistung von Frequenz, Phase und Betrag. */
	private DataTableView tableView;
	/** Diagramm für die Anzeige des Bode-Diagramms. */
	private ChartView chartView;
	/** Selektierte Frequenz. */
	private double selectedFreq = 0;
	
	/** Enthält die Daten für das Bode-Diagramm. */
	private SimulationResult bodeData = null;
	/** Erzeugte Frequenzen für die Anzeige. */
	private double[] frequencies = null;
	/** Übertragungsfunktion für die erzeugen Frequenzen. */
	private Complex[][] responses = null;
	/** Markierte Punkte je Signalverlauf. */
	private ArrayList[] seriesPoints = null;
	
	
	/**
	 * Hinzufügen der {@link ChartPoint}-Objekte zum Phasendiagramm
	 * @param seriesIndex Index des Signalverlaufs
	 * @param points Liste der hinzuzufügenden Objekte
	 * @param unwrapOffsets Liste der {@link FreqOffset}-Objekte für die Bearbeitung des Phasen-Unwrapping
	 */
	private void plotSeries(final int seriesIndex, final ArrayList points, final ArrayList unwrapOffsets)
	{
		final double[] baseFreqs = frequencies;
		// The first and last sweep values serve as the plotted frequency bounds.
		final double minFreq = baseFreqs[0], maxFreq = baseFreqs[baseFreqs.length - 1];
		final int n = points.size(), m = unwrapOffsets.size();
		
		loop1: for (int i = 0; i < n; ++ i)
		{
			final ChartPoint point = (ChartPoint) points.get(i);
			final double freq = point.freq;
			// Markers outside the current sweep are not drawn.
			if (freq < minFreq || freq > maxFreq)	continue loop1;
			// letzten Phasensprung suchen, der nicht oberhalb der Frequenz liegt
			int j = m; while (-- j >= 0 && freq < ((FreqOffset) unwrapOffsets.get(j)).freq)	continue;
			// No offset applies, which for the lists from unwrapPhase only happens for negative
			// frequencies.
			if (j < 0)	continue loop1;
			// Adding the offset places the marker on the unwrapped curve; for example, with offset
			// 360 from a jump at 1 kHz, a point at 2 kHz with raw phase -170° is drawn at 190°.
			chartView.addPointMarker(seriesIndex, freq, point.response.phaseDegrees() + ((FreqOffset) unwrapOffsets.get(j)).offset, point.label);
		}
	}
	
	/** Berechnet die Antworten aller Signalverläufe für die erzeugten Frequenzen. */
	private void computeResponses()
	{
		// Without data the previous responses are kept.
		if (bodeData == null)		return;
		// One array per series, sized to the sweep, so responses[l][j] belongs to frequencies[j];
		// this must run again whenever frequencies is replaced.
		responses = new Complex[bodeData.getCount()][];
		for (int l = 0; l < responses.length; ++ l)
			responses[l] = bodeData.fillPoints(l, frequencies, new Complex[frequencies.length]);
	}
	
	/**
	 * Liefert ein Intent, das die aktuelle Ansicht und Selektion enthält.
	 * @return neues Intent
	 */
	private Intent buildResultIntent()
	{
		// A fresh settings object, so anything not set below keeps its defaults (range -1, points
		// -200).
		final ChartSettings result = new ChartSettings();
		result.mode = viewSpinner.getSelectedItemPosition();
		result.selectedFreq = selectedFreq;
		try
		{
			// The count is clamped to 10..10000 and stored negated; for example, "50000" becomes
			// -10000. If parsing fails here, the range below is not read either.
			result.points = - Math.max(Math.min(Integer.parseInt(pointsEdit.getText().toString()), 10000), 10);
			final double
				minFreq = UnitFormatter.parseScaledValue(freqFromEdit.getText().toString(), ((FrequencyUnit) freqFromUnits.getSelectedItem()).getFactor()),
				maxFreq = UnitFormatter.parseScaledValue(freqToEdit.getText().toString(), ((FrequencyUnit) freqToUnits.getSelectedItem()).getFactor());
			// An unusable range is not stored, so the -1 defaults make the next onCreate compute
			// the default range.
			if (minFreq >= 0.01 && minFreq < maxFreq)
			{
				result.freqFrom = minFreq;
				result.freqTo = maxFreq;
			}
		}
		catch (NumberFormatException e)
		{
			// The error is reported, but a result Intent is still returned.
			UiHelper.showErrorText(this, e.getMessage());
		}
		// The launching Intent is reused, so its "bode" extra travels back together with the new
		// "settings".
		return getIntent().putExtra("settings", result);
	}
	
	/**
	 * <pre><b>Auswahl des angezeigten Betrags- oder Phasenverlauf oder einer Tabelle für deren Daten.
	 * <br>Index für {@link Spinner#setSelection(int)}</br></b></pre>
	 * <br>0 .. Betragsverlauf, 1 .. Phasenverlauf</br>
	 * <br>{@code >=} 2 .. Tabellendarstellung für den (mode-2)-ten Signalverlauf</br>
	 * @param mode Modus, der dargestellt wird
	 */
	private void showMode(final int mode)
	{		
		UiHelper.hideKeyboard(this);

		// Modes 2 and above show the table for series mode - 2.
		if (mode >= 2)
		{
			tableView.setVisibility(View.VISIBLE);
			chartView.setVisibility(View.GONE);

			// Without a selection, the reference frequency from getScale is used to pick the
			// initial row.
			if (selectedFreq <= 0 && bodeData != null)		selectedFreq = bodeData.getScale();
			
			// Column 0 is parsed back by onClick via parseValue, so it uses a fixed '.' separator
			// and no grouping.
			final DecimalFormat freqFormat = new DecimalFormat("0.###");
			final DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
			symbols.setDecimalSeparator('.');
			freqFormat.setDecimalFormatSymbols(symbols);
			freqFormat.setGroupingUsed(false);
			final int n = frequencies.length;
			double selectedDist = Double.MAX_VALUE;
			int selectIdx = -1;
			// Picks the row nearest to selectedFreq; for example, with frequencies 100, 200, 400
			// and a selection of 250, the distances are 150, 50, 150, so row 1 wins. The strict
			// comparison keeps the earlier row on ties.
			for (int j = 0; j < n; ++ j)
			{
				final double freq = frequencies[j];
				final Complex resp = responses[mode - 2][j];
				final double dist = Math.abs(freq - selectedFreq);
				if (selectedDist > dist)
				{
					selectedDist = dist;
					selectIdx = j;
				}
				// Existing rows are overwritten in place and missing rows are appended, so the
				// table is not rebuilt from scratch.
				if (j < tableView.getRowCount())
				{
					tableView.setCell(j, 0, freqFormat.format(freq));
					tableView.setCell(j, 1, UnitFormatter.formatNumber(resp.magnitude()));
					tableView.setCell(j, 2, UnitFormatter.formatNumber(UnitFormatter.ratioToDb20(resp.magnitude())));
					tableView.setCell(j, 3, UnitFormatter.formatDegrees(resp.phaseDegrees()));
				}
				else
				{
					tableView.addRow(new String[]{
						freqFormat.format(freq),
						UnitFormatter.formatNumber(resp.magnitude()),
						UnitFormatter.formatNumber(UnitFormatter.ratioToDb20(resp.magnitude())),
						UnitFormatter.formatDegrees(resp.phaseDegrees())
					});
				}
			}
			// Surplus rows from a longer previous sweep are removed from the end down to n.
			for (int j = tableView.getRowCount(); j > n; )		tableView.removeRow(-- j);
			// selectIdx stays -1 for an empty sweep.
			if (selectIdx >= 0)
			{
				final int idx = selectIdx;
				// Selection and scrolling are posted so that they run on a later UI-thread pass,
				// after the row changes above.
				tableView.post(new Runnable()
				{
					@Override
					public void run()
					{
						tableView.setRowSelection(idx);
						tableView.scrollToCell(idx, 0);
					}
				});
			}
		}
		
		else
		{
			tableView.setVisibility(View.GONE);
			// The table is hidden and reset so the next table mode refills it.
			tableView.reset();
			chartView.setVisibility(View.VISIBLE);
			if (mode == 0)
			{
				// Old markers are cleared before the markers of each series are drawn at their
				// magnitude.
				chartView.clearAnnotations();
				for (int j = 0; j < seriesPoints.length; ++ j)
					for (final Object obj : seriesPoints[j])
					{
						final ChartPoint pt = (ChartPoint) obj;
						chartView.addPointMarker(j, pt.freq, pt.response.magnitude(), pt.label);
					}
				final ArrayList pointList = new ArrayList(frequencies.length);
				final int n = frequencies.length;
				final int m = responses.length;
				double[] values;
				// Transposes responses from [series][frequency] into one Sample per frequency that
				// holds the magnitudes of all series.
				for (int j = 0, k; j < n; ++ j)
				{
					values = new double[m];
					for (k = 0; k < m; ++ k)		values[k] = responses[k][j].magnitude();
					pointList.add(new ChartView.Sample(frequencies[j], values));
				}
				String[] bodeLabels;
				// The legend is added only when the result provides series names.
				if ((bodeLabels = bodeData.getNames()) != null)
					chartView.addLegend(bodeLabels, 0);
				final int gainCount = bodeData.getCount();
				// Per-series flags taken from isSelected and passed to setData.
				final boolean[] logGraph = new boolean[gainCount];
				for (int j = 0; j < gainCount; ++ j)
					logGraph[j] = bodeData.isSelected(j);
				chartView.setData(pointList, responses.length, 5, logGraph, Double.NEGATIVE_INFINITY, UnitFormatter::formatHertz, UnitFormatter::formatNumber);
			}
			else if (mode == 1)
			{
				ArrayList pointList = new ArrayList(frequencies.length);
				chartView.clearAnnotations();
				int i, s;
				// The rows are indexed [frequency][series] so that unwrapPhase can fill column s
				// for each series.
				double[][] values = new double[frequencies.length][];
				for (i = 0, s = frequencies.length; i < s; ++ i)		values[i] = new double[responses.length];
				for (s = 0; s < responses.length; ++ s)
				{
					// Each series is unwrapped on its own, and its markers are placed using that
					// series' own jump offsets.
					final ArrayList unwrappingOffset = unwrapPhase(values, s, responses[s]);
					plotSeries(s, seriesPoints[s], unwrappingOffset);
				}
				for (i = 0, s = frequencies.length; i < s; ++ i)
					pointList.add(new ChartView.Sample(frequencies[i], values[i]));
				
				String[] bodeLabels;
				if ((bodeLabels = bodeData.getNames()) != null)
					chartView.addLegend(bodeLabels, 0);
				chartView.setData(pointList, responses.length, 9, null, 0, UnitFormatter::formatHertz, UnitFormatter::formatDegrees);
			}
		}
	}
	
	/** Übernimmt die eingestellten Frequenzgrenzen in das Diagramm */
	private void applyFreqRange()
	{
		try
		{
			// Both bounds are floored at 0.01 Hz, equal bounds are ignored and reversed bounds are
			// swapped. Only the chart range changes; the sweep is not recomputed.
			double min = Math.max(0.01, UnitFormatter.parseScaledValue(freqFromEdit.getText().toString(), ((FrequencyUnit) freqFromUnits.getSelectedItem()).getFactor()));
			double max = Math.max(0.01, UnitFormatter.parseScaledValue(freqToEdit.getText().toString(), ((FrequencyUnit) freqToUnits.getSelectedItem()).getFactor()));
			if (min != max)
			{
				if (min > max)
				{
					final double s = min;
					min = max;
					max = s;
				}
				chartView.updateRange(min, max);
				chartView.invalidate();
			}
		}
		catch (NumberFormatException e)
		{
			// On a parse error the chart range stays unchanged.
			UiHelper.showErrorText(this, e.getMessage());
		}
	}
	
	/**
	 * Übernehmen der Einstellungen {@code settings}
	 * @param settings Einstellungen
	 */
	private void restoreSettings(final ChartSettings settings)
	{
		final double min = settings.freqFrom;
		freqFromEdit.setText(UnitFormatter.formatHertz(min));
		// The spinner index is the ordinal of the returned FrequencyUnit, which works because both
		// unit adapters are built from FrequencyUnit.values() in that order.
		freqFromUnits.setSelection(((Enum) UnitFormatter.pickClosestValue(FrequencyUnit.values(), min, 4)).ordinal());
		final double max = settings.freqTo;
		freqToEdit.setText(UnitFormatter.formatHertz(max));
		freqToUnits.setSelection(((Enum) UnitFormatter.pickClosestValue(FrequencyUnit.values(), max, 4)).ordinal());
		// The negated stored count is shown as a positive number.
		pointsEdit.setText(String.valueOf(Math.abs(settings.points)));
	}
	
	/**
	 * Durchführung der Phasensprung-Beseitigung
	 * @param r0 Zielarray für die bereinigten Phasen (je Frequenz und Signalverlauf)
	 * @param seriesIndex Index des Wertearrays für die Phase
	 * @param r Zu bearbeitende Phasenantworten
	 * @return Liste von {@link FreqOffset}-Objekte mit Frequenz und Korrekturgröße für den jeweiligen Phasensprung
	 */
	private ArrayList unwrapPhase(final double[][] r0, final int seriesIndex, final Complex[] r)
	{
		final double[] fs = frequencies;
		final ArrayList unwrappingOffset = new ArrayList(4);
		// rprev is the total correction so far; dr is the raw phase step between neighbouring
		// points.
		double rprev = 0, dr = 0;
		// A base entry at 0 Hz gives plotSeries an offset for every point before the first jump.
		unwrappingOffset.add(new FreqOffset(0, 0));
		// Walks the pairs (j, j+1); the last point is written after the loop.
		for (int j = 0, n = r.length - 1; j < n; ++ j)
		{
			final double rj = r[j].phaseDegrees();
			// Stores the current point with all corrections accumulated before it.
			r0[j][seriesIndex] = rj + rprev;
			double m;
			dr = m = r[j + 1].phaseDegrees() - rj;
			// A step of 180° or more is treated as a wrap.
			if (Math.abs(dr) >= 180)
			{
				// Wraps the step into [-180, 180); for example, rj = 170 and a next phase of -170
				// give m = -340 - floor(-0.44) * 360 = 20.
				m -= Math.floor((m + 180) / 360) * 360;
				// A raw step of exactly +180 would wrap to -180; it is kept at +180 so that it
				// adds no correction.
				if (m == -180 && dr > 0)	m = 180;
				// The correction is the wrapped step minus the raw step; in the example, 20 -
				// (-340) = 360, so the next point becomes -170 + 360 = 190.
				dr = m - dr;
				rprev += dr;
				// Estimates the crossing frequency by linear interpolation; in the example, (180 -
				// 170) / 20 = 0.5, so it lies midway between fs[j] and fs[j + 1].
				final double f = fs[j], f1 = f + (fs[j + 1] - f) * (180 - Math.abs(rj)) / Math.abs(m);
				unwrappingOffset.add(new FreqOffset(f1, rprev));
			}
		}
		// The final point, which the loop never writes; with a single point, this is the only
		// write.
		r0[r.length - 1][seriesIndex] = r[r.length - 1].phaseDegrees() + rprev;
		return unwrappingOffset;
	}
	
	
	/**
	 * Wird beim Auswählen der Hauptansicht aufgerufen.
	 */
	@Override
	public final void onItemSelected(final AdapterView parent, final View view, final int position, final long id)
	{
		// Only the view spinner drives redraws; the unit spinners change nothing until the range
		// is applied.
		if (parent == viewSpinner)		showMode(position);
	}
	
	/**
	 * Durchführen von Funktionen wie dem Schließen der Ansicht
	 */
	@Override
	public final void onClick(final View view)
	{
		switch (view.getId())
		{
			case R.drawable.ico_execute:
				try
				{
					final int row = tableView.getSelectedRow();
					// The selected row's frequency is read back from its table text so that the
					// selection survives the recomputation.
					if (row >= 0)		selectedFreq = UnitFormatter.parseValue((String) tableView.getCell(row, 0));
					final double min = Math.max(0.01, UnitFormatter.parseScaledValue(freqFromEdit.getText().toString(), ((FrequencyUnit) freqFromUnits.getSelectedItem()).getFactor()));
					final double max = Math.max(0.01, UnitFormatter.parseScaledValue(freqToEdit.getText().toString(), ((FrequencyUnit) freqToUnits.getSelectedItem()).getFactor()));
					if (min != max)
					{
						// The bounds are passed in ascending order, and the count is clamped and
						// negated like ChartSettings.points.
						this.frequencies = UnitFormatter.makeSweep(min > max ? max : min, min > max ? min : max, - Math.max(Math.min(Integer.parseInt(pointsEdit.getText().toString()), 10000), 10));
						// Order matters: frequencies first, then responses, then the redraw that
						// reads both.
						computeResponses();
						showMode(viewSpinner.getSelectedItemPosition());
					}
				}
				catch (NumberFormatException e)
				{
					UiHelper.showErrorText(this, e.getMessage());
				}
				// Focus returns to the points field whether or not the update succeeded.
				pointsEdit.requestFocus();
				break;
			case R.drawable.ico_return:
				// The settings are handed to the caller before the activity closes.
				setResult(Activity.RESULT_OK, buildResultIntent());
				finish ();
				break;
			case R.drawable.ico_help:
				UiHelper.showHelpDialog(this, "help", "charts");
				break;
		}
	}

	/**
	 * Beim Drücken der Back-Taste die Einstellungen als Ergebnis zurückgeben
	 */
	@Override
	public final void onBackPressed()
	{
		// The result is set before super, which finishes the activity.
		setResult(Activity.RESULT_OK, buildResultIntent());
		super.onBackPressed();
	}

	/**
	 * Sets up the data and the views in a fixed order: the theme and window feature come before
	 * super.onCreate and setContentView, and frequencies and responses exist before the spinner
	 * selection at the end triggers the first showMode.
	 */
	@Override
	protected final void onCreate(final Bundle savedInstanceState)
	{
		setTheme(TheApp.getAppThemeResId());
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		DecimalFormatSymbols.getInstance().setDecimalSeparator('.');

		// The rest of onCreate uses bodeData directly, so the launching Intent must carry "bode".
		bodeData = (SimulationResult) getIntent().getSerializableExtra("bode");
		ChartSettings settings = null;
		try
		{
			// Any failure to read the settings is ignored, and defaults are used instead.
			settings = (ChartSettings) getIntent().getSerializableExtra("settings");
		}
		catch (Exception e) {}
		if (settings == null)
		{
			settings = new ChartSettings();
		}
		else 	settings.normalize();
		
		selectedFreq = settings.selectedFreq;
		// New settings with freqFrom -1 land here as well.
		if (settings.freqFrom < 0 || settings.freqTo <= settings.freqFrom || Math.abs(settings.points) < 10 || Math.abs(settings.points) > 10000)
		{
			// Standardbereich: zwei Dekaden um die Referenzfrequenz
			final double refFreq = bodeData.getScale();
			// Rounds to whole decades; for example, refFreq 1000 gives 10 Hz to 100000 Hz, and
			// refFreq 50 gives 1 Hz (log10 0.5 rounds to 0) to 10000 Hz (log10 5000 rounds to 4).
			settings.freqFrom = Math.max(0.01, Math.pow(10, Math.round(Math.log10(refFreq / 100))));
			settings.freqTo = Math.pow(10, Math.round(Math.log10(refFreq * 100)));
			settings.points = -200;
		}
		frequencies = UnitFormatter.makeSweep(settings.freqFrom, settings.freqTo, settings.points);
		computeResponses();
		// Builds one marker list per series from its known frequencies, with labels taken at the
		// same index; these do not depend on the sweep and are built only once.
		seriesPoints = new ArrayList[bodeData.getCount()];
		for (int k = 0, n = seriesPoints.length, i; k < n; ++ k)
		{
			final ArrayList points = new ArrayList(4);
			final double[] knownFrequencies = bodeData.getValues(k);
			if (knownFrequencies != null)
			{
				points.ensureCapacity(knownFrequencies.length);
				final Complex[] r = bodeData.fillPoints(k, knownFrequencies, new Complex[knownFrequencies.length]);
				final String[] labels = bodeData.getLabels(k);
				for (i = 0; i < knownFrequencies.length; ++ i)
				{
					final double freq = knownFrequencies[i];
					final Complex resp = r[i];
					final String label = labels[i];
					points.add(new ChartPoint(freq, resp, label));
				}
			}
			seriesPoints[k] = points;
		}
		
		LinearLayout frame, toolbar; 
		frame = new LinearLayout(this);
		frame.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		frame.setOrientation(LinearLayout.VERTICAL);
		
		toolbar = new LinearLayout(this);
		toolbar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// Weight 1 makes the execute button take the free toolbar width between the return and
		// help buttons.
		final LinearLayout.LayoutParams l10 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
		toolbar.addView(UiHelper.createToolbarButton(this, R.drawable.ico_return, this));
		toolbar.addView(UiHelper.createToolbarButton(this, R.drawable.ico_execute, this), l10);
		toolbar.addView(UiHelper.createToolbarButton(this, R.drawable.ico_help, this));
		frame.addView(toolbar);
		final LinearLayout.LayoutParams wl10 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.FILL_PARENT, 1);
		final LinearLayout.LayoutParams wlw = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT);
		LinearLayout freqHdr = new LinearLayout(this);
		freqHdr.addView(UiHelper.createBorderedTextRes(this, R.string.ChartHdrFreqFrom), wl10);
		freqHdr.addView(UiHelper.createBorderedTextRes(this, R.string.ChartHdrFreqTo), wl10);
		frame.addView(freqHdr);
		LinearLayout freqSel = new LinearLayout(this);
		freqFromEdit = UiHelper.createInputEdit(this, 1);
		freqFromEdit.setHint("> 0");
		freqToEdit = UiHelper.createInputEdit(this, 2);
		freqToEdit.setHint("> 0");
		freqFromUnits = new Spinner(this);
		freqFromUnits.setAdapter(UiHelper.createSpinnerAdapterArray(this, FrequencyUnit.values()));
		freqToUnits = new Spinner(this);
		freqToUnits.setAdapter(UiHelper.createSpinnerAdapterArray(this, FrequencyUnit.values()));
		freqSel.addView(freqFromEdit, wl10);
		freqSel.addView(freqFromUnits, wlw);
		freqSel.addView(freqToEdit, wl10);
		freqSel.addView(freqToUnits, wlw);
		frame.addView(freqSel);
		viewSpinner = new Spinner(this);
		String[] modeNames = new String[]{
			getString(R.string.ChartLblMagDb),
			getString(R.string.ChartLblPhase),
			getString(R.string.ChartLblTable)
		};
		// With several series, the single table entry at index 2 is replaced by one table entry
		// per series, so mode 2 + k shows series k.
		if (bodeData.getCount() > 1)
		{
			modeNames = Arrays.copyOf(modeNames, 2 + bodeData.getCount());
			final String[] gainNames = bodeData.getNames();
			for (int k = 0, n = bodeData.getCount(); k < n; ++ k)
				modeNames[2 + k] = getString(R.string.ChartLblTable) + ", " + (gainNames != null ? gainNames[k] : String.valueOf(k + 1));
		}
		viewSpinner.setAdapter(UiHelper.createSpinnerAdapterArray(this, modeNames));
		final LinearLayout viewMgr = new LinearLayout(this);
		viewMgr.addView(viewSpinner, wl10);
		viewMgr.addView(UiHelper.createRightTextRes(this, R.string.ChartLblFreqPoints), wlw);
		pointsEdit = UiHelper.createInputEdit(this, 3);
		pointsEdit.setHint("\u2264 10000");
		viewMgr.addView(pointsEdit, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.3f));
		frame.addView(viewMgr);
		// showMode is reached only through this listener, so the initial drawing depends on it
		// being attached before setSelection.
		viewSpinner.setOnItemSelectedListener(this);
		// The chart and the table share the same weighted space; showMode keeps exactly one of
		// them visible.
		frame.addView(chartView = new ChartView(this), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 0, 1));
		frame.addView(tableView = new DataTableView(this, new String[]{
			getString(R.string.DataHdrFrequency),
			getString(R.string.DataHdrGain),
			getString(R.string.DataHdrGainDb),
			getString(R.string.DataHdrPhase)
		}), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 0, 1));
		setContentView(frame);
		// Losing focus, pressing Enter or the IME done action on a range field all lead to
		// applyFreqRange.
		freqFromEdit.setOnFocusChangeListener(this);
		freqToEdit.setOnFocusChangeListener(this);
		freqFromEdit.setOnKeyListener(this);
		freqToEdit.setOnKeyListener(this);
		freqFromEdit.setOnEditorActionListener(this);
		freqToEdit.setOnEditorActionListener(this);
		// Must run after the edits and unit spinners exist.
		restoreSettings(settings);
		// Clamps the saved mode to the entries present; for example, a saved 5 with three entries
		// becomes 2.
		viewSpinner.setSelection(Math.max(0, Math.min(viewSpinner.getCount() - 1, settings.mode)));
		frame.setFocusableInTouchMode(true);
		// Focus goes to the frame, so that neither range field starts focused.
		frame.requestFocus();
	}

	/**
	 * Handles only key-down Enter keys on the range fields and consumes them after applying the
	 * range; all other keys pass through.
	 */
	@Override
	public final boolean onKey(final View v, final int keyCode, final KeyEvent event)
	{
		switch (event.getAction())
		{
			case KeyEvent.ACTION_DOWN:
				switch (keyCode)
				{
					case KeyEvent.KEYCODE_ENTER:
					case KeyEvent.KEYCODE_MEDIA_NEXT:
					case KeyEvent.KEYCODE_NUMPAD_ENTER:
						if (v == freqFromEdit || v == freqToEdit)
						{
							applyFreqRange();
							return true;
						}
						break;
				}
				break;
		}
		return false;
	}

	/**
	 * Returns false so that the default handling of the IME action still runs.
	 */
	@Override
	public final boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event)
	{
		if (actionId == EditorInfo.IME_ACTION_DONE && (v == freqFromEdit || v == freqToEdit))
			applyFreqRange();
		return false;
	}

	/**
	 * Applies the range when a range field loses focus.
	 */
	@Override
	public final void onFocusChange(final View v, final boolean hasFocus)
	{
		if ((v == freqFromEdit || v == freqToEdit) && !hasFocus)	applyFreqRange();
	}
	
	@Override
	public final void onNothingSelected(final AdapterView av){}
}
