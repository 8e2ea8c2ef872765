/*
 * Antenna calculator screen: radio buttons choose one of three schematics, a tap on a labelled
 * dimension opens a property dialog, and the figure is redrawn with every derived value. A tap
 * stores a ComponentValue in selectedProperty, and the dialog's OK click passes it to
 * setPropertyValue, which checks the number, converts lengths to millimetres and recomputes the
 * values that depend on it. Frequency, turns and conductor diameter trigger a full recalculate,
 * which rebuilds every length and both matching circuits from the wavelength. The matching-circuit
 * inputs only update their partner (A with B, J with E). All lengths are held in millimetres and
 * converted to the last entered unit only for display, and schematicView must exist before
 * recalculate runs because it pushes the property list into the view.
 */
package com.garsavio.tools;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import java.util.ArrayList;

import schematic.ArrowLine;
import schematic.Dimension;
import schematic.Ellipse;
import schematic.Labeled;
import schematic.Polyline;
import schematic.Rectangle;
import schematic.SchematicElement;
import schematic.TextLabel;
import ui2.PropertyDialog;
import ui2.SchematicView;
import ui2.UiHelper;

/**
 * Antenna calculator.
 *
 * <p>Shows the antenna and two matching circuits as schematics and recalculates their dimensions
 * from frequency, turn count, conductor diameter, cable impedance and relative permittivity.
 */
public final class AntennaFragment extends BaseCircuitFragment implements SchematicView.SchematicListener, View.OnClickListener {
    /**
     * Divisor shared by the exponents of calcCurrent and updateResistance. The two methods use it
     * with opposite signs, so for the same K, O and wavelength, A and B convert exactly into each
     * other.
     */
    private static final double SQRT_CONST = Math.sqrt(141925.72931376213);

    /**
     * View showing the selected schematic and its properties.
     */
    private SchematicView schematicView;

    /** <code>K</code>: cable impedance. */
    private double cableImpedance;
    /** <code>O</code>: relative permittivity of the first matching circuit. */
    private double matchEr;
    /** <code>A</code>: conductor diameter of the first matching circuit, mm. */
    private double lowerDiameter;
    /** <code>B</code>: shield diameter of the first matching circuit, mm. */
    private double shieldDiameter;
    /** <code>U</code>: quarter wavelength, mm. */
    private double spacing;
    /** <code>M</code>: relative permittivity of the second matching circuit. */
    private double antennaEr;
    /** <code>N</code>: quarter wavelength, mm. */
    private double nSpacing;
    /** <code>J</code>: conductor diameter of the second matching circuit, mm. */
    private double jLength;
    /** <code>E</code>: height in the second matching circuit, mm. */
    private double eHeight;

    /**
     * Currently selected property in the property edit dialog.
     */
    private calc2.ComponentValue selectedProperty = null;

    /**
     * Selected unit for length properties.
     */
    private calc2.LengthUnit2 unit = calc2.LengthUnit2.mm;

    /** <code>F</code>: frequency, Hz. */
    private double frequency = 0;
    /** <code>T</code>: number of turns. */
    private double turns = 0;
    /** <code>R</code>: wavelength, mm. */
    private double resistance = 0;
    /** <code>D</code>: conductor diameter, mm. */
    private double conductorDiameter = 0;
    /** <code>S</code>: spacing between turns, mm. */
    private double sourceSpacing = 0;
    /** <code>L</code>: total length of the turns, mm. */
    private double inductance = 0;
    /** <code>V</code>: conductor length, mm. */
    private double wireLength = 0;
    /** Turn diameter, mm. */
    private double loopDiameter = 0;
    /** <code>I</code>: inner diameter, mm. */
    private double current = 0;
    /** <code>H</code>: value calculated by {@link #calcFeedReactance}. */
    private double heightReactance = 0;
    /** <code>Z</code>: value calculated by {@link #calcSeriesReactance}. */
    private double impedance = 0;
    /** <code>W</code>: gain, dB. */
    private double gain = 0;

    /**
     * Recalculates E after J has changed.
     */
    private void refreshHeight() {
        // E depends on J only through calcHeightReactance, so recomputing E from the new jLength
        // is enough, since K, M and the frequency are unchanged.
        updateReactance();
    }

