/*
 * Sizes the parts of a switching converter with two outputs, shown as Vo and NVo, around an IC
 * picked from the "boost_caldatia_sw.txt" part list, for one of three inductor layouts chosen by
 * CouplingMode. The constructor registers the user inputs, and calculate looks up the IC, reads
 * the inputs and stores the layout. computeTable then derives duty cycles, frequency, inductor
 * ranges and capacitor minimums, and calls computeResponse to snap each value to the supplied
 * resistor, capacitor and inductor series. The results sit in fields shared with ConverterModel,
 * which findNode, getPrimaryItems and getSecondaryItems read back as labelled values, while
 * getDisplayItems returns the schematic for the current layout. dutyCycle reads params, so
 * calculate must run before computeTable or any item list.
 */
package caldatia;

import calc2.AnalysisException;
import calc2.ComponentValue;
import calc2.DataMap;
import calc2.InfoRow;
import calc2.Message;
import calc2.Solver;
import calc2.UnitFormatter;
import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;
import java.util.AbstractMap;
import java.util.ArrayList;
import schematic.Component;
import schematic.Junction;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;

/**
 * Adds its own inductor, Cdc, diode and switch-voltage state to the inherited fields. Several of
 * these start at -1, which stays in place until computeTable and computeResponse overwrite them.
 */
final class SepicDualConverter extends ConverterModel {
   /**
    * Chosen Cdc value after series rounding. computeResponse takes the larger of this and cdcMin
    * before rounding, so the -1 start lets cdcMin win on the first pass.
    */
   private double cdcCapacitance;
   /**
    * Selects the formulas in getRhpzFrequency and getMinRhpzResistance, the halving of the
    * inductor ranges in computeTable, the rows shown, and the schematic drawn. calculate replaces
    * it with the "L" input.
    */
   private CouplingMode couplingMode = CouplingMode.Coupled;
   /**
    * Private and assigned only here, so every formula, the K label and the coupling row use 0.99.
    */
   private double couplingCoefficient = 0.99d;
   /**
    * Private and assigned only here. It feeds the numerator of dutyCycle, getMinVinRequired and
    * the self-heating estimate, and both D1 and D2 report it as their forward drop.
    */
   private double diodeDrop = 0.5d;
   /**
    * Stays -1 until computeTable. With both inductances at -1, getRhpzFrequency finds a
    * non-positive sum in every mode and returns Double.MAX_VALUE.
    */
   private double l1Inductance = -1.0d;
   /**
    * Inductance bounds that computeTable sets. The L1 and L2 pairs start equal there and are
    * halved per mode, and computeResponse clamps the rounded inductances into them.
    */
   private double l1Max = -1.0d;
   private double l1Min = -1.0d;
   private double l2Inductance = -1.0d;
   private double l2Max = -1.0d;
   private double l2Min = -1.0d;
   /**
    * Lowest Cdc that computeTable accepts. It is also the first value shown for Cdc by findNode
    * and getPrimaryItems.
    */
   private double cdcMin = -1.0d;
   /**
    * Stays 0 until computeTable copies outputCurrent into it. getMinVinRequired and
    * getCdcVoltageRating read it, so their results before that point hold only the other terms.
    */
   private double switchVoltage = 0.0d;

   /**
    * Only passes the topology on and registers inputs. No sizing happens until calculate and
    * computeTable run.
    */
   SepicDualConverter(int topology) {
      super(ConverterTopology.CaldatiaDualConv, topology);
      // cdcCapacitance would otherwise start at 0. Setting it to -1 matches the other "not yet
      // computed" fields.
      cdcCapacitance = cdcMin = -1.0d;

      // The context map holds the input definitions under the keys that calculate later reads from
      // the DataMap, such as "IC" and "L".
      AbstractMap p = getContext();
      // The first element becomes the default IC choice, so filterParts must return at least one
      // part for this line to succeed.
      String[] icRequired = RegulatorSpec.filterParts("boost_caldatia_sw.txt", true,
                                                      false,0.0d, 0.0d, 0.0d, 0.0d,
                                                      0.0d);
      // Entries built with 5 carry a default and the full array of choices. Here the choices are
      // the filtered part list.
      p.put("IC", new Message(5, R.string.PwrInIC, icRequired[0], icRequired));
      // The choices are the CouplingMode constants, shown through their toString labels. calculate
      // casts the chosen value straight back to CouplingMode.
      p.put("L", new Message(5, R.string.PwrConvInCaldatiaL, couplingMode,
                             CouplingMode.values()));
      // Entries built with 3 carry a default text and a lower and an upper bound, here 0.1 to
      // 10000.
      p.put("Vinmin", new Message(3, R.string.PwrInVinMin, "8",
                                  0.1d, 10000.0d));
      p.put("Vinmax", new Message(3, R.string.PwrInVinMax, "10", 0.1d,
                                  10000.0d));
      p.put("Vout", new Message(3, R.string.PwrInVoutD, "5", 0.1d, 10000.0d));
      // The default is a localized text rather than a number, so this input starts unset. Its
      // bounds are 0.001 to 100.
      p.put("Iout",
            new Message(3, R.string.PwrInIout, TheApp.getStringById(R.string.WzdInMax),
                        0.001d, 100.0d));
      // Also defaults to a localized text instead of a number. Its bounds are 10 to 10000.
      p.put("Fsw", new Message(3, R.string.PwrConvInFswK,
                               TheApp.getStringById(R.string.WzdInAuto), 10.0d, 10000.0d));
      // dImin and dImax share the bounds 1 to 100 and default to 6 and 33.
      p.put("dImin", new Message(3, R.string.PwrConvInDImin, "6", 1.0d, 100.0d));
      p.put("dImax", new Message(3, R.string.PwrConvInDImax, "33", 1.0d, 100.0d));
   }

   /**
    * computeTable calls this with getMinRhpzResistance() as e and stores the result in
    * loadResistance. That value is later formatted as a frequency for the Vu label and the
    * "Vu"/"Zc" node.
    */
   private double getRippleLimit(double e) {
      // This is a frequency limit: the lower of inductorDcr/12 and one sixth of the lower of e
      // and the RHPZ frequency. With inductorDcr = 2 MHz and e = 126.5 kHz the second term wins
      // at about 21.1 kHz.
      return Math.min(this.inductorDcr / 12.0d,
                      Math.min(e, getRhpzFrequency()) / 6.0d);
   }

   /**
    * Adds a 1.3 margin to feedbackSlope, scaled by the square root of (tuneVout + dampingFactor())
    * over targetVout, and passes the result through ceilSignificant at two digits. feedbackSlope
    * is only meaningful after computeTable.
    */
   private double getCdcRippleCurrent() {
      return UnitFormatter.ceilSignificant(1.3d * this.feedbackSlope *
            Math.sqrt((this.tuneVout + dampingFactor()) / this.targetVout),
            2);
   }

   /**
    * Adds 20 % to switchVoltage. With switchVoltage = 10 V this gives 12 V.
    */
   private double getCdcVoltageRating() {
      return UnitFormatter.ceilSignificant(this.switchVoltage * 1.2d, 2);
   }

   /**
    * Treats capEsr as a triangular peak-to-peak ripple, whose RMS value is ΔI/√12, then adds a 1.3
    * margin. For ΔI = 0.6 A: 0.6/3.464 ≈ 0.173 A, times 1.3 ≈ 0.225 A.
    */
   private double getCinRippleCurrent() {
      return UnitFormatter.ceilSignificant(capEsr * 1.3d / Math.sqrt(12.0d), 2);
   }

   /**
    * 1/(2π·f·C), with inductorDcr as f and rFromTuning as C. At f = 500 kHz and C = 10 µF:
    * 2π·5e5·1e-5 ≈ 31.4, so the result is about 0.032 Ω.
    */
   private double getCinEsr() {
      return 1.0d / (this.inductorDcr * 6.283185307179586d * rFromTuning);
   }

