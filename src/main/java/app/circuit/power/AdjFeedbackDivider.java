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
import calc2.Network;
import calc2.ResistanceUnit;
import calc2.Solver;
import calc2.TuneOption;
import calc2.UnitFormatter;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;

// AdjFeedbackDivider: Adjustable resistor-divider feedback with trim
final class AdjFeedbackDivider extends CircuitComponent implements Network, Serializable
{
    // Fields
    private double                          vRef            =       0.0;
    /**
     * vRef and targetVout are the low and high ends of the wanted Vout range. solve and analyze
     * divide by their difference, so equal values give an infinite or NaN R3 rather than an
     * exception.
     */
    private double                          targetVout      =       0.0;
    
    private double                          vFeedback       =       0.0;
    private double                          biasCurrent     =       0.0;
    private double                          vAdjMin         =       0.0;
    private double                          vAdjMax         =       0.0;
    
    private double                          vIn             =       0.0;
    /**
     * calculate never sets loadCurrent or turnsRatio, so these defaults feed loadResistance,
     * inputPower and temperatureRise.
     */
    private double                          loadCurrent     =       0.1;
    private double                          turnsRatio      =      50.0;
    
    /**
     * Each nominal field pairs with the quantized field below it. Every display shows both, but
     * the Vout and current formulas read only the quantized ones.
     */
    private double                          r1Nominal       =      -1.0;
    private double                          r2Nominal       =      -1.0;
    private double                          r3Nominal       =      -1.0;
    
    private double                          r1              =      -1.0;
    private double                          r2              =      -1.0;
    private double                          r3              =      -1.0;
    
    // Constructors
    AdjFeedbackDivider(int iTemplateId)
    {
        super(PowerTopology.AdjFeedbackResistorDivider, iTemplateId); // Call superclass constructor
        
        AbstractMap mapContext =                                // map context
                        getContext();                           // read context from superclass
        
        // getValueItems reports MinVo, MaxVo, MinVa and MaxVa under these same names.
        mapContext.put("MinVo",         new Message(3,                 R.string.DCDCInVoMin,                "10",   0.01,       1.0e4));      // min Vo  V
        mapContext.put("MaxVo",         new Message(3,                 R.string.DCDCInVoMax,                "15",   0.01,       1.0e4));      // max Vo  V
        mapContext.put("FB",            new Message(3,                 R.string.DCDCInVfb,                  "1.5",  0.001,      500.0));      // Vfb  V
        mapContext.put("Ib",            new Message(3,                 R.string.DCDCInIb,                   "",     -1000.0,   1.0e3));      // Ib  A
        mapContext.put("MinVa",         new Message(3,                 R.string.DCDCInVadjMin,              "0.3",  -500.0,    500.0));      // min Vadj  V
        mapContext.put("MaxVa",         new Message(3,                 R.string.DCDCInVadjMax,              "1",    -500.0,    500.0));      // max Vadj  V
    }
    
    // Methods
    static ArrayList                        buildSchematic()
    {
        // Fixed drawing. Each TextLabel name added here has a record of the same name in
        // getValueItems.
        ArrayList                   listSchematic   = new ArrayList();
        
        listSchematic.add(new Component(      50,    150, SchematicElement.REGULATOR,      "U1" , 20,        -20, "Vout = Vfb (1 + R1 / R2) + (Vfb - Vadj) R1 / R3 + Ib R1", -50, -125));
        listSchematic.add(new Component(     300,    275, SchematicElement.RESISTOR_VERTICAL,    "R1" , 20,         -5,      20,        -25));
        listSchematic.add(new Component(     300,    175, SchematicElement.RESISTOR_VERTICAL,    "R2" , 20,        -40,      20,        -60));
        listSchematic.add(new Component(     325,    200, SchematicElement.RESISTOR,    "R3" ,  0,         20,       0,        -35));
        
        listSchematic.add(new Component(     100,    100, SchematicElement.GROUND));
        
        listSchematic.add(new Polyline(new float[] {   0f,     475f }, new float[] { 100f, 100f }));
        listSchematic.add(new Polyline(new float[] { 200f,     475f }, new float[] { 300f, 300f }));
        listSchematic.add(new Polyline(new float[] { 200f,     300f }, new float[] { 200f, 200f }));
        listSchematic.add(new Polyline(new float[] { 400f,     475f }, new float[] { 200f, 200f }));
        
        // These junctions mark where the horizontal wires at y = 100, 200 and 300 meet the R1/R2
        // column at x = 300.
        listSchematic.add(new Junction(              100,    100));
        listSchematic.add(new Junction(              300,    100));
        listSchematic.add(new Junction(              300,    200));
        listSchematic.add(new Junction(              300,    300));
        
        listSchematic.add(new TextLabel("MinVo",    475,     275,                        1));
        listSchematic.add(new TextLabel("MaxVo",    475,     310,                        1));
        listSchematic.add(new TextLabel("Vfb",       175,    210                      ));
        listSchematic.add(new TextLabel("Ib",        175,    175                      ));
        listSchematic.add(new TextLabel("Rb",        175,    150                      ));
        listSchematic.add(new TextLabel("I",         275,    275,                        1));
        listSchematic.add(new TextLabel("W",         275,    250,                        1));
        listSchematic.add(new TextLabel("MinVa",    475,     210,                        1));
        listSchematic.add(new TextLabel("MaxVa",    475,     175,                        1));
        
        return listSchematic;
    }
    
