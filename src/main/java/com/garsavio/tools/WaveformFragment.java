/*
 * Computes the peak, RMS and mean of six periodic waveforms, plus the crest factor and a
 * conduction power loss, and shows them as editable dimensions on a drawn schematic. The spinner
 * sets m_mode, which picks both the schematic builder and the apply method. The apply methods
 * share m_vb, m_va, m_rms, m_avg, m_t and m_T, and each rewrites the dependent fields from
 * whichever quantity was edited. Tapping a Dimension opens a PropertyDialog holding m_propValue,
 * and its OK click routes the value to the apply method for m_mode. After each change,
 * updateResults copies the fields into the labels by name and recomputes the loss text from three
 * edit boxes.
 */
package com.garsavio.tools;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import java.util.ArrayList;

import calc2.AnalysisException;
import calc2.ComponentValue;
import calc2.UnitFormatter;
import schematic.ArrowLine;
import schematic.Dimension;
import schematic.Ellipse;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;
import ui2.PropertyDialog;
import ui2.SchematicView;
import ui2.UiHelper;

import static java.lang.Math.PI;
import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;

public final class WaveformFragment extends BaseCircuitFragment implements SchematicView.SchematicListener, View.OnClickListener, AdapterView.OnItemSelectedListener, TextWatcher {

	/**
	 * Titles indexed by position: 0 peak, 1 Va, 2 Vb, 3 RMS, 4 mean, 5 t, 6 T. The schematic
	 * TextLabels and the dialog titles in onElementTapped pick entries by these indexes, so
	 * reordering the array relabels both.
	 */
	private final String[] m_waveNames = {
			TheApp.getStringById(R.string.CalcSchPeak),
			"Va", "Vb",
			TheApp.getStringById(R.string.CalcSchRms),
			TheApp.getStringById(R.string.CalcSchMean),
			"t", "T" };

	// index of the waveform selected in the spinner
	private int m_mode;
	/**
	 * Peak value in every mode. In the trapezoid mode it is the Vb level, and both the "Peak" and
	 * "Vb" labels show it.
	 */
	private double m_vb;
	/**
	 * Second level of the trapezoid, used only by applyTrapezoidCalc and the "Va" label.
	 * onItemSelected and resetState set it to half of m_vb when that mode is entered.
	 */
	private double m_va;
	/**
	 * Derived RMS and mean, rewritten by the apply methods whenever a peak, level or timing is
	 * edited; updateResults only reads them.
	 */
	private double m_rms;
	private double m_avg;
	/**
	 * Conduction time and period in seconds. When one of them is edited, the apply methods move
	 * the other so that t stays within T, or within T/2 for the phase-control and duty-cycle
	 * formulas. The defaults give t/T = 0.5.
	 */
	private double m_t = 0.01;
	private double m_T = 0.02;

	/**
	 * Host activity captured in onCreateView, used for drawables, the dialog and error text.
	 */
	private Activity m_activity = null;

	private TableLayout m_detailsTable;
	private EditText m_vDropEdit;
	private EditText m_rSeriesEdit;
	private EditText m_tResEdit;
	private TextView m_calcText;
	private Button m_calcButton;
	private SchematicView m_schematicView;
	/**
	 * Elements currently drawn. The list is replaced wholesale on a mode change, and updateResults
	 * scans it to write values into labels.
	 */
	private ArrayList<SchematicElement> m_schematic;
	/**
	 * Value being edited in the open dialog. onElementTapped sets it and every onClick clears it,
	 * so only the first OK after a tap applies it.
	 */
	private ComponentValue m_propValue = null;

	/**
	 * Builds the sine schematic for mode 0: three half-wave arcs on arrowed axes, Mean, RMS and
	 * Peak dimensions, and a CF label that updateResults fills in. It has no t or T dimensions, so
	 * timing cannot be edited in this mode.
	 */
	private ArrayList<SchematicElement> getFullWaveSchematic() {

		ArrayList<SchematicElement> schematic = new ArrayList<SchematicElement>();

		schematic.add(new ArrowLine(SchematicElement.AXIS, 3, new float[] { 0, 0, 575 }, new float[] { 150, 0, 0 }).setArrows(2, 2));

		schematic.add(new Ellipse(50, 0, 50, 125, 180, 180, SchematicElement.CURVE, 7));
		schematic.add(new Ellipse(150, 0, 50, 125, 180, 180, SchematicElement.CURVE, 7));
		schematic.add(new Ellipse(250, 0, 50, 125, 180, 180, SchematicElement.CURVE, 7));

		// The Dimension labels are the keys that updateResults, onElementTapped and the apply
		// methods switch on. A renamed label stops being updated or editable. The heights are
		// fixed drawing constants and do not follow the computed values.
		schematic.add(new Dimension("Mean", 3, 0, 67, 0, 325));
		schematic.add(new Dimension("RMS", 3, 0, 88, 0, 425));
		schematic.add(new Dimension("Peak", 3, 0, 125, 0, 525));

		schematic.add(new TextLabel(350, 105, this.m_waveNames[0]));
		schematic.add(new TextLabel(350, 68, this.m_waveNames[3]));
		schematic.add(new TextLabel(250, 47, this.m_waveNames[4], 2));
		schematic.add(new TextLabel("CF", 25, -25));

		return schematic;
	}

