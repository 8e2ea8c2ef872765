/*
 * Designs an LC highpass ladder of order 1 to 10 from a corner frequency, ripple, approximation,
 * source and load resistances and one of four implementations, and draws it as a schematic. The
 * constructor registers input prompts under keys that calculate reads back. calculate stores the
 * inputs and sizes the value arrays. computeTable fills those arrays from a lowpass prototype and
 * passes them to computeResponse, and the list and lookup methods then report them. The drawing
 * methods read only order and topology, so a schematic follows the last calculate, while every
 * method that reads the arrays needs calculate to have run first, since until then they are null.
 */
package filter;

import schematic.Component;
import schematic.SchematicElement;
import schematic.Junction;
import schematic.Polyline;
import schematic.TextLabel;

import calc2.AnalysisException;
import calc2.CircuitComponent;
import calc2.ComponentValue;
import calc2.DataMap;
import calc2.Message;
import calc2.Solver;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;

final class HighpassLcFilter extends CircuitComponent implements Serializable {
  /**
   * Taken from the "O" choice, 1 to 10. Its half and its parity decide how many capacitors and
   * inductors exist and how each layout ends.
   */
  private int order;
  /**
   * Corner in hertz: calculate multiplies the MHz input by 1e6, so the prompt range of 1e-6 to 1e4
   * spans 1 Hz to 10 GHz.
   */
  private double frequency;
  private double loadResistance;
  private double sourceResistance;
  private double bandwidth;
  /**
   * Ripple in dB from the "RdB" prompt (0.001 to 3), handed to FreqScale.ladder together with the
   * approximation.
   */
  private double ripple;
  private double[] capacitances;
  /**
   * Same length as capacitances. computeTable first copies each capacitance here, then
   * computeResponse overwrites every entry with what Solver.roundToSeries returns for that
   * capacitance.
   */
  private double[] capacitorVoltages;
  private double[] inductances;
  /**
   * Same length as inductances and filled the same way, except that computeResponse rounds against
   * the current array instead of the voltage array.
   */
  private double[] inductorVoltages;
  private ApproximationType approximation;
  private Topology topology;

  /**
   * The defaults set here (Butterworth, series single-ended, order 0) are what the layouts see
   * before the first calculate. Each key put into the context must match a key calculate reads.
   * The numeric prompts carry a default text with lower and upper bounds, and the choice prompts
   * carry a default and the full list.
   */
  HighpassLcFilter(int type) {
    super(FilterTopology.HighpassLC, type);
    frequency = bandwidth = 0.0;
    sourceResistance = loadResistance = 0.0;
    approximation = ApproximationType.Butterworth;
    topology = Topology.SeriesSingleEnded;
    order = 0;

    Integer ordersD = 5;
    // The default object is reused inside the list, so the initial choice is one of the listed
    // orders.
    Integer[] ordersV = new Integer[]{1, 2, 3, 4, ordersD, 6, 7, 8, 9, 10};
    AbstractMap m = getContext();
    m.put("F", new Message(3, R.string.FltInCornerFreqM, "1", 1.0E-6, 1.0E+4));
    m.put("RdB", new Message(3, R.string.FltInRipple, "1", 1.0E-3, 3.0));
    m.put("O", new Message(5, R.string.FltInOrder, ordersD, ordersV));
    m.put("R", new Message(5, R.string.ImpMatchInType, approximation, ApproximationType.values()));
    // The source may be 0 Ω, which computeTable handles by normalizing to the load and by giving
    // shunt-first forms no solution. The load prompt has a floor of 1 Ω.
    m.put("S", new Message(3, R.string.FltInRsrcRterm, "50", 0.0, 1.0E6));
    m.put("T", new Message(3, R.string.FltInRterm, "50", 1.0, 1.0E6));
    m.put("I", new Message(5, R.string.ImpMatchInImplementation, topology, Topology.values()));
  }