    /**
     * Sum of the R3 current (Vfb - Vadj) / R3 and, when R2 is present, the R2 current Vfb / R2.
     * With the table values at Vadj 0.3 V: 1.2 / 1430 + 1.5 / 3090 is about 0.839 mA + 0.485 mA,
     * or 1.32 mA.
     */
    private double                          r3Current(double deltaVolts)
    {
        double                      iMin            = (vFeedback - deltaVolts) / r3;
        
        return (r2 > 0) ?
                        iMin + (vFeedback / r2) :
                        iMin;
    }
    
    /**
     * With the defaults this gives 10 V / 0.1 A = 100 ohm. A zero loadCurrent gives infinity
     * rather than an exception.
     */
    private double                          loadResistance()
    {
        return vRef / loadCurrent;
    }
    
    /**
     * Power dropped between input and vRef at the load current: (17 - 10) V x 0.1 A = 0.7 W with
     * calculate's values.
     */
    private double                          inputPower()
    {
        return (vIn - vRef) * loadCurrent;
    }
    
    /**
     * turnsRatio is used here as degrees of rise per watt, so 0.7 W gives 35 degrees.
     */
    private double                          temperatureRise(double pTherm)
    {
        return pTherm * turnsRatio;
    }
    
    /**
     * With the table values R1 10.2k, R2 3.09k, R3 1.43k and Vfb 1.5 V, Vadj 0.3 V gives about
     * 15.01 V and Vadj 1 V about 10.02 V. Vout falls as Vadj rises.
     */
    private double                          outputVoltage(double deltaVolts)
    {
        // Vout = Ib R1 + Vfb (1 + R1 / R2) + (Vfb - Vadj) R1 / R3; a negative R2 means no R2
        return (r2 < 0) ?
                        biasCurrent * r1 + vFeedback + (vFeedback - deltaVolts) * r1 / r3 :
                        biasCurrent * r1 + (r1 / r2 + 1) * vFeedback + (vFeedback - deltaVolts) * r1 / r3;
    }
    
    /**
     * Same formula as outputVoltage but with the resistors passed in, so analyze can evaluate
     * candidates without changing the fields.
     */
    private double                          outputVoltageFor(
                   double                      ptrLoad,        // R1
                   double                      ptrR1,          // R2, negative if absent
                   double                      ptrR2,          // R3
                   double                      deltaVolts)     // Vadj
    {
        // Vout = Ib R1 + Vfb (1 + R1 / R2) + (Vfb - Vadj) R1 / R3
        return (ptrR1 < 0) ?
                        ptrLoad * biasCurrent + vFeedback + ((vFeedback - deltaVolts) * ptrLoad / ptrR2) :
                        ptrLoad * biasCurrent + (ptrLoad / ptrR1 + 1) * vFeedback + ((vFeedback - deltaVolts) * ptrLoad / ptrR2);
    }
    
    @Override // Override superclass method
    public final void                       solve(          // solve for unknowns
                   int                         nodeId,         // node ID
                   String[]                    userValues,     // user-defined values
                   double[]                    rs,             // known values
                   double[]                    cs,             // known values
                   double[]                    ls) throws AnalysisException    // inductor
    {
        // Only the Vout node is handled; other ids leave every field unchanged. userValues must
        // hold at least the R1 and R2 entries.
        if (nodeId == R.string.TuneLblVout)                     // Vout
        {
            try                                                     // try this
            {
                // Typed R1 and R2 replace both the nominal and the quantized value, so they are
                // used exactly as entered.
                r1 = r1Nominal  = UnitFormatter.parseValue(userValues[0]); // R1
                r2 = r2Nominal  = UnitFormatter.parseValue(userValues[1]); // R2
                
                double      intMaxMinAdjust = vAdjMax - vAdjMin;        // Vadj range change
                double      intDeltaVolts   = targetVout - vRef;        // Vo range
                
                // Vout(min Vadj) - Vout(max Vadj) = (Vadj max - Vadj min) R1 / R3. Setting this to
                // the wanted span gives R3, e.g. 0.7 x 10200 / 5 = 1428 ohm.
                r3Nominal   = intMaxMinAdjust * r1 / intDeltaVolts;
                r3          = Solver.roundToSeries(r3Nominal, rs); // quantize R3
            }
            
            catch (NumberFormatException ex)                        // catch this
            {
                // Parse failures are rethrown as AnalysisException, the only checked type solve
                // declares.
                throw new AnalysisException(ex.getMessage());
            }
        }
    }
    
