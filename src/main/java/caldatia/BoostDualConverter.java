/*
 * Sizes a dual-output converter driven by a boost switch IC, with a positive rail Vo and a
 * negative rail NVo, and draws its schematic. The constructor fills the input map with an IC list
 * taken from two part files and with default voltage, current and frequency entries. calculate()
 * finds the chosen part and reads the inputs. computeTable() then sizes the inductor, capacitors
 * and currents, calls computeResponse() to snap them to the series tables, and last sets the
 * crossover limit from the snapped inductance. findNode(), getPrimaryItems() and
 * getSecondaryItems() report the stored results under the names that buildSchematic() places, so
 * their values are only meaningful after computeTable() has run.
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
import schematic.Component;
import schematic.Junction;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;

import java.util.AbstractMap;
import java.util.ArrayList;

/**
 * Inherited fields take the roles the code here gives them: inductorDcr holds the switching
 * frequency in hertz, targetVout and outputCurrent hold the lowest and highest input voltage (the
 * Vi label prints them as a range), tuneVout holds the output voltage, and capEsr holds the
 * inductor ripple current.
 */
final class BoostDualConverter extends ConverterModel
{
   /**
    * v is passed with the BoostDualConv topology to the ConverterModel constructor; the rest puts
    * one entry per input key into the getContext() map.
    */
   BoostDualConverter(int v) {
      super(ConverterTopology.BoostDualConv, v);
      AbstractMap<String, Message> pm = getContext();

      // Both part lists are joined with the boost_sw.txt parts first, so ics[0], the default
      // choice, is that file's first part, and calculate() searches the files in the same order;
      // if both lists are empty, ics[0] throws ArrayIndexOutOfBoundsException.
      final String[] boost_sw = RegulatorSpec.filterParts("boost_sw.txt", true, false, 0, 0, 0, 0, 0);
      final String[] boost_sepic_sw = RegulatorSpec.filterParts("boost_caldatia_sw.txt", true, false, 0, 0, 0, 0, 0);
      final String[] ics = new String[boost_sw.length+boost_sepic_sw.length];
      System.arraycopy(boost_sw, 0, ics, 0, boost_sw.length);
      System.arraycopy(boost_sepic_sw, 0, ics, boost_sw.length, boost_sepic_sw.length);
      pm.put("IC", new Message(5, R.string.PwrInIC, ics[0], ics));
      pm.put("Vinmin", new Message(3, R.string.PwrInVinMin, "4.5", 0.1, 10000));
      pm.put("Vinmax", new Message(3, R.string.PwrInVinMax, "5.5", 0.1, 10000));
      pm.put("Vout", new Message(3, R.string.PwrInVoutD, "12", 0.1, 10000));
      pm.put("Iout", new Message(3, R.string.PwrInIout, TheApp.getStringById(R.string.WzdInMax), 1e-3, 100));
      pm.put("Fsw", new Message(3, R.string.PwrConvInFswK, TheApp.getStringById(R.string.WzdInAuto), 10, 10000));
      pm.put("dImin", new Message(3, R.string.PwrConvInDImin, "6", 1, 100));
      pm.put("dImax", new Message(3, R.string.PwrConvInDImax, "33", 1, 100));
   }



   /**
    * Fixed forward drop shown for D1 and D2 and used by negativeOutputVoltage(); D3 shows
    * params.vd instead.
    */
   private double diodeForwardVoltage=0.5;
   /**
    * The -1 values mark sizes not yet computed; computeTable() assigns the bounds, the inductance
    * and dcLinkCapacitance, and computeResponse() assigns dcLinkCapacitanceStd and re-clamps
    * inductance between the two bounds.
    */
   private double inductorMinValue=-1;
   private double inductorMaxValue=-1;
   private double dcLinkCapacitance=-1;
   private double inductance=-1;
   private double dcLinkCapacitanceStd=-1;


   // Crossover frequency: the lower of fsw/12 and a sixth of the RHP zero frequency
   private double crossoverFrequencyLimit(double rhpzFrequency) {
      // Example: at 500 kHz, fsw/12 is 41.7 kHz; with a 120 kHz RHP zero the sixth is 20 kHz, so
      // 20 kHz is returned.
      final double fsw = inductorDcr;
      return Math.min(fsw/12, rhpzFrequency/6);
   }

   private double dcLinkRippleCurrent() {
      // RMS estimate from feedbackSlope, the per-rail current at the highest input, rounded up to
      // two significant digits. Example: feedbackSlope 1 A, tuneVout 12, dampingFactor() 0.5,
      // targetVout 4.5 gives sqrt(12.5/4.5)=1.667, times 1.3 is 2.17, so 2.2 A.
      return UnitFormatter.ceilSignificant(feedbackSlope*1.3*Math.sqrt((tuneVout + dampingFactor())/targetVout), 2);
   }

