package app.circuit.amp;

import schematic.Component;
import schematic.SchematicElement;
import schematic.Polyline;
import schematic.Junction;
import schematic.Ellipse;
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

/** simple DC motor driver stage */
public final class DcMotorDriverCircuit extends CircuitComponent
{
  /** gain */
  private double gain = 0;
  /** coil resistance */
  private double rw = 0;
  /** base value of R1 */
  private double r1Min = -1;
  /** base value of R2 */
  private double r2Min = -1;
  /** base value of R3 */
  private double r3Min = -1;
  /** base value of sense resistor */
  private double rsenseMin = -1;
  /** scaled value of R1 */
  private double r1Max = -1;
  /** scaled value of R2 */
  private double r2Max = -1;
  /** scaled value of R3 */
  private double r3Max = -1;
  /** scaled value of sense resistor */
  private double rsenseMax = -1;

  DcMotorDriverCircuit(int id)
  {
    super(DriverType.DCMotorDriver, id);
    AbstractMap context = this.getContext();
    context.put("Gain", new Message(3, R.string.AmpInGain, "10", 0.001, 1000));
    context.put("Rw", new Message(3, R.string.DrvInRwind, "12", 0.1, 10000));
  }

  /** @return R2 / R1 */
  private double motorGain()
  {
    // No guard is applied, so R1 must be nonzero or the result is infinite or NaN. With the
    // defaults, 10000 / 1000 = 10, which equals the entered gain.
    return this.r2Max / this.r1Max;
  }

  /** builds schematic layout */
  static ArrayList buildLayout()
  {
    // motor symbol
    SchematicElement[] motorItems = {
      new Polyline(SchematicElement.FRAME, new float[] {-15, -15, 140, 140, -15}, new float[] {25, -25, -25, 25, 25}),
      new Polyline(SchematicElement.WIRE, new float[] {-25, 5}, new float[] {0, 0}),
      new Polyline(SchematicElement.WIRE, new float[] {75 - 30, 75}, new float[] {0, 0}),
      new Polyline(SchematicElement.WIRE, new float[] {75 + 50, 75 + 75}, new float[] {0, 0}),
      new Polyline(SchematicElement.FRAME, new float[] {75, 75, 75 + 50, 75 + 50, 75},
          new float[] {-12, 12, 12, -12, -12}),
      new Ellipse(75 - 50, 0, 20, 0, 360, SchematicElement.FRAME),
      new TextLabel(75 - 50, 0, "M", 10)};
    // Component names must match the refs handled in findNode() and getPrimaryItems().
    ArrayList result = new ArrayList();
    // op amp
    result.add(new Component(200, 125, SchematicElement.OPAMP, "U1", 30, -10, 40, -100));
    // motor
    result.add(new Component(200, -25, motorItems, "M1", 10, 30, 75, 30));
    // resistors
    result.add(new Component(75, 150, SchematicElement.RESISTOR, "R1", 0, 20, 30, 20));
    result.add(new Component(275, 150, SchematicElement.RESISTOR, "R2", 0, 20, 0, -35));
    result.add(new Component(75, 100, SchematicElement.RESISTOR, "R3", 0, -35, 0, -55));
    // sense resistor
    result.add(new Component(150, -50, SchematicElement.RESISTOR_VERTICAL, "Rsense", 20, -30, 20, -50));
    result.add(new Component(50, 100, SchematicElement.GROUND));
    result.add(new Component(150, -125, SchematicElement.GROUND));
    // wires
    result.add(new Polyline(new float[] {0, 50}, new float[] {150, 150}));
    result.add(new Polyline(new float[] {150, 150, 250}, new float[] {100, 150, 150}));
    result.add(new Polyline(new float[] {350, 350}, new float[] {-25, 150}));
    result.add(new Polyline(new float[] {150, 150, 175}, new float[] {50, -25, -25}));
    // junctions
    result.add(new Junction(150, -25));
    result.add(new Junction(150, 100));
    result.add(new Junction(150, 150));
    result.add(new Junction(350, 75));
    // labels
    result.add(new TextLabel("G", 75, -200));
    return result;
  }