    @Override // Override superclass method
    public final ComponentValue             findNode(       // find node
                   String                      name,
                   boolean                     pRef)           // plain reference
    {
        // Names not listed give null.
        switch (name)                                           // on node name
        {
            case "R1":                                              // R1
                return
                    new ComponentValue(this, name, 1, r1Nominal, r1);   // return resistor R1 value
                    
            case "R2":                                              // R2
                return
                    new ComponentValue(this, name, 1, r2Nominal, r2);    // return resistor R2 value

            case "R3":                                              // R3
                return
                    new ComponentValue(this, name, 1, r3Nominal, r3);   // return resistor R3 value

            case "Io":                                              // Io
                return
                    new ComponentValue(this, name, -12, loadCurrent, loadCurrent);        // return Io as output value
                    
            case "RL":                                              // RL
                return
                    new ComponentValue(this, name, 1, loadResistance(), loadResistance());  // return Rload as output value
                    
            case "Vi":                                              // Vi
                return
                    new ComponentValue(this, name, -11, vIn, vIn);      // return Vin as input value
                    
            case "TR":                                              // TR = thermal resistance
                return
                    new ComponentValue(this, name, -17, turnsRatio, turnsRatio); // temperature rise to thermal power ratio
                    
            default:                                                // default
                return null;
        }
    }
    
    @Override // Override superclass method
    public final ArrayList                  getPrimaryItems(  // assemble name-value pair records
                   boolean                     pExtended)      // extended flag
    {
        ArrayList                   listRecords     = new ArrayList();         // name-value-type records
        
        listRecords.add(new ComponentValue(this, "R1",    1, r1Nominal, r1));       // add R1 value
        listRecords.add(new ComponentValue(this, "R2",    1, r2Nominal,  r2));      // add R2 value
        listRecords.add(new ComponentValue(this, "R3",    1, r3Nominal,  r3));      // add R3 value
        
        // Vout falls as Vadj rises, so the highest device output comes from the lowest Vadj and
        // the lowest output from the highest Vadj.
        double      vMaxDevice      = outputVoltage(vAdjMin),                       // Vo at min Vadj
                    vMinDevice      = outputVoltage(vAdjMax);                       // Vo at max Vadj

        listRecords.add(new ComponentValue(this, "MinVo",   -49,    UnitFormatter.formatVolts(vMinDevice)));    // min Vo
        listRecords.add(new ComponentValue(this, "MaxVo",   -49,    UnitFormatter.formatVolts(vMaxDevice)));    // max Vo
        
        listRecords.add(new ComponentValue(this, "Vfb",   -49,    UnitFormatter.formatVolts(vFeedback)));    // Vfb
        listRecords.add(new ComponentValue(this, "MinVa",   -49,    UnitFormatter.formatVolts(vAdjMin)));    // Vadj
        listRecords.add(new ComponentValue(this, "MaxVa",   -49,    UnitFormatter.formatVolts(vAdjMax)));    // Vadj
        
        listRecords.add(new ComponentValue(this, "Ib",      -49,    UnitFormatter.formatAmps(biasCurrent)));   // Ib
        // Rb is Vfb / Ib. A zero bias current shows infinity instead of dividing by zero.
        listRecords.add(new ComponentValue(this, "Rb",      -49,    (biasCurrent != 0.0) ?
                        UnitFormatter.formatResistance(vFeedback / biasCurrent) :
                                                                             "\u221e"));   // Vfb / Ib
        
        // The R3 share of this current is largest at min Vadj, which is why that point is taken.
        double      ir3     = r3Current(vAdjMin);                           // divider current at min Vadj
        
        listRecords.add(new ComponentValue(this, "I",       -49,    UnitFormatter.formatAmps(ir3)));   // I
        // Divider current times the highest Vout, e.g. 1.32 mA x 15.01 V, about 19.9 mW with the
        // table values.
        listRecords.add(new ComponentValue(this, "W",       -49,    UnitFormatter.formatWatts(ir3 * vMaxDevice)));   // power
        
        listRecords.add(                // input voltage
            new ComponentValue(this, "Vi",        -49,   TheApp.formatString(R.string.DCDCSchInVi1,
                UnitFormatter.formatVolts(vIn))));
        
        listRecords.add(                // load current
            new ComponentValue(this, "Io",      -49,    TheApp.formatString(R.string.DCDCSchInIo2,
                UnitFormatter.formatAmps(loadCurrent),
                UnitFormatter.formatVolts(vRef))));
        
        listRecords.add(                // load resistance
            new ComponentValue(this, "RL",      -49,    TheApp.formatString(R.string.DCDCSchInLoad2,
                UnitFormatter.formatResistance(loadResistance()),
                UnitFormatter.formatVolts(vRef))));
        
        listRecords.add(                // thermal resistance
            new ComponentValue(this, "TR",      -49,    TheApp.formatString(R.string.DCDCSchInTR1,
                UnitFormatter.formatNumber(turnsRatio))));
        
        double      pload   = inputPower();                             // dissipated power
        
        listRecords.add(                // dissipated power
            new ComponentValue(this, "P",       -49,    TheApp.formatString(R.string.DCDCSchPwr1,
                UnitFormatter.formatWatts(pload))));
        
        listRecords.add(                // temperature rise
            new ComponentValue(this, "T",       -49,    TheApp.formatString(R.string.DCDCSchHeat1,
                UnitFormatter.formatCelsius(temperatureRise(pload)))));
        
        return listRecords;                                   // return records
    }
    