   private double dcLinkRippleVoltage(double capacitance) {
      // Each input-voltage corner gives I*D. The larger product is used, so the ripple covers the
      // worst corner. This uses the switching frequency that sizes Cdc. A zero capacitance gives
      // Infinity, and the -1 sentinel gives a negative ripple.
      return (0.5/(capacitance * inductorDcr))* Math.max(vinNominal*dutyCycleFor(targetVout), feedbackSlope*dutyCycleFor(outputCurrent));
   }

   private double inputCapRippleCurrent() {
      // capEsr holds the peak-to-peak inductor ripple, and a triangle's RMS is Ipp/sqrt(12).
      // Example: 0.6 A gives 0.173 A, times 1.3 is 0.225, rounded up to 0.23 A.
      return UnitFormatter.ceilSignificant(1.3* capEsr/Math.sqrt(12), 2);
   }

   private double inputCapEsr() {
      // Reactance of the snapped Cin (rFromTuning) at the switching frequency, shown as the ESR
      // row. Example: 10 µF at 500 kHz gives 1/31.4 = 0.032 Ω.
      return 1/(inductorDcr*2*Math.PI*rFromTuning);
   }


   /**
    * Component names here must match the keys in findNode(). TextLabel names must match the keys
    * added in getPrimaryItems(). Both Cout symbols share one name, so they show the same value.
    */
   static ArrayList buildSchematic() {
      // A new list is built on each call, and getDisplayItems() returns it.
      final ArrayList c = new ArrayList();

      c.add(new Component(200, 50, SchematicElement.IC, "U1", 50, 160, 150, -100));


      c.add(new Component(150, 175, SchematicElement.RESISTOR_VERTICAL, "Ren1", -70, -25, -20, -50, 1));
      c.add(new Component(150, 75, SchematicElement.RESISTOR_VERTICAL, "Ren2", -70, -25, -20, -50, 1));
      c.add(new Component(575,175,SchematicElement.RESISTOR_VERTICAL,"Rfb1",20,-25,20,-50));
      c.add(new Component(575,75,SchematicElement.RESISTOR_VERTICAL,"Rfb2",20,-25,20,-50));
      c.add(new Component(450,75,SchematicElement.RESISTOR_VERTICAL,"Rt",20,-25,20,-50));


      // A new label array is made for each part that has extra rows; the label texts match row
      // titles that getPrimaryItems() adds for the same part.
      Component.ComponentLabel[] lb = new Component.ComponentLabel[2];
      lb[0] = new Component.ComponentLabel(TheApp.getStringById(R.string.ICVoltRating), 10,-40);
      lb[1] = new Component.ComponentLabel(TheApp.getStringById(R.string.ICRippleCurrent), 10,-60);
      c.add(new Component(50, 275, SchematicElement.CAPACITOR_VERTICAL, "Cin", -40, 0, 10, 0, lb));

      lb = new Component.ComponentLabel[2];
      lb[0] = new Component.ComponentLabel(TheApp.getStringById(R.string.ICVoltRating), -10,-45);
      lb[1] = new Component.ComponentLabel(TheApp.getStringById(R.string.ICRippleCurrent), -10,-65);
      c.add(new Component(400, 500, SchematicElement.POLARIZED_CAPACITOR_HORIZONTAL, "Cdc", -20, 30, 20, 30, lb));

      lb = new Component.ComponentLabel[3];
      lb[0] = new Component.ComponentLabel(TheApp.getStringById(R.string.ICVoltRating), 25,-20);
      lb[1] = new Component.ComponentLabel(TheApp.getStringById(R.string.ICEsr), 10,-40);
      lb[2] = new Component.ComponentLabel(TheApp.getStringById(R.string.ICRippleCurrent), 10,-60);
      c.add(new Component(650, 475, SchematicElement.CAPACITOR_VERTICAL, "Cout", -55, 0, 10, 0, lb));

      lb = new Component.ComponentLabel[3];
      lb[0] = new Component.ComponentLabel(TheApp.getStringById(R.string.ICVoltRating), 25,-20);
      lb[1] = new Component.ComponentLabel(TheApp.getStringById(R.string.ICEsr), 10,-40);
      lb[2] = new Component.ComponentLabel(TheApp.getStringById(R.string.ICRippleCurrent), 10,-60);
      c.add(new Component(650, 275, SchematicElement.CAPACITOR_VERTICAL, "Cout", -55, 0, 10, 0, lb));


      c.add(new Component(250, 300, SchematicElement.INDUCTOR, "L1", 0, 30, 30, 30));


      lb = new Component.ComponentLabel[1];
      lb[0] = new Component.ComponentLabel(TheApp.getStringById(R.string.ICVfrw), 20, -60);
      c.add(new Component(500, 475, SchematicElement.DIODE_VERTICAL, "D1", 20, -20, 20, -40, lb));

      lb = new Component.ComponentLabel[1];
      lb[0] = new Component.ComponentLabel(TheApp.getStringById(R.string.ICVfrw), 40, 10);
      c.add(new Component(525, 500, SchematicElement.DIODE_REVERSED, "D2", 0, 50, -20, 30, lb));

      lb = new Component.ComponentLabel[1];
      lb[0] = new Component.ComponentLabel(TheApp.getStringById(R.string.ICVfrw), 40, 10);
      c.add(new Component(525, 300, SchematicElement.DIODE, "D3", 0, -40, -20, 30, lb));



      c.add(new Component(50, 225, SchematicElement.TERMINAL));
      c.add(new Component(300, 0, SchematicElement.TERMINAL));
      c.add(new Component(500, 425, SchematicElement.TERMINAL));
      c.add(new Component(650, 425, SchematicElement.TERMINAL));
      c.add(new Component(650, 225, SchematicElement.TERMINAL));


      // Polyline takes the x coordinates, then the y coordinates: this wire runs (0,300),
      // (225,300), (225,250) and ends at Junction(225, 300).
      c.add(new Polyline(new float[]{0, 225, 225}, new float[]{300, 300, 250}));
      c.add(new Polyline(new float[]{575, 575, 750}, new float[]{200, 300, 300}));
      c.add(new Polyline(new float[]{575, 750}, new float[]{500, 500}));
      c.add(new Polyline(new float[]{150, 150}, new float[]{200, 300}));
      c.add(new Polyline(new float[]{375, 500}, new float[]{300, 300}));
      c.add(new Polyline(new float[]{375, 375}, new float[]{250, 500}));
      c.add(new Polyline(new float[]{450, 500}, new float[]{500, 500}));
      c.add(new Polyline(new float[]{450, 500, 500, 575}, new float[]{150, 150, 100, 100}));
      c.add(new Polyline(new float[]{150, 575}, new float[]{0, 0}));


      c.add(new Junction(50, 300));
      c.add(new Junction(150, 300));
      c.add(new Junction(150, 100));
      c.add(new Junction(225, 300));
      c.add(new Junction(375, 300));
      c.add(new Junction(500, 500));
      c.add(new Junction(575, 300));
      c.add(new Junction(575, 100));
      c.add(new Junction(650, 300));
      c.add(new Junction(650, 500));
      c.add(new Junction(300, 0));
      c.add(new Junction(450, 0));


      // Each TextLabel name has a ComponentValue of the same name in getPrimaryItems(); Io is
      // placed twice, so both rails show the one effectiveVin() value.
      c.add(new TextLabel("Vi", 10, 310));
      c.add(new TextLabel("Vo", 650, 330));
      c.add(new TextLabel("NVo", 650, 530));
      c.add(new TextLabel("Io", 650, 310));
      c.add(new TextLabel("Io", 650, 510));
      c.add(new TextLabel("Ien", 130, 100, 9));
      c.add(new TextLabel("Ifb", 595, 100, 8));
      c.add(new TextLabel("Ven", 100, -75));
      c.add(new TextLabel("Fsw", 350, -75));
      c.add(new TextLabel("L", 100, -100));
      c.add(new TextLabel("Ip", 100, -125));
      c.add(new TextLabel("Ir", 350, -125));
      c.add(new TextLabel("Zc", 750, -75, 1));
      c.add(new TextLabel("Vu", 750, -100, 1));

      return c;
   }