    /**
     * Recalculates J from E.
     */
    private void updateTimeConstant() {
        // The wavelength is converted from metres to millimetres, about 299.79 mm at 1 GHz.
        double lambda = wavelengthFromFrequency(frequency) * 1000;
        // Both arguments are the same, so the ratio is 140 and w = sqrt(140·K), e.g. sqrt(7000) ≈
        // 83.67 for K = 50.
        double ratio = calcWavelengthRatio(lambda, lambda);
        double w = Math.sqrt(cableImpedance * ratio);
        // Inverse of calcHeightReactance: E is divided by the factor that method multiplies J by,
        // so entering E = 6.05 mm at 1 GHz, K = 50 and M = 1 gives back J ≈ 6.0 mm.
        jLength = eHeight / (0.25
                * Math.exp(w * Math.sqrt(antennaEr) / (3 * 20)));
    }

    /**
     * Recalculates all values and refreshes the view.
     * @param d Conductor diameter just set; when not positive, the default diameter is used.
     */
    private void recalculate(double d) {
        // At the default 1 GHz, lambda ≈ 299.79 mm; resistance holds the wavelength itself,
        // loopDiameter ≈ 95.43 mm and sourceSpacing ≈ 71.95 mm.
        final double lambda = wavelengthFromFrequency(frequency) * 1000;
        resistance = lambda;
        loopDiameter = lambda / Math.PI;
        sourceSpacing = lambda * 0.24;
        // A non-positive d, as passed for F and T changes and by resetState, resets D to 2 % of
        // the wavelength (≈ 5.996 mm at 1 GHz) and discards any diameter entered earlier. A
        // positive d means the caller has already stored it in conductorDiameter.
        if (d <= 0) {
            conductorDiameter = lambda * 0.02;
        }
        current = loopDiameter - conductorDiameter;
        // V is the hypotenuse of the unrolled turns (T times the circumference) and the axial
        // length L = T·S; with T = 5 that is sqrt(1498.96² + 359.75²) ≈ 1541.5 mm.
        final double perimeter = turns * loopDiameter * Math.PI;
        inductance = turns * sourceSpacing;
        wireLength = Math.sqrt(perimeter * perimeter + inductance * inductance);
        // At the defaults Z = 115 / sqrt(5·71.95/299.79) ≈ 105, and H below, with 52 in place of
        // 115, ≈ 47.5.
        impedance = calcSeriesReactance(lambda, lambda,
                sourceSpacing, turns
        );
        heightReactance = calcFeedReactance(lambda, lambda,
                sourceSpacing, turns
        );
        // calcGainDb reads the turns and sourceSpacing fields, so it must run after they are set
        // above.
        gain = calcGainDb(lambda, lambda);
        // U and N are both reset to a quarter wavelength, ≈ 74.95 mm at 1 GHz.
        spacing = 0.25 * lambda;
        nSpacing = spacing;
        final double ratio = calcWavelengthRatio(lambda, lambda);
        // J and A are reset to D before calcCurrent and calcHeightReactance run, because those
        // methods read jLength and lowerDiameter from the fields. Any A, B, J or E entered earlier
        // is overwritten.
        jLength = conductorDiameter;
        final double w = Math.sqrt(cableImpedance * ratio);
        lowerDiameter = conductorDiameter;
        // With A ≈ 5.996 mm, O = 1, w ≈ 83.67 and SQRT_CONST ≈ 376.7, the exponent is ≈ 1.395, so
        // B ≈ 5.996 · 4.04 ≈ 24.2 mm.
        shieldDiameter = calcCurrent(w);
        eHeight = calcHeightReactance(w);
        schematicView.setValues(buildPropertyList(), 0);
        schematicView.invalidate();
    }

    /**
     * Creates a radio button.
     * @param stringId Text ID in the resource file, also used as the view ID.
     * @return The radio button.
     */
    private RadioButton createRadioButton(final int stringId) {
        // The string resource ID doubles as the view ID, which is how onClick tells the three
        // buttons apart; this fragment receives their clicks.
        RadioButton rb = new RadioButton(getActivity());
        rb.setText(stringId);
        rb.setId(stringId);
        rb.setOnClickListener(this);
        return rb;
    }

    /**
     * Calculates the value shown as <code>Z</code>.
     * @return Calculated result.
     */
    private static double calcSeriesReactance(final double a, final double b, final double c, final double d) {
        // With a = b the first factor is 1, so the result is 115 / sqrt(d·c/b); recalculate passes
        // the turn count as d and the turn spacing as c.
        return 115 / (a / b * Math.sqrt(d * c / b));
    }

