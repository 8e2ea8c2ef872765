/*
 * Models a bandpass filter of m_nres shunt LC resonators joined by series capacitors, whose end
 * capacitors match the source and load resistance R. The constructor registers the user inputs in
 * the context map, and calculate reads them back and sizes the capacitor arrays. computeTable
 * derives the ideal values and ends by calling computeResponse, which rounds them to standard
 * series values. findNode and getPrimaryItems report each target and rounded pair by label, and
 * getDisplayItems draws a single-ended or balanced ladder whose labels match those array
 * positions. calculate must run before the other calls because it allocates the arrays they read.
 */
package filter;

import calc2.CircuitComponent;
import calc2.ComponentValue;
import calc2.DataMap;
import calc2.Message;
import calc2.Solver;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import schematic.Component;
import schematic.SchematicElement;
import schematic.Junction;
import schematic.Polyline;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;

/**
 * Describes a bandpass filter built of direct-coupled LC resonators.
 */
final class BandpassResonatorFilter extends CircuitComponent implements Serializable
{
   /**
    * m_cTarget and m_c must be non-null and of equal length. computeTable writes indices 0 to
    * 2 m_nres, so they need 2 m_nres + 1 entries.
    */
   private double      m_fmax = 0.0;
   private double      m_f0 = 0.0;
   private double      m_bw = 0.0;
   /**
    * Source and termination resistance as entered under Z; both ends of the ladder are matched to
    * it.
    */
   private double      m_r = 0.0;
   /**
    * Resonator count from choice O (2 to 10); it sets the array sizes and the loop bounds of
    * computeTable and both layouts.
    */
   private int         m_nres = 0;
   /**
    * Ideal inductance shared by every resonator; stays -1 until computeTable runs.
    */
   private double      m_lTarget =  -1.0;
   /**
    * Rounded form of m_lTarget, written by computeResponse.
    */
   private double      m_l = -1.0;
   /**
    * Ideal capacitances ordered by label, index k holding C(k+1): even indices are the series
    * capacitors and odd indices the resonator shunt capacitors.
    */
   private double[]    m_cTarget = null;
   /**
    * Rounded counterparts of m_cTarget, index by index.
    */
   private double[]    m_c = null;
   private ApproximationType    m_approx = ApproximationType.Butterworth;
   private CouplingType m_type =
      CouplingType.SingleEnded;

   /**
    * Choice values for key I. Each carries a display label resolved from a string resource once,
    * when the enum is initialised, and toString returns it so choice lists show that text.
    */
   private enum CouplingType{
        SingleEnded(R.string.FltInSE),
        Balanced(R.string.FltInBal);
      
        private final String  m_label;  
                  
        private CouplingType(int id)
        {
           m_label = TheApp.getStringById (id);
        }    
   
        @Override
        public final String toString()
        {
           return m_label;
        }    
   }

   /**
    * Constructs a new component model.
    */
   BandpassResonatorFilter(int id)
   {
       super(BandpassFilterType.BandpassDirectCoupledResonatorLC, id);

       AbstractMap<String,Object> map = getContext();
       map.put("F", new Message(3, R.string.FltInCenterFreqM, "100", 1.0, 1.0e+04));
       map.put("B", new Message(3, R.string.FltInPassM,   "5", 2.0e-03, 2.5e+03));
       map.put("RdB", new Message(3, R.string.FltInRipple, "1", 1e-3,3));
       Integer deflt = 5;
       // The resonator choice offers 2 to 10 with 5 preselected, and deflt is the same Integer
       // placed in the list, so the default matches an option.
       map.put("O", new Message(5, R.string.FltInResonators, deflt,
       new Integer[] { 2,3,4,deflt,6,7,8,9,10}));
       ApproximationType otype = ApproximationType.Butterworth;
       map.put("R", new Message(5, R.string.ImpMatchInType, otype,
                  new ApproximationType[] { otype, ApproximationType.Chebyshev }));

       map.put("Z", new Message(3, R.string.FltInRsrcRterm, "50", 1.0,
                            1e6));
                            
        // m_type still holds its field initialiser here, so SingleEnded becomes the default
        // choice.
        CouplingType otypeF = m_type;
        map.put("I", new Message(5, R.string.ImpMatchInImplementation, otypeF,
                   CouplingType.values()));
   }