  /**
   * A fixed fifth-order series-first drawing with Rs and Rt, three capacitors and two grounded
   * inductors. It reads neither order nor topology.
   */
  static ArrayList buildDefaultLayout() {
    ArrayList items = new ArrayList();
    items.add(new Component(50.0F, 75.0F, SchematicElement.RESISTOR_VERTICAL, "Rs", 20.0F, -20.0F, 20.0F, -20.0F));
    items.add(new Component(450.0F, 75.0F, SchematicElement.RESISTOR_VERTICAL, "Rt", 20.0F, -20.0F, 20.0F, -20.0F));
    items.add(new Component(75.0F, 150.0F, SchematicElement.CAPACITOR, "C1", 0.0F, 30.0F, 0.0F, 30.0F));
    items.add(new Component(225.0F, 150.0F, SchematicElement.CAPACITOR, "C2", 0.0F, 30.0F, 0.0F, 30.0F));
    items.add(new Component(375.0F, 150.0F, SchematicElement.CAPACITOR, "C3", 0.0F, 30.0F, 0.0F, 30.0F));
    items.add(new Component(175.0F, 125.0F, SchematicElement.INDUCTOR_VERTICAL, "L1", 25.0F, -50.0F, 25.0F, -50.0F));
    items.add(new Component(325.0F, 125.0F, SchematicElement.INDUCTOR_VERTICAL, "L2", 25.0F, -50.0F, 25.0F, -50.0F));
    items.add(new Component(50.0F, 0.0F, SchematicElement.GROUND));
    items.add(new Component(175.0F, 0.0F, SchematicElement.GROUND));
    items.add(new Component(325.0F, 0.0F, SchematicElement.GROUND));
    items.add(new Component(450.0F, 0.0F, SchematicElement.GROUND));
    items.add(new Polyline(new float[]{50.0F, 50.0F}, new float[]{100.0F, 150.0F}));
    items.add(new Polyline(new float[]{425.0F, 450.0F, 450.0F}, new float[]{150.0F, 150.0F, 100.0F}));
    items.add(new Polyline(new float[]{125.0F, 200.0F}, new float[]{150.0F, 150.0F}));
    items.add(new Polyline(new float[]{275.0F, 350.0F}, new float[]{150.0F, 150.0F}));
    items.add(new Junction(175.0F, 150.0F));
    items.add(new Junction(325.0F, 150.0F));
    return items;
  }

  /**
   * Draws two mirrored rails at y 150 and -150 with a capacitor in each per stage; both carry the
   * same C name because findNode returns one value per name. Each inductor stands between the
   * rails at x + 100 and is wired to both. Stages step 150 units, so order 5 puts C1 at 75, L1 at
   * 175, C2 at 225, L2 at 325 and C3 at 375.
   */
  private ArrayList buildSeriesBalancedLayout() {
    ArrayList items = new ArrayList();
    // The label sits at -200, below the lower rail at -150, where the single-ended forms use -75.
    items.add(new TextLabel("I", 0.0F, -200.0F));
    items.add(new Polyline(new float[]{0.0F, 50.0F}, new float[]{150.0F, 150.0F}));
    items.add(new Polyline(new float[]{0.0F, 50.0F}, new float[]{-150.0F, -150.0F}));

    int pairs = order >>> 1;
    float x = 75.0F;

    int i;
    for (i = 0; i < pairs; ++i) {
      Component comp = new Component(x, 150.0F, SchematicElement.CAPACITOR, "C" + (i + 1), 0.0F, 30.0F, 0.0F, -45.0F);
      items.add(comp);
      comp = new Component(x, -150.0F, SchematicElement.CAPACITOR, "C" + (i + 1), 0.0F, 30.0F, 0.0F, -45.0F);
      items.add(comp);
      comp = new Component(x + 100.0F, 50.0F, SchematicElement.INDUCTOR_VERTICAL, "L" + (i + 1), 20.0F, -50.0F, 20.0F, -75.0F);
      items.add(comp);
      items.add(new Polyline(new float[]{x + 50.0F, x + 100.0F + 25.0F}, new float[]{150.0F, 150.0F}));
      items.add(new Polyline(new float[]{x + 50.0F, x + 100.0F + 25.0F}, new float[]{-150.0F, -150.0F}));
      items.add(new Polyline(new float[]{x + 100.0F, x + 100.0F}, new float[]{75.0F, 150.0F}));
      items.add(new Polyline(new float[]{x + 100.0F, x + 100.0F}, new float[]{-75.0F, -150.0F}));
      items.add(new Junction(x + 100.0F, 150.0F));
      items.add(new Junction(x + 100.0F, -150.0F));
      x += 150.0F;
    }

    // An odd order ends on a capacitor in each rail with its output wire to x + 100. An even order
    // ends on the last inductor, at x - 50, so the rails continue the last stage wire from x - 25
    // to x + 75.
    if ((order & 1) != 0) {
      i = pairs + 1;
      Component comp = new Component(x, 150.0F, SchematicElement.CAPACITOR, "C" + i, 0.0F, 30.0F, 0.0F, -45.0F);
      items.add(comp);
      comp = new Component(x, -150.0F, SchematicElement.CAPACITOR, "C" + i, 0.0F, 30.0F, 0.0F, -45.0F);
      items.add(comp);
      items.add(new Polyline(new float[]{50.0F + x, x + 100.0F}, new float[]{150.0F, 150.0F}));
      items.add(new Polyline(new float[]{50.0F + x, x + 100.0F}, new float[]{-150.0F, -150.0F}));
    } else {
      items.add(new Polyline(new float[]{75.0F + x - 100.0F, 75.0F + x}, new float[]{150.0F, 150.0F}));
      items.add(new Polyline(new float[]{75.0F + x - 100.0F, 75.0F + x}, new float[]{-150.0F, -150.0F}));
    }

    return items;
  }