    /**
     * Calculates the shield diameter from the conductor diameter of the first matching circuit.
     * @param w Square root of cable impedance times wavelength ratio.
     * @return Calculated result.
     */
    private double calcCurrent(final double w) {
        // A grows exponentially with sqrt(O) and w: at the defaults the factor is about 4.04,
        // giving B ≈ 24.2 mm. updateResistance applies the same exponent negated.
        return lowerDiameter * Math.exp(Math.sqrt(matchEr) * (2 * Math.PI) * w / SQRT_CONST);
    }

    /**
     * Calculates the height E of the second matching circuit.
     * @param w Square root of cable impedance times wavelength ratio.
     * @return Calculated result.
     */
    private double calcHeightReactance(final double w) {
        // With J = 5.996 mm, K = 50 and M = 1: w/60 ≈ 1.394 and exp(1.394) ≈ 4.03, so E ≈ 6.05 mm.
        return jLength * 0.25 * Math.exp(w * Math.sqrt(antennaEr) / (3 * 20));
    }

    /**
     * Builds the list of displayed property values.
     * @return List of properties.
     */
    private ArrayList<calc2.ComponentValue> buildPropertyList() {
        // One entry per letter used as a label in the schematics. Lengths stay in mm and are
        // converted to the selected unit only here. The entries prefixed with "*" are the lengths
        // a tap can edit (D, A, B, J, E).
        ArrayList<calc2.ComponentValue> p = new ArrayList<>();
        p.add(new calc2.ComponentValue(null, "F", -49, TheApp.formatString(R.string.AntInFreq1, calc2.UnitFormatter.formatHertz(frequency))));
        p.add(new calc2.ComponentValue(null, "T", -49, TheApp.formatString(R.string.AntInTurns1, calc2.UnitFormatter.formatNumber(turns))));
        p.add(new calc2.ComponentValue(null, "D", -49, "*" + calc2.UnitFormatter.formatConverted(conductorDiameter, calc2.LengthUnit2.mm, unit)));
        p.add(new calc2.ComponentValue(null, "S", -49, calc2.UnitFormatter.formatConverted(sourceSpacing, calc2.LengthUnit2.mm, unit)));
        p.add(new calc2.ComponentValue(null, "L", -49, calc2.UnitFormatter.formatConverted(inductance, calc2.LengthUnit2.mm, unit)));
        p.add(new calc2.ComponentValue(null, "V", -49, TheApp.formatString(R.string.AntConductor1, calc2.UnitFormatter.formatConverted(wireLength, calc2.LengthUnit2.mm, unit))));
        p.add(new calc2.ComponentValue(null, "I", -49, calc2.UnitFormatter.formatConverted(current, calc2.LengthUnit2.mm, unit)));
        p.add(new calc2.ComponentValue(null, "R", -49, calc2.UnitFormatter.formatConverted(resistance, calc2.LengthUnit2.mm, unit)));
        p.add(new calc2.ComponentValue(null, "W", -49, TheApp.formatString(R.string.AntGain1, calc2.UnitFormatter.formatDbi(gain))));
        // H and Z are formatted as degrees, unlike the other derived values.
        p.add(new calc2.ComponentValue(null, "H", -49, calc2.UnitFormatter.formatDegrees(heightReactance)));
        p.add(new calc2.ComponentValue(null, "Z", -49, calc2.UnitFormatter.formatDegrees(impedance)));
        p.add(new calc2.ComponentValue(null, "K", -49, TheApp.formatString(R.string.AntInCableImp1, calc2.UnitFormatter.formatOhms(cableImpedance))));
        p.add(new calc2.ComponentValue(null, "O", -49, TheApp.formatString(R.string.AntInEr1, calc2.UnitFormatter.formatNumber(matchEr))));
        p.add(new calc2.ComponentValue(null, "A", -49, "*" + calc2.UnitFormatter.formatConverted(lowerDiameter, calc2.LengthUnit2.mm, unit)));
        p.add(new calc2.ComponentValue(null, "B", -49, "*" + calc2.UnitFormatter.formatConverted(shieldDiameter, calc2.LengthUnit2.mm, unit)));
        p.add(new calc2.ComponentValue(null, "U", -49, calc2.UnitFormatter.formatConverted(spacing, calc2.LengthUnit2.mm, unit)));
        p.add(new calc2.ComponentValue(null, "N", -49, calc2.UnitFormatter.formatConverted(nSpacing, calc2.LengthUnit2.mm, unit)));
        p.add(new calc2.ComponentValue(null, "M", -49, TheApp.formatString(R.string.AntInEr1, calc2.UnitFormatter.formatNumber(antennaEr))));
        p.add(new calc2.ComponentValue(null, "J", -49, "*" + calc2.UnitFormatter.formatConverted(jLength, calc2.LengthUnit2.mm, unit)));
        p.add(new calc2.ComponentValue(null, "E", -49, "*" + calc2.UnitFormatter.formatConverted(eHeight, calc2.LengthUnit2.mm, unit)));
        return p;
    }