   private double outputCapRippleCurrent() {
      // Example: feedbackSlope 1 A, tuneVout 12, targetVout 4.5 gives sqrt(7.5/4.5)=1.29, times
      // 1.3 is 1.68, so 1.7 A; a tuneVout below targetVout takes the root of a negative and gives
      // NaN.
      return UnitFormatter.ceilSignificant(feedbackSlope*1.3*Math.sqrt((tuneVout - targetVout)/targetVout), 2);
   }


   private double outputCapEsr() {
      // Reactance of the snapped Cout (tuneVoutHigh) at the switching frequency; it fills Cout's
      // ESR row and feeds the Zc and Vu labels.
      return 1/(inductorDcr*2*Math.PI*tuneVoutHigh);
   }

   private double diodeAverageCurrent() {
      // Example: feedbackSlope 1.0 A gives 1.3 A. The same figure is the average-current row of
      // all three diodes.
      return UnitFormatter.ceilSignificant(feedbackSlope*1.3, 2);
   }

   private double outputVoltagePeak() {
      // Reverse-voltage figure shared by D1, D2 and D3. Example: 12 + 0.5 + 0.045 ripple is
      // 12.545, times 1.2 is 15.05, rounded up to 16 V.
      return UnitFormatter.ceilSignificant((tuneVout + dampingFactor() + dcLinkRippleVoltage(dcLinkCapacitanceStd)) * 1.2, 2);
   }



