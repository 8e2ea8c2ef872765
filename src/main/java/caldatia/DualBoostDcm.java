/*
 * Sizes a dual-output boost converter in discontinuous mode, in which one switch and inductor feed
 * a positive rail Vo and a negative rail NVo through two diode and capacitor stages. The
 * constructor registers the seven inputs. calculate reads them into fields in SI units and rejects
 * any Vout below Vin plus two diode drops. computeTable then sizes L1, Cin, Cout and Cdc and snaps
 * them to standard series through computeResponse. getPrimaryItems and getSecondaryItems turn
 * those fields into ratings and labels for the schematic that buildComponents draws, so their
 * output is meaningful only after calculate and then computeTable have run.
 */
package caldatia;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import calc2.AnalysisException;
import calc2.CircuitComponent;
import calc2.ComponentValue;
import calc2.DataMap;
import calc2.InfoRow;
import calc2.Message;
import calc2.Solver;
import calc2.UnitFormatter;

import schematic.Component;
import schematic.Component.ComponentLabel;
import schematic.Junction;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;

import java.util.AbstractMap;
import java.util.ArrayList;

/**
 * All state lives in these fields, which calculate and computeTable fill in and nothing resets, so
 * each output reflects the latest pair of calls.
 */
final class DualBoostDcm extends CircuitComponent {
   /**
    * These are the inputs in SI units after calculate: volts, amperes (Iout is entered in mA), a
    * duty fraction (entered in percent) and hertz (entered in kHz).
    */
   private double vin = 0.0;
   private double vout = 0.0;
   private double iout = 0.0;
   private double vsw = 0.0;
   private double vd = 0.0;
   private double dutyCycle = 0.0;
   private double fsw = 0.0;
   private double inductorPeakCurrent = 0.0;
   /**
    * The computed values hold -1 until computeTable runs. The fields without a suffix keep the
    * exact results, and the Standard fields hold the series-rounded values that computeResponse
    * sets.
    */
   private double inductance = -1.0;
   private double cinCapacitance = -1.0;
   private double coutCapacitance = -1.0;
   private double cdcCapacitance = -1.0;
   /**
    * This rail voltage is recomputed from the standard inductance, so it can differ from the
    * requested vout; Vo shows it and NVo shows its negation.
    */
   private double outputVoltage = 0.0;
   private double cinStandard = -1.0;
   private double coutStandard = -1.0;
   private double cdcStandard = -1.0;
   private double inductanceStandard = -1.0;

   DualBoostDcm(int id) {
      super(ConverterTopology.BoostDualConvDCM, id);
      AbstractMap inputs = this.getContext();
      // Each key is one that calculate later reads with data.getDouble, stored with a default
      // string and two numeric limits; DC and Fsw are entered in percent and kHz.
      inputs.put("Vin", new Message(3, R.string.PwrInVin, "5", 0.1D, 500.0D));
      inputs.put("Vout", new Message(3, R.string.PwrInVoutD, "12", 0.1D, 500.0D));
      inputs.put("Iout", new Message(3, R.string.PwrConvInIoutM, "45", 1.0D, 10000.0D));
      inputs.put("DC", new Message(3, R.string.PwrConvInDC, "50", 1.0D, 99.0D));
      inputs.put("Fsw", new Message(3, R.string.PwrConvInFswK, "1000", 10.0D, 10000.0D));
      inputs.put("Vd", new Message(3, R.string.PwrConvInVd, "0.5", 0.0D, 5.0D));
      inputs.put("Vsw", new Message(3, R.string.PwrConvInVsw, "0.4", 0.0D, 10.0D));
   }

   /**
    * The Cdc2 rating is Vin plus the ripple on the standard Cdc, with a 20 % margin: (5 +
    * 0.12)·1.2 = 6.144 V with the defaults, before ceilSignificant at two digits. It reads
    * cdcStandard, so computeResponse must have run first.
    */
   private double cdc2Voltage() {
      return UnitFormatter.ceilSignificant((this.vin + this.calcRipple(this.cdcStandard)) * 1.2D, 2);
   }

