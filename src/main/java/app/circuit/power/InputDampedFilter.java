/*
 * Designs an LC input filter whose series inductor Ld is bridged by a damping resistor R, and
 * reports its attenuation and output impedance. calculate reads the required attenuation, the
 * switching frequency and the load resistance. computeTable picks the LC product from the
 * attenuation, finds the |Zout| peak for a unit-impedance trial and scales √(L/C) against the
 * load. computeResponse then rounds C and L and updates Ld, the damping resistor and the peak
 * frequency, in that order. The result methods and the SimulationResult methods read these shared
 * fields, and fillPoints produces three curves: output impedance, unloaded transfer and loaded
 * transfer.
 */
package app.circuit.power;

import schematic.Component;
import schematic.Junction;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import calc2.AnalysisException;
import calc2.CircuitComponent;
import calc2.ComponentValue;
import calc2.DataMap;
import calc2.InfoRow;
import calc2.Message;
import calc2.Solver;
import calc2.SimulationResult;
import calc2.UnitFormatter;

import numeric.Complex;
import numeric.Optimizer;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;

final class InputDampedFilter extends CircuitComponent implements Optimizer.ComplexFunction, SimulationResult {
    /**
     * Attenuation ratio required at frequency (input Att), e.g. 100.
     */
    private double peakInput = 0.0;
    private double frequency = 0.0;
    /**
     * Filled from input R and used as the Rload resistance, not as a voltage.
     */
    private double loadVoltage = 0;
    /**
     * Unrounded values; the nominals for C, L and the damping resistor stay −1 until computeTable
     * runs.
     */
    private double capacitanceNominal = -1, inductanceNominal = -1, inductorLdNominal = -1, esr = 0, dcr = 0, loadResistanceNominal = -1;
    /**
     * Rounded values every formula uses; loadResistance is the damping resistor R of the drawing,
     * not Rload.
     */
    private double capacitance = -1, ldInductance = -1, inductance = -1, loadResistance = -1;
    /**
     * Holds the frequency in Hz of the |Zout| peak, not an impedance; callers multiply it by 2π
     * before calling computeImpedance.
     */
    private double outputImpedance = 0.0;

    /**
     * Registers Att and its dB twin AttDbU, which restoreState keeps in step, together with the
     * switching frequency F in kHz and the load R.
     */
    InputDampedFilter(int start) {
        super(PowerTopology.InputDampedFilterSeriesRL, start);
        AbstractMap context = getContext();
        context.put("Att", new Message(3, R.string.PwrInAtt, "100", 1.1, 10000));
        context.put("AttDbU", new Message(3, R.string.PwrInAttDb, "40", 0.0, 80));
        context.put("F", new Message(3, R.string.PwrConvInFswK, "100", 1, 10000));
        context.put("R", new Message(3, R.string.PwrInLoadMax, "12/1", 0.01, 1e6));
    }

    /**
     * Order matters: updateInductorParams derives Ld from the freshly rounded inductance, then the
     * damping resistor and the peak frequency follow from C, L and Ld; logscale rounds the damping
     * resistor.
     */
    @Override
    public final void computeResponse(double[] logscale, double[] cTolerance, double[] lTolerance) {
        capacitance = Solver.roundToSeries(capacitanceNominal, cTolerance);
        inductance = Solver.roundToSeries(inductanceNominal, lTolerance);
        updateInductorParams(logscale, lTolerance);
    }

