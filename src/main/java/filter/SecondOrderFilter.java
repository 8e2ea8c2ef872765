/*
 * Sizes the parts of a second-order active filter stage built from op-amp U1, resistors R1 to R3,
 * capacitors C1 and C2 and an optional load RL. calculate stores the targets, computeTable picks
 * R1 and R2 from the gain and searches R3 with matching C1 and C2, and computeResponse snaps each
 * nominal value to its series. The snapped fields then feed the display and analysis methods: gain
 * is R2/R1, frequency comes from R2·R3·C1·C2, and Q comes from that product and (R2 + R3 +
 * R2·R3/RL)·C1. Two tuning tables drive solve, analyze and setSingleValue: one for the gain (R1,
 * R2) and one for Q and F3 (R3). So calculate must run before computeTable, and computeTable must
 * run before the values are read.
 */
package filter;

import calc2.AnalysisException;
import calc2.CircuitComponent;
import calc2.ComponentValue;
import calc2.DataMap;
import calc2.InfoRow;
import calc2.Message;
import calc2.Network;
import calc2.ResistanceUnit;
import calc2.Solver;
import calc2.TuneOption;
import calc2.UnitFormatter;
import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;
import numeric.Complex;
import schematic.Component;
import schematic.Junction;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;

public final class SecondOrderFilter extends FilterBase implements Network, Serializable {
    /**
     * loadR stays at or below zero when no load is given, and every formula adds the R2·R3/RL term
     * only when loadR > 0.
     */
    private double targetGain, freq, loadR, targetQ;
    /**
     * Multiplies the design frequency in each 2π·freq·warp, so parts are sized for freq·warp while
     * searchTuning still measures the -3 dB error against freq itself.
     */
    private double warp;
    /**
     * When true, C2 is the user's value and is never snapped or searched, and getNodes offers no
     * tuning tables.
     */
    private boolean fixedC2;

    /**
     * Nominal values as computed, before any rounding to a series.
     */
    private double r1Nom, r2Nom, r3Nom, c1Nom, c2Nom;
    /**
     * Series-rounded values that every display and analysis method reads; -1 marks a part not yet
     * sized.
     */
    private double r1, r2, r3, c1, c2;

    public SecondOrderFilter(Enum filterConfig, int index) {
        super(filterConfig, index);
        targetGain = 0;
        freq = 0;
        loadR = -1;
        targetQ = 0;
        warp = 0;
        fixedC2 = false;
        r1Nom = -1;
        r2Nom = -1;
        r3Nom = -1;
        c1Nom = -1;
        c2Nom = -1;
        r1 = -1;
        r2 = -1;
        r3 = -1;
        c1 = -1;
        c2 = -1;

        // Each input key is registered with a default text and a range; calculate reads Gain,
        // Freq, Q, Z and C, while GainDb is not read in this class.
        AbstractMap ctx = getContext();
        ctx.put("Gain", new Message(3, R.string.FltInGain, "1", 0.001, 1000.0));
        ctx.put("GainDb", new Message(3, R.string.FltInGainDb, "0", -60.0, 60.0));
        ctx.put("Freq", new Message(3, R.string.FltInCornerFreq, "1000", 1.0, 1e9));
        ctx.put("Q", new Message(3, R.string.FltInQ, "0.7071", 0.5, 50.0));
        ctx.put("C", new Message(3, R.string.DrvInCap, "", 1e-3, 1e7));
        ctx.put("Z", new Message(3, R.string.FltInLoad, "", 1.0, 1e6));
    }

