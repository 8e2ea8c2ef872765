package filter;

import schematic.SchematicElement;
import schematic.Component;
import schematic.Junction;
import schematic.Polyline;
import schematic.TextLabel;
import calc2.Solver;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import calc2.ComponentValue;
import calc2.DataMap;
import calc2.InfoRow;
import calc2.Message;
import calc2.UnitFormatter;

import numeric.Complex;

import java.util.ArrayList;

import static java.lang.Math.PI;
import static java.lang.Math.exp;
import static java.lang.Math.max;
import static java.lang.Math.sqrt;

/**
 * Band-stop RC filter whose notch frequency is tuned by the variable resistor VR1.
 */
final class BandstopVarRcFilterModel extends FilterBase {

		// Range limits; when they differ, three positions of VR1 are shown.

		private double rangeLow, rangeHigh;

		// Nominal component values and the actual values derived from them.

		private			double	nominalCapacitance			=	-1;
		/**
		 * -1 marks a value not yet set by computeTable.
		 */
		private			double	nominalResistance1			=	-1;
		private			double	nominalResistance2			=	-1;
		private			double	nominalResistance3			=	-1;
		private			double	nominalVariableResistance	=	-1;
		private			double	capacitance					=	-1;
		private			double	resistance1					=	-1;
		private			double	resistance2					=	-1;
		private			double	resistance3					=	-1;
		private			double	variableResistance			=	-1;

		// Schematic stage layout for this filter.

		static ArrayList createLayout() {

			var layout = new ArrayList();
			// Names here must match those used by findNode and getPrimaryItems, since labels
			// are looked up by name.
			layout.add(new Component(100, 50, SchematicElement.RESISTOR_VERTICAL, "R1", 20, -20, 20, -40));
			layout.add(new Component(250, 50, SchematicElement.RESISTOR_VERTICAL, "R2", 20, -20, 20, -40));
			layout.add(new Component(150, 150, SchematicElement.RESISTOR, "R3", 0, 20, 0, -35));
			layout.add(new Component(150, -25, SchematicElement.POTENTIOMETER, "VR1", -25, -35, 60, -35));
			layout.add(new Component(100, 125, SchematicElement.CAPACITOR_VERTICAL, "C", -25, 0, -10, -40, 1));
			layout.add(new Component(150, 75, SchematicElement.CAPACITOR, "C", -15, 10, 25, 10));
			layout.add(new Component(250, 125, SchematicElement.CAPACITOR_VERTICAL, "C", 10, 0, 10, -40));
			layout.add(new Component(175, -75, SchematicElement.GROUND));
			layout.add(new Polyline(new float[] {0, 125}, new float[] {150, 150}));
			layout.add(new Polyline(new float[] {225, 350}, new float[] {150, 150}));
			layout.add(new Polyline(new float[] {100, 125}, new float[] {75, 75}));
			layout.add(new Polyline(new float[] {200, 250}, new float[] {75, 75}));
			layout.add(new Polyline(new float[] {100, 125}, new float[] {-25, -25}));
			layout.add(new Polyline(new float[] {225, 250}, new float[] {-25, -25}));
			layout.add(new Junction(100, 75));
			layout.add(new Junction(100, 150));
			layout.add(new Junction(250, 75));
			layout.add(new Junction(250, 150));
			layout.add(new TextLabel("F", 175, -150, 2));
			return layout;
		}

		BandstopVarRcFilterModel(int order) {
			super(BandstopFilterType.BandstopVarRCFilter, order);
			var context = getContext();
			context.put("F1", new Message(3, R.string.FltInFreqMin, "25", 1D, 1E9));
			context.put("F2", new Message(3, R.string.FltInFreqMax, "100", 1D, 1E9));
		}

		/**
		 * x is the wiper position of VR1 from 0 to 1; it shifts VR1 from r1 to r2, so r1 + r2
		 * always equals R1 + R2 + VR1. f = 1 / (2πC√(3·r1·r2)). With the default inputs, x = 0
		 * gives 21 kΩ and 64.5 kΩ, about 25 Hz; x = 1 gives 1 kΩ and 84.5 kΩ, about 100 Hz.
		 */
		private double resonantFrequency(double x) {
			var r1 = resistance1 + (1 - x) * variableResistance;
			var r2 = resistance2 + x * variableResistance;
			var b = capacitance * 2*PI * sqrt(3 * r1 * r2);
			return 1D / b;
		}