    /**
     * Calculates the gain in dB.
     * @return Calculated result.
     */
    private double calcGainDb(final double a, final double b) {
        // From recalculate a/b is 1, so the result is 10·log10(12·T·S/λ); at the defaults
        // 12·5·71.95/299.79 ≈ 14.4, giving about 11.6 dB.
        final double lRatio = a / b;
        return 10 * Math.log10(12 * lRatio * lRatio * turns * sourceSpacing / b);
    }

    /**
     * Calculates the value shown as <code>H</code>.
     * @return Calculated result.
     */
    private static double calcFeedReactance(final double a, final double b, final double c, final double d) {
        // Same form as calcSeriesReactance with 52 in place of 115, so for equal arguments H is
        // 52/115 of Z.
        return 52 / (a / b * Math.sqrt(d * c / b));
    }

    /**
     * Creates the antenna schematic diagram.
     * @return List of schematic elements.
     */
    private ArrayList<SchematicElement> buildAntennaSchematic() {
        ArrayList<SchematicElement> schema = new ArrayList<>();
        schema.add(new Ellipse(100, 400, 15, 75, 0, 360, SchematicElement.WIRE, 3));

        // 121 samples run from x = 100 to 400 in steps of 2.5. The phase advances π/20 per sample,
        // so 40 samples make one cosine period and the wave shows three periods of amplitude 25
        // around y = 400.
        float[] px = new float[121];
        float[] py = new float[121];
        float x = 100;
        double phase = 0.0;
        for (int i = 0; i <= 120; i++) {
            px[i] = x;
            py[i] = (float) Math.cos(phase) * 25 + 400;
            phase += Math.PI / 20;
            x += 2.5F;
        }
        schema.add(new Polyline(SchematicElement.WIRE, 15, px, py));
        // The letters on these dimensions and labels match the keys built in buildPropertyList.
        schema.add(new Dimension("R", 4, 325, 475, 100, 50));
        schema.add(new Dimension("L", 1, 100, 400, 400, 500));
        schema.add(new Dimension("I", 5, 382.5F, 417.5F, 250, 425));
        schema.add(new Dimension("S", 2, 150, 250, 367.5F, 325));
        schema.add(new Dimension("D", 3, 417.5F, 432.5F, 200, 250, 20));
        schema.add(new TextLabel("V", 100, 525));

        // Polar curve drawn around (150, 150)
        float[] px2 = new float[101];
        float[] py2 = new float[px2.length];
        // p sweeps 0 to 2π in 100 steps, and the last sample at j = 100 falls at about 2π, so the
        // curve returns to its start point.
        double p = 0.0;
        for (int j = 0; j <= 100; j++) {
            final double psi = (Math.cos(p) - 1) * (Math.PI / 2) - 0.5927533308659987;
            final double r = Math.sin(0.29637666543299934) * Math.cos(p) * Math.sin(5.3 * psi / 2) / Math.sin(psi / 2)
                    * 200;
            // Where r is negative the point is plotted on the opposite side of the centre.
            px2[j] = (float) (Math.cos(p) * r) + 150;
            py2[j] = (float) (r * Math.sin(p)) + 150;
            p += 2 * Math.PI / 100;
        }

        schema.add(new Polyline(SchematicElement.WIRE, 3, px2, py2));
        // Accent brackets with arrows mark the spans labelled H and Z, the two values shown in
        // degrees.
        schema.add(new Polyline(SchematicElement.ACCENT, new float[]{400, 150, 400}, new float[]{225, 150, 75}));
        schema.add(new ArrowLine(SchematicElement.ACCENT, new float[]{375, 375}, new float[]{90, 210}).setArrows(2, 2));
        schema.add(new TextLabel("H", 380, 150, 8));
        schema.add(new Polyline(SchematicElement.ACCENT, new float[]{250, 150, 250}, new float[]{225, 150, 75}));
        schema.add(new ArrowLine(SchematicElement.ACCENT, new float[]{225, 225}, new float[]{100, 200}).setArrows(2, 2));
        schema.add(new TextLabel("Z", 235, 150, 8));
        // Plain text labels place F, T and W, which have no dimension line.
        schema.add(new TextLabel("F", 25, 250));
        schema.add(new TextLabel("T", 25, 200));
        schema.add(new TextLabel("W", 250, 275));
        return schema;
    }