   /**
    * Builds the schematic shapes of the single-ended layout.
    * @return                 The schematic shapes.
    */
   private ArrayList singleEndedLayout()
   {
      // Draws the ladder left to right on the rail at y = 150: each resonator adds a series
      // capacitor, then a shunt capacitor and an inductor, each ending in a terminal at y = 0 and
      // joined to the rail by junctions. Resonator n (counted from 0) labels its series capacitor
      // C(2n+1), its shunt capacitor C(2n+2) and its inductor L(n+1), matching m_cTarget indices
      // 2n and 2n+1.
      ArrayList   items = new ArrayList ();
      Component   comp;
      int         i, n;
      float       x;

      items.add (new Polyline (new float[] { 0, 50 },
                               new float[] { 150, 150 }));

      x = 75;
      for (n = 0; n < m_nres; n++) {
         i = n + n;

         comp = new Component (x, 150, SchematicElement.CAPACITOR, "C" + Integer.toString (i + 1),
               0, 50, 12, 30,  2);
         items.add (comp);

         comp = new Component (x + 75, 50, SchematicElement.CAPACITOR_VERTICAL, "C" + Integer.toString (i + 2),
               -50, 0, -10, -45, 1);
         items.add (comp);

         comp = new Component (x + 75 + 50, 125, SchematicElement.INDUCTOR_VERTICAL, "L" + Integer.toString (n + 1),
               20, -25, 20, -50);
         items.add (comp);
         
         comp = new Component (x + 75, 0, SchematicElement.TERMINAL);
         items.add (comp);  
         comp = new Component (x + 75 + 50, 0, SchematicElement.TERMINAL);
         items.add(comp);  
   
         items.add (new Polyline (new float[] { x + 75, x + 75 },
                                  new float[] { 75, 150 }));

         items.add (new Polyline (new float[] { x + 75 - 25, x + 75 + 50 + 25 },
                                  new float[] { 150, 150 }));
         items.add (new Junction (x + 75, 150));
         items.add (new Junction (x + 75 + 50, 150));

         // Each resonator occupies 175 units; with m_nres = 5 the sections start at x = 75, 250,
         // 425, 600 and 775, and the closing capacitor sits at 950.
         x += 75 + 25 + 25 + 50;
      }

      // After the loop n equals m_nres, so the closing series capacitor is C(2 m_nres + 1), the
      // last of the 2 m_nres + 1 array entries.
      comp = new Component (x, 150, SchematicElement.CAPACITOR, "C" + Integer.toString (n + n + 1),
                                0, 50, 12, 30, 2);
      items.add (comp);

      items.add (new Polyline (new float[] { x + 50, x + 100 },
                               new float[] { 150, 150 }));
      
      return items;
   }