	/**
	 * Half-wave schematic for mode 2: arcs in the first and third slots with a flat Polyline
	 * between them, plus t and T dimensions so the on-time and period are editable.
	 */
	private ArrayList<SchematicElement> getHalfWaveSchematic() {

		ArrayList<SchematicElement> schematic = new ArrayList<SchematicElement>();

		schematic.add(new ArrowLine(SchematicElement.AXIS, 3, new float[] { 0, 0, 575 }, new float[] { 150, 0, 0 }).setArrows(2, 2));

		schematic.add(new Ellipse(50, 0, 50, 125, 180, 180, SchematicElement.CURVE, 7));

		schematic.add(new Ellipse(250, 0, 50, 125, 180, 180, SchematicElement.CURVE, 7));
		schematic.add(new Polyline(SchematicElement.CURVE, 7, new float[] { 100, 200 }, new float[] { 0, 0 }));

		schematic.add(new Dimension("t", 1, 0, 100, 0, -40));
		schematic.add(new Dimension("T", 1, 0, 200, 0, -80));

		schematic.add(new Dimension("Mean", 3, 0, 50, 0, 325));
		schematic.add(new Dimension("RMS", 3, 0, 75, 0, 425));
		schematic.add(new Dimension("Peak", 3, 0, 125, 0, 525));

		schematic.add(new TextLabel(350, 105, this.m_waveNames[0]));
		schematic.add(new TextLabel(350, 55, this.m_waveNames[3]));
		schematic.add(new TextLabel(250, 20, this.m_waveNames[4], 2));
		schematic.add(new TextLabel("CF", 225, -25));

		return schematic;
	}

	/**
	 * Schematic for mode 1. Each half-wave is drawn twice: as thin arcs of width 0.1 over the
	 * whole span, and as thick arcs from a later start angle with a vertical Polyline where each
	 * thick arc begins. The t dimension spans 115 to 200, while T spans 0 to 200.
	 */
	private ArrayList<SchematicElement> getPhaseControlSchematic() {

		ArrayList<SchematicElement> schematic = new ArrayList<SchematicElement>();

		schematic.add(new ArrowLine(SchematicElement.AXIS, 3, new float[] { 0, 0, 575 }, new float[] { 150, 0, 0 }).setArrows(2, 2));

		schematic.add(new Ellipse(50, 0, 50, 125, 180, 45, SchematicElement.CURVE, (float) 0.1));
		schematic.add(new Ellipse(150, 0, 50, 125, 180, 45, SchematicElement.CURVE, (float) 0.1));
		schematic.add(new Ellipse(250, 0, 50, 125, 180, 45, SchematicElement.CURVE, (float) 0.1));

		schematic.add(new Ellipse(50, 0, 50, 125, 225, 135, SchematicElement.CURVE, 7));
		schematic.add(new Ellipse(150, 0, 50, 125, 225, 135, SchematicElement.CURVE, 7));
		schematic.add(new Ellipse(250, 0, 50, 125, 225, 135, SchematicElement.CURVE, 7));

		schematic.add(new Polyline(SchematicElement.CURVE, 7, new float[] { 15, 15 }, new float[] { 90, 0 }));
		schematic.add(new Polyline(SchematicElement.CURVE, 7, new float[] { 115, 115 }, new float[] { 90, 0 }));
		schematic.add(new Polyline(SchematicElement.CURVE, 7, new float[] { 215, 215 }, new float[] { 90, 0 }));

		schematic.add(new Dimension("t", 1, 115, 200, 0, -40));
		schematic.add(new Dimension("T", 1, 0, 200, 0, -80));

		schematic.add(new Dimension("Mean", 3, 0, 67, 0, 325));
		schematic.add(new Dimension("RMS", 3, 0, 88, 0, 425));
		schematic.add(new Dimension("Peak", 3, 0, 125, 0, 525));

		schematic.add(new TextLabel(350, 105, this.m_waveNames[0]));
		schematic.add(new TextLabel(350, 68, this.m_waveNames[3]));
		schematic.add(new TextLabel(250, 47, this.m_waveNames[4], 2));
		schematic.add(new TextLabel("CF", 225, -25));

		return schematic;
	}

	/**
	 * Square-wave schematic for mode 3, drawn as one Polyline of two pulses, with t spanning one
	 * pulse width and T one period.
	 */
	private ArrayList<SchematicElement> getSquareWaveSchematic() {

		ArrayList<SchematicElement> schematic = new ArrayList<SchematicElement>();

		schematic.add(new ArrowLine(SchematicElement.AXIS, 3, new float[] { 0, 0, 575 }, new float[] { 150, 0, 0 }).setArrows(2, 2));

		schematic.add(new Polyline(SchematicElement.CURVE, 7,
				new float[] { 0, 0, 100, 100, 200, 200, 300, 300 },
				new float[] { 0, 125, 125, 0, 0, 125, 125, 0 }));

		schematic.add(new Dimension("t", 1, 0, 100, 0, -40));
		schematic.add(new Dimension("T", 1, 0, 200, 0, -80));

		schematic.add(new Dimension("Mean", 3, 0, 62, 0, 325));
		schematic.add(new Dimension("RMS", 3, 0, 88, 0, 425));
		schematic.add(new Dimension("Peak", 3, 0, 125, 0, 525));

		schematic.add(new TextLabel(350, 105, this.m_waveNames[0]));
		schematic.add(new TextLabel(350, 68, this.m_waveNames[3]));
		schematic.add(new TextLabel(250, 42, this.m_waveNames[4], 2));
		schematic.add(new TextLabel("CF", 225, -25));

		return schematic;
	}

