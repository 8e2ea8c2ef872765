package filter;

import schematic.Component;
import schematic.SchematicElement;
import schematic.Junction;
import schematic.Polyline;
import schematic.TextLabel;

import calc2.AnalysisException;
import calc2.ComponentValue;
import calc2.DataMap;
import calc2.InfoRow;
import calc2.Message;
import calc2.Solver;
import calc2.UnitFormatter;

import numeric.Complex;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;

/**
 * Two-pole bandpass Sallen-Key stage built from C1, C2, R1..R5 and op amp U1. The *_set fields
 * hold the chosen values; the unsuffixed fields hold those values after Solver.limit, and every
 * formula below reads only the unsuffixed fields.
 */
final class BandpassSallenKeyFilter extends FilterBase implements Serializable {
    private double R1_set, R2_set, R3_set, R4_set, R5_set, C1_set, C2_set, C1, C2, R1, R2, R3, R4, R5,
            limitA, limitB, scaleA, scaleB;
    private int mode;

    BandpassSallenKeyFilter(int someInd) {
        super( BandpassFilterType.BandpassTwoPoleSallenKey, someInd );

        // Both sets start at -1 until computeTable assigns nominals and computeResponse copies
        // them into the working fields.
        R1_set = R2_set = R3_set = R4_set = R5_set = C1_set = C2_set = -1;

        C1 = C2 = R1 = R2 = R3 = R4 = R5 = -1;

        AbstractMap<String, Message> rr = getContext();
        // Allowed input ranges: gain 1..1000, gain in dB 0..60, center frequency 1 Hz..1 GHz, Q
        // 0.5..50.
        rr.put( "Gain", new Message(3, R.string.FltInGain, "1", 1, 1000) );
        rr.put( "GainDb", new Message(3, R.string.FltInGainDb, "0", 0, 60) );
        rr.put( "Freq", new Message(3, R.string.FltInCenterFreq, "1000", 1, 1e9) );
        rr.put( "Q", new Message(3, R.string.FltInQ, "1", 0.5, 50) );
    }

    /**
     * The names "U1", "C1".."R5" and the labels "G", "F", "Q" must match the names used in
     * getPrimaryItems and findNode.
     */
    static ArrayList schematic() {
        ArrayList r = new ArrayList<>();

        r.add( new Component(350, 175, SchematicElement.OPAMP, "U1", 50, -10, 50, -100) );

        r.add( new Component(150, 0, SchematicElement.CAPACITOR_VERTICAL, "C1", -60, 0, -50, -40, 2) );
        r.add( new Component(175, 150, SchematicElement.CAPACITOR, "C2", 0, -40, -20, -60) );

        r.add( new Component(75, 150, SchematicElement.RESISTOR, "R1", 0, 20, 0, -35) );
        r.add( new Component(225, 25, SchematicElement.RESISTOR_VERTICAL, "R2", 20, -20, 10, -70) );
        r.add( new Component(250, 200, SchematicElement.RESISTOR, "R3", 0, 20, 0, -35) );
        r.add( new Component(300, 25, SchematicElement.RESISTOR_VERTICAL, "R4", 20, -20, 20, -40) );
        r.add( new Component(425, 50, SchematicElement.RESISTOR, "R5", 0, -35, 0, -55) );

        r.add( new Component(150, -50, SchematicElement.GROUND) );
        r.add( new Component(225, -50, SchematicElement.GROUND) );
        r.add( new Component(300, -50, SchematicElement.GROUND) );

        r.add( new Polyline(new float[]{ 0, 50 }, new float[]{ 150, 150 }) );
        r.add( new Polyline(new float[]{ 150, 150, 225 }, new float[]{ 25, 200, 200 }) );
        r.add( new Polyline(new float[]{ 225, 225, 300 }, new float[]{ 50, 150, 150 }) );
        r.add( new Polyline(new float[]{ 300, 300, 400 }, new float[]{ 100, 50, 50 }) );
        r.add( new Polyline(new float[]{ 325, 500, 500 }, new float[]{ 200, 200, 50 }) );
        r.add( new Polyline(new float[]{ 500, 550 }, new float[]{ 150, 150 }) );

        r.add( new Junction(150, 150) );
        r.add( new Junction(225, 150) );
        r.add( new Junction(300, 50) );
        r.add( new Junction(500, 150) );
        r.add( new Junction(500, 125) );

        r.add( new TextLabel("G", 100, -125) );
        r.add( new TextLabel("F", 100, -150) );
        r.add( new TextLabel("Q", 100, -175) );

        return r;
    }

    // 1 / w0^2 of the stage
    private double timeConstantSquared() {
        // This equals C1*C2*R2*(R1||R3). For gain 1, Q 1 and 1 kHz it is 1e-14*1592*1592 ≈
        // 2.533e-8 s², so sqrt ≈ 1.592e-4 s.
        return C1 * R1 * C2 * R2 * R3 / (R1 + R3);
    }