   /**
    * Builds the drawing for the Coupled layout. Every named part and label key matches a name that
    * findNode or getPrimaryItems resolves, so the values attach to the drawing by name.
    */
   private static ArrayList buildCoupledSchematic() {
      ArrayList items = new ArrayList();
      // The number pairs after each name are label offsets from the part's position. The
      // coordinates are grid units shared by the polylines and junctions below.
      items.add(new Component(200.0f, 50.0f, SchematicElement.IC, "U1", 50.0f, 160.0f, 150.0f,
                              -100.0f));
      items.add(new Component(150.0f, 175.0f, SchematicElement.RESISTOR_VERTICAL, "Ren1", -70.0f, -25.0f,
                              -20.0f, -50.0f, 1));
      items.add(new Component(150.0f, 75.0f, SchematicElement.RESISTOR_VERTICAL, "Ren2", -70.0f, -25.0f,
                              -20.0f, -50.0f, 1));
      items.add(new Component(550.0f, 175.0f, SchematicElement.RESISTOR_VERTICAL, "Rfb1", 20.0f, -25.0f, 20.0f,
                              -50.0f));
      items.add(new Component(550.0f, 75.0f, SchematicElement.RESISTOR_VERTICAL, "Rfb2", 20.0f, -25.0f, 20.0f,
                              -50.0f));
      items.add(new Component(450.0f, 75.0f, SchematicElement.RESISTOR_VERTICAL, "Rt", 20.0f, -25.0f, 20.0f,
                              -50.0f));
      items.add(new Component(50.0f, 275.0f, SchematicElement.CAPACITOR_VERTICAL, "Cin", -40.0f, 0.0f, 10.0f,
                              0.0f, new Component.ComponentLabel[] {
                                    new Component.ComponentLabel(TheApp.getStringById(R.string.ICVoltRating), 10.0f, -40.0f),
                                    new Component.ComponentLabel(TheApp.getStringById(R.string.ICRippleCurrent), 10.0f, -60.0f) }));
      // Two parts are both named "Cdc", so both show the same value and rows from findNode and
      // getPrimaryItems.
      items.add(new Component(425.0f, 250.0f, SchematicElement.CAPACITOR, "Cdc", -10.0f, 30.0f,
                              -10.0f, -40.0f, new Component.ComponentLabel[] {
                                    new Component.ComponentLabel(TheApp.getStringById(R.string.ICVoltRating), -10.0f, -60.0f),
                                    new Component.ComponentLabel(TheApp.getStringById(R.string.ICRippleCurrent), -10.0f, -80.0f) }));
      items.add(new Component(325.0f, 450.0f, SchematicElement.CAPACITOR, "Cdc", -10.0f, 35.0f,
                              -10.0f, -40.0f, new Component.ComponentLabel[] {
                                    new Component.ComponentLabel(TheApp.getStringById(R.string.ICVoltRating), -10.0f, -80.0f),
                                    new Component.ComponentLabel(TheApp.getStringById(R.string.ICRippleCurrent), -10.0f, -100.0f) }));
      // The two "Cout" symbols also share one name and therefore one value.
      items.add(new Component(650.0f, 275.0f, SchematicElement.CAPACITOR_VERTICAL, "Cout", 10.0f, 0.0f, 10.0f,
                              -40.0f, new Component.ComponentLabel[] {
                                    new Component.ComponentLabel(TheApp.getStringById(R.string.ICVoltRating), 25.0f, -20.0f),
                                    new Component.ComponentLabel(TheApp.getStringById(R.string.ICEsr), 10.0f, -60.0f),
                                    new Component.ComponentLabel(TheApp.getStringById(R.string.ICRippleCurrent), 10.0f, -100.0f) }));
      items.add(new Component(650.0f, 550.0f, SchematicElement.CAPACITOR_VERTICAL, "Cout", 10.0f, 0.0f, 10.0f,
                              -40.0f, new Component.ComponentLabel[] {
                                    new Component.ComponentLabel(TheApp.getStringById(R.string.ICVoltRating), 25.0f, -20.0f),
                                    new Component.ComponentLabel(TheApp.getStringById(R.string.ICEsr), 10.0f, -60.0f),
                                    new Component.ComponentLabel(TheApp.getStringById(R.string.ICRippleCurrent), 10.0f, -80.0f) }));
      // L1 and L2 use the short inductor symbol and sit one above the other. This is the pair that
      // the frame and the "K" label below mark as coupled.
      items.add(new Component(400.0f, 575.0f, SchematicElement.INDUCTOR_SHORT, "L1", -10.0f, 10.0f, 20.0f,
                              10.0f));
      items.add(new Component(400.0f, 400.0f, SchematicElement.INDUCTOR_SHORT, "L2", -10.0f, 10.0f, 20.0f,
                              10.0f));
      // D1 and D2 each carry a forward-drop label. Both resolve to the same diodeDrop value.
      items.add(new Component(500.0f, 475.0f, SchematicElement.DIODE, "D1", 0.0f, 45.0f, -20.0f,
                              25.0f, new Component.ComponentLabel[] {
                                    new Component.ComponentLabel(TheApp.getStringById(R.string.ICVfrw), 0.0f, -40.0f) }));
      items.add(new Component(500.0f, 300.0f, SchematicElement.DIODE, "D2", 0.0f, -40.0f, -20.0f,
                              30.0f, new Component.ComponentLabel[] {
                                    new Component.ComponentLabel(TheApp.getStringById(R.string.ICVfrw), 40.0f, 10.0f) }));
      // Terminals mark the connection points: the input, the IC top, the mid node, and the two
      // output nodes.
      items.add(new Component(50.0f, 225.0f, SchematicElement.TERMINAL));
      items.add(new Component(300.0f, 0.0f, SchematicElement.TERMINAL));
      items.add(new Component(500.0f, 400.0f, SchematicElement.TERMINAL));
      items.add(new Component(650.0f, 225.0f, SchematicElement.TERMINAL));
      items.add(new Component(650.0f, 475.0f, SchematicElement.TERMINAL));
      // Each Polyline takes its x coordinates, then its y coordinates. The two arrays must be the
      // same length, one entry per vertex.
      items.add(new Polyline(new float[] { 0.0f, 225.0f }, new float[] { 300.0f, 300.0f }));
      items.add(new Polyline(new float[] { 225.0f, 225.0f, 375.0f }, new float[] { 250.0f, 575.0f,
                                                                                   575.0f }));
      items.add(new Polyline(new float[] { 225.0f, 375.0f }, new float[] { 400.0f, 400.0f }));
      items.add(new Polyline(new float[] { 550.0f, 550.0f, 750.0f }, new float[] { 200.0f, 300.0f,
                                                                                  300.0f }));
      items.add(new Polyline(new float[] { 475.0f, 750.0f }, new float[] { 575.0f, 575.0f }));
      items.add(new Polyline(new float[] { 475.0f, 475.0f }, new float[] { 250.0f, 300.0f }));
      items.add(new Polyline(new float[] { 375.0f, 475.0f, 475.0f }, new float[] { 450.0f, 450.0f,
                                                                                   475.0f }));
      items.add(new Polyline(new float[] { 150.0f, 150.0f }, new float[] { 200.0f, 300.0f }));
      items.add(new Polyline(new float[] { 375.0f, 375.0f }, new float[] { 300.0f, 250.0f }));
      items.add(new Polyline(new float[] { 375.0f, 300.0f, 300.0f, 400.0f }, new float[] {
            475.0f, 475.0f, 250.0f, 250.0f }));
      items.add(new Polyline(new float[] { 450.0f, 475.0f, 475.0f, 550.0f }, new float[] {
            150.0f, 150.0f, 100.0f, 100.0f }));
      items.add(new Polyline(new float[] { 475.0f, 500.0f }, new float[] { 400.0f, 400.0f }));
      items.add(new Polyline(new float[] { 150.0f, 550.0f }, new float[] { 0.0f, 0.0f }));
      items.add(new Polyline(new float[] { 550.0f, 650.0f, 650.0f }, new float[] { 475.0f,
                                                                                   475.0f, 500.0f }));
      // Junction dots go where three or more wires meet. Each sits on a vertex shared by the
      // polylines above.
      items.add(new Junction(50.0f, 300.0f));
      items.add(new Junction(150.0f, 300.0f));
      items.add(new Junction(150.0f, 100.0f));
      items.add(new Junction(225.0f, 300.0f));
      items.add(new Junction(225.0f, 400.0f));
      items.add(new Junction(300.0f, 450.0f));
      items.add(new Junction(375.0f, 250.0f));
      items.add(new Junction(475.0f, 300.0f));
      items.add(new Junction(475.0f, 475.0f));
      items.add(new Junction(550.0f, 300.0f));
      items.add(new Junction(650.0f, 300.0f));
      items.add(new Junction(650.0f, 475.0f));
      items.add(new Junction(650.0f, 575.0f));
      items.add(new Junction(550.0f, 100.0f));
      items.add(new Junction(300.0f, 0.0f));
      items.add(new Junction(450.0f, 0.0f));

      // Closed five-point outline from (90, 415) to (210, 455), drawn around the "K" label that
      // follows.
      items.add(new Polyline(SchematicElement.FRAME, 0.1f, new float[] {
            90.0f, 90.0f, 210.0f, 210.0f, 90.0f }, new float[] {
            415.0f, 455.0f, 455.0f, 415.0f, 415.0f }));

      // "K" is resolved by getPrimaryItems only in Coupled mode, which gives the coupling text
      // shown here.
      items.add(new TextLabel("K", 100.0f, 425.0f));
      items.add(new TextLabel("Vi", 10.0f, 310.0f));
      items.add(new TextLabel("Vo", 650.0f, 330.0f));
      items.add(new TextLabel("Io", 650.0f, 310.0f));
      items.add(new TextLabel("NVo", 650.0f, 605.0f));
      items.add(new TextLabel("Io", 650.0f, 585.0f));
      // Ien, Ifb and Vu pass an extra integer to TextLabel, and the other labels do not.
      items.add(new TextLabel("Ien", 130.0f, 100.0f, 9));
      items.add(new TextLabel("Ifb", 570.0f, 100.0f, 8));
      // Labels with negative y sit above the circuit. They hold the Ven, Fsw, L, Ip and Ir summary
      // lines from getPrimaryItems.
      items.add(new TextLabel("Ven", 100.0f, -75.0f));
      items.add(new TextLabel("Fsw", 350.0f, -75.0f));
      items.add(new TextLabel("L", 100.0f, -100.0f));
      items.add(new TextLabel("Ip", 100.0f, -125.0f));
      items.add(new TextLabel("Ir", 350.0f, -125.0f));
      items.add(new TextLabel("Vu", 750.0f, -25.0f, 1));
      return items;
   }