   // Boost duty cycle at input voltage v, including the diode and switch drops
   private double dutyCycleFor(double v) {
      // Example: tuneVout 12, drop 0.5 and switchLoss 0.3 give 8/12.2 = 0.656 at 4.5 V and 7/12.2
      // = 0.574 at 5.5 V; an input above tuneVout + dampingFactor() gives a negative duty.
      final double input = tuneVout + dampingFactor();
      return (input-v)/(input-params.switchLoss);
   }

   private double dcLinkPeakVoltage() {
      double drop=dampingFactor();

      // The capacitor sees the highest input plus the output and the drop. Example: 5.5 + 12 + 0.5
      // + 0.045 is 18.05, times 1.2 is 21.7, rounded up to 22 V.
      return UnitFormatter.ceilSignificant((outputCurrent + tuneVout + drop + dcLinkRippleVoltage(dcLinkCapacitanceStd)) * 1.2, 2);
   }

   private String schematicVenLabel() {
     return TheApp.formatString(R.string.PwrConvSchVen2, UnitFormatter.formatVolts(scaledRatioB()), UnitFormatter.formatVolts(scaledSpanRatio()));
   }

   private double minRhpzFrequency() {
      // Uses the duty at the lowest input. Example: 4.5 V, D 0.656, 10 µH and 0.5 A give
      // 1.548/6.28e-5 = 24.6 kHz; before computeTable() the -1 inductance makes it negative.
      return targetVout *(1-dutyCycleFor(targetVout))/(inductance *4*Math.PI* effectiveVin());
   }

   private double negativeOutputVoltage() {
      // Example: vinAtLoad() of 12.0 V with a 0.5 V drop gives 0.5 - 0.5 - 12.0 = -12.0 V.
      return diodeForwardVoltage -dampingFactor() - vinAtLoad();
   }


   /**
    * Each call builds a new ComponentValue from stored fields, and names without a case give null.
    * For resistors and capacitors the two values are the computed one and the series-snapped one
    * set in computeResponse().
    */
   @Override public final ComponentValue findNode(String s, boolean calculating) {
      switch (s) {
         default:
            return null;

         case "U1":
            return new ComponentValue(this, s, 47, params.partNumber, icNotes);

         case "L1":
            return new ComponentValue(this, s, 7, inductance, inductance);

         case "D1":
         case "D2":
            // D1 and D2 share one case, so both show the fixed 0.5 V.
            return new ComponentValue(this, s, -11, diodeForwardVoltage, diodeForwardVoltage);

         case "D3":
            return new ComponentValue(this, s, -11, params.vd, params.vd);

         case "Cin":
            return new ComponentValue(this, s, 4, gainScale, rFromTuning);

         case "Cout":
            return new ComponentValue(this, s, 4, rEsrCap, tuneVoutHigh);

         case "Rt":
            return new ComponentValue(this, s, 1, rOut, rSpan);

         case "Ren1":
            return new ComponentValue(this, s, 1, rOffset, dutyCurrent);

         case "Ren2":
            return new ComponentValue(this, s, 1, rLoadSetting, loadRes);

         case "Rfb1":
            return new ComponentValue(this, s, 1, rsMax, tuneVoutLow);

         case "Rfb2":
            return new ComponentValue(this, s, 1, exponentV, tuneVoutTarget);

         case "Zc":
         case "Vu":
            // Zc and Vu both report the crossover frequency that computeTable() stores in
            // loadResistance.
            return new ComponentValue(this, s, TheApp.getStringById(R.string.PwrLblFc), -18, loadResistance, loadResistance);
      }
   }