    /**
     * Builds the drawing afresh on each call; the component ids match the cases of findNode, and
     * the four text labels match the G, F, Q and F3 rows of getPrimaryItems.
     */
    public static ArrayList schematicParts() {
        ArrayList parts = new ArrayList();
        parts.add(new Component(200F, 125F, SchematicElement.OPAMP, "U1", 50F, -100F, 50F, -120F));
        parts.add(new Component(75F, 150F, SchematicElement.RESISTOR, "R1", 0.0F, 20F, 0.0F, -35F));
        parts.add(new Component(375F, 150F, SchematicElement.RESISTOR, "R2", -20F, 20F, 20F, 20F));
        parts.add(new Component(375F, 75F, SchematicElement.RESISTOR, "R3", 0.0F, 40F, 0.0F, 20F));
        parts.add(new Component(500F, 75F, SchematicElement.RESISTOR_VERTICAL, "RL", 20F, -20F, 20F, -40F));
        parts.add(new Component(350F, 125F, SchematicElement.CAPACITOR_VERTICAL, "C1", -60F, 0.0F, -30F, -20F, 1));
        parts.add(new Component(450F, 50F, SchematicElement.CAPACITOR_VERTICAL, "C2", -60F, -20F, -50F, -40F, 2));
        parts.add(new Component(150F, 0.0F, SchematicElement.GROUND));
        parts.add(new Component(450F, 0.0F, SchematicElement.GROUND));
        parts.add(new Component(500F, 0.0F, SchematicElement.GROUND));
        parts.add(new Polyline(new float[] {
            0.0F, 50F
        }, new float[] {
            150F, 150F
        }));
        parts.add(new Polyline(new float[] {
            150F, 150F, 350F
        }, new float[] {
            100F, 150F, 150F
        }));
        parts.add(new Polyline(new float[] {
            150F, 150F
        }, new float[] {
            50F, 0.0F
        }));
        parts.add(new Polyline(new float[] {
            450F, 450F, 500F, 500F
        }, new float[] {
            75F, 150F, 150F, 100F
        }));
        parts.add(new Junction(150F, 150F));
        parts.add(new Junction(350F, 75F));
        parts.add(new Junction(350F, 150F));
        parts.add(new Junction(450F, 75F));
        parts.add(new Junction(450F, 150F));
        parts.add(new TextLabel("G", 100F, -75F));
        parts.add(new TextLabel("F", 100F, -100F));
        parts.add(new TextLabel("Q", 100F, -125F));
        parts.add(new TextLabel("F3", 100F, -150F));
        return parts;
    }

    @Override
    public final double[] getMagnitude(int centerFreq, double frequencies[]) {
        // centerFreq is not used; the curve depends only on the snapped parts through the product
        // R2·R3·C1·C2 and the damping term.
        double d = dampingDenominator();
        return FilterBase.sinePhaseMagnitudes(frequencies, resonantProduct(), d);
    }

    /**
     * Same value as the U1 row of getPrimaryItems: the helper gets the gain R2/R1, the frequency
     * in hertz and Q.
     */
    private double minGbw() {
        return FilterBase.scaledGain(getNaturalFrequency(), getQFactor(), qFactor());
    }

    /**
     * Q = √(R2·R3·C1·C2) / ((R2 + R3 + R2·R3/RL)·C1); with R2 = 10 kΩ, R3 = 1 kΩ, C1 = 10 nF, C2 =
     * 100 nF and no load, that is 1e-4 / 1.1e-4 ≈ 0.909, and RL = 10 kΩ lowers it to 1e-4 / 1.2e-4
     * ≈ 0.833.
     */
    private double qFactor() {
        return Math.sqrt(resonantProduct()) / dampingDenominator();
    }

    private double dampingDenominator() {
        double d = r2 + r3;
        if (loadR > 0.0D)
            d += r2 * r3 / loadR;
        return d * c1;
    }

    private double resonantProduct() {
        return r2 * r3 * c1 * c2;
    }