	/**
	 * Trapezoid schematic for mode 4, with pulses stepping from 100 to 125 in drawing units. Va
	 * and Vb dimensions replace Peak, so the "Peak" case in updateResults never matches here. The
	 * axis is drawn 625 long to fit the extra dimension.
	 */
	private ArrayList<SchematicElement> getTrapezoidalSchematic() {

		ArrayList<SchematicElement> schematic = new ArrayList<SchematicElement>();

		schematic.add(new ArrowLine(SchematicElement.AXIS, 3, new float[] { 0, 0, 625 }, new float[] { 150, 0, 0 }).setArrows(2, 2));

		schematic.add(new Polyline(SchematicElement.CURVE, 7,
				new float[] { 0, 0, 100, 100, 150, 150, 250, 250 },
				new float[] { 0, 100, 125, 0, 0, 100, 125, 0 }));

		schematic.add(new Dimension("t", 1, 0, 100, 0, -40));
		schematic.add(new Dimension("T", 1, 0, 150, 0, -80));

		schematic.add(new Dimension("Mean", 3, 0, 50, 0, 275));
		schematic.add(new Dimension("RMS", 3, 0, 75, 0, 375));
		schematic.add(new Dimension("Va", 3, 0, 100, 0, 475));
		schematic.add(new Dimension("Vb", 3, 0, 125, 0, 575));

		schematic.add(new TextLabel(300, 105, this.m_waveNames[2]));
		schematic.add(new TextLabel(300, 80, this.m_waveNames[1]));
		schematic.add(new TextLabel(300, 55, this.m_waveNames[3]));
		schematic.add(new TextLabel(200, 30, this.m_waveNames[4], 2));
		schematic.add(new TextLabel("CF", 175, -25));

		return schematic;
	}

	/**
	 * Triangle schematic for mode 5: a ramp from zero to the peak across t, followed by a flat
	 * zero stretch, repeated every T.
	 */
	private ArrayList<SchematicElement> getTriangleSchematic() {

		ArrayList<SchematicElement> schematic = new ArrayList<SchematicElement>();

		schematic.add(new ArrowLine(SchematicElement.AXIS, 3, new float[] { 0, 0, 575 }, new float[] { 150, 0, 0 }).setArrows(2, 2));

		schematic.add(new Polyline(SchematicElement.CURVE, 7,
				new float[] { 0, 100, 100, 200, 300, 300 },
				new float[] { 0, 125, 0, 0, 125, 0 }));

		schematic.add(new Dimension("t", 1, 0, 100, 0, -40));
		schematic.add(new Dimension("T", 1, 0, 200, 0, -80));

		schematic.add(new Dimension("Mean", 3, 0, 50, 0, 325));
		schematic.add(new Dimension("RMS", 3, 0, 62, 0, 425));
		schematic.add(new Dimension("Peak", 3, 0, 125, 0, 525));

		schematic.add(new TextLabel(350, 105, this.m_waveNames[0]));
		schematic.add(new TextLabel(350, 42, this.m_waveNames[3]));
		schematic.add(new TextLabel(120, 30, this.m_waveNames[4]));
		schematic.add(new TextLabel("CF", 225, -25));

		return schematic;
	}

	/**
	 * The argument is the table's current visibility, not the target. View.GONE shows the table
	 * and result text with the expanded icon, View.VISIBLE hides them with the collapsed icon, and
	 * any other value only refreshes. onClick passes the table's visibility so each press flips
	 * it, and onCreateView passes VISIBLE so the table starts collapsed. The refresh afterwards is
	 * needed because the unit format of every value depends on the new visibility.
	 */
	private void toggleDetails(int nextVisibility) {

		if (nextVisibility == View.GONE) {

			this.m_calcButton.setCompoundDrawablesWithIntrinsicBounds(
					UiHelper.loadTintedDrawable(m_activity, R.drawable.ico_history_expanded), null, null, null);
			this.m_detailsTable.setVisibility(View.VISIBLE);
			this.m_calcText.setVisibility(View.VISIBLE);
		} else if (nextVisibility == View.VISIBLE) {

			this.m_calcButton.setCompoundDrawablesWithIntrinsicBounds(
					UiHelper.loadTintedDrawable(m_activity, R.drawable.ico_history_collapsed), null, null, null);
			this.m_detailsTable.setVisibility(View.GONE);
			this.m_calcText.setVisibility(View.GONE);
		}

		this.updateResults();
		this.m_schematicView.invalidate();
	}

	/**
	 * Writes the shared fields into the schematic and recomputes the loss line. Labels are matched
	 * by Dimension label or TextLabel name, so elements with other names are left untouched.
	 */
	private void updateResults() {

		for (int i = 0; i < this.m_schematic.size(); i++) {

			SchematicElement se = this.m_schematic.get(i);

			if (se instanceof Dimension) {

				Dimension dim = (Dimension) se;

				// With the details table open, values are formatted as currents, otherwise as
				// voltages. The number shown is the same field either way.
				switch (dim.label) {

				case "Peak":
					dim.setValue(this.isDetailsVisible() ? UnitFormatter.formatAmps(this.m_vb) : UnitFormatter.formatVolts(this.m_vb));
					break;
				case "RMS":
					dim.setValue(this.isDetailsVisible() ? UnitFormatter.formatAmps(this.m_rms) : UnitFormatter.formatVolts(this.m_rms));
					break;
				case "Mean":
					dim.setValue(this.isDetailsVisible() ? UnitFormatter.formatAmps(this.m_avg) : UnitFormatter.formatVolts(this.m_avg));
					break;
				case "t":
					dim.setValue(UnitFormatter.formatSeconds(this.m_t));
					break;
				case "T":
					dim.setValue(UnitFormatter.formatSeconds(this.m_T));
					break;
				case "Va":
					dim.setValue(this.isDetailsVisible() ? UnitFormatter.formatAmps(this.m_va) : UnitFormatter.formatVolts(this.m_va));
					break;
				case "Vb":
					dim.setValue(this.isDetailsVisible() ? UnitFormatter.formatAmps(this.m_vb) : UnitFormatter.formatVolts(this.m_vb));
					break;
				default:
				}
			}

			if (se instanceof TextLabel) {

				TextLabel tl = (TextLabel) se;

				switch (tl.name) {

				// Crest factor is m_vb divided by m_rms; the sine defaults give 325.27 / 230,
				// about 1.414.
				case "CF":
					tl.setText(TheApp.formatString(R.string.CalcSchCF1,
							UnitFormatter.formatNumber(this.m_vb / this.m_rms)));
					break;
				default:
				}
			}
		}

		// Loss is the forward drop times the mean current plus the series resistance times the RMS
		// current squared; temperature rise is thermal resistance times loss. The resistance box
		// is scaled by 0.001, so the default 100 becomes 0.1. With the sine defaults (mean 207.07,
		// RMS 230, drop 1, thermal 1), loss = 207.07 + 0.1 × 52900 = 5497.07, and the rise shows
		// the same number.
		try {
			double vDrop = UnitFormatter.parseValue(this.m_vDropEdit.getText().toString());
			double rSeries = 0.001 * UnitFormatter.parseValue(this.m_rSeriesEdit.getText().toString());
			double tRes = UnitFormatter.parseValue(this.m_tResEdit.getText().toString());

			// A negative entry or any exception from parsing falls through to the "?" text; the
			// return skips that text when all three values are usable.
			if (vDrop >= 0 && rSeries >= 0 && tRes >= 0) {

				double pLoss = vDrop * this.m_avg + rSeries * this.m_rms * this.m_rms;

				this.m_calcText.setText(TheApp.formatString(R.string.CalcLblPwrLoss2,
						UnitFormatter.formatWatts(pLoss),
						UnitFormatter.formatCelsius(tRes * pLoss)
				));
				return;
			}
		} catch (Exception ignored) { }

		this.m_calcText.setText(TheApp.formatString(R.string.CalcLblPwrLoss2, "?", "?"));
	}