   @Override public final ArrayList getPrimaryItems(boolean calculating) {
      final ArrayList cvItems = new ArrayList();


      ComponentValue cv;

      cv = new ComponentValue(this, "Cin", 5, gainScale, rFromTuning);
      // Cin is rated for the highest input plus 20 %: 5.5 V gives 6.6 V.
      cv.addRow(TheApp.getStringById(R.string.ICVoltRating),
                UnitFormatter.formatVolts(UnitFormatter.ceilSignificant(outputCurrent*1.2, 2)))
            .addRow(TheApp.getStringById(R.string.ICRippleCurrent),
                UnitFormatter.formatAmps(inputCapRippleCurrent()))
            .addRow(TheApp.getStringById(R.string.ICEsr),
                UnitFormatter.formatResistance(inputCapEsr()));
      cvItems.add(cv);

      cv = new ComponentValue(this, "Cout", 5, rEsrCap, tuneVoutHigh);
      // Example: 12 V times 1.2 is 14.4, rounded up to two significant digits as 15 V.
      cv.addRow(TheApp.getStringById(R.string.ICVoltRating),
                UnitFormatter.formatVolts(UnitFormatter.ceilSignificant(tuneVout*1.2, 2)))
            .addRow(TheApp.getStringById(R.string.ICRippleCurrent),
                UnitFormatter.formatAmps(outputCapRippleCurrent()))
            .addRow(TheApp.getStringById(R.string.ICEsr),
                UnitFormatter.formatResistance(outputCapEsr()));
      cvItems.add(cv);

      // Cdc appears only here, with its computed and snapped values and the DC-link voltage and
      // ripple rows.
      cv = new ComponentValue(this, "Cdc", 5, dcLinkCapacitance, dcLinkCapacitanceStd);
      cv.addRow(TheApp.getStringById(R.string.ICVoltRating),
            UnitFormatter.formatVolts(dcLinkPeakVoltage()))
          .addRow(TheApp.getStringById(R.string.ICRippleCurrent),
              UnitFormatter.formatAmps(dcLinkRippleCurrent()));
      cvItems.add(cv);

      cv = new ComponentValue(this, "L1", 7, inductance, inductance);
      // feedbackOffset is the peak inductor current from computeTable(); it is also the
      // peak-current row of every diode.
      cv.addRow(TheApp.getStringById(R.string.ICImax),
          UnitFormatter.formatAmps(feedbackOffset));
      cvItems.add(cv);

      cv = new ComponentValue(this, "Ren1", 1, rOffset, dutyCurrent);
      cvItems.add(cv);

      cv = new ComponentValue(this, "Ren2", 1, rLoadSetting, loadRes);
      cvItems.add(cv);

      cv = new ComponentValue(this, "Rfb1", 1, rsMax, tuneVoutLow);
      cvItems.add(cv);

      cv = new ComponentValue(this, "Rfb2", 1, exponentV, tuneVoutTarget);
      cvItems.add(cv);

      cv = new ComponentValue(this, "Rt", 1, rOut, rSpan);
      cvItems.add(cv);


      // Computed once and shared by the three diode items, whose main value reads
      // "voltage/current".
      String vrs = UnitFormatter.formatVolts(outputVoltagePeak());
      String is = UnitFormatter.formatAmps(diodeAverageCurrent());

      cv = new ComponentValue(this, "D1", 43, vrs+"/"+is);
      cv.addRow(TheApp.getStringById(R.string.ICVfrw), UnitFormatter.formatVolts(diodeForwardVoltage))
          .addRow(TheApp.getStringById(R.string.ICVrev), vrs)
          .addRow(TheApp.getStringById(R.string.ICIavg), is)
          .addRow(TheApp.getStringById(R.string.ICIpeak), UnitFormatter.formatAmps(feedbackOffset));
      cvItems.add(cv);

      cv = new ComponentValue(this, "D2", 43, vrs+"/"+is);
      cv.addRow(TheApp.getStringById(R.string.ICVfrw), UnitFormatter.formatVolts(diodeForwardVoltage))
          .addRow(TheApp.getStringById(R.string.ICVrev), vrs)
          .addRow(TheApp.getStringById(R.string.ICIavg), is)
          .addRow(TheApp.getStringById(R.string.ICIpeak), UnitFormatter.formatAmps(feedbackOffset));
      cvItems.add(cv);

      cv = new ComponentValue(this, "D3", 43, vrs+"/"+is);
      // D3's forward-voltage row uses dampingFactor(), not diodeForwardVoltage as D1 and D2 do.
      cv.addRow(TheApp.getStringById(R.string.ICVfrw), UnitFormatter.formatVolts(dampingFactor()))
          .addRow(TheApp.getStringById(R.string.ICVrev), vrs)
          .addRow(TheApp.getStringById(R.string.ICIavg), is)
          .addRow(TheApp.getStringById(R.string.ICIpeak), UnitFormatter.formatAmps(feedbackOffset));
      cvItems.add(cv);


      cv = new ComponentValue(this, "U1", 47, params.partNumber, icNotes);
      cvItems.add(cv);


      String s = UnitFormatter.formatVolts(targetVout)+"…"+UnitFormatter.formatVolts(outputCurrent);
      cvItems.add(new ComponentValue(this, "Vi", -49, s));

      s = UnitFormatter.formatSignedVolts(vinAtLoad());
      cvItems.add(new ComponentValue(this, "Vo", -49, s));

      s = UnitFormatter.formatSignedVolts(negativeOutputVoltage());
      cvItems.add(new ComponentValue(this, "NVo", -49, s));

      s = UnitFormatter.formatAmps(inputCurrentRatio());
      cvItems.add(new ComponentValue(this, "Ien", -49, s));

      s = UnitFormatter.formatAmps(tolerance());
      cvItems.add(new ComponentValue(this, "Ifb", -49, s));

      s = schematicVenLabel();
      cvItems.add(new ComponentValue(this, "Ven", -49, s));

      s = TheApp.formatString(R.string.PwrConvSchF1, UnitFormatter.formatHertz(inductorDcr));
      cvItems.add(new ComponentValue(this, "Fsw", -49, s));

      s = TheApp.formatString(R.string.PwrConvSchL2, UnitFormatter.formatHenrys(inductorMinValue), UnitFormatter.formatHenrys(inductorMaxValue));
      cvItems.add(new ComponentValue(this, "L", -49, s));

      // Read once and reused for the Io labels and for the Vu figure below.
      double iTmp = effectiveVin();
      s = UnitFormatter.formatAmps(iTmp);
      cvItems.add(new ComponentValue(this, "Io", -49, s));

      s = TheApp.formatString(R.string.PwrConvSchLcurr1, UnitFormatter.formatAmps(feedbackOffset));
      cvItems.add(new ComponentValue(this, "Ip", -49, s));

      s = TheApp.formatString(R.string.PwrConvSchIripple1, UnitFormatter.formatAmps(capEsr));
      cvItems.add(new ComponentValue(this, "Ir", -49, s));

      // loadResistance holds the crossover frequency set at the end of computeTable().
      double crossover = this.loadResistance;
      String sCrossover = UnitFormatter.formatHertz(crossover);
      double esrForDiagram = outputCapEsr();

      // The Zc text reads "ohms @ frequency" and combines the crossover, the snapped Cout and its
      // reactance from outputCapEsr().
      s = String.format("%s @ %s", UnitFormatter.formatOhms(ConverterModel.impedanceMagnitude(crossover, tuneVoutHigh, esrForDiagram)), sCrossover);
      cvItems.add(new ComponentValue(this, "Zc", -49, s));

      s = TheApp.formatString(R.string.PwrConvSchVu3, UnitFormatter.formatVolts(ConverterModel.capacitorRmsCurrent(crossover, iTmp, tuneVoutHigh, esrForDiagram)), UnitFormatter.formatAmps(iTmp), sCrossover);
      cvItems.add(new ComponentValue(this, "Vu", -49, s));

      return cvItems;
   }