   /**
    * Builds the schematic shapes of the balanced layout.
    * @return                 The schematic shapes.
    */
   private ArrayList balancedLayout()
   {
      // Mirrors the single-ended ladder on rails at y = 150 and y = -150, wiring each shunt
      // capacitor and inductor between the rails instead of to terminals. Both copies of a series
      // capacitor carry the same label, so one table row, computed at twice the single-ended
      // value, describes the pair.
      ArrayList    items = new ArrayList ();
      Component    comp;
      int          i, n;
      float        x;
      
      // Symmetric input side
      
      items.add (new Polyline (new float[] { 0, 50 },
                               new float[] { 150, 150 }));
      items.add (new Polyline (new float[] { 0, 50 },
                               new float[] { -150, -150 }));

      x = 75;
      // Counting n from 1 here, resonator n labels its series capacitors C(2n-1), its shunt
      // capacitor C(2n) and its inductor L(n), which gives the same labels as the single-ended
      // layout.
      for (n = 1; n <= m_nres; n++) {
         i = n + n;
         
         comp = new Component (x, 150, SchematicElement.CAPACITOR, "C" + Integer.toString (i - 1),
                     0, 50, 12, 30, 2);
         items.add (comp);
         comp = new Component (x, -150, SchematicElement.CAPACITOR, "C" + Integer.toString (i - 1),
                     0, 50, 12, 30, 2);
         items.add (comp);
         
         comp = new Component (x + 75, 25, SchematicElement.CAPACITOR_VERTICAL, "C" + Integer.toString (i),
               -50, 25, -10, 0, 1);
         items.add (comp);
         
         comp = new Component (x + 75 + 50, 50, SchematicElement.INDUCTOR_VERTICAL, "L" + Integer.toString (n),
               20, -50, 20, -75);
         items.add (comp);

         items.add (new Polyline (new float[] { x + 75, x + 75 },
                                  new float[] { 50, 150 }));
         items.add (new Polyline (new float[] { x + 75, x + 75 },
                                  new float[] { -25, -150 }));
         items.add (new Polyline (new float[] { x + 75 + 50, x + 75 + 50 },
                                  new float[] { 75, 150 }));
         items.add (new Polyline (new float[] { x + 75 + 50, x + 75 + 50 },
                                  new float[] { -75, -150 }));

         items.add (new Polyline (new float[] { x + 75 - 25, x + 75 + 50 + 25 },
                                  new float[] { 150, 150 }));
         items.add (new Polyline (new float[] { x + 75 - 25, x + 75 + 50 + 25 },
                                  new float[] { -150, -150 }));

         items.add (new Junction (x + 75, -150));
         items.add (new Junction (x + 75, 150));
      
         items.add (new Junction (x + 75 + 50, -150));
         items.add (new Junction (x + 75 + 50, 150));
         
         x += 75 + 25 + 25 + 50;
      }

      //  Symmetric output side
      
      comp = new Component (x, 150, SchematicElement.CAPACITOR, "C" + Integer.toString (n + n - 1),
            0, 50, 12, 30, 2);
      // The loop left n at m_nres + 1, so this output pair is labelled C(2 m_nres + 1), the last
      // array entry.
      items.add (comp);
      comp = new Component (x, -150, SchematicElement.CAPACITOR, "C" + Integer.toString (n + n - 1),
            0, 50, 12, 30, 2);
      items.add (comp);

      items.add (new Polyline (new float[] { x + 50, x + 100 },
                               new float[] { 150, 150 }));
      items.add (new Polyline (new float[] { x + 50, x + 100 },
                               new float[] { -150, -150 }));

      return items;
   }   
   
   /**
    * Builds the schematic shapes of the default direct-coupled layout.
    * @return            The corresponding schematic shapes.
    */
   static ArrayList directCoupledLayout()
   {
      // Draws a fixed two-resonator ladder with resistors Rs and Rt and capacitors C1 to C5,
      // reading no field; being static it needs no instance.
      ArrayList   items = new ArrayList();

      items.add(new Component (50, 75, SchematicElement.RESISTOR_VERTICAL, "Rs", 20, -20, 20, -20));
      items.add(new Component (600, 75, SchematicElement.RESISTOR_VERTICAL, "Rt", 20, -20, 20, -20));
      items.add(new Component (250, 125, SchematicElement.INDUCTOR_VERTICAL, "L1", 25, -50, 25, -50));
      items.add(new Component (450, 125, SchematicElement.INDUCTOR_VERTICAL, "L2", 25, -50, 25, -50));
      items.add(new Component (150, 150, SchematicElement.CAPACITOR, "C1", 0, 30, 0, 30));
      items.add(new Component (200, 50, SchematicElement.CAPACITOR_VERTICAL, "C2", -40, 0, -40, 0));
      items.add(new Component (350, 150, SchematicElement.CAPACITOR, "C3", 0, 30, 0, 30));
      items.add(new Component (400, 50, SchematicElement.CAPACITOR_VERTICAL, "C4", -40, 0, -40, 0));
      items.add(new Component (550, 150, SchematicElement.CAPACITOR, "C5", 0, 30, 0, 30));
      items.add(new Component (50, 0, SchematicElement.TERMINAL));
      items.add(new Component (200, 0, SchematicElement.TERMINAL));
      items.add(new Component (250, 0, SchematicElement.TERMINAL));
      items.add(new Component (400, 0, SchematicElement.TERMINAL));
      items.add(new Component (450, 0, SchematicElement.TERMINAL));
      items.add(new Component (600, 0, SchematicElement.TERMINAL));

      items.add(new Polyline (
            new float[] { 50, 50, 125 },
            new float[] { 100, 150, 150 }));
      items.add(new Polyline (
            new float[] { 600, 600 },
            new float[] { 100, 150 }));

      items.add(new Polyline (
            new float[] { 200, 200, 325 },
            new float[] { 75, 150, 150 }));
      items.add(new Polyline (
            new float[] { 400, 400, 525 },
            new float[] { 75, 150, 150 }));

      items.add(new Junction(200,150));
      items.add(new Junction(250,150));
      items.add(new Junction(400,150));
      items.add(new Junction(450,150));

      return items;
   }
   