   // Voltage ripple across a capacitor of the given value.
   private double calcRipple(double capacitance) {
      // With the default inputs and the unrounded Cdc of 93.75 nF this gives
      // 0.045·0.5·0.5/(93.75e-9·1e6) = 0.12 V, which is 1 % of the 12 V Vout.
      return this.iout * 0.5D * this.dutyCycle / (capacitance * this.fsw);
   }

   /**
    * Builds a new list of schematic elements at fixed coordinates. Q1, Cin and L1 sit on the left,
    * followed by two mirrored stages, the upper one at y 275–300 and the lower one at y 500–525.
    * Each stage has a Cdc capacitor, two diodes, an output capacitor and a load resistor. Its
    * names match those that getPrimaryItems attaches values to.
    */
   static ArrayList buildComponents() {
      ArrayList items = new ArrayList();
      SchematicElement[] symbol = SchematicElement.NPN;
      String label = TheApp.getStringById(R.string.ICVsat);
      ComponentLabel[] labels = new ComponentLabel[]{new ComponentLabel(label, 40.0F, -20.0F)};
      items.add(new Component(225.0F, 75.0F, symbol, "Q1", 40.0F, 20.0F, 40.0F, 0.0F, labels));
      symbol = SchematicElement.CAPACITOR_VERTICAL;
      label = TheApp.getStringById(R.string.ICVoltRating);
      labels = new ComponentLabel[]{new ComponentLabel(label, 10.0F, -60.0F)};
      items.add(new Component(50.0F, 275.0F, symbol, "Cin", 10.0F, 0.0F, 10.0F, -40.0F, labels));
      symbol = SchematicElement.CAPACITOR;
      label = TheApp.getStringById(R.string.ICVoltRating);
      labels = new ComponentLabel[]{new ComponentLabel(label, -10.0F, -60.0F)};
      items.add(new Component(275.0F, 525.0F, symbol, "Cdc1", -10.0F, 25.0F, -20.0F, -40.0F, labels));
      symbol = SchematicElement.CAPACITOR;
      label = TheApp.getStringById(R.string.ICVoltRating);
      labels = new ComponentLabel[]{new ComponentLabel(label, -10.0F, -60.0F)};
      items.add(new Component(275.0F, 300.0F, symbol, "Cdc2", -10.0F, 25.0F, -20.0F, -40.0F, labels));
      symbol = SchematicElement.CAPACITOR_VERTICAL;
      label = TheApp.getStringById(R.string.ICVoltRating);
      labels = new ComponentLabel[]{new ComponentLabel(label, 10.0F, -60.0F)};
      items.add(new Component(450.0F, 500.0F, symbol, "Cout1", 10.0F, 0.0F, 10.0F, -40.0F, labels));
      symbol = SchematicElement.CAPACITOR_VERTICAL;
      label = TheApp.getStringById(R.string.ICVoltRating);
      labels = new ComponentLabel[]{new ComponentLabel(label, 10.0F, -60.0F)};
      items.add(new Component(450.0F, 275.0F, symbol, "Cout2", 10.0F, 0.0F, 10.0F, -40.0F, labels));
      symbol = SchematicElement.INDUCTOR;
      items.add(new Component(125.0F, 300.0F, symbol, "L1", 0.0F, 30.0F, 30.0F, 30.0F));
      symbol = SchematicElement.DIODE_VERTICAL;
      label = TheApp.getStringById(R.string.ICVfrw);
      labels = new ComponentLabel[]{new ComponentLabel(label, 10.0F, -50.0F)};
      items.add(new Component(350.0F, 500.0F, symbol, "D1", 20.0F, -20.0F, -40.0F, -120.0F, labels));
      symbol = SchematicElement.DIODE;
      label = TheApp.getStringById(R.string.ICVfrw);
      labels = new ComponentLabel[]{new ComponentLabel(label, 0.0F, 50.0F)};
      items.add(new Component(375.0F, 525.0F, symbol, "D2", -40.0F, 50.0F, -40.0F, 30.0F, labels));
      symbol = SchematicElement.DIODE_VERTICAL;
      label = TheApp.getStringById(R.string.ICVfrw);
      labels = new ComponentLabel[]{new ComponentLabel(label, 10.0F, -50.0F)};
      items.add(new Component(350.0F, 275.0F, symbol, "D3", 20.0F, -20.0F, -40.0F, -120.0F, labels));
      symbol = SchematicElement.DIODE;
      label = TheApp.getStringById(R.string.ICVfrw);
      labels = new ComponentLabel[]{new ComponentLabel(label, 0.0F, 50.0F)};
      items.add(new Component(375.0F, 300.0F, symbol, "D4", -40.0F, 50.0F, -40.0F, 30.0F, labels));
      symbol = SchematicElement.RESISTOR_VERTICAL;
      items.add(new Component(550.0F, 500.0F, symbol, "Rload", 20.0F, -20.0F, 20.0F, -40.0F));
      symbol = SchematicElement.RESISTOR_VERTICAL;
      // Both load resistors share the name Rload, and getPrimaryItems supplies a single Rload
      // value for that name.
      items.add(new Component(550.0F, 275.0F, symbol, "Rload", 20.0F, -20.0F, 20.0F, -40.0F));
      symbol = SchematicElement.JUNCTION;
      items.add(new Component(50.0F, 225.0F, symbol));
      symbol = SchematicElement.JUNCTION;
      items.add(new Component(250.0F, 25.0F, symbol));
      symbol = SchematicElement.JUNCTION;
      items.add(new Component(350.0F, 450.0F, symbol));
      symbol = SchematicElement.JUNCTION;
      items.add(new Component(450.0F, 450.0F, symbol));
      symbol = SchematicElement.JUNCTION;
      items.add(new Component(550.0F, 425.0F, symbol));
      symbol = SchematicElement.JUNCTION;
      items.add(new Component(350.0F, 225.0F, symbol));
      symbol = SchematicElement.JUNCTION;
      items.add(new Component(450.0F, 225.0F, symbol));
      symbol = SchematicElement.JUNCTION;
      items.add(new Component(550.0F, 200.0F, symbol));
      float[] xs = new float[]{0.0F, 100.0F};
      float[] ys = new float[]{300.0F, 300.0F};
      items.add(new Polyline(xs, ys));
      xs = new float[]{425.0F, 550.0F};
      ys = new float[]{525.0F, 525.0F};
      items.add(new Polyline(xs, ys));
      xs = new float[]{425.0F, 550.0F};
      ys = new float[]{300.0F, 300.0F};
      items.add(new Polyline(xs, ys));
      xs = new float[]{250.0F, 250.0F};
      ys = new float[]{125.0F, 525.0F};
      items.add(new Polyline(xs, ys));
      xs = new float[]{325.0F, 350.0F};
      ys = new float[]{525.0F, 525.0F};
      items.add(new Polyline(xs, ys));
      xs = new float[]{325.0F, 350.0F};
      ys = new float[]{300.0F, 300.0F};
      items.add(new Polyline(xs, ys));
      xs = new float[]{50.0F, 200.0F};
      ys = new float[]{75.0F, 75.0F};
      items.add(new Polyline(xs, ys));
      // These junction dots mark where wires meet at the nodes of the upper stage (y 300) and the
      // lower stage (y 525).
      items.add(new Junction(50.0F, 300.0F));
      items.add(new Junction(250.0F, 300.0F));
      items.add(new Junction(350.0F, 525.0F));
      items.add(new Junction(350.0F, 300.0F));
      items.add(new Junction(450.0F, 525.0F));
      items.add(new Junction(450.0F, 300.0F));
      // A CURVE line and a stepped ACCENT polyline that alternates between y 105 and y 125 form a
      // small pulse graphic beside the Fsw and DC labels.
      int style = SchematicElement.CURVE;
      float[] curveXs = new float[]{50.0F, 150.0F};
      float[] curveYs = new float[]{100.0F, 100.0F};
      items.add(new Polyline(style, curveXs, curveYs));
      style = SchematicElement.ACCENT;
      curveXs = new float[]{50.0F, 75.0F, 75.0F, 100.0F, 100.0F, 125.0F, 125.0F, 150.0F};
      curveYs = new float[]{105.0F, 105.0F, 125.0F, 125.0F, 105.0F, 105.0F, 125.0F, 125.0F};
      items.add(new Polyline(style, curveXs, curveYs));
      // The names of these text labels match the -49 entries in getPrimaryItems; Io is placed
      // twice, once beside each rail.
      items.add(new TextLabel("Vi", 0.0F, 310.0F));
      items.add(new TextLabel("Vo", 475.0F, 330.0F));
      items.add(new TextLabel("NVo", 475.0F, 555.0F));
      items.add(new TextLabel("Io", 475.0F, 310.0F));
      items.add(new TextLabel("Io", 475.0F, 535.0F));
      items.add(new TextLabel("Fsw", 50.0F, 155.0F));
      items.add(new TextLabel("DC", 50.0F, 135.0F));
      items.add(new TextLabel("Ip", 125.0F, 275.0F));
      return items;
   }