    @Override // Override superclass method
    public final ArrayList                  getSecondaryItems(// assemble secondary name-value pair records
                   boolean                     extended)       // extended flag
    {
        ArrayList                   listRecords     = new ArrayList();        // list of records
        
        listRecords.add(                        // create Vfb record
            new InfoRow(TheApp.getStringById(R.string.DCDCVfb),     // Vfb
                UnitFormatter.formatVolts(vFeedback)))  ;
        
        // Printed low to high, because max Vadj gives the lower Vout, e.g. 10.02 ... 15.01 V with
        // the table values.
        listRecords.add(                        // create range record
            new InfoRow(TheApp.getStringById(R.string.PwrVout),         // Vout
                String.format("%1$s \u2026 %2$s",                   // format string
                    UnitFormatter.formatVolts(outputVoltage(vAdjMax)),    // Vadj = max
                    UnitFormatter.formatVolts(outputVoltage(vAdjMin)))));// Vadj = min
        
        return listRecords;                                   // return records
    }
    
    @Override // Override superclass method
    public final ArrayList                  getDisplayItems(// build list of I/O elements
                   boolean                     push)           // push focus to node editor
    {
        // Starts from the fixed drawing and appends the info box to it.
        ArrayList                   info            = buildSchematic();
        
        // The frame spans y 340 to 500; the six labels below fall at 475 down to 350, inside it.
        info.add(new Polyline( // border
                            SchematicElement.FRAME,        0.1f,
                            new float[] {  40f,     40f,    435f,   435f,  40f },
                            new float[] { 340f,    500f,    500f,   340f, 340f }));
        
        // y is decremented before each use, so the first label sits at 475, not 500.
        int                         y               = 500;
        
        info.add(new TextLabel("Vi", 50, y -= 25));
        info.add(new TextLabel("Io", 70, y -= 25));
        info.add(new TextLabel("RL", 70, y -= 25));
        info.add(new TextLabel("TR", 50, y -= 25));
        info.add(new TextLabel("P",  70, y -= 25));
        info.add(new TextLabel("T",  70, y -= 25));

        return info;
    }
    
    @Override // Override superclass method
    public final void                       computeTable(   // compute build table components
                     double[]                    rs,             // array of resistances
                     double[]                    cs,             // array of capacitances
                     double[]                    ls)             // array of inductances
    {
        // R1 is chosen; R3 sets the span of the Vout range and R2 its low end, with the formulas
        // that solve and analyze use.
        r1Nominal   =       10200.0;
        
        r2Nominal   =       r2For(r1Nominal);
        
        r3Nominal   =       (vAdjMax - vAdjMin) * r1Nominal / (targetVout - vRef);
        
        computeResponse(rs, cs, ls);
    }
    