    /**
     * Calculates 140 times the ratio of a to b.
     * @return Calculated result.
     */
    private double calcWavelengthRatio(final double a, final double b) {
        // Each caller in this class passes the wavelength as both a and b, so the result is 140.
        return 1.4E2 * a / b;
    }

    /**
     * Creates the schematic diagram of the first matching circuit.
     * @return List of schematic elements.
     */
    private ArrayList<SchematicElement> buildMatchSchematicOne() {
        // Drawing coordinates only; the labels B, A, U, K and O tie this figure to the first
        // matching circuit's keys.
        ArrayList<SchematicElement> schema = new ArrayList<>();
        schema.add(new Polyline(SchematicElement.WIRE, new float[]{100, 200, 200, 100}, new float[]{450, 450, 350, 350}));
        schema.add(new Rectangle(SchematicElement.WIRE, 200, 300, 220, 370));
        schema.add(new Rectangle(SchematicElement.WIRE, 200, 430, 220, 500));
        schema.add(new Rectangle(SchematicElement.WIRE, 200, 300, 400, 320));
        schema.add(new Rectangle(SchematicElement.WIRE, 200, 480, 400, 500));
        schema.add(new Rectangle(SchematicElement.WIRE, 380, 250, 400, 300));
        schema.add(new Rectangle(SchematicElement.WIRE, 380, 480, 400, 550));
        schema.add(new Polyline(SchematicElement.WIRE, 15, new float[]{100, 400}, new float[]{400, 400}));
        schema.add(new Ellipse(400, 325, 50, 75, 270, 75, SchematicElement.WIRE, 15));
        schema.add(new Polyline(SchematicElement.WIRE, 15, new float[]{446.5F, 475}, new float[]{350, 250}));
        schema.add(new Dimension("B", 4, 325, 475, 400, 575));
        schema.add(new Dimension("A", 5, 392.5F, 407.5F, 400, 475));
        schema.add(new Dimension("U", 1, 220, 400, 300, 200));
        schema.add(new TextLabel("K", 350, 575, 2));
        schema.add(new TextLabel("O", 250, 350));
        return schema;
    }

    /**
     * Creates the schematic diagram of the second matching circuit.
     * @return List of schematic elements.
     */
    private ArrayList<SchematicElement> buildMatchSchematicTwo() {
        // Labels E, J, M, N and K tie this figure to the second matching circuit's keys. K also
        // appears in the first figure because the cable impedance feeds both B and E.
        ArrayList<SchematicElement> schema = new ArrayList<>();
        schema.add(new Ellipse(275, 375, 275, 0, 360, SchematicElement.WIRE));
        schema.add(new Ellipse(275, 375, 100, 100, 180, 90, SchematicElement.WIRE, 15));
        schema.add(new Ellipse(275, 475, 15, 0, 360, SchematicElement.WIRE, 0.1F));
        schema.add(new TextLabel(275, 400, "90\u00B0", 2));
        schema.add(new TextLabel("K", 275, 500, 2));
        schema.add(new TextLabel("N", 275, 375, 2));
        schema.add(new Ellipse(275, 375, 107.5F, 107.5F, 290, 250, SchematicElement.WIRE, 0.1F));
        schema.add(new Ellipse(275, 375, 92.5F, 92.5F, 290, 250, SchematicElement.WIRE, 0.1F));
        schema.add(new Polyline(SchematicElement.WIRE, 0.1F, new float[]{267.5F, 175, 175, 267.5F},
            new float[]{57.5F, 57.5F, 42.5F, 42.5F}));
        schema.add(new Polyline(SchematicElement.WIRE, 0.1F, new float[]{267.5F, 267.5F, 282.5F, 282.5F},
            new float[]{42.5F, 0, 0, 42.5F}));
        schema.add(new Ellipse(267.5F, 42.5F, 15, 270, 90, SchematicElement.WIRE, 0.1F));
        schema.add(new Ellipse(175, 50, 7.5F, SchematicElement.WIRE));
        schema.add(new Polyline(SchematicElement.WIRE, 15, new float[]{0, 255}, new float[]{0, 0}));
        schema.add(new Polyline(SchematicElement.WIRE, 15, new float[]{295, 550}, new float[]{0, 0}));
        schema.add(new Polyline(SchematicElement.WIRE, 15, new float[]{275, 275}, new float[]{-50, 0}));
        schema.add(new Polyline(SchematicElement.WIRE, new float[]{255, 255}, new float[]{-50, 0}));
        schema.add(new Polyline(SchematicElement.WIRE, new float[]{295, 295}, new float[]{-50, 0}));
        schema.add(new Dimension("E", 3, 7.5F, 50, 175, 325));
        schema.add(new Dimension("J", 3, 42.5F, 57.5F, 175, 125));
        schema.add(new TextLabel("M", 175, 15));
        return schema;
    }

