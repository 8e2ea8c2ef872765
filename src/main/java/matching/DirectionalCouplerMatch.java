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

import numeric.Complex;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The layout draws C1 twice, C2 twice and L1 four times under the same names. Each name therefore
 * stands for one shared value, which is what findNode and getPrimaryItems report.
 */
final class DirectionalCouplerMatch extends CircuitComponent
{
  DirectionalCouplerMatch(int inx)
  {
    super(LumpedNetworkType.LumpedDirectionalCoupler, inx);
    AbstractMap m = getContext();
    m.put("Freq", new Message(3
      ,R.string.ImpMatchInFreqMHz,"1000", 1e-6,1e6));
    m.put("Z", new Message(3
      ,R.string.ImpMatchInZ,"50", 1,1e4));
    m.put("R", new Message(3
      ,R.string.ImpMatchInRatio,"0.1585", 1e-3,0.1778));
    m.put("D", new Message(3
      ,R.string.ImpMatchInRatioDb,"-16", -60,-15));
  }

  public static ArrayList buildLayout()
  {
    ArrayList al = new ArrayList();
    al.add(new Component(25,-25, SchematicElement.RESISTOR_VERTICAL, "Z", 20,-20, 20,-45));
    al.add(new Component(125,100, SchematicElement.CAPACITOR_VERTICAL, "C1", 10,0, 10,-45));
    al.add(new Component(275,200, SchematicElement.CAPACITOR_VERTICAL, "C2", -35,0, 10,0));
    al.add(new Component(275,-50, SchematicElement.CAPACITOR_VERTICAL, "C2", -35,-40, 10,-40));
    al.add(new Component(425,100, SchematicElement.CAPACITOR_VERTICAL, "C1", 10,0, 10,-45));
    al.add(new Component(150,150, SchematicElement.INDUCTOR, "L1", -5,-25, 25,-25));
    al.add(new Component(300,150, SchematicElement.INDUCTOR, "L1", -5,-25, 25,-25));
    al.add(new Component(150,0, SchematicElement.INDUCTOR, "L1", -5,20, 25,20));
    al.add(new Component(300,0, SchematicElement.INDUCTOR, "L1", -5,20, 25,20));
    al.add(new Component(25,-100, SchematicElement.GROUND));
    al.add(new Component(275,225, SchematicElement.TERMINAL));
    al.add(new Component(275,-100, SchematicElement.GROUND));
    al.add(new Polyline(new float[]{0,125,125}, new float[]{150,150,125}));
    al.add(new Polyline(new float[]{25,125,125}, new float[]{0,0,50}));
    al.add(new Polyline(new float[]{425,425,550}, new float[]{125,150,150}));
    al.add(new Polyline(new float[]{425,425,550}, new float[]{50,0,0}));
    al.add(new Polyline(new float[]{275,275}, new float[]{-25,0}));
    al.add(new Junction(125, 0));
    al.add(new Junction(125, 150));
    al.add(new Junction(275, 0));
    al.add(new Junction(275, 150));
    al.add(new Junction(425, 0));
    al.add(new Junction(425, 150));
    // The input label is a fixed 0 dB reference, so the V2 and V3 figures read as levels relative
    // to the input.
    al.add(new TextLabel(0, 160, UnitFormatter.formatDb(0)));
    al.add(new TextLabel("V2", 550, 160, 1));
    al.add(new TextLabel("V3", 550, 10, 1));
    return al;
  }

  private double f, z;
  private double r;
  private double c1b, c1, c2b, c2, l1b, l1;