   /**
    * Returns the same fixed table of ones on every call: rows of length 1, 2, 2, 1 and 2,
    * independent of the inputs.
    */
   @Override public final float[][] getCurve() {
      final float[][] data = {{1},
                              {1, 1},
                              {1, 1},
                              {1},
                              {1, 1}};
      return data;
   }

   @Override public final ArrayList getSecondaryItems(boolean calculating) {
      final ArrayList cvItems = new ArrayList();
      InfoRow ir;

      String s = TheApp.getStringById(R.string.PwrConvMode);
      ir = new InfoRow(s, TheApp.getStringById(R.string.PwrConvCCM));
      cvItems.add(ir);

      double eta;

      eta = params.efficiency;
      // The negated test also catches NaN, so a missing, zero, negative or NaN efficiency falls
      // back to 87%.
      if (!(eta > 0.0))
         eta = 0.87;

      s = TheApp.getStringById(R.string.PwrConvEfficiency);
      ir = new InfoRow(s, UnitFormatter.formatPercent(eta * 100));
      cvItems.add(ir);

      s = TheApp.getStringById(R.string.PwrConvFsw);
      ir = new InfoRow(s, UnitFormatter.formatHertz(inductorDcr));
      cvItems.add(ir);


      // dt is the duty at the highest input and dt2 at the lowest, printed in that order; e.g.
      // 0.574 and 0.656 for a 4.5 to 5.5 V input and a 12 V output.
      double dt = dutyCycleFor(outputCurrent);
      double dt2 = dutyCycleFor(targetVout);
      s = TheApp.getStringById(R.string.PwrConvDuty);
      ir = new InfoRow(s, TheApp.formatString(R.string.PwrConvDutyParam2,
                                UnitFormatter.formatNumber(dt),
                                UnitFormatter.formatNumber(dt2)));
      cvItems.add(ir);


      double vOut = vinAtLoad();
      s = TheApp.getStringById(R.string.PwrVout);
      String s2 = UnitFormatter.formatVolts(vOut);
      // Percent deviation of the achieved output from tuneVout: 12.1 V against 12 V gives 0.83 %.
      double tol = (vOut - tuneVout)/tuneVout*100;
      String s3 = UnitFormatter.formatPercent(tol);
      ir = new InfoRow(s, TheApp.formatString(R.string.SchVal2, s2, s3));
      cvItems.add(ir);


      double iTmp = effectiveVin();
      s = TheApp.getStringById(R.string.PwrIout);
      ir = new InfoRow(s, UnitFormatter.formatAmps(iTmp));
      cvItems.add(ir);

      // slopeNegative is the minimum load resistance from computeTable(). Example: 192 Ω at 12 V
      // needs 62.5 mA; a value of 0 or less hides the row.
      if (slopeNegative > 0.0) {
         s = TheApp.getStringById(R.string.PwrConvMinLoad);
         String sResistive = UnitFormatter.formatResistance(slopeNegative);
         double iLoad = tuneVout / slopeNegative;
         String sIout = UnitFormatter.formatAmps(iLoad);
         ir = new InfoRow(s, sResistive+" / "+sIout);
         cvItems.add(ir);
      }


      s = TheApp.getStringById(R.string.PwrConvILpeak);
      ir = new InfoRow(s, UnitFormatter.formatAmps(feedbackOffset));
      cvItems.add(ir);

      s = TheApp.getStringById(R.string.PwrConvILrating);
      // The inductor rating is 30 % above the peak current.
      ir = new InfoRow(s, UnitFormatter.formatAmps(feedbackOffset*1.3));
      cvItems.add(ir);

      s = TheApp.getStringById(R.string.PwrConvIripple);
      ir = new InfoRow(s, UnitFormatter.formatAmps(capEsr));
      cvItems.add(ir);

      s = TheApp.getStringById(R.string.PwrConvMinRHPZ);
      ir = new InfoRow(s, UnitFormatter.formatHertz(minRhpzFrequency()));
      cvItems.add(ir);


      if (params.thermalR > 0.0) {
         // Example: 12 V, 0.5 A and eta 0.87 lose 0.897 W; the diode takes 1.5*0.5*0.344 = 0.258 W
         // and the core 0.018 W, so 0.62 W times a 40 K/W thermalR is 24.8 °C, and a floor of 5 °C
         // holds.
         final double totalLoss = tuneVout * iTmp * (1.0 - eta) / eta;
         final double diodeLoss = (dampingFactor() + 1.0) * iTmp * (1 - dt2);
         double core_loss = 0.02 * totalLoss;
         final double selfHeating = Math.max(5.0, (params.thermalR * (totalLoss - diodeLoss - core_loss)));
         s = TheApp.getStringById(R.string.PwrConvSelfHeating);
         ir = new InfoRow(s, UnitFormatter.formatCelsius(selfHeating));
         cvItems.add(ir);
      }

      return cvItems;
   }