  /**
   * Series-first single-ended form: each stage puts a capacitor in the top line at y 150, then an
   * inductor dropping from x + 100 to its own ground, with x stepping 150 per stage. The part
   * counts match what calculate allocates for the series forms.
   */
  private ArrayList buildSeriesSingleEndedLayout() {
    ArrayList items = new ArrayList();
    items.add(new TextLabel("I", 0.0F, -75.0F));
    items.add(new Polyline(new float[]{0.0F, 50.0F}, new float[]{150.0F, 150.0F}));

    int pairs = order >>> 1;
    float x = 75.0F;

    int i;
    for (i = 0; i < pairs; ++i) {
      // Labels are built as "C"/"L" plus a 1-based index, the same form findNode and getPrimaryItems
      // use, so a drawn part and its computed value share one name.
      Component comp = new Component(x, 150.0F, SchematicElement.CAPACITOR, "C" + (i + 1), 0.0F, 30.0F, 0.0F, -45.0F);
      items.add(comp);
      comp = new Component(x + 100.0F, 125.0F, SchematicElement.INDUCTOR_VERTICAL, "L" + (i + 1), 20.0F, -50.0F, 20.0F, -75.0F);
      items.add(comp);
      comp = new Component(x + 100.0F, 0.0F, SchematicElement.GROUND);
      items.add(comp);
      items.add(new Polyline(new float[]{x + 50.0F, x + 100.0F + 25.0F}, new float[]{150.0F, 150.0F}));
      items.add(new Junction(x + 100.0F, 150.0F));
      x += 150.0F;
    }

    // For order 5, pairs is 2 and x has reached 375, so C3 is drawn there with its wire to 475.
    // Order 4 instead extends the line from 350 to 450, past L2 at 325.
    if ((order & 1) != 0) {
      i = pairs + 1;
      Component comp = new Component(x, 150.0F, SchematicElement.CAPACITOR, "C" + i, 0.0F, 30.0F, 0.0F, -45.0F);
      items.add(comp);
      items.add(new Polyline(new float[]{50.0F + x, x + 100.0F}, new float[]{150.0F, 150.0F}));
    } else {
      items.add(new Polyline(new float[]{75.0F + x - 100.0F, 75.0F + x}, new float[]{150.0F, 150.0F}));
    }

    return items;
  }