	/**
	 * Sine relations for mode 0: any one of peak, RMS or mean fixes the other two, independent of
	 * t and T, and other names are ignored. Example: RMS 230 gives peak 230 × 1.41421 = 325.27 and
	 * mean 2 × 325.27 / π = 207.07.
	 */
	private void applySineCalc(String dim, double value) {

		switch (dim) {

		case "Peak":
			this.m_vb = value;
			this.m_rms = this.m_vb / Math.sqrt(2.0); // I_rms = Ipeak / sqrt(2)
			this.m_avg = 2 * this.m_vb / PI; // I_avg = 2*Ipeak / pi

			break;
		case "RMS":
			this.m_rms = value;
			this.m_vb = Math.sqrt(2.0) * this.m_rms; // Ipeak = sqrt(2) * I_rms
			this.m_avg = 2 * this.m_vb / PI; // I_avg = 2*Ipeak / pi

			break;
		case "Mean":
			this.m_avg = value;
			this.m_vb = PI * this.m_avg / 2; // Ipeak = pi * I_avg / 2
			this.m_rms = this.m_vb / Math.sqrt(2.0); // I_rms = Ipeak / sqrt(2)

			break;
		default:
		}
	}

	/**
	 * Used for mode 2. With the defaults t = 0.01 and T = 0.02, t/(2T) = 0.25, so peak 325.27
	 * gives RMS 325.27 × 0.5 = 162.63 and mean 2 × 325.27 × 0.01 / (π × 0.02) = 103.54. Editing t
	 * or T keeps the peak and recomputes RMS and mean after the clamp.
	 */
	private void applyPhaseControlCalc(String dim, double value) {

		switch (dim) {

		case "Peak":
			this.m_vb = value;
			this.m_rms = this.m_vb * Math.sqrt(this.m_t / (2 * this.m_T)); // I_rms = Ipeak * sqrt(t / (2*T))
			this.m_avg = this.m_vb * 2 * this.m_t / (PI * this.m_T); // I_avg = 2*Ipeak*t / (pi*T)

			break;
		case "RMS":
			this.m_rms = value;
			this.m_vb = this.m_rms / Math.sqrt(this.m_t / (2 * this.m_T)); // Ipeak = I_rms / sqrt(t / (2*T))
			this.m_avg = 2 * this.m_rms / (PI * Math.sqrt(this.m_T / (2 * this.m_t))); // I_avg = 2*I_rms / (pi * sqrt(T / (2*t)))

			break;
		case "Mean":
			this.m_avg = value;
			this.m_vb = PI * this.m_avg / 2 * this.m_T / this.m_t; // Ipeak = pi * I_avg / 2 * T / t
			this.m_rms = PI * this.m_avg / 2 * Math.sqrt(this.m_T / (2 * this.m_t)); // I_rms = pi * I_avg / 2 * sqrt(T / (2*t))

			break;
		case "t":
			this.m_t = value;
			// Raises T so that t does not exceed half the period; for example, t = 0.015 with T =
			// 0.02 moves T to 0.03.
			this.m_T = this.m_T < 2 * this.m_t ? 2 * this.m_t : this.m_T; // T >= 2*t
			this.m_rms = this.m_vb * Math.sqrt(this.m_t / (2 * this.m_T)); // I_rms = Ipeak * sqrt(t / (2*T))
			this.m_avg = this.m_vb * 2 * this.m_t / (PI * this.m_T); // I_avg = 2*Ipeak*t / (pi*T)

			break;
		case "T":
			this.m_T = value;
			this.m_t = this.m_t > this.m_T / 2 ? this.m_T / 2 : this.m_t; // t <= T/2
			this.m_rms = this.m_vb * Math.sqrt(this.m_t / (2 * this.m_T)); // I_rms = Ipeak * sqrt(t / (2*T))
			this.m_avg = this.m_vb * 2 * this.m_t / (PI * this.m_T); // I_avg = 2*Ipeak*t / (pi*T)

			break;
		default:
		}
	}