    @Override
    public final void computeTable(double[] logscale, double[] cTolerance, double[] lTolerance) {
        // The undamped LC gives the attenuation at fsw: ω²LC − 1 = Att (computeAttenuation).
        double w0 = 2 * Math.PI * frequency / Math.sqrt(peakInput + 1);
        // With √(L/C) = 1 Ω the peak of |Zout| is found; √(L/C) is then scaled so that the peak
        // stays 10 dB below the load resistance.
        capacitance = 1 / w0;
        // Trial values with √(L/C) = 1 Ω and LC = 1 / w0², written straight into the rounded
        // fields so computeImpedance sees them.
        inductance = 1 / w0;
        // Recomputes Ld, R and the peak frequency for the trial values without the caller's
        // tolerances.
        updateInductorParams(null, null);
        // e.g. a 12 Ω load and a 2 Ω trial peak give r0 = 12 / 3.162 / 2 ≈ 1.90 Ω.
        double r0 = loadVoltage / Math.sqrt(10) / computeImpedance(2.0 * Math.PI * outputImpedance);
        // Keeps LC = 1 / w0² while making √(L/C) equal r0.
        capacitanceNominal = 1 / (w0 * r0);
        inductanceNominal = r0 / w0;
        esr = 0;
        dcr = 0;
        // Replaces the trial values with rounded ones and recomputes Ld, R and the peak.
        computeResponse(logscale, cTolerance, lTolerance);
    }

    /**
     * Static drawing: R on a branch that leaves the input at x = 50 and rejoins at x = 200 around
     * Ld, then DCR and L in series to the node at x = 450, where ESR with C and Rload run to
     * ground; the Fr, Att and Zo anchors sit below the circuit.
     */
    static ArrayList buildSchematicShapes() {
        final ArrayList first = new ArrayList<>();
        first.add(new Component(100, 75, SchematicElement.RESISTOR, "R", 0, 20, 0, -35));
        first.add(new Component(225, 150, SchematicElement.RESISTOR, "DCR", 0, 20, 0, -35));
        first.add(new Component(450, 125, SchematicElement.RESISTOR_VERTICAL, "ESR", 20, -40, 10, -70));
        first.add(new Component(550, 50, SchematicElement.RESISTOR_VERTICAL, "Rload", 20, -20, 20, -40));
        first.add(new Component(75, 150, SchematicElement.INDUCTOR, "Ld", 0, 20, 0, -25));
        first.add(new Component(325, 150, SchematicElement.INDUCTOR, "L", 0, 20, 0, -25));
        first.add(new Component(450, 25, SchematicElement.CAPACITOR_VERTICAL, "C", 5, 0, 5, -40));
        first.add(new Component(450, -25, SchematicElement.GROUND));
        first.add(new Component(550, -25, SchematicElement.GROUND));
        first.add(new Polyline(new float[]{0, 50, 50, 75}, new float[]{150, 150, 75, 75}));
        first.add(new Polyline(new float[]{450, 550, 550}, new float[]{150, 150, 75}));
        first.add(new Polyline(new float[]{175, 200, 200}, new float[]{75, 75, 150}));
        first.add(new Junction(50, 150));
        first.add(new Junction(200, 150));
        first.add(new Junction(450, 150));
        first.add(new TextLabel("Fr", 100, -100));
        first.add(new TextLabel("Att", 100, -125));
        first.add(new TextLabel("Zo", 100, -150));
        return first;
    }