   /**
    * Builds the drawing for the CoupledL2 layout. It has one Cdc, a full-size L1 on the input
    * side, L2 below it and a reversed D1. It draws no K frame, while getSecondaryItems still
    * reports a coupling of "1" for this mode.
    */
   private static ArrayList buildCoupledL2Schematic() {
      ArrayList items = new ArrayList();
      items.add(new Component(200.0f, 50.0f, SchematicElement.IC, "U1", 50.0f, 160.0f, 150.0f,
                              -100.0f));
      items.add(new Component(150.0f, 175.0f, SchematicElement.RESISTOR_VERTICAL, "Ren1", -70.0f, -25.0f,
                              -20.0f, -50.0f, 1));
      items.add(new Component(150.0f, 75.0f, SchematicElement.RESISTOR_VERTICAL, "Ren2", -70.0f, -25.0f,
                              -20.0f, -50.0f, 1));
      items.add(new Component(550.0f, 175.0f, SchematicElement.RESISTOR_VERTICAL, "Rfb1", 20.0f, -25.0f, 20.0f,
                              -50.0f));
      items.add(new Component(550.0f, 75.0f, SchematicElement.RESISTOR_VERTICAL, "Rfb2", 20.0f, -25.0f, 20.0f,
                              -50.0f));
      items.add(new Component(450.0f, 75.0f, SchematicElement.RESISTOR_VERTICAL, "Rt", 20.0f, -25.0f, 20.0f,
                              -50.0f));
      items.add(new Component(50.0f, 275.0f, SchematicElement.CAPACITOR_VERTICAL, "Cin", -40.0f, 0.0f, 10.0f,
                              0.0f, new Component.ComponentLabel[] {
                                    new Component.ComponentLabel(TheApp.getStringById(R.string.ICVoltRating), 10.0f, -40.0f),
                                    new Component.ComponentLabel(TheApp.getStringById(R.string.ICRippleCurrent), 10.0f, -60.0f) }));
      // A single "Cdc" here, against two in the other drawings. findNode still returns the same
      // Cdc value.
      items.add(new Component(425.0f, 300.0f, SchematicElement.CAPACITOR, "Cdc", -10.0f, 30.0f,
                              -10.0f, -40.0f, new Component.ComponentLabel[] {
                                    new Component.ComponentLabel(TheApp.getStringById(R.string.ICVoltRating), -10.0f, -60.0f),
                                    new Component.ComponentLabel(TheApp.getStringById(R.string.ICRippleCurrent), -10.0f, -80.0f) }));
      items.add(new Component(650.0f, 275.0f, SchematicElement.CAPACITOR_VERTICAL, "Cout", 10.0f, 0.0f, 10.0f,
                              -40.0f, new Component.ComponentLabel[] {
                                    new Component.ComponentLabel(TheApp.getStringById(R.string.ICVoltRating), 25.0f, -20.0f),
                                    new Component.ComponentLabel(TheApp.getStringById(R.string.ICEsr), 10.0f, -60.0f),
                                    new Component.ComponentLabel(TheApp.getStringById(R.string.ICRippleCurrent), 10.0f, -100.0f) }));
      items.add(new Component(650.0f, 525.0f, SchematicElement.CAPACITOR_VERTICAL, "Cout", 10.0f, 0.0f, 10.0f,
                              -40.0f, new Component.ComponentLabel[] {
                                    new Component.ComponentLabel(TheApp.getStringById(R.string.ICVoltRating), 25.0f, -20.0f),
                                    new Component.ComponentLabel(TheApp.getStringById(R.string.ICEsr), 10.0f, -60.0f),
                                    new Component.ComponentLabel(TheApp.getStringById(R.string.ICRippleCurrent), 10.0f, -100.0f) }));
      // L1 here is the regular inductor symbol in series with the input. In computeTable its range
      // is not halved in this mode, only the L2 range is.
      items.add(new Component(250.0f, 300.0f, SchematicElement.INDUCTOR, "L1", 0.0f, 30.0f,
                              30.0f, 30.0f));
      items.add(new Component(400.0f, 500.0f, SchematicElement.INDUCTOR, "L2", -10.0f, 10.0f, 20.0f,
                              10.0f));
      // D1 is reversed and placed at the bottom rail, which feeds the second "Cout" through the
      // polyline to (750, 550).
      items.add(new Component(500.0f, 550.0f, SchematicElement.DIODE_REVERSED, "D1", -55.0f, 30.0f,
                              -20.0f, 30.0f, new Component.ComponentLabel[] {
                                    new Component.ComponentLabel(TheApp.getStringById(R.string.ICVfrw), 30.0f, 10.0f) }));
      items.add(new Component(500.0f, 300.0f, SchematicElement.DIODE, "D2", 0.0f, -40.0f, -20.0f,
                              45.0f, new Component.ComponentLabel[] {
                                    new Component.ComponentLabel(TheApp.getStringById(R.string.ICVfrw), 0.0f, 25.0f) }));
      // This layout has six terminals, including one between L2 and D1 at (500, 475).
      items.add(new Component(50.0f, 225.0f, SchematicElement.TERMINAL));
      items.add(new Component(300.0f, 0.0f, SchematicElement.TERMINAL));
      items.add(new Component(375.0f, 400.0f, SchematicElement.TERMINAL));
      items.add(new Component(500.0f, 475.0f, SchematicElement.TERMINAL));
      items.add(new Component(650.0f, 225.0f, SchematicElement.TERMINAL));
      items.add(new Component(650.0f, 475.0f, SchematicElement.TERMINAL));
      items.add(new Polyline(new float[] { 0.0f, 225.0f, 225.0f }, new float[] { 300.0f, 300.0f,
                                                                                 250.0f }));
      items.add(new Polyline(new float[] { 550.0f, 550.0f, 750.0f }, new float[] { 200.0f, 300.0f,
                                                                                  300.0f }));
      items.add(new Polyline(new float[] { 550.0f, 750.0f }, new float[] { 550.0f, 550.0f }));
      items.add(new Polyline(new float[] { 475.0f, 475.0f }, new float[] { 300.0f, 400.0f }));
      items.add(new Polyline(new float[] { 150.0f, 150.0f }, new float[] { 200.0f, 300.0f }));
      items.add(new Polyline(new float[] { 375.0f, 375.0f, 400.0f }, new float[] { 250.0f, 300.0f,
                                                                                   300.0f }));
      items.add(new Polyline(new float[] { 375.0f, 375.0f, 475.0f }, new float[] { 500.0f, 550.0f,
                                                                                   550.0f }));
      items.add(new Polyline(new float[] { 450.0f, 475.0f, 475.0f, 550.0f }, new float[] {
            150.0f, 150.0f, 100.0f, 100.0f }));
      items.add(new Polyline(new float[] { 475.0f, 500.0f, 500.0f }, new float[] { 500.0f, 500.0f,
                                                                                   475.0f }));
      items.add(new Polyline(new float[] { 150.0f, 550.0f }, new float[] { 0.0f, 0.0f }));
      // Junction dots for this layout. They are placed where wires meet at the input, the mid node
      // and both outputs.
      items.add(new Junction(50.0f, 300.0f));
      items.add(new Junction(150.0f, 300.0f));
      items.add(new Junction(150.0f, 100.0f));
      items.add(new Junction(225.0f, 300.0f));
      items.add(new Junction(375.0f, 300.0f));
      items.add(new Junction(475.0f, 300.0f));
      items.add(new Junction(550.0f, 300.0f));
      items.add(new Junction(650.0f, 300.0f));
      items.add(new Junction(650.0f, 550.0f));
      items.add(new Junction(550.0f, 100.0f));
      items.add(new Junction(300.0f, 0.0f));
      items.add(new Junction(450.0f, 0.0f));
      // The negative-output labels sit lower than in the other drawings to follow the lower "Cout"
      // at y = 525.
      items.add(new TextLabel("Vi", 10.0f, 310.0f));
      items.add(new TextLabel("Vo", 650.0f, 330.0f));
      items.add(new TextLabel("Io", 650.0f, 310.0f));
      items.add(new TextLabel("NVo", 650.0f, 580.0f));
      items.add(new TextLabel("Io", 650.0f, 560.0f));
      items.add(new TextLabel("Ien", 130.0f, 100.0f, 9));
      items.add(new TextLabel("Ifb", 570.0f, 100.0f, 8));
      items.add(new TextLabel("Ven", 100.0f, -75.0f));
      items.add(new TextLabel("Fsw", 350.0f, -75.0f));
      items.add(new TextLabel("L", 100.0f, -100.0f));
      items.add(new TextLabel("Ip", 100.0f, -125.0f));
      items.add(new TextLabel("Ir", 350.0f, -125.0f));
      items.add(new TextLabel("Vu", 750.0f, -25.0f, 1));
      return items;
   }