   /**
    * The diode average-current rating is Iout with a 30 % margin: 0.045·1.3 = 0.0585 A with the
    * defaults, before ceilSignificant.
    */
   private double avgCurrentRating() {
      return UnitFormatter.ceilSignificant(this.iout * 1.3D, 2);
   }

   /**
    * This uses the same expression as q1Current and the inductor rating in getSecondaryItems, so
    * any change to the margin has to be made in all three places.
    */
   private double peakCurrent() {
      return UnitFormatter.ceilSignificant(this.inductorPeakCurrent * 1.3D, 2);
   }

   /**
    * Vout plus one diode drop and the Cdc ripple, with a 20 % margin: (12 + 0.5 + 0.12)·1.2 =
    * 15.144 V with the defaults. getPrimaryItems shows it as the diode reverse voltage; the Cin
    * row uses Vin·1.2 instead.
    */
   private double cinVoltage() {
      return UnitFormatter.ceilSignificant((this.vout + this.vd + this.calcRipple(this.cdcStandard)) * 1.2D, 2);
   }

   /**
    * Cdc1 spans Vin plus Vout plus one drop and the ripple: (5 + 12 + 0.5 + 0.12)·1.2 = 21.144 V
    * with the defaults.
    */
   private double cdc1Voltage() {
      return UnitFormatter.ceilSignificant((this.vin + this.vout + this.vd + this.calcRipple(this.cdcStandard)) * 1.2D, 2);
   }