   @Override
   public final ArrayList getDisplayItems(boolean calculating) {
      return buildSchematic();
   }

   /**
    * Assigns params-derived sizes in place, so calculate() must have set params first.
    */
   @Override
   public final void computeTable(double[] zR, double[] yC,double[] xS) {
      // These design values must be assigned before computeResponse(), which reads them.
      solveStage(zR);
      solveTuningResistors(zR);
      updateOutputRes(zR);
      // The frequency follows the snapped Rt.
      inductorDcr = solveRtop(rSpan);
      final double f = inductorDcr;
      final double eff = params.efficiency > 0 ? params.efficiency : 0.87;
      // dLow is the duty at the lowest input and dHigh at the highest.
      final double dLow = dutyCycleFor(targetVout), dHigh = dutyCycleFor(outputCurrent);
      // The ripple reference is the switch limit, or the input current that twice the Iout entry
      // (both rails) needs at the lowest input when that is lower.
      final double iRef = vinOverride > 0 ? Math.min(params.iSwitch, 2*vinOverride/(eff*(1-dLow))) : params.iSwitch;
      // On-time volt-seconds (Vin - loss)*D/f per unit inductance at both input ends.
      final double vsLow = (targetVout - params.switchLoss)*dLow/f;
      final double vsHigh = (outputCurrent - params.switchLoss)*dHigh/f;
      // The larger volt-second product over efficiencyGuess*iRef gives the lowest inductance. The
      // smaller product over rippleLimit*iRef gives the highest, which is never allowed below the
      // lowest.
      inductorMinValue = Math.max(vsLow, vsHigh)/(efficiencyGuess*iRef);
      inductorMaxValue = Math.max(inductorMinValue, Math.min(vsLow, vsHigh)/(rippleLimit*iRef));
      // The midpoint is snapped to the xS series, then clamped into the bounds, e.g. a 27.5 µH
      // midpoint becomes the nearest series value within them.
      inductance = Math.max(Math.min(Solver.roundToSeries((inductorMinValue + inductorMaxValue)*0.5, xS), inductorMaxValue), inductorMinValue);
      // Peak-to-peak ripple at the chosen inductance, using the input end with the larger
      // volt-seconds.
      capEsr = Math.max(vsLow, vsHigh)/inductance;
      // Each rail gets half of eff*(Isw - ripple/2)*(1 - D) at each input end.
      vinNominal = eff*(params.iSwitch - vsLow/inductance/2)*(1 - dLow)/2;
      feedbackSlope = eff*(params.iSwitch - vsHigh/inductance/2)*(1 - dHigh)/2;
      // The current limit plus the rise during the off-time delay at the highest input.
      feedbackOffset = params.iSwitch + outputCurrent*params.offTime/inductance;
      // Twice the critical load 2*L*f/(D*(1 - D)^2) of one boost, as each rail carries half.
      slopeNegative = 4*inductance*f/Math.max(dLow*(1 - dLow)*(1 - dLow), dHigh*(1 - dHigh)*(1 - dHigh));
      // Cin takes the inductor ripple at 1 % of the lowest input, Cout holds a rail through the
      // longest on time with 1 % output ripple, and the DC-link capacitor keeps the ripple of
      // dcLinkRippleVoltage at 1 % of the lowest input.
      gainScale = capEsr/(8*f*0.01*targetVout);
      // Example: 0.5 A, dLow 0.656, 500 kHz and 12 V give 0.328/60000 = 5.5 µF.
      rEsrCap = effectiveVin()*dLow/(f*0.01*tuneVout);
      // This inverts dcLinkRippleVoltage(): at exactly dcLinkCapacitance the ripple equals
      // 0.01*targetVout, and the snapped value shifts it slightly.
      dcLinkCapacitance = 0.5*Math.max(vinNominal*dLow, feedbackSlope*dHigh)/(f*0.01*targetVout);

      computeResponse(zR, yC, xS);
      // Must follow computeResponse(), since minRhpzFrequency() reads the snapped and clamped
      // inductance.
      loadResistance=crossoverFrequencyLimit(minRhpzFrequency());
   }