  /**
   * Shunt-first balanced form: each stage starts with an inductor between the rails at x, then a
   * capacitor in each rail at x + 50; x starts at 50 and steps 150. Order 5 gives L1 at 50, C1 at
   * 100, L2 at 200, C2 at 250 and L3 at 350, matching the three inductors and two capacitors
   * calculate sizes for shunt forms.
   */
  private ArrayList buildShuntBalancedLayout() {
    ArrayList items = new ArrayList();
    items.add(new TextLabel("I", 0.0F, -200.0F));

    int pairs = order >>> 1;
    float x = 50.0F;

    int i;
    for (i = 0; i < pairs; ++i) {
      Component comp = new Component(x, 50.0F, SchematicElement.INDUCTOR_VERTICAL, "L" + (i + 1), 20.0F, -50.0F, 20.0F, -75.0F);
      items.add(comp);
      comp = new Component(x + 50.0F, 150.0F, SchematicElement.CAPACITOR, "C" + (i + 1), 0.0F, 30.0F, 0.0F, -45.0F);
      items.add(comp);
      comp = new Component(x + 50.0F, -150.0F, SchematicElement.CAPACITOR, "C" + (i + 1), 0.0F, 30.0F, 0.0F, -45.0F);
      items.add(comp);
      items.add(new Polyline(new float[]{x - 50.0F, x + 25.0F}, new float[]{150.0F, 150.0F}));
      items.add(new Polyline(new float[]{x - 50.0F, x + 25.0F}, new float[]{-150.0F, -150.0F}));
      items.add(new Polyline(new float[]{x, x}, new float[]{75.0F, 150.0F}));
      items.add(new Polyline(new float[]{x, x}, new float[]{-75.0F, -150.0F}));
      items.add(new Junction(x, 150.0F));
      items.add(new Junction(x, -150.0F));
      x += 150.0F;
    }

    // An odd order closes with one more inductor across the rails, with wires from x - 50 to x +
    // 100. An even order ends after a capacitor, so the rails run only from x - 50 to x.
    if ((order & 1) != 0) {
      i = pairs + 1;
      Component comp = new Component(x, 50.0F, SchematicElement.INDUCTOR_VERTICAL, "L" + i, 20.0F, -50.0F, 20.0F, -75.0F);
      items.add(comp);
      items.add(new Polyline(new float[]{x - 50.0F, x + 100.0F}, new float[]{150.0F, 150.0F}));
      items.add(new Polyline(new float[]{x - 50.0F, x + 100.0F}, new float[]{-150.0F, -150.0F}));
      items.add(new Polyline(new float[]{x, x}, new float[]{75.0F, 150.0F}));
      items.add(new Polyline(new float[]{x, x}, new float[]{-75.0F, -150.0F}));
      items.add(new Junction(x, 150.0F));
      items.add(new Junction(x, -150.0F));
    } else {
      items.add(new Polyline(new float[]{x - 50.0F, x}, new float[]{150.0F, 150.0F}));
      items.add(new Polyline(new float[]{x - 50.0F, x}, new float[]{-150.0F, -150.0F}));
    }

    return items;
  }

  /**
   * Uses the stage pattern of the balanced shunt form on a single line at y 150, with each
   * inductor getting its own ground at y 0.
   */
  private ArrayList buildShuntSingleEndedLayout() {
    ArrayList items = new ArrayList();
    items.add(new TextLabel("I", 0.0F, -75.0F));

    int pairs = order >>> 1;
    float x = 50.0F;

    int i;
    for (i = 0; i < pairs; ++i) {
      Component comp = new Component(x, 125.0F, SchematicElement.INDUCTOR_VERTICAL, "L" + (i + 1), 20.0F, -50.0F, 20.0F, -75.0F);
      items.add(comp);
      comp = new Component(x + 50.0F, 150.0F, SchematicElement.CAPACITOR, "C" + (i + 1), 0.0F, 30.0F, 0.0F, -45.0F);
      items.add(comp);
      comp = new Component(x, 0.0F, SchematicElement.GROUND);
      items.add(comp);
      items.add(new Polyline(new float[]{x - 50.0F, x + 25.0F}, new float[]{150.0F, 150.0F}));
      items.add(new Junction(x, 150.0F));
      x += 150.0F;
    }

    // Order 3 lands here with L2 at x = 200, after L1 at 50 and C1 at 100.
    if ((order & 1) != 0) {
      i = pairs + 1;
      Component comp = new Component(x, 125.0F, SchematicElement.INDUCTOR_VERTICAL, "L" + i, 20.0F, -50.0F, 20.0F, -75.0F);
      items.add(comp);
      comp = new Component(x, 0.0F, SchematicElement.GROUND);
      items.add(comp);
      items.add(new Polyline(new float[]{x - 50.0F, x + 100.0F}, new float[]{150.0F, 150.0F}));
      items.add(new Junction(x, 150.0F));
    } else {
      items.add(new Polyline(new float[]{x - 50.0F, x}, new float[]{150.0F, 150.0F}));
    }

    return items;
  }