   /**
    * Package-private and uses no instance state, so other classes in the package can reuse the
    * uncoupled drawing. It draws three separate inductors and two Cdc parts.
    */
   static ArrayList buildUncoupledSchematic() {
      ArrayList items = new ArrayList();
      items.add(new Component(200.0f, 50.0f, SchematicElement.IC, "U1", 50.0f, 160.0f, 150.0f,
                              -100.0f));
      items.add(new Component(150.0f, 175.0f, SchematicElement.RESISTOR_VERTICAL, "Ren1", -70.0f, -25.0f,
                              -20.0f, -50.0f, 1));
      items.add(new Component(150.0f, 75.0f, SchematicElement.RESISTOR_VERTICAL, "Ren2", -70.0f, -25.0f,
                              -20.0f, -50.0f, 1));
      items.add(new Component(600.0f, 175.0f, SchematicElement.RESISTOR_VERTICAL, "Rfb1", 20.0f, -25.0f, 20.0f,
                              -50.0f));
      items.add(new Component(600.0f, 75.0f, SchematicElement.RESISTOR_VERTICAL, "Rfb2", 20.0f, -25.0f, 20.0f,
                              -50.0f));
      items.add(new Component(450.0f, 75.0f, SchematicElement.RESISTOR_VERTICAL, "Rt", 20.0f, -25.0f, 20.0f,
                              -50.0f));
      items.add(new Component(50.0f, 275.0f, SchematicElement.CAPACITOR_VERTICAL, "Cin", -40.0f, 0.0f, 10.0f,
                              0.0f, new Component.ComponentLabel[] {
                                    new Component.ComponentLabel(TheApp.getStringById(R.string.ICVoltRating), 10.0f, -40.0f),
                                    new Component.ComponentLabel(TheApp.getStringById(R.string.ICRippleCurrent), 10.0f, -60.0f) }));
      // The two Cdc symbols share the name "Cdc" and therefore one value.
      items.add(new Component(400.0f, 300.0f, SchematicElement.CAPACITOR, "Cdc", -10.0f, 30.0f,
                              -10.0f, -45.0f, new Component.ComponentLabel[] {
                                    new Component.ComponentLabel(TheApp.getStringById(R.string.ICVoltRating), -10.0f, -70.0f),
                                    new Component.ComponentLabel(TheApp.getStringById(R.string.ICRippleCurrent), -10.0f, -90.0f) }));
      items.add(new Component(400.0f, 500.0f, SchematicElement.CAPACITOR, "Cdc", -10.0f, 30.0f,
                              -10.0f, -45.0f, new Component.ComponentLabel[] {
                                    new Component.ComponentLabel(TheApp.getStringById(R.string.ICVoltRating), -10.0f, -70.0f),
                                    new Component.ComponentLabel(TheApp.getStringById(R.string.ICRippleCurrent), -10.0f, -90.0f) }));
      items.add(new Component(650.0f, 275.0f, SchematicElement.CAPACITOR_VERTICAL, "Cout", 10.0f, 0.0f, 10.0f,
                              -40.0f, new Component.ComponentLabel[] {
                                    new Component.ComponentLabel(TheApp.getStringById(R.string.ICVoltRating), 25.0f, -20.0f),
                                    new Component.ComponentLabel(TheApp.getStringById(R.string.ICEsr), 10.0f, -60.0f),
                                    new Component.ComponentLabel(TheApp.getStringById(R.string.ICRippleCurrent), 10.0f, -100.0f) }));
      items.add(new Component(650.0f, 475.0f, SchematicElement.CAPACITOR_VERTICAL, "Cout", 10.0f, 0.0f, 10.0f,
                              -40.0f, new Component.ComponentLabel[] {
                                    new Component.ComponentLabel(TheApp.getStringById(R.string.ICVoltRating), 25.0f, -20.0f),
                                    new Component.ComponentLabel(TheApp.getStringById(R.string.ICEsr), 10.0f, -60.0f),
                                    new Component.ComponentLabel(TheApp.getStringById(R.string.ICRippleCurrent), 10.0f, -100.0f) }));
      // L1 and L2 both use the full inductor symbol. L2 sits on the lower branch at (525, 500).
      items.add(new Component(250.0f, 300.0f, SchematicElement.INDUCTOR, "L1", 0.0f, 30.0f,
                              30.0f, 30.0f));
      items.add(new Component(525.0f, 500.0f, SchematicElement.INDUCTOR, "L2", 0.0f, 30.0f,
                              30.0f, 30.0f));
      // L3 has no field of its own. findNode and getPrimaryItems report l2Inductance for it, and
      // getPrimaryItems lists it only in Uncoupled mode.
      items.add(new Component(500.0f, 275.0f, SchematicElement.INDUCTOR_VERTICAL, "L3", -30.0f, -200.0f,
                              0.0f, -200.0f));
      items.add(new Component(500.0f, 475.0f, SchematicElement.DIODE_VERTICAL, "D1", 20.0f, -20.0f,
                              10.0f, -60.0f, new Component.ComponentLabel[] {
                                    new Component.ComponentLabel(TheApp.getStringById(R.string.ICVfrw), 20.0f, -40.0f) }));
      // D2 passes an extra integer, 2, before its labels, which D1 does not.
      items.add(new Component(550.0f, 300.0f, SchematicElement.DIODE, "D2", 0.0f, -40.0f, 10.0f,
                              45.0f, 2, new Component.ComponentLabel[] {
                                    new Component.ComponentLabel(TheApp.getStringById(R.string.ICVfrw), 0.0f, 25.0f) }));
      items.add(new Component(50.0f, 225.0f, SchematicElement.TERMINAL));
      items.add(new Component(300.0f, 0.0f, SchematicElement.TERMINAL));
      items.add(new Component(500.0f, 150.0f, SchematicElement.TERMINAL));
      items.add(new Component(500.0f, 425.0f, SchematicElement.TERMINAL));
      items.add(new Component(650.0f, 225.0f, SchematicElement.TERMINAL));
      items.add(new Component(650.0f, 425.0f, SchematicElement.TERMINAL));
      items.add(new Polyline(new float[] { 0.0f, 225.0f, 225.0f }, new float[] { 300.0f, 300.0f,
                                                                                 250.0f }));
      items.add(new Polyline(new float[] { 600.0f, 600.0f, 750.0f }, new float[] { 200.0f, 300.0f,
                                                                                  300.0f }));
      items.add(new Polyline(new float[] { 650.0f, 750.0f }, new float[] { 500.0f, 500.0f }));
      items.add(new Polyline(new float[] { 450.0f, 525.0f }, new float[] { 300.0f, 300.0f }));
      items.add(new Polyline(new float[] { 450.0f, 500.0f }, new float[] { 500.0f, 500.0f }));
      items.add(new Polyline(new float[] { 150.0f, 150.0f }, new float[] { 200.0f, 300.0f }));
      // The vertical wire at x = 375 joins both Cdc symbols to the node after L1.
      items.add(new Polyline(new float[] { 375.0f, 375.0f }, new float[] { 250.0f, 500.0f }));
      items.add(new Polyline(new float[] { 450.0f, 475.0f, 475.0f, 600.0f }, new float[] {
            150.0f, 150.0f, 100.0f, 100.0f }));
      items.add(new Polyline(new float[] { 150.0f, 600.0f }, new float[] { 0.0f, 0.0f }));
      items.add(new Junction(50.0f, 300.0f));
      items.add(new Junction(150.0f, 300.0f));
      items.add(new Junction(150.0f, 100.0f));
      items.add(new Junction(225.0f, 300.0f));
      items.add(new Junction(375.0f, 300.0f));
      items.add(new Junction(500.0f, 300.0f));
      items.add(new Junction(500.0f, 500.0f));
      items.add(new Junction(600.0f, 300.0f));
      items.add(new Junction(650.0f, 300.0f));
      items.add(new Junction(650.0f, 500.0f));
      items.add(new Junction(600.0f, 100.0f));
      items.add(new Junction(300.0f, 0.0f));
      items.add(new Junction(450.0f, 0.0f));

      // The same label keys as the other layouts, moved to fit this drawing.
      items.add(new TextLabel("Vi", 10.0f, 310.0f));
      items.add(new TextLabel("Vo", 650.0f, 330.0f));
      items.add(new TextLabel("Io", 650.0f, 310.0f));
      items.add(new TextLabel("NVo", 650.0f, 530.0f));
      items.add(new TextLabel("Io", 650.0f, 510.0f));
      items.add(new TextLabel("Ien", 130.0f, 100.0f, 9));
      items.add(new TextLabel("Ifb", 620.0f, 100.0f, 8));
      items.add(new TextLabel("Ven", 100.0f, -75.0f));
      items.add(new TextLabel("Fsw", 350.0f, -75.0f));
      items.add(new TextLabel("L", 100.0f, -100.0f));
      items.add(new TextLabel("Ip", 100.0f, -125.0f));
      items.add(new TextLabel("Ir", 350.0f, -125.0f));
      items.add(new TextLabel("Vu", 750.0f, -25.0f, 1));
      return items;
   }