    /**
     * Shows the attenuation both as a ratio and in dB through ratioToDb20.
     */
    private String formatAttenuation() {
        double attenuation = computeAttenuation();
        return TheApp.formatString(R.string.PwrSchAtt2, UnitFormatter.formatNumber(attenuation), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(attenuation)));
    }

    // Frequency of the output impedance peak, searched between the two resonances
    private double computeFrequency() {
        // The lower bound is half of 1 / √(C (L + Ld)) and the upper bound twice 1 / √(CL);
        // isGreater ranks candidates by |Zout|, and dividing by 2π stores the result in Hz.
        return Optimizer.findMax((1.0 / (2 * Math.sqrt(capacitance * (inductance + ldInductance)))), 2.0 / Math.sqrt(capacitance * inductance), 2 * Math.PI, this) / (2 * Math.PI);
    }
    private double computeAttenuation() {
        // Uses only L, C, dcr and esr at frequency; with dcr = esr = 0 the radicand is (XL − XC)²
        // / XC², so the result is |ω²LC − 1|, e.g. ω²LC = 101 gives 100.
        double omega = frequency * 2 * Math.PI;
        double esrSq = esr * esr;
        double reactanceC = 1.0 / (omega * capacitance);
        double reactanceCSq = reactanceC * reactanceC;
        double reactanceL = omega * inductance;
        return Math.sqrt((dcr * dcr + esrSq + reactanceCSq + reactanceL * reactanceL - inductance * 2.0 / capacitance) / (esrSq + reactanceCSq));
    }

    @Override
    public final boolean isGreater(double first, double second) {
        // Ordering for Optimizer.findMax: the larger |Zout| wins.
        return computeImpedance(first) > computeImpedance(second);
    }
    /**
     * Loaded transfer with loadVoltage as Rload, built from polynomial coefficients in jω and
     * evaluated at each frequency in Hz; at ω = 0 it reduces to Rload / (Rload + dcr), i.e. 1 when
     * dcr is 0. It writes into results, which must be at least as long as freqs.
     */
    private Complex[] computeFrequencyResponseC(double[] freqs, Complex[] results) {
        double numer2 = capacitance * ldInductance * esr * loadVoltage;
        double numer1 = (capacitance * loadResistance * esr + ldInductance) * loadVoltage;
        double denom0 = (loadVoltage + dcr) * loadResistance;
        double numer0 = loadResistance * loadVoltage;
        double denom1 = capacitance * loadResistance * ((esr + dcr) * loadVoltage + dcr * esr) + (loadVoltage + dcr) * ldInductance + (ldInductance + inductance) * loadResistance;
        double denom2 = ((esr * loadVoltage + dcr * loadVoltage + dcr * esr + (loadVoltage + esr) * loadResistance) * ldInductance + loadResistance * inductance * (loadVoltage + esr)) * capacitance + inductance * ldInductance;
        double denom3 = capacitance * inductance * ldInductance * (loadVoltage + esr);
        for (int i = 0; i < freqs.length; i++) {
            double omega = 2.0 * Math.PI * freqs[i], omegaSq = omega * omega;
            results[i] = new Complex(numer0 - numer2 * omegaSq, numer1 * omega).divide(denom0 - denom2 * omegaSq, denom1 * omega - omegaSq * denom3 * omega);
        }
        return results;
    }

    /**
     * Unloaded transfer, normalised so numerator and denominator start at 1, which gives unity at
     * DC; terms that involve Ld are divided by the damping resistor.
     */
    private Complex[] computeFrequencyResponseB(double[] freqs, Complex[] results) {
        double numer2 = capacitance * ldInductance * esr / loadResistance;
        double numer1 = ldInductance / loadResistance + capacitance * esr;
        double denom1 = ldInductance / loadResistance + (esr + dcr) * capacitance;
        double denom2 = ((esr + dcr) * ldInductance / loadResistance + inductance + ldInductance) * capacitance;
        double denom3 = capacitance * inductance * ldInductance / loadResistance;
        for (int i = 0; i < freqs.length; i++) {
            double omega = 2.0 * Math.PI * freqs[i], omegaSq = omega * omega;
            results[i] = new Complex(1.0 - numer2 * omegaSq, numer1 * omega).divide(1.0 - denom2 * omegaSq, denom1 * omega - omegaSq * denom3 * omega);
        }
        return results;
    }

    /**
     * Complex output impedance with the same coefficients as computeImpedance; at ω = 0 it equals
     * dcr.
     */
    private Complex[] computeFrequencyResponseA(double[] freqs, Complex[] results) {
        double numer0 = dcr * loadResistance;
        double numer1 = (ldInductance + inductance + capacitance * dcr * esr) * loadResistance + dcr * ldInductance;
        double numer2 = capacitance * esr * (ldInductance + inductance) * loadResistance + (inductance + capacitance * dcr * esr) * ldInductance;
        double numer3 = capacitance * esr * inductance * ldInductance;
        double denom1 = (esr + dcr) * capacitance * loadResistance + ldInductance;
        double denom2 = (ldInductance + inductance) * capacitance * loadResistance + (esr + dcr) * capacitance * ldInductance;
        double denom3 = capacitance * inductance * ldInductance;
        for (int i = 0; i < freqs.length; i++) {
            double omega = 2.0 * Math.PI * freqs[i], omegaSq = omega * omega;
            double omega3 = omegaSq * omega;
            // Even powers of ω form the real parts and odd powers the imaginary parts of each
            // polynomial.
            results[i] = new Complex(numer0 - numer2 * omegaSq, numer1 * omega - numer3 * omega3).divide(loadResistance - omegaSq * denom2, omega * denom1 - omega3 * denom3);
        }
        return results;
    }

    @Override
    public final ArrayList getSecondaryItems(boolean finalResult) {
        // Attenuation at the switching frequency, then the |Zout| peak together with the frequency
        // where it occurs.
        final ArrayList list = new ArrayList<>(2);
        double attenuation = computeAttenuation();
        list.add(new InfoRow(TheApp.getStringById(R.string.PwrAtt), String.format("%1$s (%2$s) @ %3$s", UnitFormatter.formatNumber(attenuation), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(attenuation)), UnitFormatter.formatHertz(frequency))));
        list.add(new InfoRow(TheApp.getStringById(R.string.PwrMaxAbsZout), String.format("%1$s @ %2$s", UnitFormatter.formatOhms(computeImpedance(2.0 * Math.PI * outputImpedance)), UnitFormatter.formatHertz(outputImpedance))));
        return list;
    }

    @Override
    public final ArrayList getDisplayItems(boolean finalResult) {
        return buildSchematicShapes();
    }

    @Override
    public final String[] getLabels(int i) {
        switch (i) {
            case 0:
                return new String[]{UnitFormatter.formatOhms(computeImpedance(2.0 * Math.PI * outputImpedance))};
        }
        return null;
    }

    @Override
    public final void restoreState(HashMap context, Object key, Object value) {
        if (key.equals("Att")) {
            try {
                double re = UnitFormatter.parseValue(value.toString());
                if (re > 0) {
                    context.put("AttDbU", UnitFormatter.formatNumber(UnitFormatter.ratioToDb20(re)));
                    return;
                }
            } catch(NumberFormatException ignored) { }
            context.put("AttDbU", "");
        } else if (key.equals("AttDbU")) {
            try {
                double db = UnitFormatter.parseValue(value.toString());
                if (db >= 0) {
                    context.put("Att", UnitFormatter.formatNumber(UnitFormatter.dbToRatio(db)));
                    return;
                }
            } catch(NumberFormatException ignored) { }
            context.put("Att", "");
        }
    }

    // Magnitude of the output impedance at the given angular frequency
    private double computeImpedance(double omega) {
        double wSq = omega * omega;
        double wCu = wSq * omega;
        return new Complex(dcr * loadResistance - (capacitance * esr * (ldInductance + inductance) * loadResistance + (inductance + capacitance * dcr * esr) * ldInductance) * wSq,
                ((ldInductance + inductance + capacitance * dcr * esr) * loadResistance + dcr * ldInductance) * omega - capacitance * esr * inductance * ldInductance * wCu)
                .divide(loadResistance - ((ldInductance + inductance) * capacitance * loadResistance + (esr + dcr) * capacitance * ldInductance) * wSq,
                        ((esr + dcr) * capacitance * loadResistance + ldInductance) * omega - capacitance * inductance * ldInductance * wCu).magnitude();
    }

    @Override
    public final Complex[] fillPoints(int index, double[] freq, Complex[] result) {
        switch (index) {
            case 0:
                return computeFrequencyResponseA(freq, result);
            case 1:
                return computeFrequencyResponseB(freq, result);
            case 2:
                return computeFrequencyResponseC(freq, result);
        }
        return null;
    }

    /**
     * The Ld used in formulas is ten times L rounded with lTolerance, while the nominal reported
     * for Ld is six times L; both need inductance to be set first.
     */
    private void updateInductorParams(double[] logscale, double[] lTolerance) {
        inductorLdNominal = 6.0 * inductance;
        ldInductance = Solver.roundToSeries(inductance * 10.0, lTolerance);
        updateLoadParams(logscale);
    }

    @Override
    public final boolean isSelected(int index) {
        // Every curve except the impedance curve at index 0 is selected.
        return index != 0;
    }

    @Override
    public final String[] getNames() {
        return new String[]{TheApp.getStringById(R.string.PwrZout), TheApp.getStringById(R.string.PwrUnload), TheApp.getStringById(R.string.PwrLoad)};
    }

    // Damping resistor for the current Ld / L ratio
    private void updateLoadParams(double[] logscale) {
        double ratio = ldInductance / inductance;
        double ratioPlus2 = 2.0 + ratio;
        loadResistanceNominal = (1.0 + ratio) * Math.sqrt(inductance * (ratioPlus2 + ratio) * (ratio + 4.0) / (capacitance * ratioPlus2 * (3.0 * ratio + 4.0))) / ratio;
        loadResistance = Solver.roundToSeries(loadResistanceNominal, logscale);
        outputImpedance = computeFrequency();
    }

    @Override
    public final int getCount() {
        // Matches the three names and the three branches of fillPoints.
        return 3;
    }

    @Override
    public final double[] getValues(int index) {
        switch (index) {
            case 0:
                // Marks curve 0 at the peak frequency.
                return new double[]{outputImpedance};
        }
        return null;
    }

    @Override
    public final double getScale() {
        // The peak frequency in Hz serves as the plot scale.
        return outputImpedance;
    }

    @Override
    public final ComponentValue findNode(String identifier, boolean allowTextEdit) {
        // R is returned only when allowTextEdit is true; Rload and any unlisted id return null.
        switch (identifier) {
            case "R":
                if (allowTextEdit)
                    return new ComponentValue(this, identifier, 1, loadResistanceNominal, loadResistance);
                break;

            case "C":
                return new ComponentValue(this, identifier, 5, capacitanceNominal, capacitance);

            case "L":
                return new ComponentValue(this, identifier, 7, inductanceNominal, inductance);

            case "Ld":
                return new ComponentValue(this, identifier, 8, inductorLdNominal, ldInductance);

            case "ESR":
                return new ComponentValue(this, identifier, 1, esr, esr);

            case "DCR":
                return new ComponentValue(this, identifier, 1, dcr, dcr);
        }
        return null;
    }

    @Override
    public final ArrayList getPrimaryItems(boolean finalResult) {
        final ArrayList list = new ArrayList<>();
        list.add(new ComponentValue(this, "C", 5, capacitanceNominal, capacitance));
        list.add(new ComponentValue(this, "L", 7, inductanceNominal, inductance));
        list.add(new ComponentValue(this, "Ld", 8, inductorLdNominal, ldInductance));
        list.add(new ComponentValue(this, "DCR", 1, dcr, dcr));
        list.add(new ComponentValue(this, "ESR", 1, esr, esr));
        list.add(new ComponentValue(this, "R", 1, loadResistanceNominal, loadResistance));
        // Rload shows the resistance input held in loadVoltage.
        list.add(new ComponentValue(this, "Rload", -49, UnitFormatter.formatResistance(loadVoltage)));
        list.add(new ComponentValue(this, "Fr", -49, TheApp.formatString(R.string.PwrSchFreq1, UnitFormatter.formatHertz(frequency))));
        list.add(new ComponentValue(this, "Att", -49, formatAttenuation()));
        // Peak |Zout| and its frequency, the same values shown in the secondary rows.
        list.add(new ComponentValue(this, "Zo", -49, TheApp.formatString(R.string.PwrSchAbsZout2, UnitFormatter.formatOhms(computeImpedance(2.0 * Math.PI * outputImpedance)), UnitFormatter.formatHertz(outputImpedance))));
        return list;
    }

    @Override
    public final void calculate(final DataMap dataMap) throws AnalysisException {
        // peakInput holds the attenuation asked for at frequency, where computeAttenuation is
        // evaluated (F is entered in kHz), and loadVoltage serves as the Rload resistance in the
        // loaded response.
        peakInput = dataMap.getDouble("Att");
        frequency = dataMap.getDouble("F") * 1e3;
        loadVoltage = dataMap.getDouble("R");
    }

    @Override
    public final float[][] getCurve() {
        return new float[][]{{1, 1}, {1}, {1}};
    }
}
