/*
 * Sizes the resistors of an op-amp current pump for a transconductance entered in mA/V, and
 * reports the open-loop gain and gain-bandwidth the op-amp needs along with the output impedance.
 * calculate reads Gain and Freq into gain and freq. computeTable turns gain into nominal resistor
 * values and hands them to computeResponse, which rounds each one with Solver.roundToSeries and
 * then derives aol and gbw from the rounded values. The calc helpers read those rounded fields, so
 * findNode and the item methods show real figures only after computeResponse has run; before that
 * the resistor fields still hold -1.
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
// Improved Howland Current Pump
// --------------------------------------------------
public final class HowlandCurrentPump extends CircuitComponent
{
   // Parameters
   private         double   gain = 0,
                            freq = 0;

   // Results
   private         double   gbw = 0,
                            rtol = 0.01,
                            aol = 0,
                            r1Nominal = -1,
                            r21Nominal = -1,
                            r22Nominal = -1,
                            r3Nominal = -1,
                            r4Nominal = -1,
                            r5Nominal = -1,
                            r1 = -1,
                            r21 = -1,
                            r22 = -1,
                            r3 = -1,
                            r4 = -1,
                            r5 = -1;

   //-------------------------------------------------
   public HowlandCurrentPump (int id)
   {
      super( CurrentSourceReceiverType.ImprovedHowlandCurrentPump, id );

      var  map = getContext();
      // Gain is entered in mA/V; calculate divides it by 1000, so the field gain is in siemens,
      // and the default 1 gives the 1 mA/V case traced in computeTable.
      map.put( "Gain", new Message( 3, R.string.CurrSrcInGain, "1", 1e-3, 1e8 ) );
      map.put( "Freq", new Message( 3, R.string.AmpInFreq, "10k", 1, 1e9 ) );
   }
   //-------------------------------------------------
   public static ArrayList createBaseSchematic()
   {
      // Builds the fixed drawing that getDisplayItems starts from: the op-amp, six resistors,
      // wires, four junction dots and the − and + input marks. Each component name matches a label
      // that findNode answers.
      ArrayList             list = new ArrayList();

      list.add( new Component( 200, 50, SchematicElement.OPAMP, "U1", 40, -10, 40, -100 ) );
      list.add( new Component( 75, 150, SchematicElement.RESISTOR, "R1", 0, 20, 0, -35 ) );
      list.add( new Component( 175, 150, SchematicElement.RESISTOR, "R2.1", 0, 20, 0, -35 ) );
      list.add( new Component( 275, 150, SchematicElement.RESISTOR, "R2.2", 0, 20, 0, -35 ) );
      list.add( new Component( 375, 150, SchematicElement.RESISTOR, "R3", 0, 20, 0, -35 ) );
      list.add( new Component( 75, -150, SchematicElement.RESISTOR, "R4", 0, 20, 0, -35 ) );
      list.add( new Component( 175, -150, SchematicElement.RESISTOR, "R5", 0, 20, 0, -35 ) );

      list.add( new Polyline( new float[] { 0, 50 }, new float[] { 150, 150 } ) );
      list.add( new Polyline( new float[] { 0, 50 }, new float[] { -150, -150 } ) );
      list.add( new Polyline( new float[] { 150, 150 }, new float[] { 25, 150 } ) );
      list.add( new Polyline( new float[] { 150, 150 }, new float[] { -25, -150 } ) );
      list.add( new Polyline( new float[] { 350, 350 }, new float[] { 0, 150 } ) );
      list.add( new Polyline( new float[] { 250, 450, 450, 500 }, new float[] { -150, -150, 150, 150 } ) );

      list.add( new Junction( 150, 150 ) );
      list.add( new Junction( 150, -150 ) );
      list.add( new Junction( 350, 150 ) );
      list.add( new Junction( 450, 150 ) );

      list.add( new TextLabel( 10, 160, "\u2212" ) );
      list.add( new TextLabel( 10, -140, "+" ) );

      return  list;
   }
   // Transconductance of the current pump
   private double calcNoiseGain()
   {
      // With the defaults R3 = 1k, R4 = 2k and R5 = 1k this is 2000 / 2e6 = 1e-3 S, the entered 1
      // mA/V. It reads only the rounded r3, r4 and r5.
      return  ( r5 + r3 ) / ( r4 * r3 );
   }
   // Equivalent output capacitance
   private double calcCapacitance()
   {
      double         rs = r4 + r5, rgain, Cin;

      // rgain is (R4 + R5) in parallel with R3, so 3000 and 1000 give 750 Ω.
      rgain = rs * r3 / ( rs + r3 );
      // The result is in farads. With r1 = r21 = 2000, r22 = 0, rgain = 750 and gbw = 499.88 MHz,
      // it is 4000 / (2π·499.88e6·2000·750) ≈ 849 fF. A zero gbw makes it Infinity.
      Cin = ( r21 + r1 + r22 ) / ( gbw * ( 2 * Math.PI ) * r1 * rgain );

      return  Cin;
   }
   // Output resistance limited by the amplifier's open-loop gain
   private double calcOutputResistance()
   {
      double         rs = r4 + r5, rgain, aoli;

      rgain = rs * r3 / ( rs + r3 );
      // Only the share of aol set by the divider R1 / (R1 + R2.1 + R2.2) counts. With R1 = R2 = 2k
      // that is half, so 49988 gives aoli = 24994, and 750·24995 ≈ 18.75 MΩ.
      aoli = aol * r1 / ( r1 + r21 + r22 );

      // computeResponse picks aol from this same expression, so up to rounding the result comes
      // back as five times calcInputResistance.
      return  rgain * ( 1 + aoli );
   }
   // Output resistance limited by the resistor tolerance
   private double calcInputResistance()
   {
      double         k, kx;

      // rtol is divided by 100 here, so the default 0.01 gives k = 1e-4.
      k = rtol / 100;
      // (k − 2)·k + 1 is (1 − k)², so kx = 4k / (1 − k)², which is ≈ 4.0008e-4 for the default. A
      // zero rtol makes kx zero and the result Infinity, which then adds nothing to the parallel
      // sums.
      kx = 4 * k / ( ( k - 2 ) * k + 1 );

      // With R3 = 1k, R4 = 2k and R5 = 1k this is 3e6 / (4.0008e-4 · 2000) ≈ 3.75 MΩ.
      return  ( r4 + r5 ) * r3 / ( kx * ( r3 + r5 ) );
   }
   //-------------------------------------------------
   // Returns the item shown for a schematic label, or null for an unknown label
   @Override
   public final ComponentValue findNode( String label, boolean isAdvanced )
   {
      // Each resistor case pairs the nominal value with its rounded one. Rtol, Aol and GBW put the
      // same value in both slots.
      switch  ( label )
      {
         case "R1":
               return  new ComponentValue( this, label, 1, r1Nominal, r1 );
         case "R2.1":
               return  new ComponentValue( this, label, 1, r21Nominal, r21 );
         case "R2.2":
               return  new ComponentValue( this, label, 1, r22Nominal, r22 );
         case "R3":
               return  new ComponentValue( this, label, 1, r3Nominal, r3 );
         case "R4":
               return  new ComponentValue( this, label, 1, r4Nominal, r4 );
         case "R5":
               return  new ComponentValue( this, label, 1, r5Nominal, r5 );
         case "Rtol":
               return  new ComponentValue( this, label, -23, rtol, rtol );
         case "U1":
         {
               var   ret = new ComponentValue( this, label, 47, TheApp.getStringById( R.string.LblOA ) );

               // Outside advanced mode the op-amp entry also lists aol in dB and gbw, both last
               // set by computeResponse.
               if  ( !isAdvanced )
               {
                  ret.addRow( TheApp.getStringById( R.string.ICMinGainDC ), UnitFormatter.formatNumber( UnitFormatter.ratioToDb20( aol ) ) )
                  .addRow( TheApp.getStringById( R.string.ICMinGBW ), UnitFormatter.formatHertz( gbw ) );
               }
               return  ret;
         }
         case "Aol":
               return  new ComponentValue( this, label, -26, aol, aol );
         case "GBW":
               return  new ComponentValue( this, label, -18, gbw, gbw );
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
      double         Cfb, Ri, roar, Zo, Rs, GBW;
      String         desc;

      // These seven entries repeat what findNode returns for the resistors and U1, so the two
      // methods must be kept in step.
      list.add( new ComponentValue( this, "R1", 1, r1Nominal, r1 ) );
      list.add( new ComponentValue( this, "R2.1", 1, r21Nominal, r21 ) );
      list.add( new ComponentValue( this, "R2.2", 1, r22Nominal, r22 ) );
      list.add( new ComponentValue( this, "R3", 1, r3Nominal, r3 ) );
      list.add( new ComponentValue( this, "R4", 1, r4Nominal, r4 ) );
      list.add( new ComponentValue( this, "R5", 1, r5Nominal, r5 ) );

      cv = findNode( "U1", isAdvanced );
      list.add( cv );

      // The schematic splits R2 into R2.1 and R2.2, and this entry shows their sum.
      desc = "R2 = " + UnitFormatter.formatResistance( r21 + r22 );
      list.add( new ComponentValue( this, "R2", -49, desc ) );

      desc = TheApp.formatString( R.string.CurrSrcGainTmAV1, UnitFormatter.formatSiemens( calcNoiseGain() ) );
      list.add( new ComponentValue( this, "G", -49, desc ) );

      // Output impedance: tolerance-limited || gain-limited resistance || output capacitance reactance
      GBW = gbw;
      // A zero gbw makes Cfb Infinity, which drives Zo to zero and with it the whole parallel sum
      // Rs.
      Cfb = calcCapacitance();
      // Zo is the reactance of Cfb at freq: 1 / (2π·10 kHz·849 fF) ≈ 18.75 MΩ. freq = 0 makes Zo
      // Infinite, which leaves only Ri and roar in parallel.
      Zo = 1 / ( freq * ( 2 * Math.PI ) * Cfb );
      Ri = calcInputResistance();
      roar = calcOutputResistance();
      // This is a three-way parallel sum. 3.75 MΩ, 18.75 MΩ and 18.75 MΩ give ≈ 2.68 MΩ, so the
      // tolerance term dominates.
      Rs = 1 / ( 1 / Ri + 1 / roar + 1 / Zo );

      // Each entry from here on is keyed by a label that getDisplayItems places inside its frame.
      // Aol, GBW and Zo also carry a number; the rest carry only text.
      desc = TheApp.formatString( R.string.CurrSrcSchInTol1, UnitFormatter.formatPercent( rtol ) );
      list.add( new ComponentValue( this, "Rtol", -49, desc ) );

      desc = TheApp.formatString( R.string.CurrSrcRoM1, UnitFormatter.formatOhms( Ri ) );
      list.add( new ComponentValue( this, "RoT", -49, desc ) );

      desc = TheApp.formatString( R.string.CurrSrcSchInAol2, UnitFormatter.formatDb( UnitFormatter.ratioToDb20( aol ) ), UnitFormatter.formatNumber( aol ) );
      list.add( new ComponentValue( this, "Aol", -49, aol, aol, desc ) );

      desc = TheApp.formatString( R.string.CurrSrcRoA1, UnitFormatter.formatOhms( roar ) );
      list.add( new ComponentValue( this, "RoA", -49, desc ) );

      desc = TheApp.formatString( R.string.CurrSrcSchInGbw1, UnitFormatter.formatHertz( GBW ) );
      list.add( new ComponentValue( this, "GBW", -49, GBW, GBW, desc ) );

      desc = TheApp.formatString( R.string.CurrSrcCout2, UnitFormatter.formatFarads( Cfb ), UnitFormatter.formatOhms( Zo ), UnitFormatter.formatHertz( freq ) );
      list.add( new ComponentValue( this, "Co", -49, desc ) );

      desc = TheApp.formatString( R.string.CurrSrcZo4, UnitFormatter.formatOhms( Ri ), UnitFormatter.formatOhms( roar ), UnitFormatter.formatOhms( Zo ), UnitFormatter.formatOhms( Rs ) );
      // The Zo entry's value is Rs, the combined impedance, while its text lists the three
      // branches it came from.
      list.add( new ComponentValue( this, "Zo", -49, Rs, Rs, desc ) );

      return  list;
   }
   @Override
   public final ArrayList getSecondaryItems( boolean isAdvanced )
   {
      var            list = new ArrayList();
      double         Cfb, Zo, Ri, roar, Ro;

      // The transconductance in siemens is listed first in both modes.
      list.add( new InfoRow( TheApp.getStringById( R.string.CurrSrcTransconductance ), UnitFormatter.formatSiemens( calcNoiseGain() ) ) );

      if ( !isAdvanced )
      {
         list.add( new InfoRow( TheApp.getStringById( R.string.AmpAol ), UnitFormatter.formatDb( UnitFormatter.ratioToDb20( aol ) ) ) );
         list.add( new InfoRow( TheApp.getStringById( R.string.AmpGBW ), UnitFormatter.formatHertz( gbw ) ) );
      }

      // These lines repeat the impedance arithmetic of getPrimaryItems, so a formula changed in
      // one method must be changed in the other for the two views to agree.
      Cfb = calcCapacitance();
      Zo = 1 / ( freq * ( 2 * Math.PI ) * Cfb );
      Ri = calcInputResistance();
      roar = calcOutputResistance();
      Ro = 1 / ( 1 / Ri + 1 / roar + 1 / Zo );

      list.add( new InfoRow( TheApp.getStringById( R.string.CurrSrcZo ), UnitFormatter.formatOhms( Ro ) ) );

      return  list;
   }
   @Override
   public final ArrayList getDisplayItems( boolean isAdvanced )
   {
      // Each call builds a new base list, so the labels added here never change what
      // createBaseSchematic returns.
      var            list = createBaseSchematic();

      list.add( new TextLabel( "R2", 200, 90 ) );
      list.add( new TextLabel( "G", 100, -225 ) );
      // The frame spans x 10 to 490 and y 190 to 375. The seven labels inside it step down by 25,
      // from Zo at y 200 to Rtol at y 350.
      list.add( new Polyline( SchematicElement.FRAME, 0.1f,
                              new float[] { 10, 10, 490, 490, 10 },
                              new float[] { 190, 375, 375, 190, 190 } ) );

      list.add( new TextLabel( "Zo", 20,  200 ) );
      list.add( new TextLabel( "Co", 20,  225 ) );
      list.add( new TextLabel( "GBW", 20,  250 ) );
      list.add( new TextLabel( "RoA", 20,  275 ) );
      list.add( new TextLabel( "Aol", 20,  300 ) );
      list.add( new TextLabel( "RoT", 20,  325 ) );
      list.add( new TextLabel( "Rtol", 20,  350 ) );

      return  list;
   }
   //-------------------------------------------------
   @Override
   public final void computeTable( double[] probs, double[] norms, double[] rands )
   {
      // R3 = 1 / gain is the sense resistor, R1 = R2 = R4 = 2 * R3 and R5 = R2 - R3 balance the
      // bridge, so the transconductance (R5 + R3) / (R4 * R3) equals the gain; 1 mA/V gives
      // 2k, 2k, 1k, 2k and 1k. r22 = 0 puts all of R2 in R2.1.
      r3Nominal = 1 / gain;
      r1Nominal = 2 * r3Nominal;
      r4Nominal = r1Nominal;
      r21Nominal = r1Nominal;
      r22Nominal = 0;
      r5Nominal = r21Nominal - r3Nominal;
      // computeTable needs gain already set by calculate. A zero gain makes every nominal value
      // Infinity or NaN before rounding.
      computeResponse( probs, norms, rands );
   }
   @Override
   public final void computeResponse( double[] probs, double[] norms, double[] rands )
   {
      // All six resistors are rounded against the same probs series. aol and gbw below use the
      // rounded values, so they follow the parts actually picked rather than the ideal ratios.
      r1 = Solver.roundToSeries( r1Nominal, probs );
      r21 = Solver.roundToSeries( r21Nominal, probs );
      r22 = Solver.roundToSeries( r22Nominal, probs );
      r3 = Solver.roundToSeries( r3Nominal, probs );
      r4 = Solver.roundToSeries( r4Nominal, probs );
      r5 = Solver.roundToSeries( r5Nominal, probs );
      // The open-loop gain needed for an output resistance five times the tolerance-limited one,
      // and the GBW that keeps it up to freq: 49988 and 499.88 MHz with the defaults.
      aol = ( 5 * calcInputResistance() / ( ( r4 + r5 ) * r3 / ( r4 + r5 + r3 ) ) - 1 ) * ( r1 + r21 + r22 ) / r1;
      // With the defaults, 49988 · 10 kHz gives the 499.88 MHz that calcCapacitance divides by.
      gbw = aol * freq;
   }
   //-------------------------------------------------
   @Override
   public final void calculate( DataMap in ) throws AnalysisException
   {
      double   GBW;

      // Dividing by 1000 stores siemens, which computeTable inverts to get R3 in ohms.
      gain = in.getDouble( "Gain" ) / 1000.0;
      // Freq falls back to 10 kHz when it is absent.
      freq = in.getDoubleOr( "Freq", 10000 );

      // computeResponse replaces this with the open-loop gain times freq.
      GBW = freq * 100.0;
      gbw = GBW;
   }
}