    /**
     * Calculates the wavelength in metres.
     * @param h Frequency in Hz.
     * @return Calculated result.
     */
    private static double wavelengthFromFrequency(final double h) {
        // The speed of light in m/s divided by the frequency gives metres; callers multiply by
        // 1000 to work in mm, e.g. 1e9 Hz gives 0.2998 m.
        return 2.99792458e8 / h;
    }

    /**
     * Sets the numerical value of a property.
     * @param propertyName Key ID.
     * @param value Numeric value.
     * @param unit Length unit of the value.
     * @throws calc2.AnalysisException On invalid value.
     */
    private void setPropertyValue(final String propertyName, final double value, final Object unit) throws calc2.AnalysisException {
        // Applies to every key, unknown ones included, so zero or negative values never reach the
        // formulas.
        if (value <= 0) {
            throw new calc2.AnalysisException(TheApp.formatString(R.string.SchExInvalidVal1, propertyName));
        }
        switch (propertyName) {
            case "F":
                frequency = value;
                recalculate(0);
                break;
            case "T":
                // Turn counts below 3 are rejected even when positive.
                if (value < 3) {
                    throw new calc2.AnalysisException(TheApp.formatString(R.string.SchExMustNotLessThan1, "3"));
                }
                turns = value;
                recalculate(0);
                break;
            case "D":
                // The entered unit becomes the display unit before the range check, so it stays
                // even if the value is then rejected.
                this.unit = (calc2.LengthUnit2) unit;
                final double lambda = wavelengthFromFrequency(frequency) * 1000;
                // D must lie between 0.5 % and 5 % of the wavelength, 1.50 mm to 14.99 mm at 1
                // GHz. The limits are shown in the user's unit.
                final double minRange = lambda * 0.005;
                final double maxRange = lambda * 0.05;
                final double heightMm = calc2.LengthUnit2.mm.convert(value, this.unit);
                if (heightMm < minRange) {
                    throw new calc2.AnalysisException(TheApp.formatString(R.string.SchExMustNotLessThan1,
                            calc2.UnitFormatter.formatConverted(minRange, calc2.LengthUnit2.mm, this.unit)));
                } else if (heightMm > maxRange) {
                    throw new calc2.AnalysisException(TheApp.formatString(R.string.SchExMustNotGreaterThan1,
                            calc2.UnitFormatter.formatConverted(maxRange, calc2.LengthUnit2.mm, this.unit)));
                }
                // Stored before the call so that recalculate's positive d branch keeps this value
                // instead of resetting to the default.
                conductorDiameter = heightMm;
                recalculate(heightMm);
                break;
            case "A":
                this.unit = (calc2.LengthUnit2) unit;
                lowerDiameter = calc2.LengthUnit2.mm.convert(value, this.unit);
                // A only feeds B, so B is the only value refreshed.
                refreshShield();
                break;
            case "B":
                this.unit = (calc2.LengthUnit2) unit;
                this.shieldDiameter = calc2.LengthUnit2.mm.convert(value, this.unit);
                // A new B derives A through the inverse exponent.
                updateResistance();
                break;
            case "K":
                cableImpedance = value;
                // K enters the exponents of both matching circuits, so B is refreshed from A and E
                // from J, while A and J keep their values.
                updateLoadCurrent();
                updateReactance();
                break;
            case "O":
                matchEr = value;
                // O only enters the first matching circuit's exponent.
                updateLoadCurrent();
                break;
            case "M":
                antennaEr = value;
                // M only enters the second matching circuit's height.
                updateReactance();
                break;
            case "J":
                this.unit = (calc2.LengthUnit2) unit;
                jLength = calc2.LengthUnit2.mm.convert(value, this.unit);
                refreshHeight();
                break;
            case "E":
                this.unit = (calc2.LengthUnit2) unit;
                eHeight = calc2.LengthUnit2.mm.convert(value, this.unit);
                // A new E derives J through the inverse of calcHeightReactance.
                updateTimeConstant();
                break;
            // Unknown keys are ignored without error. Only the F, T and D branches refresh the
            // view here; onClick refreshes it after the call.
            default:
                break;
        }
    }

