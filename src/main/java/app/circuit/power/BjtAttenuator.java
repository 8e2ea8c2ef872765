/*
 * Sizes the R and C of an RC ladder with stageCount sections, which feeds the base of an NPN
 * follower, so that an AC signal at a given frequency is cut by a requested ratio. It also builds
 * the rows and the schematic that report the result. calculate copies the inputs into fields.
 * computeTable then derives nominal R from the base current and finds C by repeated correction
 * against computeGain, and computeResponse snaps both to the part series. The row and display
 * methods read only these fields and recompute the attenuation from the snapped R and C, so they
 * depend on calculate and computeTable having run first. restoreState keeps the ratio and dB forms
 * of the attenuation consistent.
 */
package app.circuit.power;

import schematic.Component;
import schematic.Junction;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;
import schematic.Component.ComponentLabel;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import numeric.Complex;

import calc2.AnalysisException;
import calc2.CircuitComponent;
import calc2.ComponentValue;
import calc2.DataMap;
import calc2.InfoRow;
import calc2.Message;
import calc2.Solver;
import calc2.UnitFormatter;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;

// BjtAttenuator: BJT capacitance multiplier acting as AC attenuator
final class BjtAttenuator extends CircuitComponent
{
    /**
     * Requested Vin / Vout ratio at the frequency below. Only computeTable reads it; the shown
     * attenuation is recomputed from the snapped parts instead.
     */
    private double              attenuation     = 0.0;
    private double              frequency       = 0.0;
    private double              outVoltage      = 0.0;
    private double              outCurrent      = 0.0;
    private double              beta            = 0.0;
    /**
     * Number of RC sections. It sets the loop count in computeGain and getDisplayItems, and the
     * 1/N exponents in computeTable.
     */
    private int                 stageCount      = 0;

    /**
     * The nominal values are the computed ideals and stay -1 until computeTable runs. The actual
     * values are those snapped to the part series by computeResponse.
     */
    private double              rNominal        = -1.0;
    private double              cNominal        = -1.0;
    private double              rActual         = -1.0;
    private double              cActual         = -1.0;

    // Constructors
    BjtAttenuator(int iTemplateId)
    {
        super(PowerTopology.BjtCapacitanceMultiplier, iTemplateId); // Call superclass constructor

       AbstractMap mapContext =
                        getContext();                           // read context from superclass
        
        // Att and AttDbU hold the same quantity as a ratio and in dB, so their defaults agree: 100
        // is 40 dB. restoreState rewrites one whenever the other changes.
        mapContext.put("Att",   new Message(3, R.string.PwrInAtt,          "100", 1.0, 10.0e6));
        mapContext.put("AttDbU",new Message(3, R.string.PwrInAttDb,        "40",  0.0, 140.0));
        mapContext.put("Freq",  new Message(3, R.string.PwrInFreq,         "50k", 1.0, 1.0e12));
        mapContext.put("Vout",  new Message(3, R.string.PwrInVout,         "12",  0.0, 3.0e3));
        mapContext.put("Iout",  new Message(3, R.string.PwrInIout,         "1",   0.0, 1.0e3));
        mapContext.put("Beta",  new Message(3, R.string.PwrInBjtBeta,      "50",  10.0, 1.0e6));
        mapContext.put("N",     new Message(2, R.string.PwrInStageCount,   "1",   1.0, 10.0));
    }

    // Methods
    private double                          computeGain()
    {
        // Vin / Vout of the RC ladder into the high-impedance base, walked back from the output:
        // each section adds the capacitor current j2(pi)fC·V and then the drop R·I. One section
        // gives |1 + j2(pi)fRC|.
        Complex                     gain        = new Complex(1.0, 0.0);
        // Running current through the series resistor of the current section. It accumulates the
        // capacitor currents of every section nearer the output.
        Complex                     one         = new Complex();
        
        // one RC section per stage
        for (int i = 0; i < stageCount; i++)
        {
            // With x = 2(pi)fRC, the first pass gives one = j(omega)C and gain = 1 + jx. The
            // second gives one = j(omega)C(2 + jx) and gain = 1 - x^2 + 3jx, so x = 1 yields a
            // magnitude of 3.
            one.add(new Complex(gain).multiply(0.0, 2 * Math.PI * frequency * cActual));
            gain.add(new Complex(one).scale(rActual));
        }
        
        // With stageCount 0 the loop does not run and the result is 1.
        return gain.magnitude();                      // absolute gain
    }