   /**
    * This gives 12 V / 0.045 A = 266.7 Ω with the defaults, and it uses the requested vout rather
    * than outputVoltage.
    */
   private double loadResistance() {
      return this.vout / this.iout;
   }

   private double q1Current() {
      return UnitFormatter.ceilSignificant(this.inductorPeakCurrent * 1.3D, 2);
   }

   /**
    * This is the same expression as cinVoltage, so Q1 and the diodes get the same voltage rating.
    */
   private double q1Voltage() {
      return UnitFormatter.ceilSignificant((this.vout + this.vd + this.calcRipple(this.cdcStandard)) * 1.2D, 2);
   }

   @Override
   public final ComponentValue findNode(String name, boolean extended) {
      ComponentValue value;
      switch(name) {
      case "L1":
         value = new ComponentValue(this, name, 7, this.inductance, this.inductanceStandard);
         break;
      case "Cin":
         value = new ComponentValue(this, name, 4, this.cinCapacitance, this.cinStandard);
         break;
      case "Cout1":
      case "Cout2":
         value = new ComponentValue(this, name, 4, this.coutCapacitance, this.coutStandard);
         break;
      default:
         value = null;
      }

      return value;
   }

   @Override
   public final ArrayList getPrimaryItems(boolean extended) {
      ArrayList values = new ArrayList();
      ComponentValue value = new ComponentValue(this, "Cin", 5, this.cinCapacitance, this.cinStandard);
      // The Cin and Cout ratings are simply Vin·1.2 and Vout·1.2 (6 V and 14.4 V with the
      // defaults), while Cdc1 and Cdc2 use the helpers that add the ripple.
      values.add(value.addRow(TheApp.getStringById(R.string.ICVoltRating), UnitFormatter.formatVolts(UnitFormatter.ceilSignificant(this.vin * 1.2D, 2))));
      value = new ComponentValue(this, "Cout1", 5, this.coutCapacitance, this.coutStandard);
      values.add(value.addRow(TheApp.getStringById(R.string.ICVoltRating), UnitFormatter.formatVolts(UnitFormatter.ceilSignificant(this.vout * 1.2D, 2))));
      value = new ComponentValue(this, "Cout2", 5, this.coutCapacitance, this.coutStandard);
      values.add(value.addRow(TheApp.getStringById(R.string.ICVoltRating), UnitFormatter.formatVolts(UnitFormatter.ceilSignificant(this.vout * 1.2D, 2))));
      value = new ComponentValue(this, "Cdc1", 5, this.cdcCapacitance, this.cdcStandard);
      values.add(value.addRow(TheApp.getStringById(R.string.ICVoltRating), UnitFormatter.formatVolts(this.cdc1Voltage())));
      value = new ComponentValue(this, "Cdc2", 5, this.cdcCapacitance, this.cdcStandard);
      values.add(value.addRow(TheApp.getStringById(R.string.ICVoltRating), UnitFormatter.formatVolts(this.cdc2Voltage())));
      value = new ComponentValue(this, "L1", 7, this.inductance, this.inductanceStandard);
      // The L1 row shows the peak current without a margin; the 30 % margin appears only in
      // getSecondaryItems.
      values.add(value.addRow(TheApp.getStringById(R.string.ICImax), UnitFormatter.formatAmps(this.inductorPeakCurrent)));
      String reverseVoltage = UnitFormatter.formatVolts(this.cinVoltage());
      String averageCurrent = UnitFormatter.formatAmps(this.avgCurrentRating());
      String text = reverseVoltage + "/" + averageCurrent;
      // One row list and one summary string are shared by all four diode entries.
      ArrayList diodeRows = new ArrayList(4);
      diodeRows.add(new String[]{TheApp.getStringById(R.string.ICVfrw), UnitFormatter.formatVolts(this.vd)});
      diodeRows.add(new String[]{TheApp.getStringById(R.string.ICVrev), reverseVoltage});
      diodeRows.add(new String[]{TheApp.getStringById(R.string.ICIavg), averageCurrent});
      diodeRows.add(new String[]{TheApp.getStringById(R.string.ICIpeak), UnitFormatter.formatAmps(this.peakCurrent())});
      values.add(new ComponentValue(this, "D1", 43, text, diodeRows));
      values.add(new ComponentValue(this, "D2", 43, text, diodeRows));
      values.add(new ComponentValue(this, "D3", 43, text, diodeRows));
      values.add(new ComponentValue(this, "D4", 43, text, diodeRows));
      text = UnitFormatter.formatVolts(this.q1Voltage()) + "/" + UnitFormatter.formatAmps(this.q1Current());
      value = new ComponentValue(this, "Q1", 45, text);
      ComponentValue transistor = value.addRow(TheApp.getStringById(R.string.ICVcoll), UnitFormatter.formatVolts(this.q1Voltage()));
      transistor = transistor.addRow(TheApp.getStringById(R.string.ICIcoll), UnitFormatter.formatAmps(this.q1Current()));
      transistor = transistor.addRow(TheApp.getStringById(R.string.ICVsat), UnitFormatter.formatVolts(this.vsw));
      values.add(transistor);
      text = UnitFormatter.formatSignedVolts(this.vin);
      value = new ComponentValue(this, "Vi", -49, text);
      values.add(value);
      // Vo and NVo show the recomputed outputVoltage with opposite signs, for example +11.54 V and
      // −11.54 V when L rounds to 3.9 µH.
      text = UnitFormatter.formatSignedVolts(this.outputVoltage);
      value = new ComponentValue(this, "Vo", -49, text);
      values.add(value);
      text = UnitFormatter.formatSignedVolts(-this.outputVoltage);
      value = new ComponentValue(this, "NVo", -49, text);
      values.add(value);
      text = UnitFormatter.formatAmps(this.iout);
      value = new ComponentValue(this, "Io", -49, text);
      values.add(value);
      text = TheApp.formatString(R.string.PwrConvSchF1, UnitFormatter.formatHertz(this.fsw));
      value = new ComponentValue(this, "Fsw", -49, text);
      values.add(value);
      text = UnitFormatter.formatResistanceCompact(this.loadResistance());
      value = new ComponentValue(this, "Rload", -49, text);
      values.add(value);
      text = UnitFormatter.formatAmps(this.inductorPeakCurrent);
      value = new ComponentValue(this, "Ip", -49, text);
      values.add(value);
      // dutyCycle is held as a fraction, so the default 50 % is passed to the format string as
      // 0.5.
      text = TheApp.formatString(R.string.PwrConvSchDC1, UnitFormatter.formatNumber(this.dutyCycle));
      value = new ComponentValue(this, "DC", -49, text);
      values.add(value);
      return values;
   }