	/**
	 * Used for mode 1. The fraction d = 1 − 2t/T is recomputed in each branch from the current t
	 * and T. At the limit t = T/2, d is 0 and the results equal the full sine: RMS = peak/√2 and
	 * mean = 2·peak/π. With t = 0.005 and T = 0.02, d = 0.5, sin(π) = 0 and cos(π/2) = 0, giving
	 * RMS = peak × 0.5 and mean = peak / π. This switch has no default branch, but an unknown name
	 * still changes nothing.
	 */
	private void applyDutyCycleCalc(String dim, double value) {

		double duty;

		switch (dim) {

		case "Peak":
			this.m_vb = value;
			duty = 1 - 2 * this.m_t / this.m_T;
			this.m_rms = this.m_vb * Math.sqrt((1 - duty) / 2 + sin(2 * PI * duty) / (4 * PI)); // I_rms = Ipeak * sqrt( (1-d)/2 + sin(2 * pi * d) / (4 * pi) )
			this.m_avg = this.m_vb * (1 + cos(PI * duty)) / PI; // I_avg = Ipeak * (1 + cos(pi * d)) / pi

			break;
		case "RMS":
			this.m_rms = value;
			duty = 1 - 2 * this.m_t / this.m_T;
			this.m_vb = this.m_rms / Math.sqrt((1 - duty) / 2 + sin(2 * PI * duty) / (4 * PI)); // Ipeak = I_rms / sqrt( (1-d)/2 + sin(2 * pi * d) / (4 * pi) )
			this.m_avg = this.m_vb * (1 + cos(PI * duty)) / PI; // I_avg = Ipeak * (1 + cos(pi * d)) / pi

			break;
		case "Mean":
			this.m_avg = value;
			duty = 1 - 2 * this.m_t / this.m_T;
			this.m_vb = this.m_avg / ((1 + cos(PI * duty)) / PI); // Ipeak = I_avg / ((1 + cos(pi * d)) / pi)
			this.m_rms = this.m_vb * Math.sqrt((1 - duty) / 2 + sin(2 * PI * duty) / (4 * PI)); // I_rms = Ipeak * sqrt( (1-d)/2 + sin(2 * pi * d) / (4 * pi) )

			break;
		case "t":
			this.m_t = value;
			// The same clamp as the phase-control version, written as t + t. T becomes at least 2t
			// before d is taken, so d stays in [0, 1) for positive t.
			this.m_T = this.m_t + this.m_t > this.m_T ? this.m_t + this.m_t : this.m_T; // T >= 2*t
			duty = 1 - 2 * this.m_t / this.m_T;
			this.m_rms = this.m_vb * Math.sqrt((1 - duty) / 2 + sin(2 * PI * duty) / (4 * PI)); // I_rms = Ipeak * sqrt( (1-d)/2 + sin(2 * pi * d) / (4 * pi) )
			this.m_avg = this.m_vb * (1 + cos(PI * duty)) / PI; // I_avg = Ipeak * (1 + cos(pi * d)) / pi

			break;
		case "T":
			this.m_T = value;
			this.m_t = this.m_t > this.m_T / 2 ? this.m_T / 2 : this.m_t; // t <= T/2
			duty = 1 - 2 * this.m_t / this.m_T;
			this.m_rms = this.m_vb * Math.sqrt((1 - duty) / 2 + sin(2 * PI * duty) / (4 * PI)); // I_rms = Ipeak * sqrt( (1-d)/2 + sin(2 * pi * d) / (4 * pi) )
			this.m_avg = this.m_vb * (1 + cos(PI * duty)) / PI; // I_avg = Ipeak * (1 + cos(pi * d)) / pi

			break;
		}
	}

	/**
	 * Rectangular pulse of height m_vb lasting t in each period T, used for mode 3: mean =
	 * peak·t/T and RMS = peak·√(t/T). Example: RMS 230 with t/T = 0.5 gives peak 230 / 0.7071 =
	 * 325.27 and mean 162.63. Here t may reach the full period.
	 */
	private void applySquareCalc(String dim, double value) {

		switch (dim) {

		case "Peak":
			this.m_vb = value;
			this.m_rms = this.m_vb * Math.sqrt(this.m_t / this.m_T); // I_rms = Ipeak * sqrt(t / T)
			this.m_avg = this.m_vb * this.m_t / this.m_T; // I_avg = Ipeak * t / T

			break;
		case "RMS":
			this.m_rms = value;
			this.m_vb = this.m_rms / Math.sqrt(this.m_t / this.m_T); // Ipeak = I_rms / sqrt(t / T)
			// Algebraically equal to peak·t/T, but written from the RMS so it does not depend on
			// the peak assigned just above.
			this.m_avg = this.m_rms * this.m_t / Math.sqrt(this.m_T * this.m_t); // I_avg = I_rms * t / sqrt(T * t)

			break;
		case "Mean":
			this.m_avg = value;
			this.m_vb = this.m_avg * this.m_T / this.m_t; // Ipeak = I_avg * T / t
			this.m_rms = this.m_avg * Math.sqrt(this.m_T / this.m_t); // I_rms = I_avg * sqrt(T / t)

			break;
		case "t":
			this.m_t = value;
			this.m_T = this.m_T < this.m_t ? this.m_t : this.m_T; // T >= t
			this.m_rms = this.m_vb * Math.sqrt(this.m_t / this.m_T); // I_rms = Ipeak * sqrt(t / T)
			this.m_avg = this.m_vb * this.m_t / this.m_T; // I_avg = Ipeak * t / T

			break;
		case "T":
			this.m_T = value;
			this.m_t = this.m_t > this.m_T ? this.m_T : this.m_t; // t <= T
			this.m_rms = this.m_vb * Math.sqrt(this.m_t / this.m_T); // I_rms = Ipeak * sqrt(t / T)
			this.m_avg = this.m_vb * this.m_t / this.m_T; // I_avg = Ipeak * t / T

			break;
		default:
		}
	}

