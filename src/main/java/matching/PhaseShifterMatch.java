/*
 * Sizes a lumped phase-shift section in one of four topologies for a given frequency, impedance
 * and phase, then reports the rounded part values, the phase they produce and a matching
 * schematic. The constructor registers the Freq, Z, Q and Type inputs, and calculate reads them
 * into f, z, q and type. computeTable derives the ideal values c1b and l1b and calls
 * computeResponse, which rounds them into c1 and l1. findNode, getPrimaryItems and
 * getSecondaryItems read those fields, so they show what these two methods last stored.
 * getDisplayItems picks the drawing from type.
 */
package matching;

import schematic.Component;
import schematic.Junction;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;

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

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;

final class PhaseShifterMatch extends CircuitComponent implements Serializable
{
  private enum MatchType
  {
    /**
     * The two Shunt types draw a Pi section and the two Series types draw a T section, as the
     * layout methods and computeTable show.
     */
    LowpassShunt(R.string.ImpMatchInLPShunt),
    LowpassSeries(R.string.ImpMatchInLPSeries),
    HighpassShunt(R.string.ImpMatchInHPShunt),
    HighpassSeries(R.string.ImpMatchInHPSeries);

    private final String s;
    /**
     * Resolves the label once, when the constant is created, so toString gives the localized text
     * that the Type choice displays.
     */
    MatchType(int i)  {s = TheApp.getStringById(i);}
    @Override
    public final String toString() {return s;}
  }

  PhaseShifterMatch(int inx)
  {
    super(LumpedNetworkType.LumpedPhaseShifter, inx);
    AbstractMap m = getContext();
    m.put("Freq", new Message(3, R.string.ImpMatchInFreqMHz,"100", 1e-6,1e6));
    m.put("Z", new Message(3, R.string.ImpMatchInZ,"50", 1,1e4));
    // The bounds leave out 0 and 180 degrees, where sin(q) in computeTable is zero.
    m.put("Q", new Message(3, R.string.ImpMatchInPhaseDeg,"90", 0.1,179.9));
    m.put("Type", new Message(5, R.string.ImpMatchInType,
    		MatchType.LowpassShunt, MatchType.values()));
  }

  /**
   * T section: two series C1 and one shunt L1.
   */
  private static ArrayList seriesHighpassLayout()
  {
    ArrayList al = new ArrayList();
    al.add(new Component(125,150, SchematicElement.CAPACITOR, "C1", -30,10, 30,10));
    al.add(new Component(300,150, SchematicElement.CAPACITOR, "C1", -30,10, 30,10));
    al.add(new Component(225,125, SchematicElement.INDUCTOR_VERTICAL, "L1", 20,-50, 20,-75));
    al.add(new Polyline(new float[]{0,100}, new float[]{150,150}));
    al.add(new Polyline(new float[]{350,450}, new float[]{150,150}));
    al.add(new Polyline(new float[]{0,450}, new float[]{0,0}));
    al.add(new Polyline(new float[]{175,275}, new float[]{150,150}));
    al.add(new Junction(225, 0));
    al.add(new Junction(225, 150));
    al.add(new TextLabel("P", 25, -25));
    return al;
  }

  /**
   * Pi section: two shunt L1 and one series C1.
   */
  private static ArrayList shuntHighpassLayout()
  {
    ArrayList al = new ArrayList();
    al.add(new Component(125,125, SchematicElement.INDUCTOR_VERTICAL, "L1", 20,-50, 20,-75));
    al.add(new Component(275,125, SchematicElement.INDUCTOR_VERTICAL, "L1", 20,-50, 20,-75));
    al.add(new Component(200,150, SchematicElement.CAPACITOR, "C1", -30,10, 30,10));
    al.add(new Polyline(new float[]{0,175}, new float[]{150,150}));
    al.add(new Polyline(new float[]{250,400}, new float[]{150,150}));
    al.add(new Polyline(new float[]{0,400}, new float[]{0,0}));
    al.add(new Junction(125, 0));
    al.add(new Junction(125, 150));
    al.add(new Junction(275, 0));
    al.add(new Junction(275, 150));
    al.add(new TextLabel("P", 25, -25));
    return al;
  }