   @Override
   public final float[][] getCurve() {
      float[] first = new float[]{1.0F};
      float[] second = new float[]{1.0F, 1.0F};
      float[] third = new float[]{1.0F, 1.0F};
      float[] fourth = new float[]{1.0F};
      float[] fifth = new float[]{1.0F};
      return new float[][]{first, second, third, fourth, fifth};
   }

   @Override
   public final ArrayList getSecondaryItems(boolean extended) {
      ArrayList items = new ArrayList();
      InfoRow mode = new InfoRow(TheApp.getStringById(R.string.PwrConvMode), TheApp.getStringById(R.string.PwrConvDCM));
      items.add(mode);
      // This applies the same 30 % margin to Ipk as peakCurrent: 0.590·1.3 = 0.767 A in the 3.9 µH
      // example, before ceilSignificant.
      String rating = UnitFormatter.formatAmps(UnitFormatter.ceilSignificant(this.inductorPeakCurrent * 1.3D, 2));
      InfoRow ratingRow = new InfoRow(TheApp.getStringById(R.string.PwrConvILrating), rating);
      items.add(ratingRow);
      return items;
   }

   @Override
   public final ArrayList getDisplayItems(boolean extended) {
      return buildComponents();
   }

   @Override
   public final void computeTable(double[] first, double[] capacitorSeries, double[] inductorSeries) {
      // Each cycle stores ½·L·Ipk² and hands it to both rails, each Iout above Vin less two
      // diode drops: L = ((Vin − Vsw)·D)²/(4·f·Iout·(Vout + 2·Vd − Vin)) = 2.3²/(4 MHz·0.045 A·8 V)
      // = 3.674 µH. The computed fields are then snapped to the standard series through
      // computeResponse.
      double onVolts = (this.vin - this.vsw) * this.dutyCycle;
      // The range check in calculate keeps Vout + 2·Vd − Vin at or above 4·Vd, so this denominator
      // is positive whenever Vd > 0.
      this.inductance = onVolts * onVolts / (4.0D * this.fsw * this.iout * (this.vout + 2.0D * this.vd - this.vin));
      // This first rounding is needed because the next lines divide by inductanceStandard; without
      // it they would use the previous run's value, or -1 on the first run.
      this.computeResponse(first, capacitorSeries, inductorSeries);
      // Peak current and the rail voltage (what Vo and NVo display) with the standard inductance.
      this.inductorPeakCurrent = onVolts / (this.inductanceStandard * this.fsw);
      // This inverts the inductance formula using the rounded L: 5 − 1 + 5.29/(4·3.9e-6·1e6·0.045)
      // = 4 + 7.54 = 11.54 V. It equals vout exactly when the standard L equals the exact L, and a
      // larger standard L lowers the rail.
      this.outputVoltage = this.vin - 2.0D * this.vd + onVolts * onVolts / (4.0D * this.inductanceStandard * this.fsw * this.iout);
      // Cin smooths the ramp drawn over the on time with 1 % input ripple; Cout holds a rail
      // outside the diode interval and Cdc keeps calcRipple at 1 % of Vout.
      this.cinCapacitance = this.inductorPeakCurrent * this.dutyCycle / (2.0D * this.fsw * 0.01D * this.vin);
      // L·Ipk·f equals onVolts, so this reduces to onVolts/(outputVoltage + 2·Vd − Vin), the
      // fraction of the period spent in the diode interval: 2.3/7.54 = 0.305.
      double offDuty = this.inductanceStandard * this.inductorPeakCurrent * this.fsw / (this.outputVoltage + 2.0D * this.vd - this.vin);
      // In the example: 0.045·(1 − 0.305)/(1e6·0.12) ≈ 0.261 µF.
      this.coutCapacitance = this.iout * (1.0D - offDuty) / (this.fsw * 0.01D * this.vout);
      // 0.045·0.5·0.5/(1e6·0.12) = 93.75 nF, which does not depend on the rounded L.
      this.cdcCapacitance = this.iout * 0.5D * this.dutyCycle / (this.fsw * 0.01D * this.vout);
      // The second rounding snaps the three new capacitances; inductance has not changed since the
      // first call, so inductanceStandard is recomputed from the same value.
      this.computeResponse(first, capacitorSeries, inductorSeries);
   }

