package matching;

import calc2.AnalysisException;
import calc2.CircuitComponent;
import calc2.ComponentValue;
import calc2.DataMap;
import calc2.InfoRow;
import calc2.Message;
import calc2.Solver;
import calc2.UnitFormatter;
import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;
import schematic.Component;
import schematic.Junction;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;

import java.util.AbstractMap;
import java.util.ArrayList;

/**
 * Minimum-loss resistive L pad between a source resistance Z1 and a load resistance Z2. The
 * series resistor R1 faces the higher resistance Rh and the shunt resistor R2 the lower one Rl:
 * R1 = sqrt(Rh (Rh - Rl)), R2 = Rl sqrt(Rh / (Rh - Rl)), so that each side sees its own
 * resistance. Equal resistances need no pad: R1 is 0 and R2 is left out (-1).
 */
final class ResistiveMatching extends CircuitComponent {
    private double sourceResistance = 75.0;
    private double loadResistance = 50.0;
    private double r1Value = -1.0;
    private double r2Value = -1.0;
    private double r1Series = -1.0;
    private double r2Series = -1.0;

    ResistiveMatching(int index) {
        super(LumpedNetworkType.ImpMatchingResistiveL, index);
        AbstractMap map = getContext();
        map.put("Z1R", new Message(3, R.string.ImpMatchInZsrcRe, "75", 0.001, 1.0e6));
        map.put("Z2R", new Message(3, R.string.ImpMatchInZloadRe, "50", 0.001, 1.0e6));
    }

    /**
     * Series resistor on the source side, shunt resistor on the load side (source above load).
     */
    static ArrayList createLayout() {
        ArrayList list = new ArrayList<>();
        list.add(new Component(100.0F, 150.0F, SchematicElement.RESISTOR, "R1", 0.0F, 20.0F, 0.0F, -35.0F));
        list.add(new Component(250.0F, 75.0F, SchematicElement.RESISTOR_VERTICAL, "R2", 20.0F, -40.0F, 20.0F, -60.0F));
        list.add(new Polyline(new float[]{0.0F, 75.0F}, new float[]{150.0F, 150.0F}));
        list.add(new Polyline(new float[]{175.0F, 350.0F}, new float[]{150.0F, 150.0F}));
        list.add(new Polyline(new float[]{250.0F, 250.0F}, new float[]{100.0F, 150.0F}));
        list.add(new Polyline(new float[]{0.0F, 350.0F}, new float[]{0.0F, 0.0F}));
        list.add(new Junction(250.0F, 150.0F));
        list.add(new Junction(250.0F, 0.0F));
        list.add(new TextLabel("Z1R", 10.0F, 75.0F));
        list.add(new TextLabel("Z2R", 340.0F, 75.0F, 1));
        list.add(new TextLabel("A", 75.0F, -50.0F));
        return list;
    }

    /**
     * Shunt resistor on the source side, series resistor on the load side (load above source).
     */
    private static ArrayList createReverseLayout() {
        ArrayList list = new ArrayList<>();
        list.add(new Component(100.0F, 75.0F, SchematicElement.RESISTOR_VERTICAL, "R2", 20.0F, -40.0F, 20.0F, -60.0F));
        list.add(new Component(200.0F, 150.0F, SchematicElement.RESISTOR, "R1", 0.0F, 20.0F, 0.0F, -35.0F));
        list.add(new Polyline(new float[]{0.0F, 175.0F}, new float[]{150.0F, 150.0F}));
        list.add(new Polyline(new float[]{275.0F, 350.0F}, new float[]{150.0F, 150.0F}));
        list.add(new Polyline(new float[]{100.0F, 100.0F}, new float[]{100.0F, 150.0F}));
        list.add(new Polyline(new float[]{0.0F, 350.0F}, new float[]{0.0F, 0.0F}));
        list.add(new Junction(100.0F, 150.0F));
        list.add(new Junction(100.0F, 0.0F));
        list.add(new TextLabel("Z1R", 10.0F, 75.0F));
        list.add(new TextLabel("Z2R", 340.0F, 75.0F, 1));
        list.add(new TextLabel("A", 75.0F, -50.0F));
        return list;
    }

    private boolean seriesOnSource() {
        return sourceResistance >= loadResistance;
    }