    @Override
    public final void solve(int tuneMode, String labels[], double stdValues[], double e2Series[], double e6Series[]) throws AnalysisException {
        // Any other tune mode does nothing, and parse failures surface as AnalysisException so
        // callers handle one exception type.
        switch (tuneMode) {
            default:
                break;

            case R.string.TuneLblGain:
                try {
                    // A gain row supplies R1 and R2 as text; they are taken exactly as chosen, and
                    // searchTuning then rebuilds R3, C1 and C2 around the new R2.
                    r1Nom = r1 = UnitFormatter.parseValue(labels[0]);
                    r2Nom = r2 = UnitFormatter.parseValue(labels[1]);
                    // This converts hertz to rad/s, scaled by warp as in computeTable.
                    double angularFreq = freq * 6.283185307179586 * warp;
                    searchTuning(angularFreq, stdValues, e2Series);
                    return;
                } catch (NumberFormatException ex) {
                    throw new AnalysisException(ex.getMessage());
                }

            case R.string.TuneLblQF:
                try {
                    // A Q/F3 row supplies only R3; setSingleValue recomputes both capacitors from
                    // it.
                    setSingleValue("R3", UnitFormatter.parseValue(labels[0]), stdValues, e2Series, e6Series);
                    return;
                } catch (NumberFormatException ex) {
                    throw new AnalysisException(ex.getMessage());
                }
        }
    }

    @Override
    public final double[] frequencyResponse(double frequencies[]) {
        // Each entry of the returned array holds the current r1, whatever the frequencies are;
        // only the length of the input is used.
        double gainMin = r1;
        int j = frequencies.length;
        double results[] = new double[j];
        for (int k = 0; k < j; k++)
            results[k] = gainMin;

        return results;
    }

