/*
 * Lists the band-stop filter designs the calculator offers, with each constant tying a display
 * label to a factory for its circuit model and to that model's static default drawing. A caller
 * picks a constant, calls getCircuit for a new model that does the sizing, and calls getComponents
 * for the schematic shown without needing a model. All constants share the icon ids, note sections
 * and tool list returned by the methods below, so every band-stop design shows the same help and
 * tools.
 */
package filter;

import calc2.CircuitComponent;
import calc2.IndexRange;
import calc2.Schematic;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;
import com.garsavio.notes.NoteSection;
import com.garsavio.tools.CircuitTool;

import java.util.ArrayList;

public enum BandstopFilterType implements Schematic, IndexRange
{
     BandstopVarRCFilter(R.string.FltTpgBSVarRC)
     {
          @Override
          public final CircuitComponent getCircuit()
          {
               return new BandstopVarRcFilterModel(1);
          }
          @Override
          public final ArrayList getComponents()
          {
               return BandstopVarRcFilterModel.createLayout();
          }
     },
     BandstopLC(R.string.FltTpgBSLC) 
     {
          @Override
          public final CircuitComponent getCircuit()
          {
               return new BandstopLcFilter(1);
          }
          @Override
          public final ArrayList getComponents()
          {
               return BandstopLcFilter.getDefaultLayout();
          }
     },
     BandstopEllipticLC(R.string.FltTpgBSLCElliptic)
     {
          @Override
          public final CircuitComponent getCircuit()
          {
               return new BandstopEllipticFilter(1);
          }          
          @Override
          public final ArrayList getComponents()
          {
               return BandstopEllipticFilter.buildDefaultElements();
          }          
     },            
     /**
      * Unlike the other constants, this one builds its model with the no-argument constructor
      * rather than passing 1.
      */
     BandstopTwoPoleMultipleFeedback(R.string.FltTpgBSMF)
     {
          @Override
          public final CircuitComponent getCircuit()
          {
               return new BandstopMultipleFeedbackFilter();
          }
          @Override
          public final ArrayList getComponents()
          {
               return BandstopMultipleFeedbackFilter.createDefaultParts();
          }
     },
     BandstopTwoPoleSallenKey(R.string.FltTpgBSSK)
     {
          @Override
          public final CircuitComponent getCircuit()
          {
               return new BandstopSallenKeyFilter(1);
          }
          @Override
          public final ArrayList getComponents()
          {
               return BandstopSallenKeyFilter.createSchematic();
          }
     };    

     private final String label;

     BandstopFilterType(int strId)
     {
          // Resolved once, when the enum class initialises, so the string lookup in TheApp must
          // work before any constant is first touched; the label then stays fixed for the life of
          // the class.
          label = TheApp.getStringById(strId);
     }

     /**
      * Both IndexRange methods return drawable resource ids, not numeric bounds; getMaxIndex gives
      * the second icon.
      */
     @Override
     public final int getMinIndex()
     {
          return R.drawable.ico_bsf;
     }

     @Override
     public final int getMaxIndex()
     {
          return R.drawable.ico_bsf_color48;
     }

     @Override
     public final String toString()
     {
          // Returns the resolved resource string, so lists that render constants through toString
          // show that text rather than the constant name.
          return label;
     }     
     
     @Override
     public final NoteSection[] getNotes()
     {
          // A new array is built on each call, so a caller may reorder or change it without
          // affecting any other caller.
          return new NoteSection[] { NoteSection.ConversionFactors, NoteSection.FactorGBW, NoteSection.Stability,
               NoteSection.OpAmpFlickerNoise, NoteSection.OpAmpTipsAudio };
     }
     
     @Override
     public final CircuitTool[] getMeasurements()
     {
          // Also built new on each call; the same set of tools serves every constant.
          return new CircuitTool[] { CircuitTool.DipoleTransformation,
               CircuitTool.NortonPiTL, CircuitTool.RichardsTransformation, //Richards
               CircuitTool.KurodaIdentities, //Kuroda               
               CircuitTool.PassiveLC,
               CircuitTool.SlewRate, //Op Amp
               CircuitTool.OpAmpSelectForNoise, CircuitTool.MultistageAmp,
               CircuitTool.ResThermalNoise, CircuitTool.IncoherentSum,               
               CircuitTool.PlanarInductor,
               CircuitTool.Cap, CircuitTool.CoupledInd, //discrete parts                
               CircuitTool.CompoundRes, CircuitTool.CompoundCap, //compound discrete parts
               CircuitTool.CompoundInd };
     }      
}