   /**
    * Maps a label to its target and rounded value: C followed by k reads index k - 1, so C3 gives
    * m_cTarget[2]. A suffix that is not an integer, or a k above the array length, yields null.
    */
   @Override
   public final ComponentValue findNode(String key,boolean m_)
   {
      int     n;
      
      if (key.startsWith("C")) {
         try {
           n = Integer.parseInt(key.substring(1)) - 1;
           if (n < m_cTarget.length)
               return new ComponentValue(this, key, 4, m_cTarget[n], m_c[n]);
         } catch (NumberFormatException e) {
            // fall through
         }
         return null;
      }

      // Every L label, whatever its number, gets the single shared inductor pair, because all
      // resonators use equal inductors.
      if (key.startsWith ("L"))
            return new ComponentValue (this, key,
                                     7, m_lTarget, m_l);

      return null;
   }
   
   @Override
   public final ArrayList getPrimaryItems(boolean m_)
   {
      // Lists C1 to C(2 m_nres + 1) in array order, then L1 to L(m_nres) repeating the same
      // inductor values; five resonators give 11 capacitor rows and 5 inductor rows.
      final ArrayList rowItems = new ArrayList ();
      int     k, n;
      
      k = 1;
      for (n = 0; n < m_cTarget.length; n++) {
         rowItems.add (new ComponentValue (this,
                  "C" + Integer.toString (k++),
		    4, m_cTarget[n], m_c[n]));
      }
      for (n = 0; n < m_nres; n++) {
         rowItems.add (new ComponentValue (this,
                  "L" + Integer.toString (n + 1),
	            7, m_lTarget, m_l));
      }
      
       return rowItems;
   }   

   @Override
   public final float[][] getCurve()
   {
      return new float[][] { { 1.0f } , { 1.0f } , { 1.0f } , { 1.0f } , { 1.0f } , { 1.0f } , { 1.0f } };
   }

   @Override
   public final ArrayList getSecondaryItems(final boolean m_)
   {
      // This filter has no secondary rows, so each call returns a new empty list.
      final ArrayList rowItems = new ArrayList();
      return rowItems;
   }

   @Override
   public final ArrayList getDisplayItems(final boolean m_)
   {
      // Each call builds a fresh shape list from the current m_nres and m_type, so the drawing
      // follows the last calculate.
      switch (m_type) {
         case Balanced:
            return balancedLayout ();

         case SingleEnded:
            return singleEndedLayout ();
      }

      return directCoupledLayout();
   }   
   