    @Override
    public final ComponentValue findNode(String resistorId, boolean load) {
        // Each case reports the nominal and the snapped value, so the caller can show how far
        // rounding moved the part.
        switch (resistorId) {
            case "R1":
                return new ComponentValue(this, resistorId, 1, r1Nom, r1);

            case "R2":
                return new ComponentValue(this, resistorId, 1, r2Nom, r2);

            case "R3":
                return new ComponentValue(this, resistorId, 1, r3Nom, r3);

            case "U1":
                return new ComponentValue(this, resistorId, 47, TheApp.getStringById(R.string.LblOA))
                        .addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(minGbw()));

            case "C1":
                return new ComponentValue(this, resistorId, 4, c1Nom, c1);

            case "C2":
                return new ComponentValue(this, resistorId, 4, c2Nom, c2);

            // With load false, this case falls through to default and returns null, as for any
            // unknown id.
            case "RL":
                if (load)
                    return new ComponentValue(this, resistorId, 1, loadR, loadR);

            default:
                return null;
        }
    }

    @Override
    public final ArrayList getPrimaryItems(boolean cap) {
        ArrayList components = new ArrayList();
        // Order matters to the caller: parts first, then the op-amp row, then the G, F, Q and F3
        // rows placed at the schematic labels.
        components.add(new ComponentValue(this, "C1", 4, c1Nom, c1));
        components.add(new ComponentValue(this, "C2", 4, c2Nom, c2));
        components.add(new ComponentValue(this, "R1", 1, r1Nom, r1));
        components.add(new ComponentValue(this, "R2", 1, r2Nom, r2));
        components.add(new ComponentValue(this, "R3", 1, r3Nom, r3));
        components.add(new ComponentValue(this, "RL", 1, loadR, loadR));
        // Despite their names, natFreq holds the gain R2/R1, qFactor the frequency in hertz and
        // resp the Q.
        double natFreq = getNaturalFrequency();
        double qFactor = getQFactor();
        double resp = qFactor();
        components.add(new ComponentValue(this, "U1", 47, TheApp.getStringById(R.string.LblOA))
            .addRow(TheApp.getStringById(R.string.ICMinGBW), UnitFormatter.formatHertz(FilterBase.scaledGain(natFreq, qFactor, resp))));
        components.add(new ComponentValue(this, "G", -49, formatGainInfo(natFreq)));
        components.add(new ComponentValue(this, "F", -49, formatCutoffFreq(qFactor)));
        components.add(new ComponentValue(this, "Q", -49, formatQ(resp)));
        components.add(new ComponentValue(this, "F3", -49, formatUpperFreq3dB(qFactor, resp)));
        return components;
    }

    /**
     * name is not read, and only R3 can be set here. R3 is stored unrounded, while C1 and C2 are
     * snapped to e2Series. With ω = 2π·1000 (warp 1), Q = 0.7071, R2 = 10 kΩ, R3 = 1 kΩ and no
     * load: denom = 11000, C1 ≈ 20.5 nF and C2 ≈ 123.8 nF, which gives back Q ≈ 0.707.
     */
    public final void setSingleValue(String name, double value, double stdValues[], double e2Series[], double e6Series[]) {
        // The chosen R3 row: C1 and C2 follow from the formulas of analyze.
        double angularFreq = freq * 6.283185307179586 * warp;
        double denom = value + r2;
        if (loadR > 0.0D)
            denom += r2 * value / loadR;
        r3Nom = r3 = value;
        // C1 = 1/(Q·ω·(R2 + R3 + R2·R3/RL)) makes the Q formula meet targetQ once C2 satisfies ω²
        // = 1/(R2·R3·C1·C2).
        c1Nom = 1.0D / (targetQ * angularFreq * denom);
        c2Nom = 1.0D / (angularFreq * angularFreq * r2 * value * c1Nom);
        c1 = Solver.roundToSeries(c1Nom, e2Series);
        c2 = Solver.roundToSeries(c2Nom, e2Series);
    }

    @Override
    public final void calculate(DataMap parsed) throws AnalysisException {
        // Only inputs are stored here; no part is sized until computeTable runs.
        targetGain = parsed.getDouble("Gain");
        freq = parsed.getDouble("Freq");
        loadR = parsed.getDoubleOr("Z", -1.0D);
        targetQ = parsed.getDouble("Q");
        // A load capacitance C (in nF) is C2 and stays as given; without it C2 is reset to the -1
        // "unset" value and the next computeResponse snaps it again.
        warp = FreqScale.factor(targetQ);
        c2Nom = parsed.getDoubleOr("C", -1.0D);
        fixedC2 = c2Nom > 0.0D;
        // A given C2 is converted from nanofarads to farads and written to both the nominal and
        // the snapped field.
        c2Nom = c2 = fixedC2 ? c2Nom * 1e-9 : -1.0D;
    }

    @Override
    public final TuneOption[] getNodes() {
        // With a fixed C2 there are no tuning tables, so null is returned instead of an empty
        // array.
        if (fixedC2)
            return null;
        ResistanceUnit tuneUnits[] = ResistanceUnit.values();
        String gainLabel = TheApp.getStringById(R.string.TuneLblGain);
        String gainTarget = TheApp.formatString(R.string.TuneTgtGain2, UnitFormatter.formatNumber(targetGain), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(targetGain)));
        String r1Val = UnitFormatter.formatResistance(r1);
        String gainHeaders[] = {
            "R1", "R2", TheApp.getStringById(R.string.TuneHdrDev)
        };
        // The gain table lists R1/R2 pairs plus a deviation column, starting from the current R1.
        TuneOption t1 = new TuneOption(R.string.TuneLblGain, gainLabel, gainTarget, "R1", r1Val, tuneUnits, gainHeaders);
        String qLabel = TheApp.getStringById(R.string.TuneLblQF);
        String qTarget = TheApp.formatString(R.string.TuneTgtQF3db2, UnitFormatter.formatNumber(targetQ), UnitFormatter.formatHertz(freq));
        String r3Val = UnitFormatter.formatResistance(r3);
        String qHeaders[] = {
            "R3", TheApp.getStringById(R.string.TuneHdrQ), TheApp.getStringById(R.string.TuneHdrF3db)
        };
        // The Q/F3 table lists R3 candidates with the Q and -3 dB frequency each would give,
        // starting from the current R3.
        TuneOption t2 = new TuneOption(R.string.TuneLblQF, qLabel, qTarget, "R3", r3Val, tuneUnits, qHeaders);
        TuneOption result[] = {
            t1, t2
        };
        return result;
    }

    @Override
    public final void analyze(int tuneMode, double stdValue, double stdValues[], double e2Series[], double e6Series[], Listener notifier) {
        switch (tuneMode) {
            default:
                break;

            case R.string.TuneLblGain:
                // Gain rows come from a shared ratio helper that searches between stdValue and ten
                // times it against targetGain.
                CircuitComponent.addRatioRows(notifier, targetGain, stdValue, stdValue * 10D, UnitFormatter::formatResistance, stdValues);
                return;

            case R.string.TuneLblQF:
                // Mirrors searchTuning for each R3 candidate, but reports the rows instead of
                // keeping the best one and changes no field.
                double angularFreq = freq * 6.283185307179586 * warp;
                double bandwidthTerm = 1.0D / (targetQ * angularFreq);
                double qVal = 1.0D / (angularFreq * angularFreq);
                Solver.FreqIterator fi = Solver.iterate(stdValue, stdValues);
                do {
                    double r3Val = fi.next();
                    double denom = r3Val + r2;
                    if (loadR > 0.0D)
                        denom += r2 * r3Val / loadR;
                    double c1Val = bandwidthTerm / denom;
                    double c2Val = qVal / (r2 * r3Val * c1Val);
                    double c1Snap = Solver.roundToSeries(c1Val, e2Series);
                    double c2Snap = Solver.roundToSeries(c2Val, e2Series);
                    // Q and f0 are recomputed from the snapped capacitors, so each row shows what
                    // the rounded parts really give rather than the targets.
                    double q = Math.sqrt(r2 * r3Val * c2Snap * c1Snap) / (denom * c1Snap);
                    double f0 = 1.0D / (Math.sqrt(r2 * r3Val * c1Snap * c2Snap) * 6.283185307179586);
                    double freq3db = f0 * FilterBase.halfPowerFactor(q);
                    notifier.onResult(new String[] {
                        UnitFormatter.formatResistance(r3Val),
                        UnitFormatter.formatNumber(q),
                        UnitFormatter.formatHertz(freq3db)
                    });
                } while (fi.hasNext() && notifier.isDone());
                return;
        }
    }

    @Override
    public final Complex[] getTransfer(int centerFreq, double frequencies[]) {
        // The gain is passed negated as −R2/R1, together with the same damping term and product
        // that getMagnitude uses.
        double gainMin = -getNaturalFrequency();
        double eMin = dampingDenominator();
        return FilterBase.shiftedComplexSamples(frequencies, gainMin, resonantProduct(), eMin);
    }

    @Override
    public final ScalableValue[] getNoise(int tuneMode, double minFreq, double maxFreq, int points) {
        // Uses the same negated gain and circuit terms as getTransfer; tuneMode is not read.
        double gainMin = -getNaturalFrequency();
        double eMin = dampingDenominator();
        return FilterBase.criticalHighStepSamples(minFreq, maxFreq, points, gainMin, resonantProduct(), eMin);
    }

    @Override
    final double getNaturalFrequency() {
        // This returns the stage gain R2/R1, not a frequency, and every caller treats it that way.
        return r2 / r1;
    }

    @Override
    public final ArrayList getDisplayItems(boolean cap) {
        return schematicParts();
    }

    @Override
    public final float[][] getCurve() {
        // The same constant four-segment array is returned on every call, whatever the part values
        // are.
        float segments[][] = {
            new float[] {
                1.0F, 1F
            }, new float[] {
                1.0F
            }, new float[] {
                1.0F
            }, new float[] {
                1.0F, 1F
            }
        };
        return segments;
    }

    @Override
    public final ArrayList getSecondaryItems(boolean cap) {
        ArrayList infoRows = new ArrayList();
        // The local names are as in getPrimaryItems: natFreq is the gain, qFactor is the
        // frequency in hertz and resp is the Q.
        double natFreq = getNaturalFrequency();
        double qFactor = getQFactor();
        double resp = qFactor();
        infoRows.add(new InfoRow(TheApp.getStringById(R.string.SchGain), TheApp.formatString(R.string.SchGain2, UnitFormatter.formatNumber(natFreq), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(natFreq)))));
        infoRows.add(new InfoRow(TheApp.getStringById(R.string.FltCutoffFreq), UnitFormatter.formatHertz(qFactor)));
        infoRows.add(new InfoRow(TheApp.getStringById(R.string.FltFreq3dB), UnitFormatter.formatHertz(FilterBase.halfPowerFactor(resp) * qFactor)));
        infoRows.add(new InfoRow(TheApp.getStringById(R.string.FltQ), UnitFormatter.formatNumber(resp)));
        // The overshoot row appears only for Q above 0.5, and the beta, gain·beta and
        // peak-frequency rows only for Q above 1/√2; at Q = 0.7071 just the overshoot row is
        // added.
        if (resp > 0.5D) {
            if (resp > FilterBase.INV_SQRT2) {
                double gain = FilterBase.dampingToQ(resp);
                infoRows.add(new InfoRow(TheApp.getStringById(R.string.FltBeta), TheApp.formatString(R.string.SchVal2, UnitFormatter.formatNumber(gain), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(gain)))));
                // Reuses gain, which here holds the beta value, to get beta times the stage gain
                // for the next row.
                gain *= natFreq;
                infoRows.add(new InfoRow(TheApp.getStringById(R.string.FltGainBeta), TheApp.formatString(R.string.SchGain2, UnitFormatter.formatNumber(gain), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(gain)))));
                infoRows.add(new InfoRow(TheApp.getStringById(R.string.FltPeakFreq), UnitFormatter.formatHertz(FilterBase.qFromPeak(resp) * qFactor)));
            }
            infoRows.add(new InfoRow(TheApp.getStringById(R.string.FltOvershoot), UnitFormatter.formatPercent(FilterBase.peakFrequencyGain(resp))));
        }
        infoRows.add(new InfoRow(TheApp.getStringById(R.string.FltGBW), UnitFormatter.formatHertz(FilterBase.scaledGain(natFreq, qFactor, resp))));
        return infoRows;
    }

    @Override
    final double getQFactor() {
        // f0 = 1/(2π·√(R2·R3·C1·C2)); with R2 = 10 kΩ, R3 = 1 kΩ, C1 = 10 nF and C2 = 100 nF the
        // root is 1e-4, so f0 ≈ 1591.5 Hz.
        return 1.0D / (Math.sqrt(resonantProduct()) * 6.283185307179586);
    }

    @Override
    public final void computeTable(double stdValues[], double e2Series[], double e6Series[]) {
        // R1 runs over the decade from 1 kΩ with R2 = gain·R1, and searchTuning finds R3, C1 and
        // C2 for each; the best R1 is kept. At 1 kHz, gain 1 and Q 0.7071 that is R1 = R2 = 1470,
        // R3 = 29.4, C1 = 150.1 nF, C2 = 3.9 µF. A given load C2 instead sets R2 with R3 = R2/50:
        // R2·R3·C2·ω = Q·(R2 + R3 + R2·R3/RL), and C1 = 1/(Q·ω·(R2 + R3 + R2·R3/RL)).
        double angularFreq = freq * 6.283185307179586 * warp;
        if (fixedC2) {
            // Solving R2·(R2/50)·C2·ω = Q·(51·R2/50 + R2²/(50·RL)) for R2 gives R2·(C2·ω − Q/RL) =
            // 51·Q. For example, C2 = 100 nF, ω = 6283 rad/s, Q = 0.7071 and no load give R2 ≈
            // 57.4 kΩ and R3 ≈ 1148 Ω.
            r2Nom = 51.0D * targetQ / (c2 * angularFreq - (loadR > 0.0D ? targetQ / loadR : 0.0D));
            r1Nom = r2Nom / targetGain;
            r3Nom = r2Nom / 50.0D;
            c1Nom = 1.0D / (targetQ * angularFreq * (r2Nom + r3Nom + (loadR > 0.0D ? r2Nom * r3Nom / loadR : 0.0D)));
            // C2 is not written in this branch, so computeResponse keeps the user's value and
            // snaps only the others.
            computeResponse(stdValues, e2Series, e6Series);
            return;
        }
        double bestR1 = 1000.0D;
        double bestError = Double.MAX_VALUE;
        Solver.FreqIterator fi = Solver.iterate(1000.0D, stdValues);
        do {
            // Each pass overwrites r1, r2 and the R3/C1/C2 fields, so after the loop they belong
            // to the last R1 tried, not the best one.
            r1 = fi.current();
            r2 = Solver.roundToSeries(targetGain * r1, stdValues);
            double error = searchTuning(angularFreq, stdValues, e2Series);
            // Strict < keeps the first R1 on ties, so the lowest R1 in the scan wins when errors
            // are equal.
            if (error < bestError) {
                bestError = error;
                bestR1 = r1;
            }
        } while (fi.advance());
        // The best R1 is restored, and R2 and the search are rerun so the fields match bestR1
        // again.
        r1Nom = r1 = bestR1;
        // r2Nom keeps the exact gain·R1, while r2 is the series value the search is run with.
        r2Nom = targetGain * r1Nom;
        r2 = Solver.roundToSeries(r2Nom, stdValues);
        searchTuning(angularFreq, stdValues, e2Series);
        computeResponse(stdValues, e2Series, e6Series);
    }

    @Override
    public final void computeResponse(double stdValues[], double e2Series[], double e6Series[]) {
        // Every part is re-snapped from its nominal, which overwrites any snapped value a search
        // left behind.
        c1 = Solver.roundToSeries(c1Nom, e2Series);
        // A fixed C2 is left as given, in farads.
        if (!fixedC2)
            c2 = Solver.roundToSeries(c2Nom, e2Series);
        // Non-fixed C2 has its nominal from a prior search; if none ran, c2Nom is still -1 from
        // calculate.
        r1 = Solver.roundToSeries(r1Nom, stdValues);
        r2 = Solver.roundToSeries(r2Nom, stdValues);
        r3 = Solver.roundToSeries(r3Nom, stdValues);
    }

    // Steps R3 down from R2/10 to R2/200 and keeps the snapped capacitor pair
    // whose Q and -3 dB frequency come closest to the targets.
    private double searchTuning(double angularFreq, double stdValues[], double e2Series[]) {
        double bandwidthTerm = 1.0D / (targetQ * angularFreq);
        double qVal = 1.0D / (angularFreq * angularFreq);
        // R2 is read but never changed; the R3 range is fixed from it at the start.
        double baseR2 = r2;
        double stopThreshold = baseR2 / 200.0D;
        Solver.FreqIterator fi = Solver.iterate(baseR2 / 10.0D, stdValues);
        double minError = Double.MAX_VALUE;
        double c3;
        do {
            // c3 holds the R3 candidate in ohms, and each pass moves one step down the series.
            c3 = fi.previous();
            double totalR = c3 + r2;
            double damping = totalR;
            if (loadR > 0.0D)
                damping += r2 * c3 / loadR;
            double newC1 = bandwidthTerm / damping;
            double newC2 = qVal / (r2 * c3 * newC1);
            double snapC1 = Solver.roundToSeries(newC1, e2Series);
            double snapC2 = Solver.roundToSeries(newC2, e2Series);
            // naturalFreq is √(R2·R3·C1·C2), the reciprocal of ω0, not a frequency; resDamp below
            // is the Q from the snapped parts.
            double naturalFreq = Math.sqrt(r2 * c3 * snapC2 * snapC1);
            double resDamp = naturalFreq / (damping * snapC1);
            double freq3db = 1.0D / (naturalFreq * 6.283185307179586) * FilterBase.halfPowerFactor(resDamp);
            // gainErr is in fact the relative error of the -3 dB frequency against freq; the two
            // errors are added as absolute values.
            double gainErr = freq3db / freq - 1.0D;
            double qErr = resDamp / targetQ - 1.0D;
            double totalError = Math.abs(gainErr) + Math.abs(qErr);
            // <= lets a later, smaller R3 replace an earlier one with equal error.
            if (totalError <= minError) {
                c1Nom = newC1;
                c2Nom = newC2;
                c1 = snapC1;
                c2 = snapC2;
                r3Nom = c3;
                // R3 is taken from the series iterator, so nominal and snapped values match.
                r3 = c3;
                minError = totalError;
            }
        } while (c3 > stopThreshold);
        // Returns the smallest summed error, which computeTable uses to rank R1 values; the
        // winning parts are already stored in the fields.
        return minError;
    }
}