	/**
	 * Trapezoidal pulse for mode 4, stepping between m_va and m_vb over t within period T. Editing
	 * a level recomputes RMS and mean directly; editing RMS or mean keeps the ratio k of the
	 * smaller level to the larger and rescales both. Example: levels 325.27 and 162.63 with t/T =
	 * 0.5 give RMS √((105800 + 52900 + 26450) × 0.01 / 0.06) = 175.66 and mean 487.9 × 0.01 / 0.04
	 * = 121.97.
	 */
	private void applyTrapezoidCalc(String dim, double value) {

		switch (dim) {

		case "Va":
			this.m_va = value;
			this.m_rms = Math.sqrt((this.m_vb * this.m_vb + this.m_vb * this.m_va + this.m_va * this.m_va) * this.m_t / (3 * this.m_T)); // I_rms = sqrt( (Ia^2 + Ia * Ib + Ib^2) * t / (3*T) )
			this.m_avg = (this.m_vb + this.m_va) * this.m_t / (2 * this.m_T); // I_avg = (Ia + Ib) * t / (2*T)

			break;
		case "Vb":
			this.m_vb = value;
			this.m_rms = Math.sqrt((this.m_vb * this.m_vb + this.m_vb * this.m_va + this.m_va * this.m_va) * this.m_t / (3 * this.m_T)); // I_rms = sqrt( (Ia^2 + Ia * Ib + Ib^2) * t / (3*T) )
			this.m_avg = (this.m_vb + this.m_va) * this.m_t / (2 * this.m_T); // I_avg = (Ia + Ib) * t / (2*T)

			break;
		case "RMS":
			this.m_rms = value;

			// k is at most 1 whichever level is larger. When the levels are equal, the else branch
			// applies with k = 1 and treats m_vb as the larger.
			double k = this.m_va > this.m_vb ? this.m_vb / this.m_va : this.m_va / this.m_vb;
			double next = Math.sqrt(3 * this.m_rms * this.m_rms * this.m_T / this.m_t / (1 + k + k * k)); // I_rms * sqrt(3 * T / (t * (1 + k + k^2)))

			// The larger level receives the solved value and the smaller one is rebuilt from k, so
			// the same field stays the larger.
			if (this.m_va > this.m_vb) {

				this.m_va = next;
				this.m_vb = this.m_va * k;
			} else {

				this.m_vb = next;
				this.m_va = this.m_vb * k;
			}

			this.m_avg = (this.m_vb + this.m_va) * this.m_t / (2 * this.m_T); // I_avg = (Ia + Ib) * t / (2*T)

			break;
		case "Mean":
			this.m_avg = value;

			k = this.m_va > this.m_vb ? this.m_vb / this.m_va : this.m_va / this.m_vb;
			next = 2 * this.m_avg * this.m_T / this.m_t / (1 + k); // 2*I_avg * T / (t * (1 + k))

			if (this.m_va > this.m_vb) {

				this.m_va = next;
				this.m_vb = this.m_va * k;
			} else {

				this.m_vb = next;
				this.m_va = this.m_vb * k;
			}

			this.m_rms = Math.sqrt((this.m_vb * this.m_vb + this.m_vb * this.m_va + this.m_va * this.m_va) * this.m_t / (3 * this.m_T)); // I_rms = sqrt( (Ia^2 + Ia * Ib + Ib^2) * t / (3*T) )

			break;
		case "t":
			this.m_t = value;
			this.m_T = this.m_T < this.m_t ? this.m_t : this.m_T; // T >= t
			this.m_rms = Math.sqrt((this.m_vb * this.m_vb + this.m_vb * this.m_va + this.m_va * this.m_va) * this.m_t / (3 * this.m_T)); // I_rms = sqrt( (Ia^2 + Ia * Ib + Ib^2) * t / (3*T) )
			this.m_avg = (this.m_vb + this.m_va) * this.m_t / (2 * this.m_T); // I_avg = (Ia + Ib) * t / (2*T)

			break;
		case "T":
			this.m_T = value;
			this.m_t = this.m_t > this.m_T ? this.m_T : this.m_t; // t <= T
			this.m_rms = Math.sqrt((this.m_vb * this.m_vb + this.m_vb * this.m_va + this.m_va * this.m_va) * this.m_t / (3 * this.m_T)); // I_rms = sqrt( (Ia^2 + Ia * Ib + Ib^2) * t / (3*T) )
			this.m_avg = (this.m_vb + this.m_va) * this.m_t / (2 * this.m_T); // I_avg = (Ia + Ib) * t / (2*T)

			break;
		default:
		}
	}

	/**
	 * Triangle ramp for mode 5, rising from zero to m_vb over t and zero for the rest of T.
	 * Example: RMS 127 with t = 0.01 and T = 0.02 gives t/(3T) = 1/6, so peak = 127 / 0.40825 =
	 * 311.08 and mean = 311.08 × 0.25 = 77.77.
	 */
	private void applyTriangleCalc(String dim, double value) {

		switch (dim) {

		case "Peak":
			this.m_vb = value;
			this.m_rms = this.m_vb * Math.sqrt(this.m_t / (3 * this.m_T)); // I_rms = Ipeak * sqrt(t / 3*T)
			this.m_avg = this.m_vb * this.m_t / (2 * this.m_T); // I_avg = Ipeak * t / (2*T)

			break;
		case "RMS":
			this.m_rms = value;
			this.m_vb = this.m_rms / Math.sqrt(this.m_t / (3 * this.m_T)); // Ipeak = I_rms / sqrt(t / 3*T)
			this.m_avg = this.m_rms / Math.sqrt(4 * this.m_T / (3 * this.m_t)); // I_avg = I_rms / sqrt(4*T / 3*t)

			break;
		case "Mean":
			this.m_avg = value;
			this.m_vb = 2 * this.m_avg * this.m_T / this.m_t; // Ipeak = 2 * I_avg * T / t
			this.m_rms = 2 * this.m_avg * Math.sqrt(this.m_T / (3 * this.m_t)); // I_rms = 2 * I_avg * sqrt(T / 3*t)

			break;
		case "t":
			this.m_t = value;
			this.m_T = this.m_T < this.m_t ? this.m_t : this.m_T; // T >= t
			this.m_rms = this.m_vb * Math.sqrt(this.m_t / (3 * this.m_T)); // I_rms = Ipeak * sqrt(t / 3*T)
			this.m_avg = this.m_vb * this.m_t / (2 * this.m_T); // I_avg = Ipeak * t / (2*T)

			break;
		case "T":
			this.m_T = value;
			this.m_t = this.m_t > this.m_T ? this.m_T : this.m_t; // t <= T
			this.m_rms = this.m_vb * Math.sqrt(this.m_t / (3 * this.m_T)); // I_rms = Ipeak * sqrt(t / 3*T)
			this.m_avg = this.m_vb * this.m_t / (2 * this.m_T); // I_avg = Ipeak * t / (2*T)

			break;
		default:
		}
	}