    /**
     * Fixed layout with a single RC section. The stage-dependent drawing is built by
     * getDisplayItems.
     */
    static ArrayList                        buildSchematic()
    {
        ArrayList                   listSchematic   = new ArrayList();

        listSchematic.add(new Component( 225, 250, SchematicElement.NPN, "Q", 30, -10, 50, -10));
        listSchematic.add(new Component(  75, 250, SchematicElement.RESISTOR, "R",  0,  20,  0, -35));
        listSchematic.add(new Component( 150, 150, SchematicElement.CAPACITOR_VERTICAL,  "C", 10,   0, 10, -40));
        listSchematic.add(new Component(  50, 175, SchematicElement.RESISTOR_VERTICAL, "Rv", 20, -20, 20, -40));
        listSchematic.add(new Component( 250, 175, SchematicElement.RESISTOR_VERTICAL, "Rload", 20, -20, 20, -40));
        listSchematic.add(new Component(  50, 100, SchematicElement.GROUND)); // ground
        listSchematic.add(new Component( 150, 100, SchematicElement.GROUND));
        listSchematic.add(new Component( 250, 100, SchematicElement.GROUND));
        
        listSchematic.add(new Polyline(new float[] {   0f,    50f,  50f }, new float[] { 300f, 300f, 250f }));
        listSchematic.add(new Polyline(new float[] {  50f,   250f       }, new float[] { 300f, 300f       }));
        listSchematic.add(new Polyline(new float[] { 150f,   150f, 200f }, new float[] { 175f, 250f, 250f }));
        listSchematic.add(new Polyline(new float[] {  50f,   150f       }, new float[] { 200f, 200f       }));

        listSchematic.add(new Junction(              50f,    300f));
        listSchematic.add(new Junction(             150f,    200f));
        listSchematic.add(new Junction(             150f,    250f));

        return listSchematic;
    }
    