    /**
     * Recalculates the shield diameter B.
     */
    private void updateLoadCurrent() {
        final double lambda = wavelengthFromFrequency(frequency) * 1000;
        // The same w as in recalculate, so B is recomputed from the current A.
        final double w = Math.sqrt(cableImpedance * calcWavelengthRatio(lambda, lambda));
        shieldDiameter = calcCurrent(w);
    }

    /**
     * Recalculates the conductor diameter A from the shield diameter B.
     */
    private void updateResistance() {
        final double lambda = wavelengthFromFrequency(frequency) * 1000;
        final double w = Math.sqrt(cableImpedance * calcWavelengthRatio(lambda, lambda));
        // The negated exponent undoes calcCurrent: with B ≈ 24.2 mm at the defaults, A ≈ 24.2 /
        // 4.04 ≈ 6.0 mm.
        lowerDiameter = shieldDiameter * Math.exp(Math.sqrt(matchEr) * -(2 * Math.PI) * w / SQRT_CONST);
    }

    /**
     * Recalculates the shield diameter B after A has changed.
     */
    private void refreshShield() {
        // Changing A only changes B, through the same path as a change of K or O.
        updateLoadCurrent();
    }

    /**
     * Recalculates the height E.
     */
    private void updateReactance() {
        final double lambda = wavelengthFromFrequency(frequency) * 1000;
        final double w = Math.sqrt(cableImpedance * calcWavelengthRatio(lambda, lambda));
        // E is recomputed from the current J.
        eHeight = calcHeightReactance(w);
    }

    @Override
    public void onSelectionChanged(final int modCount) {
    }

    @Override
    public void onElementTapped(final int modCount, final SchematicElement selectedComponent) {
        // Only Labeled elements can open the dialog. Labels without a case below (S, L, V, I, R,
        // W, H, Z, U, N) are derived values, so selectedProperty stays null and nothing opens.
        if (selectedComponent instanceof Labeled) {
            final String label = ((Labeled) selectedComponent).getLabel();
            // Cleared first so that a tap on a derived label leaves no earlier property pending
            // for the OK button.
            selectedProperty = null;
            switch (label) {
                case "B":
                    // The stored mm value is converted to the current display unit for editing and
                    // the unit is passed along; setPropertyValue converts it back to mm.
                    selectedProperty = new calc2.ComponentValue(null, label, TheApp.getStringById(R.string.AntShieldDia),
                        -36, unit.convert(shieldDiameter, calc2.LengthUnit2.mm), unit);
                    break;
                case "D":
                    selectedProperty = new calc2.ComponentValue(null, label, TheApp.getStringById(R.string.AntConductorDia),
                        -36, unit.convert(conductorDiameter, calc2.LengthUnit2.mm), unit);
                    break;
                case "A":
                    selectedProperty = new calc2.ComponentValue(null, label, TheApp.getStringById(R.string.AntConductorDia),
                        -36, unit.convert(lowerDiameter, calc2.LengthUnit2.mm), unit);
                    break;
                case "J":
                    selectedProperty = new calc2.ComponentValue(null, label, TheApp.getStringById(R.string.AntConductorDia),
                        -36, unit.convert(jLength, calc2.LengthUnit2.mm), unit);
                    break;
                case "E":
                    selectedProperty = new calc2.ComponentValue(null, label, TheApp.getStringById(R.string.AntHeight),
                        -36, unit.convert(eHeight, calc2.LengthUnit2.mm), unit);
                    break;
                case "T":
                    // Non-length values are passed unconverted, twice, with no unit.
                    selectedProperty = new calc2.ComponentValue(null, label, -38, turns, turns);
                    break;
                case "K":
                    selectedProperty = new calc2.ComponentValue(null, label, TheApp.getStringById(R.string.AntCableImp),
                        -3, cableImpedance, cableImpedance);
                    break;
                case "O":
                    selectedProperty = new calc2.ComponentValue(null, label, TheApp.getStringById(R.string.AntEr),
                        -41, matchEr, matchEr);
                    break;
                case "M":
                    selectedProperty = new calc2.ComponentValue(null, label, TheApp.getStringById(R.string.AntEr),
                        -41, antennaEr, antennaEr);
                    break;
                case "F":
                    selectedProperty = new calc2.ComponentValue(null, label, -18, frequency, frequency);
                    break;
                default:
                    break;
            }
            if (selectedProperty != null) {
                PropertyDialog.show(getActivity(), this, false, selectedProperty, null, null, null);
            }
        }
    }