   @Override
   public final void computeResponse(double[] first, double[] capacitorSeries, double[] inductorSeries) {
      this.inductanceStandard = Solver.roundToSeries(this.inductance, inductorSeries);
      this.cinStandard = Solver.roundToSeries(this.cinCapacitance, capacitorSeries);
      this.coutStandard = Solver.roundToSeries(this.coutCapacitance, capacitorSeries);
      this.cdcStandard = Solver.roundToSeries(this.cdcCapacitance, capacitorSeries);
   }

   @Override
   public final void calculate(DataMap data) throws AnalysisException {
      this.vin = data.getDouble("Vin");
      this.vout = data.getDouble("Vout");
      double diodeDrop = data.getDouble("Vd");
      this.vd = diodeDrop;
      // Rejects a Vout below Vin + 2·Vd (6 V with the defaults) with a message that carries that
      // minimum. When it throws, vin, vout and vd are already overwritten, while the remaining
      // inputs keep their previous values.
      if(this.vout < this.vin + diodeDrop + diodeDrop) {
         String minimum = UnitFormatter.formatVolts(this.vin + this.vd + this.vd);
         String message = TheApp.formatString(R.string.PwrExVoutTooLow1, minimum);
         throw new AnalysisException(message);
      } else {
         // Iout is entered in mA, DC in percent and Fsw in kHz, so the defaults 45, 50 and 1000
         // become 0.045 A, 0.5 and 1 MHz.
         this.iout = data.getDouble("Iout") / 1000.0D;
         this.vsw = data.getDouble("Vsw");
         this.dutyCycle = data.getDouble("DC") / 100.0D;
         this.fsw = data.getDouble("Fsw") * 1000.0D;
      }
   }
}