    /**
     * Tells updateResults and onElementTapped whether values are shown as currents (table open) or
     * as voltages.
     */
    public boolean isDetailsVisible() {
        return m_detailsTable.getVisibility() == View.VISIBLE;
    }

    /**
     * Builds the whole view tree in code: the toggle button, a table with a header row and a row
     * of three numeric edits, the result text, the waveform spinner, and the schematic view taking
     * the remaining height. State setup must come after the views, because toggleDetails,
     * updateResults and resetState read the edits, the table and m_schematic.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Activity activity = getActivity();
        this.m_activity = activity;

        Spinner types = new Spinner(activity);
        types.setAdapter(UiHelper.createSpinnerAdapterArray(activity,
                new String[]{
                        TheApp.getStringById(R.string.CalcLblFullWave),
                        TheApp.getStringById(R.string.CalcLblPhCtrFullWave),
                        TheApp.getStringById(R.string.CalcLblHalfWave),
                        TheApp.getStringById(R.string.CalcLblSquareWave),
                        TheApp.getStringById(R.string.CalcLblTrapezoidalWave),
                        TheApp.getStringById(R.string.CalcLblTriangleWave)}));
        // Spinner positions map directly to m_mode, so this string order must match the mode cases
        // in onItemSelected, onClick and resetState.
        types.setOnItemSelectedListener(this);

        Button calcButton = UiHelper.createButton(activity, R.string.CalcBtnPwrLosses, this);
        calcButton.setMinHeight(0);
        calcButton.setMinimumHeight(0);
        this.m_calcButton = calcButton;

        this.m_vDropEdit = UiHelper.createNumberEdit(activity, 1);
        this.m_rSeriesEdit = UiHelper.createNumberEdit(activity, 2);
        this.m_tResEdit = UiHelper.createNumberEdit(activity, 3);
        this.m_calcText = UiHelper.createBorderedTextView(activity);

        // Each keystroke in any edit reruns updateResults, which refreshes labels and the loss
        // line but leaves the waveform fields unchanged.
        this.m_vDropEdit.addTextChangedListener(this);
        this.m_rSeriesEdit.addTextChangedListener(this);
        this.m_tResEdit.addTextChangedListener(this);

        LayoutParams full = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        TableRow.LayoutParams part = new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);

        TableLayout detailsTable = new TableLayout(activity);
        TableRow headers = new TableRow(activity);
        headers.addView(UiHelper.createBorderedTextRes(activity, R.string.CalcHdrVdrop), part);
        headers.addView(UiHelper.createBorderedTextRes(activity, R.string.CalcHdrRseries), part);
        headers.addView(UiHelper.createBorderedTextRes(activity, R.string.CalcHdrTres), part);
        detailsTable.addView(headers, full);

        TableRow data = new TableRow(activity);
        data.addView(this.m_vDropEdit, part);
        data.addView(this.m_rSeriesEdit, part);
        data.addView(this.m_tResEdit, part);
        detailsTable.addView(data, full);

        this.m_detailsTable = detailsTable;

        this.m_schematicView = new SchematicView(activity, this, true);

        LinearLayout layout = new LinearLayout(activity);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(calcButton, full);
        layout.addView(detailsTable, full);
        layout.addView(this.m_calcText, full);
        layout.addView(types, full);
        layout.addView(this.m_schematicView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

        this.m_mode = 0;
        this.m_schematic = this.getFullWaveSchematic();
        this.m_schematicView.setSchematic(this.m_schematic);

        // Passing VISIBLE collapses the details table at start; resetState then fills the edits
        // and computes the defaults for mode 0.
        this.toggleDetails(View.VISIBLE);
        this.resetState();

		// Stops the window from resizing when the keyboard opens, so the schematic keeps its size.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        return layout;
    }

    /**
     * Fires for all three edits, including the setText calls in resetState.
     */
    @Override
    public void afterTextChanged(Editable s) {

        this.updateResults();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) { }

    /**
     * Handles both the dialog OK and the toggle button. A value of zero or less raises
     * AnalysisException naming the field, shown as error text, and the fields stay unchanged.
     * m_propValue is cleared after every click so a later click cannot reapply it.
     */
    @Override
    public void onClick(View v) {

        if (v.getId() == R.string.BtnPropOkId && this.m_propValue != null) {

            try {
                if (this.m_propValue.primaryValue > 0) {

                    // Dispatches by mode. The chosen apply method switches on the edited name and
                    // ignores names its waveform does not use.
                    switch (this.m_mode) {

                        case 1:
                            this.applyDutyCycleCalc(this.m_propValue.name, this.m_propValue.primaryValue);
                            break;
                        case 2:
                            this.applyPhaseControlCalc(this.m_propValue.name, this.m_propValue.primaryValue);
                            break;
                        case 3:
                            this.applySquareCalc(this.m_propValue.name, this.m_propValue.primaryValue);
                            break;
                        case 4:
                            this.applyTrapezoidCalc(this.m_propValue.name, this.m_propValue.primaryValue);
                            break;
                        case 5:
                            this.applyTriangleCalc(this.m_propValue.name, this.m_propValue.primaryValue);
                            break;
                        case 0:
                            this.applySineCalc(this.m_propValue.name, this.m_propValue.primaryValue);
                    }

                    this.updateResults();
                    this.m_schematicView.invalidate();
                } else {

                    throw new AnalysisException(TheApp.formatString(R.string.SchExInvalidVal1, this.m_propValue.name));
                }
            } catch (AnalysisException ex) {

                UiHelper.showErrorText(this.m_activity, ex.getMessage());
            }
        }

        this.m_propValue = null;

        // The toggle button's view id is compared against its string resource id here.
        if (v.getId() == R.string.CalcBtnPwrLosses) {

            this.toggleDetails(this.m_detailsTable.getVisibility());
        }
    }