  /**
   * T section: two series L1 and one shunt C1.
   */
  private static ArrayList seriesLowpassLayout()
  {
    ArrayList al = new ArrayList();
    al.add(new Component(200,50, SchematicElement.CAPACITOR_VERTICAL, "C1", 10,25, 10,0));
    al.add(new Component(75,150, SchematicElement.INDUCTOR, "L1", 0,20, 30,20));
    al.add(new Component(225,150, SchematicElement.INDUCTOR, "L1", 0,20, 30,20));
    al.add(new Polyline(new float[]{0,50}, new float[]{150,150}));
    al.add(new Polyline(new float[]{350,400}, new float[]{150,150}));
    al.add(new Polyline(new float[]{200,200}, new float[]{75,150}));
    al.add(new Polyline(new float[]{0,400}, new float[]{0,0}));
    al.add(new Junction(200, 0));
    al.add(new Junction(200, 150));
    al.add(new TextLabel("P", 25, -25));
    return al;
  }

  /**
   * Pi section: two shunt C1 and one series L1. getDisplayItems returns it for LowpassShunt and
   * for any type it does not list.
   */
  static ArrayList phaseShifterLayout()
  {
    ArrayList al = new ArrayList();
    al.add(new Component(125,50, SchematicElement.CAPACITOR_VERTICAL, "C1", 10,25, 10,0));
    al.add(new Component(275,50, SchematicElement.CAPACITOR_VERTICAL, "C1", 10,25, 10,0));
    al.add(new Component(150,150, SchematicElement.INDUCTOR, "L1", 0,20, 30,20));
    al.add(new Polyline(new float[]{0,125,125}, new float[]{150,150,75}));
    al.add(new Polyline(new float[]{275,275,400}, new float[]{75,150,150}));
    al.add(new Polyline(new float[]{0,400}, new float[]{0,0}));
    al.add(new Junction(125, 0));
    al.add(new Junction(125, 150));
    al.add(new Junction(275, 0));
    al.add(new Junction(275, 150));
    al.add(new TextLabel("P", 25, -25));
    return al;
  }

  private double f, z, q;
  /**
   * The values stay -1 until computeTable has run.
   */
  private double c1b = -1, l1b = -1, c1 = -1, l1 = -1;
  private MatchType type;

  // Phase shift in degrees at angular frequency w
  private double computePhase(double w)
  {
    double x2f = w*w;
    double a, y, x;
  	switch(type)
  	{
    case HighpassShunt:
      y = (c1*l1*x2f - 1)*l1*z*(w+w);
      x = z*z - (c1*2*z*z + l1)*l1*x2f;
      // This equals atan2(y, x) - pi/2, which shifts the highpass result by -90 degrees, taken
      // within (-180, 180] degrees so that a lead of more than 90 degrees shows as such.
      a = Math.atan2(-x, y);
      break;
    case HighpassSeries:
      y = (c1*l1*x2f - 1)*c1*z*(w+w);
      x = 1 - (c1*z*z + l1 + l1)*c1*x2f;
      a = Math.atan2(-x, y);
      break;
    case LowpassSeries:
    {
      double cl = c1*l1;
      a = Math.atan2((cl*l1*x2f - (c1*z*z + l1 + l1))*w
        , z*2*(1 - cl*x2f));
        break;
    }
  	// At the lowpass Pi design point of 90°, 100 MHz and 50 Ω, c1·l1·w² comes to 1, so the second
  	// argument is 0 and the first is -100. atan2 then gives -90°, a lag.
  	case LowpassShunt:
  	default:
  	  a = Math.atan2((c1*c1*l1*z*z*x2f - (c1*2*z*z + l1))*w
  	    , z*2*(1 - c1*l1*x2f));
  	}
  	// computePhase uses the rounded c1 and l1, so the reported phase is that of the values after
  	// rounding, not exactly q.
  	return Math.toDegrees(a);
  }

  @Override
  public final ComponentValue findNode(String name, boolean find)
  {
    switch(name)
    {
      case "C1": return new ComponentValue(this, name, 4, c1b, c1);
      case "L1": return new ComponentValue(this, name, 7, l1b, l1);
    }
    return null;
  }