  ////////////
  // Calculator output
  ////////////

  /** @return calculated value of the named part, or null for an unknown name */
  @Override
  public final ComponentValue findNode(String ref, boolean dissipation)
  { switch (ref)
    {
      case "R1" -> {return new ComponentValue(this, ref, 1, this.r1Min, this.r1Max);}
      case "R2" -> {return new ComponentValue(this, ref, 1, this.r2Min, this.r2Max);}
      case "R3" -> {return new ComponentValue(this, ref, 1, this.r3Min, this.r3Max);}
      case "Rsense" -> {return new ComponentValue(this, ref, 1, this.rsenseMin, this.rsenseMax);}
      // U1 and M1 have no case here, so looking them up returns null.
      default -> {return null;}
    }
  }

  /** @return list of components and their calculated values */
  @Override
  public final ArrayList getPrimaryItems(boolean detailed)
  {
    ArrayList result = new ArrayList();
    result.add(new ComponentValue(this, "R1", 1, this.r1Min, this.r1Max));
    result.add(new ComponentValue(this, "R2", 1, this.r2Min, this.r2Max));
    result.add(new ComponentValue(this, "R3", 1, this.r3Min, this.r3Max));
    result.add(new ComponentValue(this, "Rsense", 1, this.rsenseMin, this.rsenseMax));
    // The coil resistance is listed as M1, with its min and max equal because it is an input
    // rather than a scaled part.
    result.add(new ComponentValue(this, "M1", 1, this.rw, this.rw));
    double gainActual = this.motorGain();
    String gain = TheApp.formatString(R.string.DrvSchGain2, UnitFormatter.formatNumber(gainActual), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(gainActual)));
    result.add(new ComponentValue(this, "G", -49, gain));
    return result;
  }

  // display strings

  /** @return parameter summary */
  @Override
  public final ArrayList getSecondaryItems(boolean advanced)
  {
    ArrayList result = new ArrayList();
    double ft = this.motorGain();
    String gain = TheApp.formatString(R.string.SchGain2, UnitFormatter.formatNumber(ft), UnitFormatter.formatDb(UnitFormatter.ratioToDb20(ft)));
    result.add(new InfoRow(TheApp.getStringById(R.string.SchGain), gain));
    return(result);
  }

  /** @return graphical schematic items for display */
  @Override
  public final ArrayList getDisplayItems(boolean advanced)
  {
    return(buildLayout());
  }

  /** sets default part values */
  @Override
  public final void computeTable(double[] reference, double[] curve, double[] vector)
  {
    // R2 / R1 is the gain (10000 / 1000 = 10 by default), R3 = R2 / 2, and the sense resistor
    // times the gain makes up for the coil resistance: Rsense = Rw / gain.
    this.r1Min = 1000;
    this.r2Min = this.gain * this.r1Min;
    this.r3Min = this.r2Min / 2;
    this.rsenseMin = this.rw / this.gain;
    this.computeResponse(reference, curve, vector);
  }

  /** derives the scaled resistor values from the base values */
  @Override
  public final void computeResponse(double[] vector, double[] curve, double[] reference)
  {
    this.r1Max = Solver.roundToSeries(this.r1Min, vector);
    this.r2Max = Solver.roundToSeries(this.r2Min, vector);
    this.r3Max = Solver.roundToSeries(this.r3Min, vector);
    // The sense resistor is scaled with scaleMagnitude() rather than scale(), unlike R1 to R3.
    this.rsenseMax = Solver.roundToSeries(this.rsenseMin, vector);
  }

  @Override
  public final void calculate(DataMap input) throws AnalysisException
  {
    this.gain = input.getDouble("Gain");
    this.rw = input.getDouble("Rw");
  }
}