    @Override // Override superclass method
    public final void                       computeResponse(// compute response components
                     double[]                    rs,             // array of resistances
                     double[]                    cs,             // array of capacitances
                     double[]                    ls)             // array of inductances
    {
        // Reads the nominal fields, so computeTable or solve must have set them first.
        r1      = Solver.roundToSeries(r1Nominal,     rs);
        r2      = Solver.roundToSeries(r2Nominal,     rs);
        r3      = Solver.roundToSeries(r3Nominal,     rs);
    }
    
    @Override // Override superclass method
    public final void                       calculate(      // calculate output
                   DataMap                     dataMap) throws AnalysisException
    {
        vRef            = dataMap.getDouble("MinVo");
        targetVout      = dataMap.getDouble("MaxVo");
        
        vFeedback       = dataMap.getDouble("FB");
        // Ib is entered in µA and may be left empty
        biasCurrent     = dataMap.getDoubleOr("Ib", 0.0) * 1e-6;
        
        vAdjMin         = dataMap.getDouble("MinVa");
        vAdjMax         = dataMap.getDouble("MaxVa");
        
        // Estimate regulator input voltage
        vIn             = targetVout + 2.0;
    }
    
    /**
     * With R3 fixing the span, solving Vout(max Vadj) = vRef for R2 gives R2 = span x R1 x Vfb /
     * denominator. For R1 = 10200: 15 - 3 - 5.7 x 1.5 - 0 = 3.45, so R2 is about 10710 / 3.45, or
     * 3104 ohm. If the denominator is not positive, no positive R2 reaches the low end. The -1
     * then marks R2 as absent, the case outputVoltageFor handles.
     */
    private double                          r2For(double r1Value)
    {
        double      vAdjSpan        = vAdjMax - vAdjMin;
        double      denominator     =
                    targetVout * vAdjMax - vAdjMin * vRef
                        - (vAdjSpan + targetVout - vRef) * vFeedback
                        - biasCurrent * vAdjSpan * r1Value;
        return (denominator > 0.0) ? vAdjSpan * r1Value * vFeedback / denominator : -1.0;
    }
    
    @Override // Override superclass method
    public final TuneOption[]               getNodes()
    {
        // The three header strings match the three columns analyze sends per row: R1, R2 and the
        // Vout range.
        return new TuneOption[]                         {
            new TuneOption(R.string.TuneLblVout, TheApp.getStringById(R.string.TuneLblVout),   // label
            TheApp.formatString(R.string.TuneTgtVout2,                                                              // description
                UnitFormatter.formatVolts(vRef),
                UnitFormatter.formatVolts(targetVout)),
            "R1",                                                       // R1
            UnitFormatter.formatResistance(r1),                  // R1
            ResistanceUnit.values(),
            new String[] { "R1", "R2", TheApp.getStringById(R.string.TuneHdrVo) })};  // attribute list
    }
    
    @Override // Override superclass method
    public final void                       analyze(        // list R2, R3 and Vout range over swept R1 values
                   int                         nodeId,         // ID of node being tuned
                   double                      fStart,         // start R1 value
                   double[]                    rs,             // resistor series
                   double[]                    cs,             // capacitor series
                   double[]                    ls,             // inductor series
                   Network.Listener             pListener)     // callback listener
    {
        if (nodeId == R.string.TuneLblVout)                     // Vout
        {
            // Same span terms as solve: 0.7 V and 5 V with calculate's values.
            double      vAdjSpan        = vAdjMax - vAdjMin;
            double      vGainSpanNoR1   = targetVout - vRef;
            
            Solver.FreqIterator iter      = Solver.iterate(fStart, rs);    // sweep R1 values
            
            // A do-while loop reports the starting R1 even when the sweep has no further values.
            do {
                double      r1Value     = iter.current();             // get R1 value
                double      r2Value     = Solver.roundToSeries(r2For(r1Value), rs);
                // Same R3 rule as solve. A zero vGainSpanNoR1 gives an infinite R3.
                double      r3Value     = Solver.roundToSeries(vAdjSpan * r1Value / vGainSpanNoR1, rs);
                
                // The range is computed from the snapped R2 and R3, so it shows what those parts
                // give, not the exact targets.
                pListener.onResult(
                                new String[] {
                            UnitFormatter.formatResistance(r1Value),  // R1
                            UnitFormatter.formatResistance(r2Value),  // R2
                            String.format("%1$s \u2026 %2$s",           // format string
                                UnitFormatter.formatVolts(                              // Vadj = max
                                    outputVoltageFor(r1Value, r2Value, r3Value, vAdjMax)),
                                UnitFormatter.formatVolts(                              // Vadj = min
                                    outputVoltageFor(r1Value, r2Value, r3Value, vAdjMin)))});
            } while (iter.advance());
        }
    }
}