    private double B() {
        // The R5 term is subtracted, so enough R5/R4 feedback drives B to zero or below. The
        // parts for gain 1, Q 1 and 1 kHz give (1329.8 - 760.2)/3.581e6 ≈ 1.591e-4 s.
        return (((C1 + C2) * R1 + C2 * R2) * R3 * R4 - R2 * R1 * C2 *
                R5) / ((R1 + R3) * R4);
    }

    private double Q() {
        double B = B();
        // A zero or negative B yields Q = 0. Callers read any Q that is not positive as unstable.
        if( B<= 0) {
            return 0;
        }

        return Math.sqrt(timeConstantSquared()) / B;
    }

    private double Gbw() {
        return scaledGain(getNaturalFrequency(), getQFactor(), Q());
    }

    @Override public final ArrayList getPrimaryItems(boolean isFakeR) {
        ArrayList<ComponentValue> r = new ArrayList<>();

        r.add( new ComponentValue(this, "C1", 4, C1_set, C1) );
        r.add( new ComponentValue(this, "C2", 4, C2_set, C2) );

        r.add( new ComponentValue(this, "R1", 1, R1_set, R1) );
        r.add( new ComponentValue(this, "R2", 1, R2_set, R2) );
        r.add( new ComponentValue(this, "R3", 1, R3_set, R3) );
        r.add( new ComponentValue(this, "R4", 1, R4_set, R4) );
        r.add( new ComponentValue(this, "R5", 1, R5_set, R5) );

        double w = getNaturalFrequency(), Q_used = getQFactor();
        double Q1 = Q();
        r.add( new ComponentValue(this, "U1", 47, TheApp.getStringById(R.string.LblOA))
                .addRow(TheApp.getStringById(R.string.ICMinGBW),
                        UnitFormatter.formatHertz(scaledGain(w, Q_used, Q1))) );

        r.add( new ComponentValue(this, "G", -49, formatGainInfo(w)) );
        r.add( new ComponentValue(this, "F", -49, formatCenterFreq(Q_used)) );
        r.add( new ComponentValue(this, "Q", -49, formatQ(Q1)) );

        return r;
    }

    @Override final double getNaturalFrequency() {
        // It is G for the parts computeTable sizes. Its denominator equals
        // B*(R1+R3)*R4/C2, so it changes sign where B does. It is shown as the gain.
        return R2*R3*(R5+R4)/((R1*(1+C1/C2)+R2) * R3 * R4 - R1*R2*R5);
    }

    @Override final double getQFactor() {
        // The constant is 2*pi. This is the center frequency in Hz: 1/(2*pi*1.592e-4) ≈ 1000 Hz
        // with the defaults.
        return 1 / (Math.sqrt(timeConstantSquared()) * 6.283185307179586);
    }

    @Override public final void computeTable(double Pr[], double Pc[], double Po[]) {
        // C1 = C2 = 100 nF at 1 kHz, scaled inversely with the frequency and taken from the series;
        // R2 = 1/(2*pi*f*C). With R1 = a*R2 and R3 = a/(a-1)*R2 the centre is 1/(2*pi*R2*C), the
        // amplifier gain is k = 1 + R5/R4 = 3 + (G-1)/Q and a = k*Q/G. Gain 1, Q 1 and 1 kHz give
        // k = 3, R1 = 4775, R2 = 1592, R3 = 2387 and R5 = 2*R4.
        C2_set = C1_set = Solver.roundToSeries( 1e-4 / limitA, Pc );
        R2_set = 1 / (2 * Math.PI * limitA * C1_set);
        double k = 3 + (scaleA - 1) / scaleB, a = k * scaleB / scaleA;
        R1_set = a * R2_set;
        R3_set = a / (a - 1) * R2_set;
        R4_set = 500;
        R5_set = (k - 1) * R4_set;
        // Q hangs on R5/R4 most: the ratio is sized again so that B() of the chosen parts is
        // 1/(w0*Q), and R4 is the value from 500 up whose R5 lies nearest a series value.
        computeResponse(Pr, Pc, Po);
        double ratio = (((C1 + C2) * R1 + C2 * R2) * R3 - Math.sqrt(timeConstantSquared()) / scaleB * (R1 + R3)) / (R1 * R2 * C2);
        Solver.FreqIterator tries = Solver.iterate( R4_set, Pr );
        double accuracy = Double.MAX_VALUE;
        do {
            double r4 = tries.next(), r5 = ratio * r4, error = Math.abs( Solver.roundToSeries( r5, Pr ) / r5 - 1 );
            if (error < accuracy) {
                accuracy = error;
                R4_set = r4;
                R5_set = r5;
            }
        } while (Pr != null && tries.hasNext());

        // This must run last, because it copies the nominals into the working fields that every
        // formula reads.
        computeResponse(Pr, Pc, Po);
    }

    @Override public final void computeResponse(double Pr[], double Pc[], double Po[]) {
        C1 = Solver.roundToSeries( C1_set, Pc );

        C2 = Solver.roundToSeries( C2_set, Pc );

        R1 = Solver.roundToSeries( R1_set, Pr );
        R2 = Solver.roundToSeries( R2_set, Pr );
        R3 = Solver.roundToSeries( R3_set, Pr );
        R4 = Solver.roundToSeries( R4_set, Pr );
        R5 = Solver.roundToSeries( R5_set, Pr );
    }