    /**
     * Swaps in the schematic for the new mode and recomputes derived values from the current
     * fields, so peak and timing carry over between modes. Passing "T" with the current period
     * applies that mode's t clamp; the sine case passes "Peak" because it has no timing. The
     * trapezoid case first sets m_va to half of m_vb so both levels are defined. The new list is
     * handed to the view only after its labels are filled.
     */
    @Override
    public void onItemSelected(AdapterView adapter, View view, int position, long id) {

        this.m_mode = position;

        switch (this.m_mode) {

            case 1:
                this.m_schematic = this.getPhaseControlSchematic();
                this.applyDutyCycleCalc("T", this.m_T); // Apply default calculation
                break;
            case 2:
                this.m_schematic = this.getHalfWaveSchematic();
                this.applyPhaseControlCalc("T", this.m_T); // Apply default calculation
                break;
            case 3:
                this.m_schematic = this.getSquareWaveSchematic();
                this.applySquareCalc("T", this.m_T); // Apply default calculation
                break;
            case 4:
                this.m_schematic = this.getTrapezoidalSchematic();
                this.m_va = this.m_vb / 2;
                this.applyTrapezoidCalc("T", this.m_T); // Apply default calculation
                break;
            case 5:
                this.m_schematic = this.getTriangleSchematic();
                this.applyTriangleCalc("T", this.m_T); // Apply default calculation
                break;
            case 0:
                this.m_schematic = this.getFullWaveSchematic();
                this.applySineCalc("Peak", this.m_vb); // Apply default calculation
        }

        this.updateResults();
        this.m_schematicView.setSchematic(this.m_schematic);
    }

    @Override
    public void onNothingSelected(AdapterView adapter) { }

    /**
     * Restores the edits to 1, 100 and 1, resets t and T to 0.01 and 0.02, and recomputes the
     * fields for the current mode. Modes 0 and 3 start from RMS 230, mode 2 from peak 230·√2 =
     * 325.27, mode 4 from levels 325.27 and 162.63, and mode 5 from RMS 127. Mode 1 instead
     * recomputes from the existing m_vb.
     */
    @Override
    void resetState() {

        // Each setText fires afterTextChanged, so updateResults runs three times here with the old
        // waveform fields before the final refresh.
        this.m_vDropEdit.setText("1");
        this.m_rSeriesEdit.setText("100");
        this.m_tResEdit.setText("1");

        this.m_t = 0.01;
        this.m_T = 0.02;

        switch (this.m_mode) {

            case 1:
                this.applyDutyCycleCalc("T", this.m_T);
                break;
            case 2:
                this.applyPhaseControlCalc("Peak", 230 * sqrt(2));
                break;
            case 3:
                this.applySquareCalc("RMS", 230);
                break;
            case 4:
                this.m_vb = 230 * sqrt(2);
                this.m_va = this.m_vb / 2;
                this.applyTrapezoidCalc("T", this.m_T);
                break;
            case 5:
                this.applyTriangleCalc("RMS", 127);
                break;
            case 0:
                this.applySineCalc("RMS", 230);
        }

        this.updateResults();
        this.m_schematicView.invalidate();
    }

    /**
     * Opens the value dialog for a tapped Dimension, seeding it with the current field, a title
     * from m_waveNames and the tapped label, which onClick's apply methods later switch on through
     * m_propValue.name. Other element types are ignored.
     */
    @Override
    public void onElementTapped(int index, SchematicElement se) {

        if (se instanceof Dimension) {

            // The fourth constructor argument depends on details visibility for the level fields
            // and is fixed at -24 for t and T.
            int width = this.isDetailsVisible() ? -12 : -11;
            String dim = ((Dimension) se).label;

            switch (dim) {

                case "Peak":
                    this.m_propValue = new ComponentValue(null, dim, this.m_waveNames[0], width, this.m_vb);
                    break;
                case "RMS":
                    this.m_propValue = new ComponentValue(null, dim, this.m_waveNames[3], width, this.m_rms);
                    break;
                case "Mean":
                    this.m_propValue = new ComponentValue(null, dim, this.m_waveNames[4], width, this.m_avg);
                    break;
                case "t":
                    this.m_propValue = new ComponentValue(null, dim, this.m_waveNames[5], -24, this.m_t);
                    break;
                case "T":
                    this.m_propValue = new ComponentValue(null, dim, this.m_waveNames[6], -24, this.m_T);
                    break;
                case "Va":
                    this.m_propValue = new ComponentValue(null, dim, this.m_waveNames[1], width, this.m_va);
                    break;
                case "Vb":
                    this.m_propValue = new ComponentValue(null, dim, this.m_waveNames[2], width, this.m_vb);
                    break;
                default:
            }

            if (this.m_propValue != null) {

                PropertyDialog.show(this.m_activity, this, false, this.m_propValue, null, null, null);
            }
        }
    }

    /**
     * A change of selection needs no action here.
     */
    @Override
    public void onSelectionChanged(int index) { }
}