    private String                          attenuationText()
    {
        // This local hides the requested attenuation field. The text reports what the snapped R
        // and C actually achieve.
        double                      attenuation     = computeGain();

    return TheApp.formatString(R.string.PwrSchAtt2, UnitFormatter.formatNumber(attenuation), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(attenuation)));
    }
    
    private String                          frequencyText()
    {
        return TheApp.formatString(R.string.PwrSchFreq1, UnitFormatter.formatHertz(frequency));
    }
    
    private double                          loadResistance()
    {
        // For example, 12 V at 1 A gives a 12 ohm load.
        return outVoltage / outCurrent;
    }
    
    /**
     * The output plus the 0.6 V that each R drops at the base current and a Vbe of 0.6 V, so 12 V
     * through one section gives 13.2 V.
     */
    private double                          inputVoltageEstimate()
    {
        return outVoltage + 0.6 * (stageCount + 1);
    }
    
    @Override // Override superclass method
    public final ComponentValue             findNode(       // find node
                   String                      name,           // name
                   boolean                     pRef)           // plain reference
    {
        // Only R, C and Q have records. Any other name returns null.
        switch (name)                                           // on node name
        {
            case "R":                                               // R
                return
                    new ComponentValue(this, name, 1, rNominal, rActual);   // return R value
                    
            case "C":                                               // C
                return
                    new ComponentValue(this, name, 4, cNominal, cActual);   // return C value
                    
            case "Q":                                               // Q
                return
                    new ComponentValue(this, name, -48, "NPN")        // Q row
                        .addRow (TheApp.getStringById(R.string.ICh21e), UnitFormatter.formatNumber(beta));// + beta row
                    
            default:                                                // default
                return null;
        }
    }
    
    @Override // Override superclass method
    public final ArrayList                  getPrimaryItems(  // assemble name-value pair records
                   boolean                         pExtended)      // extended flag
    {
        ArrayList                   listRecords     = new ArrayList();         // name-value-type records
        
        listRecords.add(new ComponentValue(this, "R",           1, rNominal, rActual));    // add R value
        listRecords.add(new ComponentValue(this, "C",           4, cNominal, cActual));    // add C value
        // The load row shows Vout / Iout; the defaults give 12 ohm.
        listRecords.add(new ComponentValue(this, "Rload",       -49, UnitFormatter.formatResistanceCompact(loadResistance())));    // load resistance
        
        listRecords.add(new ComponentValue(this, "Q",           45, "NPN")                // Q row
            .addRow(TheApp.getStringById(R.string.ICh21e), UnitFormatter.formatNumber(beta)));          // + beta row
        
        // With the defaults of 12 V and one stage this is 13.2 V.
        double      vIn     = inputVoltageEstimate();
        
        // The input and output rows share outCurrent and differ only by the drops of R and Vbe.
        listRecords.add(new ComponentValue(this, "In",          -49, UnitFormatter.formatVolts(vIn) + ", " + UnitFormatter.formatAmps(outCurrent)));   // input
        listRecords.add(new ComponentValue(this, "Out",         -49, UnitFormatter.formatVolts(outVoltage) + ", " + UnitFormatter.formatAmps(outCurrent)));   // output
        
        // The keys F, Att, In and Out match the text labels that getDisplayItems places.
        listRecords.add(new ComponentValue(this, "F",           -49, frequencyText()));
        listRecords.add(new ComponentValue(this, "Att",         -49, attenuationText()));
            
        return listRecords;                                   // return records
    }

    @Override // Override superclass method
    public final float[][]                  getCurve()
    {        
        return new float[][]
        {
            new float[] {1, 1                         },
            new float[] {                          1  },
            new float[] {1, 1                         },
            new float[] {1, 1                         }
        };
    }

    @Override // Override superclass method
    public final ArrayList                  getSecondaryItems(// assemble secondary name-value pair records
                   boolean                     pDetail)        // extended flag
    {
        ArrayList                   listRecords     = new ArrayList();         // name-value-type records
        // Same snapped-part attenuation as attenuationText, shown as ratio and dB on one line
        // together with the frequency.
        double                      attenuation     = computeGain();
        
        listRecords.add(new InfoRow(TheApp.getStringById(R.string.PwrAtt),
                String.format("%1$s (%2$s) @ %3$s",         // format string
                    UnitFormatter.formatNumber(attenuation),
                    UnitFormatter.formatDb(UnitFormatter.ratioToDb20(attenuation)),
                    UnitFormatter.formatHertz(frequency))));
                
        return listRecords;                                   // return records
    }
    
    @Override
    public final ArrayList                  getDisplayItems(// build list of I/O elements
                         boolean                         push)           // push focus to node editor
    {
        // Draws as many RC sections as stageCount, so the picture grows to the right with each
        // stage.
        ArrayList                   list    = new ArrayList();

        list.add(new Polyline(new float[] { 50f, 50f }, new float[] { 300f, 250f }));
        list.add(new Junction(                           50f,    300f));

        float                       x       = 75;
        float                       y       = 250;

        // one RC section per stage
        for (int i = 0; i < stageCount; i++)
        {
            // Each section places its resistor at x, with its capacitor and ground 75 units right
            // of x hanging below the signal line.
            list.add(new Component( x, y, SchematicElement.RESISTOR, "R", 0, 20, 0, -35));
            list.add(new Component( x + 75, y - 100, SchematicElement.CAPACITOR_VERTICAL, "C", 10, 0, 10, -50));
            list.add(new Component( x + 75, y - 150, SchematicElement.GROUND)); // ground

            list.add(new Polyline(new float[] { x + 75f, x + 75f }, new float[] { y - 75f, y }));
            list.add(new Junction( x + 75f,       y));
            
            // Sections sit 100 units apart. Two stages leave x at 275.
            x += 100;
        }

        // The transistor, bias resistor and load are placed from the final x. With two stages Q
        // lands at x = 375.
        list.add(new Component( x + 100, y, SchematicElement.NPN, "Q", 30, 5, 50, 5, new ComponentLabel[] { new ComponentLabel(TheApp.getStringById(R.string.ICh21e), 30, -20) }));
        list.add(new Component( x +  50, y - 75, SchematicElement.RESISTOR_VERTICAL,   "Rv", 20, -20, 20, -40));
        list.add(new Component( x + 125, y - 75, SchematicElement.RESISTOR_VERTICAL,   "Rload", 20, -20, 20, -40));
        list.add(new Component( x +  50, y - 150, SchematicElement.GROUND)); // ground
        list.add(new Component( x + 125, y - 150, SchematicElement.GROUND)); // ground

        // The top rail runs from the left edge to the load column, so its length follows the stage
        // count.
        list.add(new Polyline(new float[] { 0f,      x + 125f }, new float[] { 300f, 300f }));
        list.add(new Polyline(new float[] { x - 25f, x + 75f  }, new float[] { y, y }));
        list.add(new Polyline(new float[] { x + 50f, x + 50f  }, new float[] { y - 50f, y }));

        // The dashed lines and the curve use fixed coordinates and do not move with x.
        list.add(new Polyline(              SchematicElement.DASHED,         new float[] { 160f, 265f }, new float[] { 340f, 340f }));
        list.add(new Polyline(              SchematicElement.DASHED,         new float[] { 150f, 245f }, new float[] { 320f, 320f }));

        list.add(new Polyline(              SchematicElement.CURVE,         new float[] { 175f, 185f, 205f, 225f, 245f, 255f }, new float[] { 340f, 360f, 320f, 360f, 320f, 340f }));

        list.add(new Junction( x + 50f,                      y));
        
        // The In label is placed at a fixed left position; Out sits to the right of the load
        // column.
        list.add(new TextLabel("In",    10,         y + 60));
        list.add(new TextLabel("Out",   x + 75 + 60,y - 50));
        list.add(new TextLabel("F",     10 + 15,    10 + 15));
        list.add(new TextLabel("Att",   10 + 15,    0));
        
        return list;
    }
    
    @Override // Override superclass method
    public final void                       computeTable(   // compute build table components
                     double[]                        rs,             // array of resistances
                     double[]                        cs,             // array of capacitances
                     double[]                        ls)             // array of inductances
    {
        // R drops 0.6 V at the base current Iout / (beta + 1): 0.6 x 51 / 1 A = 30.6 ohm. Each
        // section first takes an equal share of Att, then C is scaled until the whole ladder gives
        // Att. computeResponse runs afterwards so the snapped fields follow them.
        rNominal    = 0.6 * (beta + 1) / outCurrent;
        // For one section |1 + j(omega)RC| = A^(1/N) gives C = sqrt(A^(2/N) - 1) / (omega R). For
        // A = 100, N = 1, 50 kHz and R = 30.6 ohm, that is about 99.995 / 9613, or 10.4 mF.
        cNominal    = Math.sqrt(Math.pow(attenuation, 2.0 / stageCount) - 1) / (2 * Math.PI * frequency * rNominal);
        rActual     = rNominal;
        // The per-section estimate ignores the loading between sections, so C is corrected 50
        // times against the full ladder gain. This uses the unsnapped R copied just above.
        for (int i = 0; i < 50; i++)
        {
            cActual     = cNominal;
            // Each correction scales C by (A / gain)^(1/N). For N = 2 and A = 100, x = sqrt(99)
            // gives a gain of about 102.4, so C shrinks by about 0.988. For N = 1 the first
            // estimate is exact and the factor stays 1.
            cNominal    *= Math.pow(attenuation / computeGain(), 1.0 / stageCount);
        }

        // compute response components
        computeResponse(rs, cs, ls);
    }
    
    @Override // Override superclass method
    public final void                       computeResponse(// compute response components
                         double[]                        rs,             // array of resistances
                         double[]                        cs,             // array of capacitances
                         double[]                        ls)             // array of inductances
    {
        // Resistance snaps to the rs series and capacitance to the cs series. The ideal values
        // stay in the nominal fields for display beside them.
        rActual     = Solver.roundToSeries(rNominal, rs);
        cActual     = Solver.roundToSeries(cNominal, cs);
    }
    
    @Override // Override superclass method
    public final void                       calculate(      // calculate output
                    DataMap             dataMap) throws AnalysisException
    {
        attenuation     = dataMap.getDouble("Att");         // attenuation
        frequency       = dataMap.getDouble("Freq");        // frequency
        outVoltage      = dataMap.getDouble("Vout");        // Vout
        outCurrent      = dataMap.getDouble("Iout");        // Iout
        
        beta            = dataMap.getDouble("Beta");        // Beta

        // Only Att is read. The dB entry reaches the calculation only through restoreState writing
        // the matching ratio into Att.
        stageCount      = dataMap.getInt("N");              // stage count
    }

    @Override // Override superclass method
    public final void                       restoreState(
                    HashMap             input,
                    Object              id,
                    Object              value)
    {
        // keep ratio and dB attenuation fields in step
        if (id.equals("Att"))                                   // Att
        {
            try
            {
                // A new ratio entry rewrites the dB entry and leaves any other id untouched.
                double      att     = UnitFormatter.parseValue(value.toString());

                // The dB form exists only for a positive ratio. Zero or a negative ratio clears
                // it, and so does text that does not parse.
                if (att > 0.0)
                    input.put("AttDbU", UnitFormatter.formatNumber(UnitFormatter.ratioToDb20(att)));
                else
                    input.put("AttDbU", "");
            }

            catch (NumberFormatException ignore)                // on bad value
            {
                input.put("AttDbU", "");                           // unknown
            }
        }

        else if (id.equals("AttDbU"))                                   // AttDb
        {
            try
            {
                // A new dB entry rewrites the ratio entry the same way, so 40 dB puts 100 into
                // Att.
                double      attDb     = UnitFormatter.parseValue(value.toString());

                // Negative dB is cleared rather than converted, which matches the 0 dB minimum set
                // in the constructor.
                if (attDb >= 0.0)
                    input.put("Att", UnitFormatter.formatNumber(UnitFormatter.dbToRatio(attDb)));
                else
                    input.put("Att", "");
            }

            catch (NumberFormatException ignore)                // on bad value
            {
                input.put("Att", "");                           // unknown
            }
        }
    }
}