  /**
   * Reading the arrays here requires calculate to have allocated them. A zero, negative or NaN
   * entry anywhere counts as no solution.
   */
  private boolean allValuesPositive() {
    double[] values = capacitances;
    int count = values.length;

    int index;
    double v;
    for (index = 0; index < count; ++index) {
      v = values[index];
      // The negated comparison also rejects NaN, which a test of v <= 0.0 would let through.
      if (!(v > 0.0)) {
        return false;
      }
    }

    values = inductances;
    count = values.length;

    for (index = 0; index < count; ++index) {
      v = values[index];
      if (!(v > 0.0)) {
        return false;
      }
    }

    return true;
  }

  @Override
  public final ComponentValue findNode(String itemName, boolean noInfo) {
    if (itemName.startsWith("C")) {
      try {
        int num = Integer.parseInt(itemName.substring(1)) - 1;
        if (num < capacitances.length) {
          return new ComponentValue(this, itemName, 4, capacitances[num], capacitorVoltages[num]);
        }
      } catch (NumberFormatException ignored) {
      }
    } else if (itemName.startsWith("L")) {
      try {
        int num = Integer.parseInt(itemName.substring(1)) - 1;
        if (num < inductances.length) {
          return new ComponentValue(this, itemName, 7, inductances[num], inductorVoltages[num]);
        }
      } catch (NumberFormatException ignored) {
      }
    }

    return null;
  }

  @Override
  public final ArrayList getPrimaryItems(boolean showCalc) {
    ArrayList result = new ArrayList();
    if (allValuesPositive()) {
      String di;
      for (int index = 0; index < capacitances.length; index++) {
        di = Integer.toString(index + 1);
        result.add(new ComponentValue(this, "C" + di, 4, capacitances[index], capacitorVoltages[index]));
      }

      for (int index = 0; index < inductances.length; index++) {
        di = Integer.toString(index + 1);
        result.add(new ComponentValue(this, "L" + di, 7, inductances[index], inductorVoltages[index]));
      }
    } else {
      result.add(new ComponentValue(this, "I", -49, TheApp.getStringById(R.string.SchNoSolution)));
    }

    return result;
  }

  @Override
  public final float[][] getCurve() {
    return new float[][]{{1.0F}, {1.0F}, {1.0F}, {1.0F}, {1.0F, 1.0F}, {1.0F}};
  }

  @Override
  public final ArrayList getSecondaryItems(boolean showCalc) {
    return new ArrayList();
  }

  @Override
  public final ArrayList getDisplayItems(boolean showCalc) {
    ArrayList r;
    switch (topology) {
      case SeriesSingleEnded:
        r = buildSeriesSingleEndedLayout();
        break;
      case SeriesBalanced:
        r = buildSeriesBalancedLayout();
        break;
      case ShuntSingleEnded:
        r = buildShuntSingleEndedLayout();
        break;
      case ShuntBalanced:
        r = buildShuntBalancedLayout();
        break;
      default:
        r = buildDefaultLayout();
    }

    return r;
  }