   /**
    * Adds a 1.3 margin to feedbackSlope. With feedbackSlope = 0.6 A the value before rounding is
    * 0.78 A.
    */
   private double getAverageCurrent() {
      return UnitFormatter.ceilSignificant(this.feedbackSlope * 1.3d, 2);
   }

   /**
    * 65 % of the IC switch limit. For iSwitch = 2 A this is 1.3 A.
    */
   private double getPeakDiodeCurrent() {
      return this.params.iSwitch * 0.65d;
   }

   /**
    * The diode reverse rating is the output voltage rating: 1.2·(switchVoltage + tuneVout +
    * diodeDrop), passed through ceilSignificant.
    */
   private double getReverseVoltage() {
      return getOutputVoltageRating();
   }

   // Duty cycle at the given input voltage.
   private double dutyCycle(double d) {
      // D = (Vo + Vd) / (Vin − Vsw + Vo + Vd), with Vsw the switch drop. With Vo = 5, Vd = 0.5,
      // Vin = 8 and Vsw = 0.42 this gives 5.5 / 13.08 ≈ 0.42. The result depends on params, so
      // params must be set by calculate before any call.
      double e = this.tuneVout + this.diodeDrop;
      // Vo + Vd appears in both the numerator and the denominator, so D falls as the input rises.
      // At Vin = 10, with the same values as above, D = 5.5/15.08 ≈ 0.36.
      return e / (d - this.params.switchLoss + e);
   }

   /**
    * Returns 1/(2π·√(Cdc·Leff)), where Leff depends on the layout. getRippleLimit uses it as a
    * ceiling on its frequency limit.
    */
   private double getRhpzFrequency() {
      double e;
      switch (this.couplingMode) {
      // Uncoupled: L1 + L2. CoupledL2: L1 + 2·L2.
      case Uncoupled:
         e = this.l1Inductance + this.l2Inductance;
         break;
      case CoupledL2:
         e = this.l1Inductance + this.l2Inductance + this.l2Inductance;
         break;
      // Coupled: √(x·x) is |x|, so for positive inductances the branch reduces to max(2·L1·(1−k),
      // 2·L2·(1−k)). With L1 = 10 µH and k = 0.99: 20 µH − 19.8 µH = 0.2 µH.
      default:
         e = this.l1Inductance;
         double f = e + e;
         e = couplingCoefficient * 2.0d * Math.sqrt(e * e);
         double g = this.l2Inductance;
         double h = g + g - couplingCoefficient * 2.0d * Math.sqrt(g * g);
         e = Math.max(f - e, h);
         break;
      }
      // With Cdc = 10 µF and Leff = 0.2 µH: √(2e-12) ≈ 1.414e-6, times 2π ≈ 8.89e-6, which gives
      // about 112.5 kHz. At the initial -1 inductances, Leff = -3.98 µH in Coupled mode, so the
      // result is Double.MAX_VALUE.
      return e > 0.0d ?
             1.0d / (Math.sqrt(this.cdcCapacitance * e) * 6.283185307179586d) : Double.MAX_VALUE;
   }

   /**
    * 20 % above getMinVinRequired. With 10 + 5 + 0.5 = 15.5 V this gives 18.6 V before rounding.
    */
   private double getOutputVoltageRating() {
      return UnitFormatter.ceilSignificant(getMinVinRequired() * 1.2d, 2);
   }

   /**
    * In Coupled mode the L1 and L2 ranges are both halved from equal starting values, so one range
    * describes both. The other modes show the L1 and L2 ranges separately.
    */
   private String describeInductors() {
      return this.couplingMode == CouplingMode.Coupled
             ? TheApp.formatString(R.string.PwrConvSchL2,
                                   UnitFormatter.formatHenrys(this.l1Min),
                                   UnitFormatter.formatHenrys(this.l1Max))
             :
             TheApp.formatString(R.string.PwrConvSchL4,
                                   UnitFormatter.formatHenrys(this.l1Min),
                                   UnitFormatter.formatHenrys(this.l1Max),
                                   UnitFormatter.formatHenrys(this.l2Min),
                                   UnitFormatter.formatHenrys(this.l2Max));
   }

   /**
    * Result is shown as a frequency in getSecondaryItems and feeds getRippleLimit from
    * computeTable. Uncoupled and CoupledL2 use L1 alone with no mutual term. Coupled uses the
    * larger winding and k times the larger |L|.
    */
   private double getMinRhpzResistance() {
      double m;
      double l;
      switch (this.couplingMode) {
      case Uncoupled:
      case CoupledL2:
         m = this.l1Inductance;
         l = 0.0d;
         break;
      default:
         l = Math.max(couplingCoefficient * Math.sqrt(this.l1Inductance * this.l1Inductance),
                      couplingCoefficient * Math.sqrt(this.l2Inductance * this.l2Inductance));
         m = Math.max(this.l1Inductance, this.l2Inductance);
         break;
      }
      double d = this.targetVout;
      // Evaluated at targetVout, which gives the same duty cycle that computeTable calls dMax.
      double e = dutyCycle(d);
      double f = e - 1.0d;
      e *= m;
      // f = D − 1 is negative. With l = 0 the factor (l·f − D·m) becomes −D·L1, so the sign
      // cancels to (1−D)/(D·L1). For D = 0.42 and L1 = 10 µH that part is 0.58/4.2e-6 ≈ 1.38e5
      // before the remaining factors.
      return f * d * d / (effectiveVin() * 12.566370614359172d * (l * f - e) *
                          (d - f * dampingFactor()));
   }

   /**
    * Like the Cdc ripple current, but scaled by √(tuneVout/targetVout) alone.
    */
   private double getCoutRippleCurrent() {
      return UnitFormatter.ceilSignificant(1.3d * this.feedbackSlope *
            Math.sqrt(this.tuneVout / this.targetVout),
            2);
   }

   /**
    * The same reactance formula as getCinEsr, with tuneVoutHigh as the capacitance.
    */
   private double getCoutEsr() {
      return 1.0d / (this.inductorDcr * 6.283185307179586d * this.tuneVoutHigh);
   }