    private static double parallel(double a, double b) {
        return (b > 0.0) ? a * b / (a + b) : a;
    }

    /** Resistance seen at the source side with the load connected. */
    private double inputResistance() {
        return seriesOnSource() ? r1Series + parallel(loadResistance, r2Series)
                : parallel(r1Series + loadResistance, r2Series);
    }

    /** Resistance seen at the load side with the source connected. */
    private double outputResistance() {
        return seriesOnSource() ? parallel(r1Series + sourceResistance, r2Series)
                : r1Series + parallel(sourceResistance, r2Series);
    }

    /**
     * Loss as the ratio of the available source power to the load power, in dB: with matched
     * ends it is 20 log10(sqrt(Rh/Rl) + sqrt(Rh/Rl - 1)).
     */
    private double lossDb() {
        double zin = inputResistance();
        // Voltage across the input of the pad, for a source EMF of 1 V.
        double vin = zin / (zin + sourceResistance);
        double vload;
        if (seriesOnSource()) {
            double shunt = parallel(loadResistance, r2Series);
            vload = vin * shunt / (shunt + r1Series);
        } else {
            vload = vin * loadResistance / (loadResistance + r1Series);
        }
        double pLoad = vload * vload / loadResistance;
        double pAvailable = 1.0 / (4.0 * sourceResistance);
        return UnitFormatter.ratioToDb(pAvailable / pLoad);
    }

    @Override
    public final ComponentValue findNode(String name, boolean longFormat) {
        switch (name) {
            case "R1":
                return new ComponentValue(this, name, 1, r1Value, r1Series);
            case "R2":
                return (r2Value > 0.0) ? new ComponentValue(this, name, 1, r2Value, r2Series) : null;
        }
        return null;
    }

    @Override
    public final ArrayList getPrimaryItems(boolean longFormat) {
        ArrayList list = new ArrayList();
        list.add(new ComponentValue(this, "R1", 1, r1Value, r1Series));
        list.add(new ComponentValue(this, "R2", 1, r2Value, r2Series));
        list.add(new ComponentValue(this, "Z1R", -3, sourceResistance, sourceResistance));
        list.add(new ComponentValue(this, "Z2R", -3, loadResistance, loadResistance));
        double loss = lossDb();
        list.add(new ComponentValue(this, "A", -49, TheApp.formatString(R.string.AttSchAtt2,
                UnitFormatter.formatNumber(UnitFormatter.dbToRatio(loss)), UnitFormatter.formatDb(loss))));
        return list;
    }

    @Override
    public final ArrayList getSecondaryItems(boolean longFormat) {
        ArrayList list = new ArrayList();
        if (r1Value < 0.0) {
            list.add(new InfoRow("", TheApp.getStringById(R.string.SchNoSolution)));
            return list;
        }
        list.add(new InfoRow(TheApp.getStringById(R.string.ImpMatchZin), UnitFormatter.formatResistance(inputResistance())));
        list.add(new InfoRow(TheApp.getStringById(R.string.ImpMatchZout), UnitFormatter.formatResistance(outputResistance())));
        list.add(new InfoRow(TheApp.getStringById(R.string.AttAtt), UnitFormatter.formatDb(lossDb())));
        return list;
    }

    @Override
    public final ArrayList getDisplayItems(boolean longFormat) {
        return seriesOnSource() ? createLayout() : createReverseLayout();
    }

    @Override
    public final void computeTable(double[] table, double[] capArray, double[] indArray) {
        double rh = Math.max(sourceResistance, loadResistance);
        double rl = Math.min(sourceResistance, loadResistance);
        if (rh > rl) {
            r1Value = Math.sqrt(rh * (rh - rl));
            r2Value = rl * Math.sqrt(rh / (rh - rl));
        } else {
            r1Value = 0.0;
            r2Value = -1.0;
        }
        computeResponse(table, capArray, indArray);
    }

    @Override
    public final void computeResponse(double[] table, double[] capArray, double[] indArray) {
        r1Series = Solver.roundToSeries(r1Value, table);
        r2Series = Solver.roundToSeries(r2Value, table);
    }

    @Override
    public final void calculate(DataMap params) throws AnalysisException {
        sourceResistance = params.getDouble("Z1R");
        loadResistance = params.getDouble("Z2R");
    }
}