  // Turns the lowpass prototype into the highpass parts, then snaps them to the series.
  @Override
  public void computeTable(double[] freqArray, double[] voltagePerFreq, double[] currentPerFreq) {
    // calculate must run first. It allocates these arrays. A series prototype value g gives the
    // capacitor 1/(ω·g·R), a shunt one the inductor R/(ω·g), with the prototype (FreqScale.ladder)
    // normalized to R, the source, or the load without a source resistance; a shunt-first ladder
    // is the dual of the series-first one with the ends swapped. The balanced forms put twice the
    // capacitance in each rail. The 1 MHz fifth-order Butterworth between 50 Ω gives C1 = C3 =
    // 5.15 nF, C2 = 1.592 nF and L1 = L2 = 4.918 µH. The chained assignment also seeds each
    // voltage entry with the component value until computeResponse replaces it. A shunt first
    // part straight across a source without resistance does nothing: every part is then -1 (no
    // solution).
    boolean seriesFirst = topology == Topology.SeriesSingleEnded || topology == Topology.SeriesBalanced;
    boolean feasible = seriesFirst || sourceResistance > 0.0;
    double[] g = seriesFirst || sourceResistance == 0.0
        ? FreqScale.ladder(approximation, order, ripple, sourceResistance, loadResistance)
        : FreqScale.ladder(approximation, order, ripple, loadResistance, sourceResistance);
    double r0 = sourceResistance > 0.0 ? sourceResistance : loadResistance;
    // Angular frequency from the corner already in hertz; 1 MHz gives about 6.283e6 rad/s.
    double w = 2.0 * Math.PI * frequency;
    double split = topology == Topology.SeriesBalanced || topology == Topology.ShuntBalanced ? 2.0 : 1.0;
    for (int i = 0; i < order; ++i) {
      // Prototype positions alternate between kinds and share slot i >>> 1. In series-first forms,
      // i = 0, 2, 4 fill C1, C2, C3 and i = 1, 3 fill L1, L2; shunt-first swaps the kinds, so each
      // array slot is written exactly once.
      if (seriesFirst == ((i & 1) == 0)) {
        capacitorVoltages[i >>> 1] = capacitances[i >>> 1] = feasible ? split / (w * g[i] * r0) : -1.0;
      } else {
        inductorVoltages[i >>> 1] = inductances[i >>> 1] = feasible ? r0 / (w * g[i]) : -1.0;
      }
    }
    // Called with the caller's arrays, so the copies seeded above are replaced by the rounded
    // results.
    computeResponse(freqArray, voltagePerFreq, currentPerFreq);
  }

  @Override
  public final void computeResponse(double[] freqArray, double[] voltagePerFreq, double[] currentPerFreq) {
    int index;
    for (index = 0; index < capacitorVoltages.length; ++index) {
      capacitorVoltages[index] = Solver.roundToSeries(capacitances[index], voltagePerFreq);
    }

    for (index = 0; index < inductorVoltages.length; ++index) {
      inductorVoltages[index] = Solver.roundToSeries(inductances[index], currentPerFreq);
    }

  }

  // Reads the corner (in MHz), ripple, order, approximation, terminations and implementation.
  @Override
  public final void calculate(DataMap inputData) throws AnalysisException {
    // The array sizes come from order: with order 5, pairs is 2, giving 3 capacitors (pairs plus
    // the odd one) and 2 inductors in the series forms, and the other way round in the shunt forms.
    frequency = inputData.getDouble("F") * 1.0E6;
    ripple = inputData.getDouble("RdB");
    // The object is the Integer picked from the order list built in the constructor.
    order = (Integer) inputData.getObject("O");
    approximation = (ApproximationType) inputData.getObject("R");
    sourceResistance = inputData.getDouble("S");
    loadResistance = inputData.getDouble("T");
    topology = (Topology) inputData.getObject("I");
    int pairs = order >>> 1;
    // The odd part goes to capacitors when the ladder starts with a series capacitor, and to
    // inductors otherwise. The two counts always add up to order; for example, order 4 gives two
    // of each in every form.
    int odd = topology == Topology.SeriesSingleEnded || topology == Topology.SeriesBalanced ? order & 1 : 0;
    capacitances = new double[pairs + odd];
    capacitorVoltages = new double[pairs + odd];
    inductances = new double[pairs + (order & 1) - odd];
    inductorVoltages = new double[pairs + (order & 1) - odd];
  }

  /**
   * The constant order here is the order values() hands to the implementation choice list. Each
   * label is looked up once, when the enum is first initialized, and toString returns it, so
   * string conversion gives that text instead of the constant name.
   */
  private static enum Topology {
    SeriesSingleEnded(R.string.FltInSeriesSE),
    ShuntSingleEnded(R.string.FltInShuntSE),
    SeriesBalanced(R.string.FltInSeriesBal),
    ShuntBalanced(R.string.FltInShuntBal);

    private final String label;

    private Topology(int labelID) {
      this.label = TheApp.getStringById(labelID);
    }

    @Override
    public final String toString() {
      return label;
    }
  }
}