		@Override public final ArrayList getDisplayItems(boolean ref) { return createLayout(); }
		/**
		 * The three labels line up with targets 0, 1 and 2 of getTransfer and must stay in step
		 * with the port count of 3.
		 */
		@Override public final String[]  getLabels() { return rangeLow != rangeHigh ? new String[] {TheApp.getStringById(R.string.FltResMin), TheApp.getStringById(R.string.FltResMid), TheApp.getStringById(R.string.FltResMax)} : null; }
		@Override final double    getQFactor() { return resonantFrequency(.5D); }
		@Override public final int      getPortCount() { return rangeLow != rangeHigh ? 3 : 1; }
		@Override final double    getNaturalFrequency() { return 1D; }

		// Sets the range limits.

		@Override public final void calculate(DataMap earlierResults) throws calc2.AnalysisException {
			// When both limits are equal, getLabels returns null and getPortCount returns 1.
			rangeLow = earlierResults.getDouble("F1");
			rangeHigh = earlierResults.getDouble("F2");
		}

		// Computes magnitude values with VR1 in its middle position.

		@Override public final double[] frequencyResponse(double[] freq) {

			// Middle position of VR1, the same as the default case in getTransfer.
			var r1 = resistance1 + .5D * variableResistance;
			var r2 = resistance2 + .5D * variableResistance;

			var c2 = capacitance * capacitance;
			var c3 = c2 * capacitance;
			var sum = r1 + r2;
			var a3 = c3 * resistance3 * sum;
			var a2 = -(c2 * (sum * 3 + resistance3));
			var a1 = capacitance * 2;
			var b3 = c3 * r1 * r2 * resistance3;
			var b2 = c2 * ((r2 + r1*2) * resistance3 + r1*3*r2);
			var b1 = capacitance * (resistance3 + sum*2);

			var fr = new double[freq.length];

			for (int i = 0, n = freq.length; i < n; ++i) {
				var w = 2*PI * freq[i];
				var w2 = w * w;
				var w3 = w * w2;
				fr[i] = new Complex(1 - w2*b2, w*b1 - w3*b3).divide(w2*a2, w*a1 - w3*a3).magnitude();
			}

			return fr;
		}

		// Computes complex transfer values for a position of VR1.

		@Override public final Complex[] getTransfer(int target, double[] freq) {

			double r1, r2;

			// Position of VR1: 0 and 2 are its ends, anything else its middle.

			switch (target) {

				// Target 0 matches x = 0 in resonantFrequency, all of VR1 in r1; target 2 matches
				// x = 1.
				case 0: {
					r1 = resistance1 + variableResistance;
					r2 = resistance2;
					break;
				}
				case 2: {
					r1 = resistance1;
					r2 = resistance2 + variableResistance;
					break;
				}
				default: {
					r1 = resistance1 + .5D * variableResistance;
					r2 = resistance2 + .5D * variableResistance;
					break;
				}
			}

			var c2 = capacitance * capacitance;
			var a3 = c2 * capacitance * r1 * r2;
			var b3 = a3 * resistance3;
			var a2 = capacitance * 3 * capacitance * r1 * r2;
			var sum = r1 + r2;
			var a1 = capacitance * 2 * sum;
			var b2 = c2 * ((r2 + r1*2) * resistance3 + r1*3*r2);
			var b1 = capacitance * (resistance3 + sum*2);

			var fr = new Complex[freq.length];

			for (int i = 0, n = freq.length; i < n; ++i) {
				var w = 2*PI * freq[i];
				var w2 = w * w;
				var w3 = w * w2;
				// Numerator and denominator are cubics in jω at ω = 2πf, with even powers real and
				// odd powers imaginary. At f = 0 both are 1, so the gain is exactly 1.
				fr[i] = new Complex(1 - w2*a2, w*a1 - w3*b3).divide(1 - w2*b2, w*b1 - w3*b3);
			}

			return fr;
		}

