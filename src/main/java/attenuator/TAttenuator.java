/*
 * Designs a T-pad resistive attenuator, single-ended or balanced, from a wanted attenuation ratio
 * and source and load impedances. calculate stores the inputs, and computeTable derives ideal R1,
 * R2 and R3 and then calls computeResponse to round them to a value series. The rounded values
 * feed the impedance and attenuation checks that getPrimaryItems and getSecondaryItems report.
 * restoreState keeps the ratio and dB forms of the attenuation in step, and getDisplayItems
 * returns the schematic for the chosen connection.
 */
package attenuator;

import calc2.AnalysisException;
import calc2.CircuitComponent;
import calc2.ComponentValue;
import calc2.DataMap;
import calc2.InfoRow;
import calc2.Message;
import calc2.Solver;
import calc2.UnitFormatter;

import schematic.Component;
import schematic.Junction;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;

final class TAttenuator extends CircuitComponent implements Serializable
{
  /**
   * Input wiring choices; each label is looked up once, when the enum is initialised, and toString
   * returns it so the value prints as that text.
   */
  private enum InputConnection
  {
    SingleEnded(R.string.AttInSE),
    Balanced   (R.string.AttInBal);

private final String  label;

private InputConnection(final int stringId)
{
  label=TheApp.getStringById(stringId);
}

@Override
public final String toString()
{
  return label;
}
  }

private InputConnection  connection  =InputConnection.SingleEnded;

/**
 * Source (Zi) and load (Zo) impedances and the attenuation as a plain ratio, not dB, all copied
 * from the inputs by calculate.
 */
private double  inputZ   =0.0;  // Ohm
private double  outputZ  =0.0;
private double  attenuation=0.0;

/**
 * Unrounded resistances from computeTable; the -1 start keeps hasSolution false until a design has
 * been computed. In the balanced case R1 and R3 hold per-leg values.
 */
private double  r1Ideal=-1.0;
private double  r2Ideal=-1.0;
private double  r3Ideal=-1.0;

/**
 * Values after rounding in computeResponse; the impedance and attenuation methods use these, so
 * their results include the effect of rounding.
 */
private double  r1Value=-1.0;
private double  r2Value=-1.0;
private double  r3Value=-1.0;

TAttenuator(final int stage)
{
  super(AttenuatorType.TRaltatec,stage);
  
  final AbstractMap userData=getContext();
  // The dB bounds match the ratio bounds: 20·log10 2 ≈ 6.02 dB, 80 dB is a ratio of 10000, and
  // 15.56 dB is the default ratio 6.
  userData.put("Att",   new Message(3 ,R.string.AttInAtt,"6",2.0,10000.0));
  userData.put("AttDb", new Message(3 ,R.string.AttInAttDb,"15.56",20*Math.log10(2.0),80.0));
  userData.put("In",    new Message(3 ,R.string.AttInZin,"120",1.0,10000.0));
  userData.put("Out",   new Message(3 ,R.string.AttInZout,"75",1.0,10000.0));
  userData.put("Conn",  new Message(5 ,R.string.AttInConn,connection,InputConnection.values()));
}

/**
 * Source EMF over load voltage: the shunt sees p1 = Zo+R3 and the source side p2 = Zi+R1, giving
 * (p1·p2+(p1+p2)·R2)/(R2·Zo). With the unrounded defaults p1 = 85.14 and p2 = 194.59, so
 * (16567+27218)/7297.5 ≈ 6.0. A non-positive R2 is treated as an open shunt, leaving a plain
 * series divider.
 */
private double  attenuationRatio()
{
  double  xResistor1=r1Value;
  double  xResistor3=r3Value;
  switch(connection)
  {
  case SingleEnded: /*no change*/        break;
  // Each balanced leg carries one R1 and one R3, so the loop resistance is twice the stored
  // per-leg value; the impedance methods below double them the same way.
  case Balanced   : xResistor1+=xResistor1;
                    xResistor3+=xResistor3;break;
  }

  if(r2Value>0.0)
  {
    final double p1=outputZ+xResistor3,p2=inputZ+xResistor1;
    return (p1*p2+(p1+p2)*r2Value)/(r2Value*outputZ);
  }
  else return (inputZ+xResistor1+outputZ+xResistor3)/outputZ;
}

/**
 * Balanced layout: R1 and R3 appear in both the upper (y=150) and lower (y=-150) legs, with the
 * single R2 bridging the legs between its two junctions.
 */
private static ArrayList  balancedDrawing()
{
  final ArrayList  items=new ArrayList();
  
  items.add(new Component(100,150,SchematicElement.RESISTOR,"R1",-25,20,15,20));
  items.add(new Component(100,-150,SchematicElement.RESISTOR,"R1",-25,-40,15,-40));
  items.add(new Component(225,25,SchematicElement.RESISTOR_VERTICAL,"R2",20,-20,20,-40));
  items.add(new Component(300,150,SchematicElement.RESISTOR,"R3",-25,20,15,20));
  items.add(new Component(300,-150,SchematicElement.RESISTOR,"R3",-25,-40,15,-40));

  items.add(new Polyline(new float[]{0,75},new float[]{150,150}));
  items.add(new Polyline(new float[]{0,75},new float[]{-150,-150}));
  items.add(new Polyline(new float[]{375,450},new float[]{150,150}));
  items.add(new Polyline(new float[]{375,450},new float[]{-150,-150}));
  items.add(new Polyline(new float[]{175,275},new float[]{150,150}));
  items.add(new Polyline(new float[]{175,275},new float[]{-150,-150}));
  items.add(new Polyline(new float[]{225,225},new float[]{50,150}));
  items.add(new Polyline(new float[]{225,225},new float[]{-150,-50}));
  items.add(new Junction(225,-150));
  items.add(new Junction(225,150));

  items.add(new TextLabel("A",75,-225));
  items.add(new TextLabel("G",75,-250));
  items.add(new TextLabel("Zi",0,0));
  items.add(new TextLabel("Zo",450,0,1));
  
  return items;
}

/**
 * Single-ended layout: R1 and R3 sit in the top line, and R2 runs down to the common return drawn
 * along y=0.
 */
static ArrayList  singleEndedDrawing()
{
  final ArrayList  items=new ArrayList();
  
  items.add(new Component(100,150,SchematicElement.RESISTOR,"R1",-25,20,15,20));
  items.add(new Component(225,75,SchematicElement.RESISTOR_VERTICAL,"R2",20,-20,20,-40));
  items.add(new Component(300,150,SchematicElement.RESISTOR,"R3",-25,20,15,20));
  items.add(new Polyline(new float[]{0,75},new float[]{150,150}));
  items.add(new Polyline(new float[]{375,450},new float[]{150,150}));
  items.add(new Polyline(new float[]{175,275},new float[]{150,150}));
  items.add(new Polyline(new float[]{225,225},new float[]{100,150}));
  items.add(new Polyline(new float[]{0,450},new float[]{0,0}));
  items.add(new Junction(225,150));
  items.add(new Junction(225,0));

  items.add(new TextLabel("A",75,-50));
  items.add(new TextLabel("G",75,-75));
  items.add(new TextLabel("Zi",0,50));
  items.add(new TextLabel("Zo",450,60,1));
  
  return items;
}

/**
 * R1 + R2 ∥ (R3+Zo), written over one denominator. The default values from computeTable give
 * 74.59 + 97.30∥85.14, which is about 120 Ω.
 */
private double  inputImpedance()
{
  double  xResistor1=r1Value;
  double  xResistor3=r3Value;
  switch(connection)
  {
  case SingleEnded: /*no change*/        break;
  case Balanced   : xResistor1+=xResistor1;
                    xResistor3+=xResistor3;break;
  }
  
  if(r2Value>0.0)
  {
    final double  p1=outputZ+xResistor3,p2=r2Value+xResistor1;
    return (p1*p2+xResistor1*r2Value)/(outputZ+r2Value+xResistor3);
  }
  else return outputZ+xResistor1+xResistor3;
}

/**
 * R3 + R2∥(R1+Zi) over one denominator; with the defaults, 10.14 + 97.30∥194.59 ≈ 75 Ω, the wanted
 * Zo.
 */
private double  outputImpedance()
{
  double  xResistor1=r1Value;
  double  xResistor3=r3Value;
  switch(connection)
  {
  case SingleEnded: /*no change*/        break;
  case Balanced   : xResistor1+=xResistor1;
                    xResistor3+=xResistor3;break;
  }
  
  if(r2Value>0.0)
  {
    final double  p1=r2Value+xResistor3,p2=inputZ+xResistor1;
    return (p1*p2+xResistor3*r2Value)/(r2Value+inputZ+xResistor1);
  }
  else return inputZ+xResistor1+xResistor3;
}

/**
 * False before the first computeTable and whenever the design yields a non-positive R1 or R3. With
 * loss exactly 1, R2 becomes infinite and R1 and R3 become NaN (infinity minus infinity), which
 * also fails the test.
 */
private boolean  hasSolution()
{
  return r1Ideal>0.0 && r3Ideal>0.0;
}

@Override
public ComponentValue  findNode(final String nodeName,final boolean forDisplay)
{
  switch(nodeName)
  {
    case "R1": return new ComponentValue(this,nodeName,1,r1Ideal,r1Value);
    // Outside display, R2 is left out unless its rounded value is positive, matching the
    // open-shunt branch of the impedance and attenuation formulas.
    case "R2": if(forDisplay || r2Value>0.0) return new ComponentValue(this,nodeName,1,r2Ideal,r2Value);
               else return null;
    case "R3": return new ComponentValue(this,nodeName,1,r3Ideal,r3Value);
    default  : return null;
  }
}

@Override
public final ArrayList  getPrimaryItems(final boolean forHtml)
{
  final ArrayList  components=new ArrayList();
  
  components.add(new ComponentValue(this,"R1",2,r1Ideal,r1Value));
  components.add(new ComponentValue(this,"R2",2,r2Ideal,r2Value));
  components.add(new ComponentValue(this,"R3",2,r3Ideal,r3Value));

  // Without a design, attenuation is shown as infinite and gain as 0 (−∞ dB) in place of computed
  // values.
  if(hasSolution())
  {
    components.add(new ComponentValue(this,"Zi",-49,UnitFormatter.formatResistanceCompact(inputImpedance())));
    components.add(new ComponentValue(this,"Zo",-49,UnitFormatter.formatResistanceCompact(outputImpedance())));

    final double  a=attenuationRatio();
    components.add(new ComponentValue(this,"A",-49,TheApp.formatString(R.string.AttSchAtt2,UnitFormatter.formatNumber(a),UnitFormatter.formatDb(UnitFormatter.ratioToDb20(a)))));
    // Gain is the reciprocal of the attenuation ratio; with the defaults, 1/6 ≈ 0.167.
    final double  g=1.0/a;
    components.add(new ComponentValue(this,"G",-49,TheApp.formatString(R.string.AmpSchGain2,UnitFormatter.formatNumber(g),UnitFormatter.formatDb(UnitFormatter.ratioToDb20(g)))));
  }
  else
  {
    components.add(new ComponentValue(this,"Zi",-49,""));
    components.add(new ComponentValue(this,"Zo",-49,""));

    components.add(new ComponentValue(this,"A",-49,TheApp.formatString(R.string.AttSchAtt2,"\u221E","\u221E")));
    components.add(new ComponentValue(this,"G",-49,TheApp.formatString(R.string.AmpSchGain2,"0","\u2212\u221E")));
  }

  return components;
}

@Override
public final float[][]  getCurve()
{
  return new float[][]{{1f,1f},{1f,1f},{1f}};
}

@Override
public ArrayList  getSecondaryItems(final boolean forHtml)
{
  final ArrayList  items=new ArrayList();
  
  if(hasSolution())
  {
    final double  a=attenuationRatio();
    items.add(new InfoRow(TheApp.getStringById(R.string.AttAtt),TheApp.formatString(R.string.SchVal2,UnitFormatter.formatNumber(a),UnitFormatter.formatDb(UnitFormatter.ratioToDb20(a)))));
    final double  g=1.0/a;
    items.add(new InfoRow(TheApp.getStringById(R.string.SchGain),TheApp.formatString(R.string.SchGain2,UnitFormatter.formatNumber(g),UnitFormatter.formatDb(UnitFormatter.ratioToDb20(g)))));
    items.add(new InfoRow(TheApp.getStringById(R.string.AttZin),UnitFormatter.formatResistance(inputImpedance())));
    items.add(new InfoRow(TheApp.getStringById(R.string.AttZout),UnitFormatter.formatResistance(outputImpedance())));
  }
  else items.add(new InfoRow("",TheApp.getStringById(R.string.SchNoSolution)));

  return items;
}

@Override
public final ArrayList  getDisplayItems(final boolean forHtml)
{
  switch(connection)
  {
  case SingleEnded: return singleEndedDrawing();
  case Balanced   : return balancedDrawing();
  }
  return null;
}

@Override
public final void  computeTable(final double[] values,final double[] table,final double[] argument)
{
  // Attenuation is source EMF over load voltage, as in PiAttenuator, so the power loss with both
  // ends matched is L = (Att/2)^2 Zo/Zi. The defaults 6, 120 Ω and 75 Ω give L = 5.625, R1 =
  // 74.59, R2 = 97.30 and R3 = 10.14. They must be set before computeResponse, which derives the
  // actual values from them.
  final double  k=attenuation/2.0;
  final double  loss=k*k*outputZ/inputZ;
  r2Ideal=2.0*Math.sqrt(loss*inputZ*outputZ)/(loss-1.0);
  r1Ideal=inputZ*(loss+1.0)/(loss-1.0)-r2Ideal;
  r3Ideal=outputZ*(loss+1.0)/(loss-1.0)-r2Ideal;
  // Balanced has R1 and R3 in both legs, each carrying half of the series resistance.
  if(connection==InputConnection.Balanced)
  {
    r1Ideal/=2.0;
    r3Ideal/=2.0;
  }

  // computeResponse only rounds and leaves the ideals untouched, so it can be rerun on its own
  // with another value series.
  computeResponse(values,table,argument);
}

@Override
public final void  computeResponse(final double[] values,final double[] table,final double[] argument)
{
  // Each ideal is rounded independently, so the pad's Zi, Zo and attenuation move slightly off
  // their targets; getSecondaryItems reports the values actually reached.
  r1Value=Solver.roundToSeries(r1Ideal,values);
  r2Value=Solver.roundToSeries(r2Ideal,values);
  r3Value=Solver.roundToSeries(r3Ideal,values);
}

@Override
public final void  calculate(final DataMap dataMap) throws AnalysisException
{
  // Only stores the inputs; nothing is recomputed here, so the ideal and rounded values stay as
  // they were until computeTable runs.
  attenuation = dataMap.getDouble("Att");
  inputZ      = dataMap.getDouble("In");
  outputZ     = dataMap.getDouble("Out");
  connection  = (InputConnection)dataMap.getObject("Conn");
}

@Override
public final void  restoreState(final HashMap userData,final Object key,final Object value)
{
  // Keeps the ratio and dB entries in step: editing one rewrites the other, and an unparsable or
  // out-of-range value blanks the other field. A ratio of 6 gives 15.56 dB.
  if(key.equals("Att"))
  {
    try
    {
      final double  v=UnitFormatter.parseValue(value.toString());
      // The ratio must be positive because its logarithm is taken; zero or a negative value falls
      // through to clearing AttDb.
      if(v>0.0)
      {
        userData.put("AttDb",UnitFormatter.formatNumber(UnitFormatter.ratioToDb20(v)));
        return;
      }
    }
    catch(final NumberFormatException x) {}
    userData.put("AttDb","");
  }
  else if(key.equals("AttDb"))
  {
    try
    {
      final double  v=UnitFormatter.parseValue(value.toString());
      // Any non-negative dB value maps to a ratio of at least 1, so 0 dB gives 1; a negative dB
      // value clears Att.
      if(v>=0.0)
      {
        userData.put("Att",UnitFormatter.formatNumber(UnitFormatter.dbToRatio(v)));
        return;
      }
    }
    catch(final NumberFormatException x) {}
    userData.put("Att","");
  }
}
}
