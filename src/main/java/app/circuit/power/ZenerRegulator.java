/*
 * Sizes the series resistor of a zener shunt regulator and reports the zener current range and the
 * dissipation of both parts. calculate reads the input voltage range, the output (zener) voltage
 * and the load current range, rejects an output at or above the lower input, and puts both ranges
 * in order. computeTable then sets R1 for the lowest input at full load and takes the series value
 * below it. The current and power figures are all worked from that rounded resistance and the
 * ordered ranges. calculate must run before computeTable, and computeTable before the display
 * methods, or resistance is still -1.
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
import calc2.UnitFormatter;

import java.util.AbstractMap;
import java.util.ArrayList;

final class ZenerRegulator extends CircuitComponent {
   /**
    * Input voltage range in volts; calculate swaps the two so the min never exceeds the max.
    */
   private double inputVoltageMin = 0.0D;
   private double inputVoltageMax = 0.0D;
   private double outputVoltage = 0.0D;
   /**
    * Load current range, divided by 1000 from the entries.
    */
   private double outputCurrentMin = 0.0D;
   private double outputCurrentMax = 0.0D;
   /**
    * Ideal R1 from computeTable and the series value below it, both -1 until computeTable runs.
    */
   private double resistorSpec = -1.0D;
   private double resistance = -1.0D;

   ZenerRegulator(int index) {
      super(PowerTopology.ZenerDiode, index);
      AbstractMap context = this.getContext();
      context.put("Vinmin", new Message(3, R.string.PwrInVinMin, "10", 0.1D, 10000.0D));
      context.put("Vinmax", new Message(3, R.string.PwrInVinMax, "12", 0.1D, 10000.0D));
      context.put("Vout", new Message(3, R.string.PwrInVout, "5", 0.1D, 5000.0D));
      context.put("Ioutmin", new Message(3, R.string.PwrInIoutMinM, "0", 0.0D, 1000.0D));
      context.put("Ioutmax", new Message(3, R.string.PwrInIoutMaxM, "10", 0.0001D, 1000.0D));
   }

   static ArrayList buildDiagram() {
      ArrayList list = new ArrayList();
      SchematicElement[] resistor = SchematicElement.RESISTOR;
      String resistorLabelText = TheApp.getStringById(R.string.ICPwrDissipation);
      Component.ComponentLabel resistorLabel = new Component.ComponentLabel(resistorLabelText, 20.0F, -55.0F, 2);
      // Both R1 and D1 get a dissipation caption; the names R1, D1, Vi, Vo, Io and Id match the
      // rows getPrimaryItems returns.
      list.add(new Component(150.0F, 300.0F, resistor, "R1", 0.0F, 20.0F, 0.0F, -35.0F, new Component.ComponentLabel[]{resistorLabel}));
      SchematicElement[] zenerGlyph = SchematicElement.ZENER_DIODE;
      String zenerLabelText = TheApp.getStringById(R.string.ICPwrDissipation);
      Component.ComponentLabel zenerLabel = new Component.ComponentLabel(zenerLabelText, 20.0F, -60.0F);
      list.add(new Component(225.0F, 225.0F, zenerGlyph, "D1", 20.0F, 0.0F, 20.0F, -20.0F, new Component.ComponentLabel[]{zenerLabel}));
      SchematicElement[] ground = SchematicElement.GROUND;
      list.add(new Component(225.0F, 175.0F, ground));
      float[] xPoints0 = new float[]{0.0F, 125.0F};
      float[] yPoints0 = new float[]{300.0F, 300.0F};
      list.add(new Polyline(xPoints0, yPoints0));
      float[] xPoints1 = new float[]{225.0F, 225.0F, 425.0F};
      float[] yPoints1 = new float[]{250.0F, 300.0F, 300.0F};
      list.add(new Polyline(xPoints1, yPoints1));
      list.add(new Junction(225.0F, 300.0F));
      list.add(new TextLabel("Vi", 0.0F, 310.0F));
      list.add(new TextLabel("Vo", 250.0F, 310.0F));
      list.add(new TextLabel("Io", 250.0F, 275.0F));
      list.add(new TextLabel("Id", 245.0F, 185.0F));
      return list;
   }

   private double maxZenerCurrent() {
      // Highest input with the lightest load drives the most current into the zener: with R = 500
      // Ω and the defaults, 7 V/500 Ω − 0 = 14 mA.
      return (this.inputVoltageMax - this.outputVoltage) / this.resistance - this.outputCurrentMin;
   }

   private double minZenerCurrent() {
      // Lowest input with the heaviest load leaves the least: 5 V/500 Ω − 10 mA = 0, while 470 Ω
      // gives about 0.64 mA.
      return (this.inputVoltageMin - this.outputVoltage) / this.resistance - this.outputCurrentMax;
   }

   private double resistorPower() {
      // Adding the load current back gives the whole current through R1, times its drop at the
      // highest input: 14 mA × 7 V = 98 mW at 500 Ω.
      return (this.maxZenerCurrent() + this.outputCurrentMin) * (this.inputVoltageMax - this.outputVoltage);
   }

   private double zenerPower() {
      // Zener current times the output voltage in the same worst case: 14 mA × 5 V = 70 mW.
      return this.maxZenerCurrent() * this.outputVoltage;
   }

   @Override
   public final ComponentValue findNode(String name, boolean showError) {
      switch (name) {
         case "D1":
            double zenerCurrent = this.minZenerCurrent();
            // D1 reports the minimum zener current as both spec and value rather than a part
            // value.
            return new ComponentValue(this, name, -12, zenerCurrent, zenerCurrent);
         case "R1":
            return new ComponentValue(this, name, 1, this.resistorSpec, this.resistance);
         default:
            return null;
      }
   }

   @Override
   public final ArrayList getPrimaryItems(boolean refresh) {
      ArrayList list = new ArrayList();
      list.add(new ComponentValue(this, "R1", 1, this.resistorSpec, this.resistance)
            .addRow(TheApp.getStringById(R.string.ICPwrDissipation), UnitFormatter.formatWatts(this.resistorPower())));
      // D1 is described by the output voltage text rather than a number pair.
      list.add(new ComponentValue(this, "D1", 44, UnitFormatter.formatVolts(this.outputVoltage))
            .addRow(TheApp.getStringById(R.string.ICPwrDissipation), UnitFormatter.formatWatts(this.zenerPower())));

      String inputRange = UnitFormatter.formatVolts(this.inputVoltageMin) + "…" + UnitFormatter.formatVolts(this.inputVoltageMax);
      list.add(new ComponentValue(this, "Vi", -49, inputRange));

      String outputText = UnitFormatter.formatVolts(this.outputVoltage);
      list.add(new ComponentValue(this, "Vo", -49, outputText));

      String outputCurrentRange = UnitFormatter.formatAmps(this.outputCurrentMin) + "…" + UnitFormatter.formatAmps(this.outputCurrentMax);
      list.add(new ComponentValue(this, "Io", -49, outputCurrentRange));

      // Id runs from the heaviest-load, lowest-input case up to the lightest-load, highest-input
      // case.
      String zenerCurrentRange = UnitFormatter.formatAmps(this.minZenerCurrent()) + "…" + UnitFormatter.formatAmps(this.maxZenerCurrent());
      list.add(new ComponentValue(this, "Id", -49, zenerCurrentRange));

      return list;
   }

   @Override
   public final float[][] getCurve() {
      return new float[][]{{1.0F, 1.0F}, {1.0F}, {1.0F, 1.0F}};
   }

   @Override
   public final ArrayList getSecondaryItems(boolean prevCalcOk) {
      ArrayList list = new ArrayList();
      // Ratings are twice the worst-case dissipations: 196 mW for R1 and 140 mW for D1 at 500 Ω
      // with the defaults.
      double powerResMax = this.resistorPower() * 2.0D;
      String format = UnitFormatter.formatWatts(powerResMax);
      list.add(new InfoRow(TheApp.getStringById(R.string.PwrPowerResRating), format));
      double powerDMax = this.zenerPower() * 2.0D;
      String dFormat = UnitFormatter.formatWatts(powerDMax);
      list.add(new InfoRow(TheApp.getStringById(R.string.PwrPowerZenerRating), dFormat));
      return list;
   }

   @Override
   public final ArrayList getDisplayItems(boolean prevCalcOk) {
      return buildDiagram();
   }

   @Override
   public final void computeTable(double[] resValues, double[] capValues, double[] indValues) {
      // R1 feeds the heaviest load from the lowest input: (10 − 5)/10 mA = 500 Ω with the
      // defaults. The series value below it keeps the zener current from going negative.
      this.resistorSpec = (this.inputVoltageMin - this.outputVoltage) / this.outputCurrentMax;
      this.resistance = Solver.nearestSeriesValueBelow(this.resistorSpec, resValues);
   }

   @Override
   public final void computeResponse(double[] resValues, double[] capValues, double[] indValues) {
      // Re-picks from the stored spec only, so a new series table changes R1 without recomputing
      // the spec; computeTable does both steps.
      this.resistance = Solver.nearestSeriesValueBelow(this.resistorSpec, resValues);
   }

   @Override
   public final void calculate(DataMap params) throws AnalysisException {
      this.inputVoltageMin = params.getDouble("Vinmin");
      this.inputVoltageMax = params.getDouble("Vinmax");
      this.outputVoltage = params.getDouble("Vout");
      // The default 10 becomes 0.01 here, which is what gives computeTable (10 − 5)/0.01 = 500 Ω.
      this.outputCurrentMin = params.getDouble("Ioutmin") / 1000.0D;
      this.outputCurrentMax = params.getDouble("Ioutmax") / 1000.0D;
      // The zener voltage must sit below the input. Equal or higher stops the calculation with a
      // message naming the lower of the two input voltages, whichever order they were entered in.
      if (this.outputVoltage >= Math.min(this.inputVoltageMin, this.inputVoltageMax)) {
         String vinText = UnitFormatter.formatVolts(Math.min(this.inputVoltageMin, this.inputVoltageMax));
         String errMsg = TheApp.formatString(R.string.PwrExVoutTooLow1, new Object[]{vinText});
         throw new AnalysisException(errMsg);
      } else {
         // Accept ranges entered in either order.
         if (this.inputVoltageMin > this.inputVoltageMax) {
            double tmp = this.inputVoltageMin;
            this.inputVoltageMin = this.inputVoltageMax;
            this.inputVoltageMax = tmp;
         }

         // Ordering the currents makes outputCurrentMax the larger, the one computeTable divides
         // by; with both at 0 the spec becomes infinite.
         if (this.outputCurrentMin > this.outputCurrentMax) {
            double tmp2 = this.outputCurrentMin;
            this.outputCurrentMin = this.outputCurrentMax;
            this.outputCurrentMax = tmp2;
         }

      }
   }
}