		// Computes a series of response values over the given range.

		@Override public final ScalableValue[] getNoise(int target, double f1, double f2, int steps) {

			double r1, r2;

			switch (target) {

				case 0: {
					r1 = resistance1 + variableResistance;
					r2 = resistance2;
					break;
				}
				case 2: {
					r1 = resistance1;
					r2 = resistance2 + variableResistance;
					break;
				}
				default: {
					r1 = resistance1 + .5D * variableResistance;
					r2 = resistance2 + .5D * variableResistance;
					break;
				}
			}

			var tau1 = (r2 + resistance3) * capacitance;
			var tau2 = max(r1, r2) * capacitance / 27;
			// Zero steps gives an empty array, and the division by zero above is never used. A
			// negative count fails here when the array is allocated.
			var adjacency = new ScalableValue[steps];
			var frq = f1;
			// Points start at f1 and stop one increment short of f2. For example, f1 = 0, f2 = 100
			// and steps = 4 give 0, 25, 50 and 75.
			var incr = (f2 - f1) / steps;

			for (int i = 0; i < steps; ++i) {
				var n = exp(-frq / tau2) + 1 - exp(-frq / tau1);
				adjacency[i] = new ScalableValue(frq, n);
				frq += incr;
			}

			return adjacency;
		}

		// Derivative of the phase for a position of VR1.

		@Override public final double[] getMagnitude(int target, double[] freq) {

			double r1, r2;

			switch (target) {

				case 0: {
					r1 = resistance1 + variableResistance;
					r2 = resistance2;
					break;
				}
				case 2: {
					r1 = resistance1;
					r2 = resistance2 + variableResistance;
					break;
				}
				default: {
					r1 = resistance1 + .5D * variableResistance;
					r2 = resistance2 + .5D * variableResistance;
					break;
				}
			}

			var c2 = capacitance * capacitance;
			var a3 = c2 * capacitance * r1 * r2;
			var b3 = a3 * resistance3;
			var a2 = capacitance * 3 * capacitance * r1 * r2;
			var sum = r1 + r2;
			var a1 = capacitance * 2 * sum;
			var b2 = c2 * ((r2 + r1*2) * resistance3 + r1*3*r2);
			var b1 = capacitance * (resistance3 + sum*2);

			var gd = new double[freq.length];

			for (int i = 0, n = freq.length; i < n; ++i) {
				var w = 2*PI * freq[i];
				var w2 = w * w;
				var w3 = w2 * w;
				var di = b3*w3 - b1*w;
				var dr = 1 - b2*w2;
				// mag2 is the squared magnitude of the denominator; at f = 0 it is 1, so the
				// divisions below are defined there.
				var mag2 = dr*dr + di*di;
				var ni = w3*b3 - w*a1;
				var nr = 1 - w2*a2;
				var mag = sqrt(mag2);
				var ddi = b3*3*w2 - b1;
				var ddr = b2*2*w;
				var dmag = (ddi*di - ddr*dr) / (mag*mag*mag);
				var norm = sqrt(mag2) * mag2 / mag2;
				gd[i] = (w*2*a2*ni + nr*(w2*3*b3 - a1)) / (ni*ni + nr*nr)
						- (ddi/mag - di*dmag) * dr / norm + di*(-ddr/mag - dr*dmag) / norm;
			}

			return gd;
		}

		// Sizes the parts for the range of the notch.