    @Override
    final void resetState() {
        // Defaults are 1 GHz, five turns, a 50 Ω cable and a relative permittivity of 1 in both
        // matching circuits.
        frequency = 1e9;
        double lambda = wavelengthFromFrequency(frequency);
        conductorDiameter = 0.02 * lambda;
        turns = 5;
        sourceSpacing = lambda / 4;
        cableImpedance = 50;
        antennaEr = matchEr = 1;
        // recalculate(0) derives all other values and reads cableImpedance, matchEr and antennaEr,
        // so those must be set before it; it also writes into schematicView.
        recalculate(0);
    }

    @Override
    public void onClick(final View v) {
        // The three radio buttons use their string resource IDs as view IDs. This fragment is also
        // passed to PropertyDialog.show, and the OK and Cancel IDs are handled below.
        switch (v.getId()) {
            case R.string.AntBtnAntenna:
            case R.string.AntBtnMatch1:
            case R.string.AntBtnMatch2:
                // The view is rebuilt only when the clicked button is checked. The inner switch
                // picks the figure, and the property list is set again after setSchematic.
                if (((RadioButton) v).isChecked()) {
                    switch (v.getId()) {
                        case R.string.AntBtnAntenna:
                            schematicView.setSchematic(buildAntennaSchematic());
                            break;
                        case R.string.AntBtnMatch1:
                            schematicView.setSchematic(buildMatchSchematicOne());
                            break;
                        case R.string.AntBtnMatch2:
                            schematicView.setSchematic(buildMatchSchematicTwo());
                            break;
                        default:
                            break;
                    }
                    schematicView.setValues(buildPropertyList(), 0);
                    schematicView.invalidate();
                }
                break;
            case R.string.BtnPropCancelId:
                // Cancel drops the pending property, so a later OK does nothing.
                selectedProperty = null;
                break;
            case R.string.BtnPropOkId:
                if (selectedProperty != null) {
                    try {
                        // extraRows is passed as the unit argument; setPropertyValue casts it to
                        // LengthUnit2 only for the length keys D, A, B, J and E.
                        setPropertyValue(selectedProperty.name, selectedProperty.primaryValue, selectedProperty.extraRows);
                        // The view is refreshed here because most setPropertyValue branches do not
                        // refresh it themselves.
                        schematicView.setValues(buildPropertyList(), 0);
                        schematicView.invalidate();
                    } catch (calc2.AnalysisException exc) {
                        // On a rejected value the message is shown and selectedProperty stays set.
                        UiHelper.showErrorText(getActivity(), exc.getMessage());
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                                  final ViewGroup container, final Bundle savedInstanceState) {
        final Activity ctx = getActivity();
        // Zero width with weight 1 splits the row evenly among the three buttons.
        RadioGroup.LayoutParams pLay = new RadioGroup.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        RadioGroup radioGroup = new RadioGroup(ctx);
        radioGroup.setId(1);
        radioGroup.setOrientation(LinearLayout.HORIZONTAL);
        radioGroup.setGravity(Gravity.CENTER_VERTICAL);
        RadioButton r = createRadioButton(R.string.AntBtnAntenna);
        // The antenna button starts checked to match the schematic set below.
        r.setChecked(true);
        radioGroup.addView(r, pLay);
        radioGroup.addView(createRadioButton(R.string.AntBtnMatch1), pLay);
        radioGroup.addView(createRadioButton(R.string.AntBtnMatch2), pLay);
        // Created before resetState because recalculate pushes values into it.
        schematicView = new SchematicView(ctx, this, true);
        schematicView.setSchematic(buildAntennaSchematic());
        resetState();
        LinearLayout ll = new LinearLayout(ctx);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.addView(radioGroup);
        // Zero height with weight 1 lets the schematic fill the space below the radio row.
        ll.addView(schematicView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // SOFT_INPUT_ADJUST_NOTHING keeps the layout from resizing or panning when the soft
        // keyboard opens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        return ll;
    }
}