  @Override
  public final ArrayList getPrimaryItems(boolean vertical)
  {
    ArrayList al = new ArrayList();
    al.add(new ComponentValue(this, "C1", 4, c1b, c1));
    al.add(new ComponentValue(this, "L1", 7, l1b, l1));
    // f is in hertz; calculate converts the MHz entered.
    double phase = computePhase(f * (2 * Math.PI));
    // The label states both the phase and the frequency it was evaluated at.
    String s = TheApp.formatString(R.string.ImpLumpSchPhase2, UnitFormatter.formatDegrees(phase), UnitFormatter.formatHertz(f));
    al.add(new ComponentValue(this, "P", -49, s));
    return al;
  }

  @Override
  public final ArrayList getSecondaryItems(boolean vertical)
  {
    ArrayList al = new ArrayList();
    al.add(new InfoRow(TheApp.getStringById(R.string.ImpLumpPhase)
      ,UnitFormatter.formatDegrees(computePhase(f * (2 * Math.PI)))));
    return al;
  }

  @Override
  public final ArrayList getDisplayItems(boolean vertical)
  {
    // Only the three listed types get their own drawing; LowpassShunt falls through to
    // phaseShifterLayout.
    switch(type)
    {
    case HighpassShunt:
      return shuntHighpassLayout();
    case HighpassSeries:
      return seriesHighpassLayout();
    case LowpassSeries:
      return seriesLowpassLayout();
    }
    return phaseShifterLayout();
  }

  // Component values for the phase q at f in a line of impedance z
  @Override
  public final void computeTable(double vl[], double fl[], double al[])
  {
    // A matched Pi section shifts by q with series reactance z·sin(q) and shunt susceptances
    // (1 - cos(q))/(z·sin(q)); a T section with shunt susceptance sin(q)/z and series reactances
    // z·tan(q/2). Lowpass takes inductive series and capacitive shunt parts, highpass the
    // opposite. 90° at 100 MHz and 50 Ω give 79.58 nH and 31.83 pF for the lowpass Pi.
    double w = f * (2 * Math.PI);
    double p = Math.toRadians(q);
    // The Series types are T sections and the Shunt types are Pi sections. At 60° and 50 Ω a T
    // gives x = 28.87 Ω and b = 0.01732 S, while a Pi gives x = 43.30 Ω and b = 0.01155 S.
    double x = type == MatchType.LowpassSeries || type == MatchType.HighpassSeries
      ? z * Math.tan(p / 2) : z * Math.sin(p);
    double b = type == MatchType.LowpassSeries || type == MatchType.HighpassSeries
      ? Math.sin(p) / z : (1 - Math.cos(p)) / (z * Math.sin(p));
  	switch(type)
  	{
    case HighpassShunt:
    case HighpassSeries:
      // For a highpass section the capacitor is the series part, with reactance 1/(wC) = x, and
      // the inductor is the shunt part, with susceptance 1/(wL) = b. At 90°, 100 MHz and 50 Ω this
      // gives 31.83 pF and 79.58 nH.
      c1b = 1 / (w * x);
      l1b = 1 / (w * b);
      break;
  	default:
      // For a lowpass section C = b/w and L = x/w. For a 60° T at 100 MHz and 50 Ω this gives
      // 27.57 pF and 45.95 nH.
      c1b = b / w;
      l1b = x / w;
  	}
    computeResponse(vl, fl, al);
  }

  @Override
  public final void computeResponse(double vl[], double fl[], double al[])
  {
    // Capacitors are rounded with the series in fl and inductors with the series in al. The ideal
    // values c1b and l1b are kept, so findNode can report both the ideal and the rounded value.
    c1 = Solver.roundToSeries(c1b, fl);
    l1 = Solver.roundToSeries(l1b, al);
  }

  @Override
  public final void calculate(DataMap dataset) throws AnalysisException
  {
    // The frequency is entered in MHz and the phase in degrees.
    f = dataset.getDouble("Freq") * 1e6;
    z = dataset.getDouble("Z");
    q = dataset.getDouble("Q");
    // computePhase and getDisplayItems both switch on this value, so calculate has to run before
    // either is called.
    type = (MatchType) dataset.getObject("Type");
  }
}