   /**
    * Before computeTable, switchVoltage is 0, so this is only tuneVout + diodeDrop.
    */
   private double getMinVinRequired() {
      return this.switchVoltage + this.tuneVout + this.diodeDrop;
   }

   /**
    * Maps a schematic name to its current values. It returns null for any name it does not list,
    * including "Vi", "Vo" and the other summary labels.
    */
   @Override
   public final ComponentValue findNode(String s, boolean flag) {
      switch (s) {
      case "Cin":
         return new ComponentValue(this, s, 4,
                                   this.gainScale, this.rFromTuning);
      case "Cout":
         return new ComponentValue(this, s, 4,
                                   this.rEsrCap, this.tuneVoutHigh);
      case "L1":
         return new ComponentValue(this, s, 7, this.l1Inductance, this.l1Inductance);
      case "L2":
      // L2 and L3 report the same l2Inductance, because only the Uncoupled drawing has an L3.
      case "L3":
         return new ComponentValue(this, s, 7, this.l2Inductance, this.l2Inductance);
      case "Cdc":
         return new ComponentValue(this, s, 4, this.cdcMin, this.cdcCapacitance);
      case "U1":
         return new ComponentValue(this, s, 47, this.params.partNumber, this.icNotes);
      case "Ren1":
         return new ComponentValue(this, s, 1, this.rOffset, this.dutyCurrent);
      case "Ren2":
         return new ComponentValue(this, s, 1, this.rLoadSetting, this.loadRes);
      case "Rfb1":
         return new ComponentValue(this, s, 1,
                                   this.rsMax, this.tuneVoutLow);
      case "Rfb2":
         return new ComponentValue(this, s, 1,
                                   this.exponentV, this.tuneVoutTarget);
      case "Rt":
         return new ComponentValue(this, s, 1, this.rOut, this.rSpan);
      case "D1":
      // Both diodes report diodeDrop for both values.
      case "D2":
         return new ComponentValue(this, s, -11, this.diodeDrop, this.diodeDrop);
      case "K":
         return new ComponentValue(this, s, -39,
                                   this.couplingCoefficient, this.couplingCoefficient);
      case "Vu":
      // "Vu" and "Zc" both return loadResistance under the localized PwrLblFc caption.
      case "Zc":
         return new ComponentValue(this, s, TheApp.getStringById(R.string.PwrLblFc), -18,
                                   this.loadResistance, this.loadResistance);
      default:
         return null;
      }
   }

   /**
    * Builds the full list of part values and label texts, in a fixed order. It reads only fields
    * that computeTable and computeResponse have set.
    */
   @Override
   public final ArrayList getPrimaryItems(boolean flag) {
      ArrayList items = new ArrayList();
      // The Cin voltage rating is 1.2·outputCurrent, the same value that computeTable copies into
      // switchVoltage. For 10 this gives 12.
      items.add(new ComponentValue(this, "Cin", 5, this.gainScale, this.rFromTuning)
              .addRow(TheApp.getStringById(R.string.ICVoltRating),
                        UnitFormatter.formatVolts(UnitFormatter.ceilSignificant(this.outputCurrent * 1.2d, 2)))
              .addRow(TheApp.getStringById(R.string.ICRippleCurrent),
                        UnitFormatter.formatAmps(getCinRippleCurrent()))
              .addRow(TheApp.getStringById(R.string.ICEsr),
                        UnitFormatter.formatResistance(getCinEsr())));
      // The Cout rating is 1.2·tuneVout, with the ripple current and reactance from the Cout
      // helpers.
      items.add(new ComponentValue(this, "Cout", 5,
                                   this.rEsrCap, this.tuneVoutHigh).addRow(TheApp.getStringById(R.string.ICVoltRating), UnitFormatter.formatVolts(
                                         UnitFormatter.ceilSignificant(
                                               this.tuneVout * 1.2d, 2)))
              .addRow(TheApp.getStringById(R.string.ICRippleCurrent),
                        UnitFormatter.formatAmps(getCoutRippleCurrent()))
              .addRow(TheApp.getStringById(R.string.ICEsr),
                        UnitFormatter.formatResistance(getCoutEsr())));
      items.add(new ComponentValue(this, "Cdc", 5, this.cdcMin, this.cdcCapacitance)
              .addRow(TheApp.getStringById(R.string.ICVoltRating),
                        UnitFormatter.formatVolts(getCdcVoltageRating()))
              .addRow(TheApp.getStringById(R.string.ICRippleCurrent),
                        UnitFormatter.formatAmps(getCdcRippleCurrent())));
      // L1 and L2 both list feedbackOffset, the peak current from computeTable, as their maximum
      // current.
      items.add(new ComponentValue(this, "L1", 7, this.l1Inductance, this.l1Inductance)
              .addRow(TheApp.getStringById(R.string.ICImax),
                        UnitFormatter.formatAmps(this.feedbackOffset)));
      items.add(new ComponentValue(this, "L2", 7, this.l2Inductance, this.l2Inductance)
              .addRow(TheApp.getStringById(R.string.ICImax),
                        UnitFormatter.formatAmps(this.feedbackOffset)));
      ComponentValue v;
      // K appears only in Coupled mode and L3 only in Uncoupled. CoupledL2 adds neither.
      switch (this.couplingMode) {
      case Coupled:
         v = new ComponentValue(this, "K", -49,
                                TheApp.formatString(R.string.PwrConvSchInCoupling1,
                                                      UnitFormatter.formatNumber(
                                                            this.couplingCoefficient)));
         items.add(v);
         break;
      case Uncoupled:
         v = new ComponentValue(this, "L3", 7, this.l2Inductance, this.l2Inductance)
                 .addRow(TheApp.getStringById(R.string.ICImax),
                           UnitFormatter.formatAmps(this.feedbackOffset));
         items.add(v);
         break;
      default:
         break;
      }

      items.add(new ComponentValue(this, "Ren1", 1, this.rOffset, this.dutyCurrent));
      items.add(new ComponentValue(this, "Ren2", 1, this.rLoadSetting, this.loadRes));
      items.add(new ComponentValue(this, "Rfb1", 1, this.rsMax, this.tuneVoutLow));
      items.add(new ComponentValue(this, "Rfb2", 1, this.exponentV, this.tuneVoutTarget));
      items.add(new ComponentValue(this, "Rt", 1, this.rOut, this.rSpan));
      // One rating string, "Vrev/Iavg", serves both diodes.
      String diodeRating = UnitFormatter.formatVolts(getReverseVoltage())
                           + "/" + UnitFormatter.formatAmps(getAverageCurrent());
      // The initial capacity of 3 only sizes the list; it grows to hold all four rows. D1 and D2
      // receive this same list object.
      ArrayList diodeNotes = new ArrayList(3);
      diodeNotes.add(new String[] { TheApp.getStringById(R.string.ICVfrw),
                                    UnitFormatter.formatVolts(this.diodeDrop) });
      diodeNotes.add(new String[] { TheApp.getStringById(R.string.ICVrev),
                                    UnitFormatter.formatVolts(getReverseVoltage()) });
      diodeNotes.add(new String[] { TheApp.getStringById(R.string.ICIavg),
                                    UnitFormatter.formatAmps(getAverageCurrent()) });
      diodeNotes.add(new String[] { TheApp.getStringById(R.string.ICIpeak),
                                    UnitFormatter.formatAmps(getPeakDiodeCurrent()) });
      items.add(new ComponentValue(this, "D1", 43, diodeRating, diodeNotes));
      items.add(new ComponentValue(this, "D2", 43, diodeRating, diodeNotes));
      items.add(new ComponentValue(this, "U1", 47, this.params.partNumber, this.icNotes));
      // Shows the range from targetVout to outputCurrent, which are the two values dutyCycle is
      // evaluated at.
      v = new ComponentValue(this, "Vi", -49,
                             UnitFormatter.formatVolts(this.targetVout) + "…"
                             + UnitFormatter.formatVolts(this.outputCurrent));
      items.add(v);
      v = new ComponentValue(this, "Vo", -49,
                             UnitFormatter.formatSignedVolts(vinAtLoad()));
      items.add(v);
      v = new ComponentValue(this, "Ien", -49,
                             UnitFormatter.formatAmps(inputCurrentRatio()));
      items.add(v);
      v = new ComponentValue(this, "Ifb", -49,
                             UnitFormatter.formatAmps(tolerance()));
      items.add(v);
      // Shows the same magnitude as Vo with the sign flipped.
      v = new ComponentValue(this, "NVo", -49,
                             UnitFormatter.formatSignedVolts(-vinAtLoad()));
      items.add(v);
      v = new ComponentValue(this, "Ven", -49,
                             TheApp.formatString(R.string.PwrConvSchVen2,
                                                   UnitFormatter.formatVolts(scaledRatioB()),
                                                   UnitFormatter.formatVolts(scaledSpanRatio())));
      items.add(v);
      v = new ComponentValue(this, "Fsw", -49,
                             TheApp.formatString(R.string.PwrConvSchF1,
                                                   UnitFormatter.formatHertz(this.inductorDcr)));
      items.add(v);
      v = new ComponentValue(this, "L", -49,
                             describeInductors());
      items.add(v);
      // Kept in a local so that the Io label and the Vu calculation use the same value.
      double iout = effectiveVin();
      v = new ComponentValue(this, "Io", -49,
                             UnitFormatter.formatAmps(iout));
      items.add(v);
      v = new ComponentValue(this, "Ip", -49,
                             TheApp.formatString(R.string.PwrConvSchLcurr1,
                                                   UnitFormatter.formatAmps(this.feedbackOffset)));
      items.add(v);
      v = new ComponentValue(this, "Ir", -49,
                             TheApp.formatString(R.string.PwrConvSchIripple1,
                                                   UnitFormatter.formatAmps(this.capEsr)));
      items.add(v);
      // loadResistance holds the getRippleLimit result, so it is formatted as a frequency.
      double ohms = this.loadResistance;
      String freqString = UnitFormatter.formatHertz(ohms);
      v = new ComponentValue(this, "Vu", -49,
                             TheApp.formatString(R.string.PwrConvSchVu3,
                                                   UnitFormatter.formatVolts(
                                                         capacitorRmsCurrent(ohms, iout,
                                                                             this.tuneVoutHigh, getCoutEsr())),
                                                   UnitFormatter.formatAmps(iout),
                                                   freqString));
      items.add(v);
      return items;
   }