   @Override
   public final void computeResponse(double[] zR, double[] yC,double[] xS) {
      // Resistors are mapped against the zR table, the inductor against xS, capacitors against
      // the yC table.
      rSpan =Solver.roundToSeries(rOut, zR);
      dutyCurrent =Solver.roundToSeries(rOffset, zR);
      loadRes =Solver.roundToSeries(rLoadSetting, zR);
      tuneVoutLow =Solver.roundToSeries(rsMax, zR);
      tuneVoutTarget =Solver.roundToSeries(exponentV, zR);
      // The inductance is snapped again here, and then the clamps below keep it within the
      // computed bounds.
      inductance =Solver.roundToSeries(inductance, xS);
      inductance =Math.min(inductance, inductorMaxValue);
      // The max is applied last, so inductorMinValue wins when it exceeds inductorMaxValue.
      inductance =Math.max(inductance, inductorMinValue);
      rFromTuning =Solver.roundToSeries(gainScale, yC);
      tuneVoutHigh =Solver.roundToSeries(rEsrCap, yC);
      // Capacitor values stored here are the ones the ESR, ripple and peak-voltage methods read.
      dcLinkCapacitanceStd =Solver.roundToSeries(dcLinkCapacitance, yC);
   }

   @Override
   public final void calculate(DataMap inputs) throws AnalysisException {

      String s = (String)inputs.getObject("IC");
      // The first word of the chosen list entry is looked up in boost_sw.txt first, then in
      // boost_caldatia_sw.txt; a part in neither file raises AnalysisException naming the entry.
      params = RegulatorSpec.findPart("boost_sw.txt", RegulatorSpec.firstWord(s));
      if (params == null){
         params = RegulatorSpec.findPart("boost_caldatia_sw.txt", RegulatorSpec.firstWord(s));
         if(params != null);
         else throw new AnalysisException(TheApp.formatString(R.string.PwrExUnknownIc1, s));
      }
      // Runs only after params is found, as dutyCycleFor(), passed here as a callback, reads
      // params.switchLoss.
      readIcInputs(inputs, this::dutyCycleFor);

      parseIcNotes(params.specString);
   }
}