  // Transfer ratio from input to output 1, in dB
  private double computeV2Angle()
  {
    // f is in hertz, so w is the angular frequency in rad/s. calculate converts the MHz of
    // Freq to hertz.
    double w = f * (2 * Math.PI);
    double x2f = w*w;
    double z2 = z * z;
    double c1_2 = c1 * c1;
    double c2_2 = c2 * c2;
    double l1_2 = l1 * l1;

    // Numerator of the output-to-input ratio, given as real and imaginary parts. Only the
    // magnitude is used afterwards, so the phase sign convention has no effect.
    Complex q = new Complex(
      ((c1*2*c2*l1*x2f - 2*(c2+c1+c1))*x2f*l1 + 2)*z2,
      ((2*c1_2*c2*l1*z2*x2f - (2*(c2+c1+c1)*z2*c1 + c2*l1))*x2f*z*l1
         + ((c2+c1+c1)*z2 + l1+l1)*z)*w);
    q = q.divide(
      (((2*c1_2*c2_2*l1_2*l1_2*z2*x2f - ((c1*6*c2_2 + 8*c1_2*c2)*z2*l1 + c2_2*l1_2)*l1_2)*x2f
        + ((c2_2*3 + 8*c1_2 + 18*c1*c2)*z2 + c2*4*l1)*l1_2)*x2f
        - ((c2+c1+c1)*6*z2 + l1*4)*l1)*x2f + z2 + z2
      , (((((c1*3*c2_2*l1_2 + c1_2*6*c2*l1*l1)*z2 + (c2*3 + c1*12)*l1*l1_2*c2)*z
      		- (2*c1*z2 + 3*l1)*x2f*z*l1*l1_2*c1*c2_2)*x2f
      		- (((c2 + c1*6)*c2 + c1_2*4)*z2*l1 + (9*c2 + 12*c1)*l1_2)*z)*x2f
      		+ ((c2+c1+c1)*z2 + l1*6)*z)*w);
    // The result is negative dB whenever the magnitude is below 1.
    return UnitFormatter.ratioToDb20(q.magnitude());
  }

  // Transfer ratio from input to output 2, in dB
  private double computeV3Angle()
  {
    double w = f * (2 * Math.PI);
    double x2f = w*w;
    double z2 = z * z;
    double c1_2 = c1 * c1;
    double c2_2 = c2 * c2;
    double l1_2 = l1 * l1;

    // Both parts of this numerator carry a factor c1, so with c1 at zero the ratio is zero.
    Complex q = new Complex((c2*l1*x2f - 2)*2*x2f*z2*l1*c1,
      ((c1*c2*l1*x2f - (c2+c1+c1))*2*x2f*l1 + 2)*w*z*z2*c1);
    q = q.divide(
      (((c1_2*2*c2_2*l1_2*l1_2*z2*x2f - ((c1*6*c2_2*l1 + 8*c1_2*c2*l1)*z2 + c2_2*l1_2)*l1_2)*x2f
        + ((c2_2*3 + 18*c1*c2 + 8*c1_2)*z2 + c2*4*l1)*l1_2)*x2f
        - (c2*6*l1*z2 + c1*12*l1*z2 + l1_2*4))*x2f + z2 + z2
      , (((((c2+c1+c1)*z2*l1*c1 + (c2 + c1*4)*l1_2)*3*z*l1*c2
      		- (2*c1*z2 + 3*l1)*x2f*z*l1*l1_2*c1*c2_2)*x2f
      		- ((c2_2 + c1*6*c2 + c1_2*4)*z2*l1 + (9*c2 + 12*c1)*l1_2)*z)*x2f
      		+ ((c2+c1+c1)*z2 + l1*6)*z)*w);
    return UnitFormatter.ratioToDb20(q.magnitude());
  }

  @Override
  public final ComponentValue findNode(String name, boolean find)
  {
    switch(name)
    {
      // Any name other than C1, C2 or L1 gives null.
      case "C1": return new ComponentValue(this, name, 4, c1b, c1);
      case "C2": return new ComponentValue(this, name, 4, c2b, c2);
      case "L1": return new ComponentValue(this, name, 7, l1b, l1);
    }
    return null;
  }