   /**
    * Fixed six rows of ones with lengths 1, 1, 2, 2, 1, 2. Nothing in it depends on the calculated
    * values.
    */
   @Override
   public final float[][] getCurve() {
      return new float[][] { { 1.0f }, { 1.0f }, { 1.0f, 1.0f}, { 1.0f, 1.0f}, { 1.0f}, { 1.0f, 1.0f }};
   }

   /**
    * Builds the notes shown below the parts. Optional rows appear only when their condition holds:
    * the switch-voltage caution, the coupling row, the minimum load and the self-heating estimate.
    */
   @Override
   public final ArrayList getSecondaryItems(boolean flag) {
      ArrayList items = new ArrayList();

      // Not enough switch voltage margin?
      double minVin = getMinVinRequired();
      // Warns unless the IC switch rating exceeds 1.2 times the minimum required voltage. With
      // 15.5 V required the threshold is 18.6 V, so vSwitch = 20 V passes and 18 V warns.
      if (this.params.vSwitch <= minVin * 1.2d) {
         String title = TheApp.getStringById(R.string.PwrConvCaution);
         String msg = TheApp.formatString(R.string.PwrConvMsgSwitchVoltTooLow3,
                                                UnitFormatter.formatVolts(this.params.vSwitch),
                                                UnitFormatter.formatVolts(this.switchVoltage),
                                                UnitFormatter.formatVolts(this.params.vSwitch - minVin));
         items.add(new InfoRow(title, msg));
      }

      String label = TheApp.getStringById(R.string.PwrConvMode);
      String mode = TheApp.getStringById(R.string.PwrConvCCM);
      InfoRow v1 = new InfoRow(label, mode);
      items.add(v1);
      double d = this.params.efficiency;
      // The !(d > 0) form also replaces NaN, as well as zero or negative values, with 0.8.
      if (!(d > 0.0d)) {
         d = 0.8d;
      }

      label = TheApp.getStringById(R.string.PwrConvEfficiency);
      String freqString = UnitFormatter.formatPercent(d * 100.0d);
      v1 = new InfoRow(label, freqString);
      items.add(v1);
      // Coupled shows k, CoupledL2 shows a fixed "1", and Uncoupled adds no row.
      switch (this.couplingMode) {
      case Coupled:
         label = TheApp.getStringById(R.string.PwrConvLcoupl);
         freqString = UnitFormatter.formatNumber(this.couplingCoefficient);
         v1 = new InfoRow(label, freqString);
         items.add(v1);
         break;
      case CoupledL2:
         label = TheApp.getStringById(R.string.PwrConvLcoupl);
         freqString = "1";
         v1 = new InfoRow(label, freqString);
         items.add(v1);
         break;
      case Uncoupled:
         break;
      }

      label = TheApp.getStringById(R.string.PwrConvFsw);
      freqString = UnitFormatter.formatHertz(this.inductorDcr);
      v1 = new InfoRow(label, freqString);
      items.add(v1);
      label = TheApp.getStringById(R.string.PwrConvDuty);
      // Lists the duty cycle at outputCurrent first, then at targetVout.
      freqString = TheApp.formatString(R.string.PwrConvDutyParam2,
                                             UnitFormatter.formatNumber(dutyCycle(
                                                   this.outputCurrent)),
                                             UnitFormatter.formatNumber(dutyCycle(
                                                   this.targetVout)));
      v1 = new InfoRow(label, freqString);
      items.add(v1);
      // Deviation from tuneVout in percent. With vo = 5.05 and tuneVout = 5 this is 1 %.
      double vo = vinAtLoad();
      label = TheApp.getStringById(R.string.PwrVout);
      freqString = UnitFormatter.formatVolts(vo);
      freqString = TheApp.formatString(R.string.SchVal2,
                                             freqString, // Vo
                                             UnitFormatter.formatPercent(
                                                   (vo - this.tuneVout) / this.tuneVout * 100.0d));
      v1 = new InfoRow(label, freqString);
      items.add(v1);
      double iout = effectiveVin();
      label = TheApp.getStringById(R.string.PwrIout);
      freqString = UnitFormatter.formatAmps(iout);
      v1 = new InfoRow(label, freqString);
      items.add(v1);
      // Shown only after computeTable has set a positive slopeNegative. The current is tuneVout
      // divided by that resistance.
      if (this.slopeNegative > 0.0d) {
         label = TheApp.getStringById(R.string.PwrConvMinLoad);
         freqString = UnitFormatter.formatResistance(this.slopeNegative)
                      + " / " + UnitFormatter.formatAmps(this.tuneVout / this.slopeNegative);
         v1 = new InfoRow(label, freqString);
         items.add(v1);
      }

      label = TheApp.getStringById(R.string.PwrConvILpeak);
      freqString = UnitFormatter.formatAmps(this.feedbackOffset);
      v1 = new InfoRow(label, freqString);
      items.add(v1);
      label = TheApp.getStringById(R.string.PwrConvILrating);
      // The inductor current rating is 30 % above the peak. A 2 A peak gives 2.6 A.
      freqString = UnitFormatter.formatAmps(this.feedbackOffset * 1.3d);
      v1 = new InfoRow(label, freqString);
      items.add(v1);
      label = TheApp.getStringById(R.string.PwrConvIripple);
      freqString = UnitFormatter.formatAmps(this.capEsr);
      v1 = new InfoRow(label, freqString);
      items.add(v1);
      label = TheApp.getStringById(R.string.PwrConvMinRHPZ);
      freqString = UnitFormatter.formatHertz(getMinRhpzResistance());
      v1 = new InfoRow(label, freqString);
      items.add(v1);
      // Shown only when the IC lists a positive thermal resistance.
      double temperature = this.params.thermalR;
      if (temperature > 0.0d) {
         // d here still holds the efficiency, not a duty cycle, and the result is never below 5.
         // With thermalR = 40, iout = 0.5, tuneVout = 5 and d = 0.8: 1.25 − 0.5 − 0.0375 = 0.7125,
         // times 40 gives 28.5.
         double selfHeating = Math.max(5.0d,
                                       temperature * (iout * 2.0d * this.tuneVout * (1.0d - d) / d
                                       - this.diodeDrop * 2.0d * iout
                                       - iout * this.tuneVout * (1.0d - d) / d * 0.06d));
         label = TheApp.getStringById(R.string.PwrConvSelfHeating);
         freqString = UnitFormatter.formatCelsius(selfHeating);
         v1 = new InfoRow(label, freqString);
         items.add(v1);
      }

      return items;
   }