    @Override public final void calculate( DataMap rr) throws AnalysisException {
        // Centre frequency, gain and Q; limitB is the bandwidth they ask for.
        limitA = rr.getDouble( "Freq" );
        scaleA = rr.getDouble( "Gain" );
        scaleB = rr.getDouble( "Q" );
        limitB = limitA / scaleB;
    }

    @Override public final ArrayList getDisplayItems(boolean isFakeR) {
        return schematic();
    }

    @Override public final ArrayList getSecondaryItems(boolean isFakeR) {
        ArrayList<InfoRow> r = new ArrayList<>();

        double Q_nat = getNaturalFrequency(), Q_filt = getQFactor();
        double Q_use = Q();

        r.add( new InfoRow(TheApp.getStringById(R.string.SchGain),
                TheApp.formatString(R.string.SchGain2, UnitFormatter.formatNumber(Q_nat),
                        UnitFormatter.formatDb( UnitFormatter.ratioToDb20( Q_nat ))) ) );
        r.add( new InfoRow(TheApp.getStringById(R.string.FltCenterFreq),
                UnitFormatter.formatHertz(Q_filt)) );

        // The negated comparison also catches a NaN Q. A NaN Q arises when B() is NaN, since NaN
        // <= 0 is false.
        if (!(Q_use > 0)) {
            r.add( new InfoRow(TheApp.getStringById(R.string.FltPassbandWidth),
                    TheApp.getStringById(R.string.SchUnstable)) );
        } else {
           r.add( new InfoRow(TheApp.getStringById(R.string.FltPassbandWidth),
                   UnitFormatter.formatHertz(Q_filt / Q_use)) );

           r.add( new InfoRow(TheApp.getStringById(R.string.FltQ),
                   UnitFormatter.formatNumber(Q_use)) );

           r.add( new InfoRow(TheApp.getStringById(R.string.FltGBW),
                   UnitFormatter.formatHertz(scaledGain(Q_nat, Q_filt, Q_use))) );
        }

        return r;
    }

    @Override public final float[][] getCurve() {
        return new float[][] {
           new float[]{ 1, 1 },
           new float[]{ 1 },
           new float[]{ 1 }
        };
    }

    @Override public final double[] getMagnitude(int which, double F[]) {
        return sinePhaseMagnitudes( F, timeConstantSquared(), B() );
    }

    @Override public final Complex[] getTransfer(int which, double F[]) {
        return notchComplexSamples( F, getNaturalFrequency(), timeConstantSquared(), B() );
    }

    @Override public final ScalableValue[] getNoise(int which, double lowerFreq, double upperFreq, int pcount) {
        return bandpassStepSamples( lowerFreq, upperFreq, pcount, getNaturalFrequency(), timeConstantSquared(), B() );
    }

    @Override public final double[] frequencyResponse(double F[]) {
        // R1 * |(s^2 + Z4i*s + Z4r) / (s^2 + Z2i*s + Z2r)| at s = jw
        double Z2i = 1. / (C2 * R2) + 1. / (C1 * R2) - R5 / (R4 * R3 * C1);
        double Z2r = 1. / (R2 * R3 * C1 * C2);
        double Z4i = 1. / (R1 * C1) + Z2i;
        double Z4r = (R1 + R3) / (R2 * R1 * R3 * C1 * C2);

        // The result has the same length as F, so an empty F gives an empty array.
        double ret[] = new double[ F.length ];
        final int count = F.length;

        for (int i = 0; i < count; i++) {
            // F is in Hz. Multiplying by 2*pi gives rad/s.
            final double w = F[i] * 6.283185307179586;
            final double w2 = w * w;
            ret[i] = new Complex( Z4r - w2, w * Z4i ).divide( Z2r - w2, w * Z2i ).magnitude()*R1;
        }

        return ret;
    }

    @Override
    public final ComponentValue findNode(String name, boolean forWarnings ) {
        switch (name) {
            case "C1": return new ComponentValue(this, name, 4, C1_set, C1);
            case "C2": return new ComponentValue(this, name, 4, C2_set, C2);

            case "R1": return new ComponentValue(this, name, 1, R1_set, R1);
            case "R2": return new ComponentValue(this, name, 1, R2_set, R2);
            case "R3": return new ComponentValue(this, name, 1, R3_set, R3);
            case "R4": return new ComponentValue(this, name, 1, R4_set, R4);
            case "R5": return new ComponentValue(this, name, 1, R5_set, R5);

            case "U1":
                // This gives the same minimum GBW as the U1 row in getPrimaryItems.
                return new ComponentValue(this, name, 47, TheApp.getStringById(R.string.LblOA))
                        .addRow(TheApp.getStringById(R.string.ICMinGBW),
                                UnitFormatter.formatHertz(Gbw())) ;
            // Unknown names, including the labels "G", "F" and "Q", return null.
            default: return null;
        }
    }
}
