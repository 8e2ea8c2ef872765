/*
 * Sizes the feedback network of an op-amp transimpedance stage from an entered gain in V/A and a
 * −3 dB frequency, and reports the noise figures and the gain-bandwidth the op-amp needs.
 * calculate stores the gain and bandwidth and derives the noise span fMin to fMax from the
 * bandwidth. computeTable turns these into nominal R1 and C1, then calls computeResponse to round
 * them to series values. The bandwidth and noise helpers read the rounded r1 and c1 together with
 * the fixed cin, noiseVoltage and temperature fields, and the item methods format their results
 * for the schematic, its label frame and a summary list.
 */
package app.circuit;

import schematic.Component;
import schematic.Junction;
import schematic.Polyline;
import schematic.SchematicElement;
import schematic.TextLabel;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import calc2.CircuitComponent;
import calc2.ComponentValue;
import calc2.DataMap;
import calc2.InfoRow;
import calc2.AnalysisException;
import calc2.Message;
import calc2.Solver;
import calc2.UnitFormatter;

import java.util.ArrayList;
import current.CurrentSourceReceiverType;

// --------------------------------------------------
// Transimpedance Amplifier
// --------------------------------------------------
public final class TransimpedanceAmp extends CircuitComponent
{
   // Parameters
   private   double  r1Nominal = -1,
                     c1Nominal = -1,
                     cin = 10e-12,

                     // Results
                     r1 = -1,
                     c1 = -1;

   // Properties
   private   double  gain = 0,
                     bandwidth = 0,
                     noiseVoltage = 5.0 / 1e9,
                     fMin = 0 / 1e5,
                     fMax = 0,
                     temperature = 25;                   // typical room temperature