   /**
    * Builds a new list on each call from the current couplingMode.
    */
   @Override
   public final ArrayList getDisplayItems(boolean flag) {
      switch (this.couplingMode) {
      case Uncoupled:
         return buildUncoupledSchematic();
      case CoupledL2:
         return buildCoupledL2Schematic();
      case Coupled:
      // Any mode other than the two above gets the Coupled drawing.
      default:
         return buildCoupledSchematic();
      }
   }

   @Override
   public final void computeTable(double[] resistors, double[] capacitors, double[] inductors) {
      // With targetVout = 8 and outputCurrent = 10, the formula in dutyCycle gives about 0.42 for
      // dMax and 0.36 for dMin.
      double dMax = dutyCycle(this.targetVout);
      double dMin = dutyCycle(this.outputCurrent);
      // The part runs at the frequency its rounded Rt sets.
      updateOutputRes(resistors);
      // inductorDcr holds the switching frequency from here on. Every inductor, capacitor and
      // ripple formula below reads it as f.
      this.inductorDcr = solveRtop(this.rSpan);
      double f = this.inductorDcr;
      // Cdc sits at the highest input; getMinVinRequired adds Vo + Vd for the switch.
      this.switchVoltage = this.outputCurrent;
      // Output current per rail at Vinmin and Vinmax: the switch carries the input and both rail
      // currents, 2·Io / (1 − D), at its limit less half the ripple.
      double iLim = this.params.iSwitch;
      // With iLim = 2 A, efficiencyGuess = 0.33 and dMax = 0.42: 2·0.835·0.58/2 ≈ 0.48.
      // feedbackSlope uses dMin instead of dMax.
      this.vinNominal = iLim * (1.0d - this.efficiencyGuess / 2.0d) * (1.0d - dMax) / 2.0d;
      this.feedbackSlope = iLim * (1.0d - this.efficiencyGuess / 2.0d) * (1.0d - dMin) / 2.0d;
      double iout = effectiveVin();
      // Adding the two rail currents through 1 − dMax: with iout = 1 A and dMax = 0.42 this gives
      // about 3.45 A.
      double iSum = 2.0d * iout / (1.0d - dMax);
      // Each inductor sees Vin during the on time: L = Vin·D / (ΔI·f); the range covers the ripple
      // from dImax (smallest L) to dImin (largest L). Coupled windings share the ripple, so each
      // coupled winding needs half the inductance.
      this.l1Min = this.l2Min = this.targetVout * dMax / (iSum * this.efficiencyGuess * f);
      this.l1Max = this.l2Max = this.targetVout * dMax / (iSum * this.rippleLimit * f);
      // L2 is halved in both coupled layouts. L1 is halved only in Coupled, so in CoupledL2 L1
      // keeps the full range.
      if (this.couplingMode != CouplingMode.Uncoupled) {
         this.l2Min /= 2.0d;
         this.l2Max /= 2.0d;
      }
      if (this.couplingMode == CouplingMode.Coupled) {
         this.l1Min /= 2.0d;
         this.l1Max /= 2.0d;
      }
      // The geometric mean lies evenly between the bounds on a ratio scale. For 5.9 µH and 32.5 µH
      // it is about 13.9 µH.
      this.l1Inductance = Math.sqrt(this.l1Min * this.l1Max);
      this.l2Inductance = Math.sqrt(this.l2Min * this.l2Max);
      // Cdc for 5 % ripple of Vin, Cin and Cout for 1 % ripple.
      this.cdcMin = iout * dMax / (0.05d * this.targetVout * f);
      // gainScale and rEsrCap are the Cin and Cout minimums that computeResponse later uses as
      // floors.
      this.gainScale = iSum * this.efficiencyGuess / (8.0d * f * 0.01d * this.targetVout);
      this.rEsrCap = iout * dMax / (0.01d * this.tuneVout * f);
      // The minimum load per rail keeps the converter in continuous conduction.
      this.slopeNegative = 4.0d * this.l1Inductance * f / (1.0d - dMin) / (1.0d - dMin);
      // The stage and tuning resistors are solved after the inductors and capacitors, and before
      // computeResponse rounds them.
      solveStage(resistors);
      solveTuningResistors(resistors);

      // Rounding runs before the ripple is computed, so capEsr and feedbackOffset reflect the
      // stocked L1, not the geometric mean.
      computeResponse(resistors, capacitors, inductors);
      // Ripple of the chosen L1 at Vinmax, ΔI = Vin·D / (L1·f), or Vin·D / (2·L1·f) when L1 is a
      // coupled winding that shares it; the peak adds half of it to the switch current.
      this.capEsr = this.outputCurrent * dMin / ((this.couplingMode == CouplingMode.Coupled ? 2.0d : 1.0d) * this.l1Inductance * f);
      this.feedbackOffset = iSum + this.capEsr / 2.0d;

      // Must run last, because getMinRhpzResistance reads the rounded inductances and
      // getRippleLimit reads the final frequency.
      this.loadResistance = getRippleLimit(getMinRhpzResistance());
   }

   /**
    * Snaps each computed value to the nearest entry of the matching bank. The bank arrays decide
    * which values are available.
    */
   @Override
   public final void computeResponse(double[] resistorBank, double[] capacitorBank, double[] inductorBank) {
      this.rSpan = Solver.roundToSeries(this.rOut, resistorBank);
      this.dutyCurrent = Solver.roundToSeries(this.rOffset, resistorBank);
      this.loadRes = Solver.roundToSeries(this.rLoadSetting, resistorBank);
      this.tuneVoutLow = Solver.roundToSeries(this.rsMax, resistorBank);
      this.tuneVoutTarget = Solver.roundToSeries(this.exponentV, resistorBank);
      // Rounding can leave the computed range, so the result is clamped to at most the max, then
      // to at least the min. If min exceeded max, the min would win because it is applied last.
      this.l1Inductance = Solver.roundToSeries(this.l1Inductance, inductorBank);
      this.l1Inductance = Math.min(this.l1Inductance, this.l1Max);
      this.l1Inductance = Math.max(this.l1Inductance, this.l1Min);
      this.l2Inductance = Solver.roundToSeries(this.l2Inductance, inductorBank);
      this.l2Inductance = Math.min(this.l2Inductance, this.l2Max);
      this.l2Inductance = Math.max(this.l2Inductance, this.l2Min);
      // Each capacitor takes the larger of its current value and its computed minimum before
      // rounding. A value larger than the minimum survives a second pass.
      this.rFromTuning = Solver.roundToSeries(Math.max(this.rFromTuning, this.gainScale), capacitorBank);
      this.tuneVoutHigh = Solver.roundToSeries(Math.max(this.tuneVoutHigh, this.rEsrCap), capacitorBank);
      this.cdcCapacitance = Solver.roundToSeries(Math.max(this.cdcCapacitance, this.cdcMin),
                                                capacitorBank);
   }

   /**
    * Reads only the IC and the layout. It must run before computeTable, since dutyCycle and most
    * helpers read params.
    */
   @Override
   public final void calculate(DataMap dataMap) throws AnalysisException {
      String icSpec = (String) dataMap.getObject("IC");
      // Only the first word of the chosen entry is used to look up the part. No match throws, and
      // the exception names the full entry.
      this.params = RegulatorSpec.findPart("boost_caldatia_sw.txt",
                                             RegulatorSpec.firstWord(icSpec));
      if (this.params == null) {
         throw new AnalysisException(
               TheApp.formatString(R.string.PwrExUnknownIc1, icSpec));
      }

      // params is assigned above because dutyCycle, which is passed here, reads params.switchLoss.
      readIcInputs(dataMap, this::dutyCycle);
      // The cast relies on the "L" entry offering only CouplingMode constants, as the constructor
      // sets up.
      this.couplingMode = (CouplingMode) dataMap.getObject("L");
      parseIcNotes(this.params.specString);
   }

   /**
    * The three inductor layouts offered in the "L" input. Each constant drives different formulas
    * and a different schematic.
    */
   private enum CouplingMode {
      Coupled(R.string.PwrConvInCaldatiaCoupled),
      Uncoupled(R.string.PwrConvInCaldatiaDoubleUncoupled),
      CoupledL2(R.string.PwrConvInCaldatiaCoupledL2);

      private final String label;

      /**
       * The label is resolved once when the enum is first used, so toString returns that stored
       * text rather than looking it up again.
       */
      CouplingMode(int labelId) {
         this.label = TheApp.getStringById(labelId);
      }

      @Override
      public final String toString() {
         return this.label;
      }
   }
}