   @Override
   public void computeTable(double[] freqs, double[] tol1, double[] tol2)
   {
      // Equal inductors, the series value near 33 nH at 100 MHz (scaled inversely with the
      // centre), resonate with Cres = 1/(w0^2 L). With the prototype g (FreqScale.ladder)
      // and the fractional band w, the coupling capacitors (odd positions C2, C4 ...) are
      // Cres*w/sqrt(g[i]*g[i+1]). Each end capacitor turns R into the resonator's parallel
      // resistance Rp = g/(w*w0*Cres): C = 1/(w0*R*sqrt(Rp/R - 1)). Each resonator capacitor is
      // Cres less the couplings at its sides (an end one as its parallel equivalent). Balanced
      // ladders split each series capacitor over both rails. The defaults give C1 = 15.66 pF,
      // C2 = 60.32 pF, C3 = 3.833 pF, C4 = 70.79 pF, C5 = 2.131 pF, C6 = 72.5 pF.
      final double w0 = 2.0 * Math.PI * m_fmax, w = m_f0 / m_fmax;
      // An even Chebyshev reaches 0 dB only into (e + sqrt(1 + e^2))^2 R, e^2 = 10^(ripple/10) - 1,
      // so its ladder ends there; the last end capacitor turns R into the Rp that load asks for.
      final double e = m_approx == ApproximationType.Chebyshev && m_nres % 2 == 0 ? Math.sqrt (Math.pow (10.0, m_bw / 10.0) - 1.0) : 0.0;
      // With e = 0 (Butterworth, or an odd resonator count) the load passed to the ladder equals
      // R.
      final double[] g = FreqScale.ladder (m_approx, m_nres, m_bw, m_r, m_r * Math.pow (e + Math.sqrt (1.0 + e * e), 2.0));
      // 3.3 / m_fmax is 33 nH at 100 MHz and halves when the centre doubles; it is rounded with
      // tol2 first, so cres below resonates the inductor that will actually be fitted.
      m_lTarget = Solver.roundToSeries (3.3 / m_fmax, tol2);
      final double cres = 1.0 / (w0 * w0 * m_lTarget);
      // left carries the shunt share of the previous series capacitor into the next resonator; it
      // starts at zero because nothing lies left of C1.
      double left = 0.0;
      // The loop visits m_nres + 1 series positions: step i writes series index 2i and, for i > 0,
      // the resonator capacitor at 2i - 1 between the previous and current series elements. With
      // m_nres = 5 it writes indices 0 to 10.
      for (int i = 0; i <= m_nres; i++) {
         double series, right;
         if (i == 0 || i == m_nres) {
            // The input end uses g[0], while the output end takes the product g[m_nres - 1] *
            // g[m_nres].
            final double rp = (i == 0 ? g[0] : g[m_nres - 1] * g[m_nres]) / (w * w0 * cres);
            // Needs rp above R: at rp equal to R the division gives infinity, below it the square
            // root gives NaN, and either value passes through into the table.
            series = 1.0 / (w0 * m_r * Math.sqrt (rp / m_r - 1.0));
            // right is the series capacitor's parallel equivalent with R, Cs / (1 + (w0 Cs R)^2),
            // which is the part that loads the adjacent resonator.
            right = series / (1.0 + Math.pow (w0 * series * m_r, 2.0));
         }
         else
            right = series = cres * w / Math.sqrt (g[i - 1] * g[i]);
         // Only the stored series value is doubled for Balanced; the resonator subtraction below
         // uses the undoubled right.
         m_cTarget[2 * i] = series * (m_type == CouplingType.Balanced ? 2.0 : 1.0);
         if (i > 0)
            m_cTarget[2 * i - 1] = cres - left - right;
         left = right;
      }
      // Rounding happens only in computeResponse, so calling it last refreshes m_c and m_l from
      // the new targets.
      computeResponse (freqs, tol1, tol2);
   }

   @Override
   public final void computeResponse (double[] freqs, double[] tol1, final double[] tol2)
   {
      int      n;
   
      // Rounds capacitors with tol1 and the inductor with tol2, writing each m_c entry from the
      // same index of m_cTarget; calculate creates both arrays with equal length.
      for (n = 0; n < m_c.length; n++)
	     m_c[n] = Solver.roundToSeries (m_cTarget[n],tol1);
      m_l = Solver.roundToSeries (m_lTarget,tol2);
   }

   @Override
   public final void calculate (final DataMap context) throws calc2.AnalysisException
   {
      // Frequencies are entered in MHz: m_fmax holds the centre, m_f0 the bandwidth and m_bw the
      // ripple in dB. m_nres resonators take 2 m_nres + 1 capacitors.
      m_fmax = context.getDouble ("F") * 1e6;
       
      m_f0 = context.getDouble ("B") * 1e6;
      m_bw = context.getDouble ("RdB");
      // The choice holds an Integer that is unboxed here; its options 2 to 10 give 5 to 21
      // capacitors.
      m_nres = (Integer) context.getObject ("O");
      // The arrays are reallocated on every calculate, dropping earlier values, so calculate must
      // precede computeTable, findNode and getPrimaryItems, which read their length.
      m_cTarget = new double[2 * m_nres + 1];
      m_c = new double[m_cTarget.length];
      m_r = context.getDouble ("Z");
      m_approx = (ApproximationType) context.getObject ("R");
      m_type = (CouplingType) context.getObject ("I");
   }
}