		@Override public final void computeTable(final double[] freq, final double[] tol, final double[] pwr) {
			// C is the series value near 5 µF / sqrt(F1·F2) and R1 = 1 kΩ, or P2 / (2·sqrt(P1)) for a
			// range too wide for 1 kΩ. The ends of VR1 need
			// r1·r2 = 1 / (3·(2πC·f)²) at each limit: (R1 + VR1)·R2 for F1 and R1·(R2 + VR1) for
			// F2, so R2 is the larger root of R2² - (R1 + P2/R1)·R2 + P1 = 0 and VR1 = P2/R1 - R2.
			// The notch is deepest with R3 = 6·(R1 + R2 + VR1). 25 Hz … 100 Hz give C = 100 nF,
			// R2 = 64.5 kΩ, VR1 = 20 kΩ and R3 = 513 kΩ.
			nominalCapacitance = Solver.roundToSeries(5e-6 / sqrt(rangeLow * rangeHigh), tol);
			var p1 = 1D / (3 * Math.pow(2*PI * nominalCapacitance * rangeLow, 2));
			var p2 = 1D / (3 * Math.pow(2*PI * nominalCapacitance * rangeHigh, 2));
			nominalResistance1 = Math.min(1e3, p2 / (2 * sqrt(p1)));
			var sum = nominalResistance1 + p2 / nominalResistance1;
			nominalResistance2 = (sum + sqrt(sum * sum - 4 * p1)) / 2;
			nominalVariableResistance = p2 / nominalResistance1 - nominalResistance2;
			nominalResistance3 = 6 * (nominalResistance1 + nominalResistance2 + nominalVariableResistance);
			computeResponse(freq, tol, pwr);
		}

		// Derives the actual component values from the nominal ones.

		@Override public final void computeResponse(final double[] freq, final double[] tol, final double[] pwr) {

			// This needs computeTable to have run first; until then every nominal value is -1.
			capacitance = Solver.roundToSeries(nominalCapacitance, tol);

			resistance1 = Solver.roundToSeries(nominalResistance1, freq);
			resistance2 = Solver.roundToSeries(nominalResistance2, freq);
			resistance3 = Solver.roundToSeries(nominalResistance3, freq);
			variableResistance = Solver.roundToSeries(nominalVariableResistance, freq);
		 }

		// Calculates the schematic label value for a named component.

		@Override public final ComponentValue findNode(String name, boolean power) {
			// One "C" entry covers all three capacitors drawn in the layout. "F" and unknown names
			// return null.
			var kind = 1;
			switch (name) {
				case "C": return new ComponentValue(this, name, 4, nominalCapacitance, capacitance);
				case "R1": return new ComponentValue(this, name, kind, nominalResistance1, resistance1);
				case "R2": return new ComponentValue(this, name, kind, nominalResistance2, resistance2);
				case "R3": return new ComponentValue(this, name, kind, nominalResistance3, resistance3);
				case "VR1": return new ComponentValue(this, name, kind, nominalVariableResistance, variableResistance);

			}
			return null;
		}

		// Returns a list of schematic labels describing components on the circuit board.

		@Override public final ArrayList getPrimaryItems(boolean power) {
			String value;
			var kind = 4;
			var list = new ArrayList();
			list.add(new ComponentValue(this, "C", kind, nominalCapacitance, capacitance));
			kind = 1;
			list.add(new ComponentValue(this, "R1", kind, nominalResistance1, resistance1));
			list.add(new ComponentValue(this, "R2", kind, nominalResistance2, resistance2));
			list.add(new ComponentValue(this, "R3", kind, nominalResistance3, resistance3));
			list.add(new ComponentValue(this, "VR1", kind, nominalVariableResistance, variableResistance));
			kind = -49;
			// The text runs from the value at the x = 0 end of VR1 to the value at the x = 1 end;
			// with the default inputs that is about 25 Hz … 100 Hz.
			value = String.format("%1$s \u2026 %2$s", UnitFormatter.formatHertz(resonantFrequency(.0D)), UnitFormatter.formatHertz(resonantFrequency(1D)));
			list.add(new ComponentValue(this, "F", kind, value));
			return list;
		}

		// Returns items related to filter.

		@Override public final ArrayList getSecondaryItems(boolean power) {
			var list = new ArrayList();
			var name = TheApp.getStringById(R.string.FltCenterFreq);
			var value = String.format("%1$s \u2026 %2$s", UnitFormatter.formatHertz(resonantFrequency(.0D)), UnitFormatter.formatHertz(resonantFrequency(1D)));
			list.add(new InfoRow(name, value));
			return list;
		}
}