  @Override
  public final ArrayList getPrimaryItems(boolean vertical)
  {
    ArrayList al = new ArrayList();
    al.add(new ComponentValue(this, "Z", 1, z, z));
    al.add(new ComponentValue(this, "C1", 4, c1b, c1));
    al.add(new ComponentValue(this, "C2", 4, c2b, c2));
    al.add(new ComponentValue(this, "L1", 7, l1b, l1));
    String s = UnitFormatter.formatDb(computeV2Angle());
    al.add(new ComponentValue(this, "V2", -49, s));
    s = UnitFormatter.formatDb(computeV3Angle());
    al.add(new ComponentValue(this, "V3", -49, s));
    return al;
  }

  @Override
  public final float[][] getCurve()
  {
    return new float[][]{{1},{1},{1,1}};
  }

  @Override
  public final ArrayList getSecondaryItems(boolean vertical)
  {
    ArrayList al = new ArrayList();
    String s = UnitFormatter.formatDb(computeV2Angle());
    al.add(new InfoRow(TheApp.getStringById(R.string.ImpLumpO1toI), s));
    s = UnitFormatter.formatDb(computeV3Angle());
    al.add(new InfoRow(TheApp.getStringById(R.string.ImpLumpO2toI), s));
    return al;
  }

  @Override
  public final ArrayList getDisplayItems(boolean vertical)
  {
    return buildLayout();
  }

  // Component values from the frequency, impedance and coupling
  @Override
  public final void computeTable(double vl[], double fl[], double al[])
  {
    // The b fields are the starting values that computeResponse passes to Solver. Both the even
    // mode (C1 open) and the odd mode (2·C1 to ground at the ends) are matched to Z when
    // ωC2·Z = sqrt(1 - r²), ωL1/Z = sqrt((1 - r)/(1 + r)) and ωC1·Z = r/sqrt(1 - r²); the
    // diagonal port then gets the coupling r and the through port sqrt(1 - r²). At 1 GHz, 50 Ω
    // and -16 dB: 6.782 nH, 3.143 pF and 0.5109 pF.
    double w = f * (2 * Math.PI);
    double t = Math.sqrt(1 - r * r);
    c1b = r / (t * w * z);
    c2b = t / (w * z);
    l1b = z * Math.sqrt((1 - r) / (1 + r)) / w;
    computeResponse(vl, fl, al);
  }

  @Override
  public final void computeResponse(double vl[], double fl[], double al[])
  {
    // This reads the b fields, so computeTable must have run first.
    c1 = Solver.roundToSeries(c1b, fl);
    c2 = Solver.roundToSeries(c2b, fl);
    l1 = Solver.roundToSeries(l1b, al);
  }

  @Override
  public final void calculate(DataMap dataset) throws AnalysisException
  {
    // The frequency is entered in MHz; r is the coupled output's voltage ratio.
    f = dataset.getDouble("Freq") * 1e6;
    z = dataset.getDouble("Z");
    r = dataset.getDouble("R");
  }

  // Keeps the ratio and its dB value in step
  @Override
  public final void restoreState(HashMap svBuffer, Object k, Object v)
  {
    // Only R and D are mirrored; other keys leave svBuffer untouched. The defaults show the
    // pairing: ratio 0.1585 goes with -16 dB. The range ends also pair up, 1e-3 with -60 dB and
    // 0.1778 with -15 dB.
    if (k.equals("R"))
    {
      try
      {
        double d = UnitFormatter.parseValue(v.toString());
        // A zero or negative ratio has no dB value, so D is blanked instead.
        if (d > 0)
        {
          svBuffer.put("D", UnitFormatter.formatNumber(UnitFormatter.ratioToDb20(d)));
          return;
        }
      }
      catch(NumberFormatException e)  {}
      // Reached when R fails to parse or is not positive.
      svBuffer.put("D", "");
      return;
    }
    if (k.equals("D"))
    {
      try
      {
        // Every parsable dB value converts to a ratio, so only a parse error blanks R here.
        svBuffer.put("R", UnitFormatter.formatNumber(UnitFormatter.dbToRatio(UnitFormatter.parseValue(v.toString()))));
        return;
      }
      catch(NumberFormatException e)  {svBuffer.put("R", ""); return;}
    }
  }
}