   //-------------------------------------------------
   public TransimpedanceAmp( int id )
   {
      super( CurrentSourceReceiverType.TransimpedanceAmplifier, id );

      var  map = getContext();
      // The default is written as the ratio 4.8 / 2.4e-6 = 2e6, which computeTable gives R1.
      map.put( "Gain", new Message( 3, R.string.CurrRcvInGainVA, "4.8/2.4e-6", 1e-3, 100e6 ) );
      // The −3 dB frequency goes into bandwidth and fMax, and computeTable sizes C1 from it.
      map.put( "Freq", new Message( 3, R.string.CurrRcvInFreq3dB, "20k", 1, 1e12 ) );
   }
   //-------------------------------------------------
   public static ArrayList createBaseSchematic()
   {
      // Builds the fixed drawing: the op-amp, Cin, R1, C1, two grounds and a reference label, plus
      // wires and junction dots. The component names match labels that findNode answers.
      ArrayList      list = new ArrayList();

      list.add( new Component( 225, 50, SchematicElement.OPAMP, "U1", 40, -10, 40, -100 ) );
      list.add( new Component( 75, 25, SchematicElement.CAPACITOR_VERTICAL, "Cin", 5, 0, 5, -40 ) );
      list.add( new Component( 300, 150, SchematicElement.RESISTOR, "R1", 0, 20, 0, -35 ) );
      list.add( new Component( 200, 100, SchematicElement.CAPACITOR, "C1", 0, 25, -10, -40 ) );
      list.add( new Component( 75, -25, SchematicElement.GROUND ) );
      list.add( new Component( 175, -25, SchematicElement.GROUND ) );

      list.add( new TextLabel( 150, -15, TheApp.getStringById( R.string.SchVref ) ) );

      list.add( new Polyline( new float[] { 0, 275 }, new float[] { 150, 150 } ) );
      list.add( new Polyline( new float[] { 75, 75 }, new float[] { 50, 150 } ) );
      list.add( new Polyline( new float[] { 175, 175 }, new float[] { 25, 150 } ) );
      list.add( new Polyline( new float[] { 250, 375 }, new float[] { 100, 100 } ) );
      list.add( new Polyline( new float[] { 375, 375, 450 }, new float[] { 0, 150, 150 } ) );

      list.add( new Junction( 75, 150 ) );
      list.add( new Junction( 175, 100 ) );
      list.add( new Junction( 175, 150 ) );
      list.add( new Junction( 375, 100 ) );
      list.add( new Junction( 375, 150 ) );

      return  list;
   }
   private double calcBandwidth()
   {
      double         bw, Cin, Cfb;

      Cin = cin;

      // A negative cin counts as zero only here; calcNoiseFrequency instead returns 0 whenever cin
      // is not positive.
      if  ( Cin < 0 )
      {
         Cin = 0;
      }
      Cfb = c1;

      if  ( Cfb > 0 )
      {
         // When R1 and C1 sit at their nominal values this equals the −3 dB frequency times (Cin +
         // C1) / C1. So 20 kHz with 10 pF and 3.98 pF gives ≈ 70.3 kHz.
         bw = ( Cin + Cfb ) / ( r1 * ( 2 * Math.PI ) * Cfb * Cfb );
      }
      else
      {
         // Without a positive c1, for example while c1 still holds -1 before computeResponse runs,
         // the value comes from product with gain, bandwidth and 100.
         bw = product( gain, bandwidth, 100 );
      }
      return  bw;
   }
   private double calcNoiseFrequency()
   {
      double         nf, rn;

      if  ( cin > 0 )
      {
         // Look for the frequency at which input capacitance resistance equal noise resistance
         rn = UnitFormatter.boltzmannRatio( r1, temperature );
         // Because noiseVoltage and cin divide the result, a larger input capacitance or op-amp
         // noise lowers this frequency.
         nf = Math.sqrt( rn ) / ( noiseVoltage * ( 2 * Math.PI ) * cin );
      }
      else
      {
         // With no input capacitance there is no crossing, and 0 is reported.
         nf = 0;
      }
      return  nf;
   }
   // Transimpedance gain
   private double getFeedbackResistance()
   {
      // The gain in V/A equals R1 in ohms, so the rounded r1 is returned unchanged.
      return  r1;
   }
   // Thermal noise from R1
   private double calcNoiseResistance()
   {
      double         rn, fx, Ern;

      // With the defaults fMax = 20 kHz and fMin = 0.2 Hz, so fx = 19999.8 Hz.
      fx = fMax - fMin;
      rn = UnitFormatter.boltzmannProduct( r1, temperature );
      // The π/2 factor turns the span into the equivalent noise bandwidth of a single-pole
      // roll-off before the root is taken.
      Ern = Math.sqrt( rn ) * Math.sqrt( fx * ( Math.PI / 2 ) );

      return  Ern;                  // Volts rms
   }
   //-------------------------------------------------
   // Returns the item shown for a schematic label, or null for an unknown label
   @Override
   public final ComponentValue findNode( String label, boolean isAdvanced )
   {
      // R1 and C1 pair the nominal value with the rounded one. Cin, Vn, Fmin, Fmax and T put the
      // same value in both slots.
      switch  ( label )
      {
         case "R1":
               return  new ComponentValue( this, label, 1, r1Nominal, r1 );
         case "C1":
               return  new ComponentValue( this, label, 4, c1Nominal, c1 );
         case "Cin":
               return  new ComponentValue( this, label, 4, cin, cin );
         case "U1":
         {
               var   ret = new ComponentValue( this, label, 47, TheApp.getStringById( R.string.LblOA ) );

               if  ( !isAdvanced )
               {
                  // Outside advanced mode the op-amp entry shows calcBandwidth as the minimum
                  // gain-bandwidth.
                  ret.addRow( TheApp.getStringById( R.string.ICMinGBW ), UnitFormatter.formatHertz( calcBandwidth() ) );
               }
               return  ret;
         }
         case "Vn":
               return  new ComponentValue( this, label, -21, noiseVoltage, noiseVoltage );
         case "Fmin":
               return  new ComponentValue( this, label, -18, fMin, fMin );
         case "Fmax":
               return  new ComponentValue( this, label, -18, fMax, fMax );
         case "T":
               return  new ComponentValue( this, label, -15, temperature, temperature );
      }
      return  null;
   }
   //-------------------------------------------------
   // Returns the items shown on the schematic
   @Override
   public final ArrayList getPrimaryItems( boolean isAdvanced )
   {
      var            list = new ArrayList();
      ComponentValue cv;
      String         s, desc;
      double         gain;

      list.add( new ComponentValue( this, "R1", 1, r1Nominal, r1 ) );
      list.add( new ComponentValue( this, "C1", 4, c1Nominal, c1 ) );
      list.add( new ComponentValue( this, "Cin", 4, cin, cin ) );

      cv = findNode( "U1", isAdvanced );
      list.add( cv );

      // The G entry formats r1 as a plain number into the V/A gain text.
      desc = TheApp.formatString( R.string.CurrSchGainVA1, UnitFormatter.formatNumber( getFeedbackResistance() ) );
      list.add( new ComponentValue( this, "G", -49, desc ) );

      desc = TheApp.formatString( R.string.AmpSchInVdn1, UnitFormatter.formatVoltsPerHertz( noiseVoltage ) );
      list.add( new ComponentValue( this, "Vn", -49, desc ) );

      desc = TheApp.formatString( R.string.AmpSchFmin1, UnitFormatter.formatHertz( fMin ) );
      list.add( new ComponentValue( this, "Fmin", -49, desc ) );

      desc = TheApp.formatString( R.string.AmpSchFmax1, UnitFormatter.formatHertz( fMax ) );
      list.add( new ComponentValue( this, "Fmax", -49, desc ) );

      desc = TheApp.formatString( R.string.AmpSchT1, UnitFormatter.formatCelsius( temperature ) );
      list.add( new ComponentValue( this, "T", -49, desc ) );

      // This local gain hides the field of the same name and holds the R1 noise voltage in volts
      // rms, not the transimpedance.
      gain = calcNoiseResistance();
      s = UnitFormatter.formatVolts( gain );
      desc = TheApp.formatString( R.string.AmpSchRTN2, s, UnitFormatter.formatDbu( UnitFormatter.voltsToDbRef( gain ) ) );
      list.add( new ComponentValue( this, "Ern", -49, desc ) );

      // cin is only ever set to 10 pF, so calcNoiseFrequency takes its first branch here.
      desc = TheApp.formatString( R.string.AmpSchFx1, UnitFormatter.formatHertz( calcNoiseFrequency() ) );
      list.add( new ComponentValue( this, "Fx", -49, desc ) );

      return  list;
   }
   @Override
   public final ArrayList getSecondaryItems( boolean isAdvanced )
   {
      var            list = new ArrayList();
      double         gain;

      // Here too the local gain hides the field; it holds r1, the transimpedance in V/A.
      gain = getFeedbackResistance();
      list.add( new InfoRow( TheApp.getStringById( R.string.CurrRcvTransimpedance ),
                             TheApp.formatString( R.string.SchGainVA1, UnitFormatter.formatNumber( gain ) ) ) );

      if ( !isAdvanced )
      {
         list.add( new InfoRow( TheApp.getStringById( R.string.AmpGBW ), UnitFormatter.formatHertz( calcBandwidth() ) ) );
      }
      return  list;
   }
   @Override
   public final ArrayList getDisplayItems( boolean isAdvanced )
   {
      var            list = createBaseSchematic();

      list.add( new TextLabel( "G", 75, -100 ) );
      // The frame spans x 10 to 440 and y 190 to 350. The six labels inside it step down by 25,
      // and each one matches an item key from getPrimaryItems.
      list.add( new Polyline( SchematicElement.FRAME, 0.1f,
                              new float[] { 10, 10, 440, 440, 10 },
                              new float[] { 190, 350, 350, 190, 190 } ) );

      list.add( new TextLabel( "Fx", 20, 200 ) );
      list.add( new TextLabel( "Ern", 20, 225 ) );
      list.add( new TextLabel( "Fmax", 20, 250 ) );
      list.add( new TextLabel( "Fmin", 20, 275 ) );
      list.add( new TextLabel( "T", 20, 300 ) );
      list.add( new TextLabel( "Vn", 20, 325 ) );

      return  list;
   }
   //-------------------------------------------------
   @Override
   public final void computeTable( double[] probs, double[] norms, double[] rands )
   {
      // cin is reset to its declared 10 pF, and computeResponse never varies it. R1 is the
      // transimpedance and C1 puts the -3 dB corner at Freq: 2 MΩ and 20 kHz give 3.98 pF.
      cin = 10e-12;
      r1Nominal = gain;
      // A zero bandwidth makes this Infinity. Because r1Nominal equals gain, the V/A figure and R1
      // in ohms are the same number.
      c1Nominal = 1 / ( 2 * Math.PI * r1Nominal * bandwidth );
      computeResponse( probs, norms, rands );
   }
   @Override
   public final void computeResponse( double[] probs, double[] norms, double[] rands )
   {
      // R1 is rounded against probs but C1 against norms, so the two parts may come from different
      // value series.
      r1 = Solver.roundToSeries( r1Nominal, probs );
      c1 = Solver.roundToSeries( c1Nominal, norms );
   }
   //-------------------------------------------------
   @Override
   public final void calculate( DataMap in ) throws AnalysisException
   {
      double         Rga, Gbw;

      // Gain arrives already in V/A and is stored as entered; computeTable turns it into R1 in
      // ohms.
      Rga = in.getDouble( "Gain" );
      gain = Rga;

      // A missing Freq falls back to 100 kHz here, not the 20k shown as the input's default.
      bandwidth = in.getDoubleOr( "Freq", 100e3 );

      Gbw = bandwidth;
      fMax = Gbw;
      // fMin sits five decades below fMax, so 20 kHz gives 0.2 Hz; this sets the span that
      // calcNoiseResistance uses.
      fMin = Gbw / 100e3;
   }
}
