/*
 * Lists the switched and variable gain amplifier calculators as enum constants. Each constant
 * pairs a display label with a factory for a fresh calculator component and with a static preview
 * schematic. The label is looked up from a string resource once, when the enum class initializes,
 * and toString returns it. The icon range, note sections and measurement tools are the same for
 * every constant.
 */
package amplifier;

import androidx.annotation.NonNull;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;
import com.garsavio.notes.NoteSection;
import com.garsavio.tools.CircuitTool;

import calc2.CircuitComponent;
import calc2.IndexRange;
import calc2.Schematic;

import schematic.SchematicElement;

import java.util.ArrayList;

/**
 * Catalog of variable and switched gain amplifier circuits
 */

public enum AmplifierType implements Schematic, IndexRange {
   /**
    * Each constant builds its calculator with id 1, and getCircuit returns a new instance on every
    * call, so callers never share calculator state through the enum.
    */
   VarGainInvAmplifier(R.string.VarAmpInv) {
      @NonNull
      @Override
      public final CircuitComponent getCircuit() {
         return new VarGainInvAmplifier(1);
      }

      @Override
      @NonNull
      public final ArrayList<SchematicElement> getComponents() {
         return amplifier.VarGainInvAmplifier.createSchematic();
      }
   },
   SwGainNonInvAmplifier(R.string.VarAmpSwNonInv) {
      @NonNull
      @Override
      public final CircuitComponent getCircuit() {
         return new SwNonInvAmplifier(1);
      }

      @Override
      @NonNull
      public final ArrayList<SchematicElement> getComponents() {
         return SwNonInvAmplifier.createSchematic();
      }
   },
   VarGainDiffAmplifier(R.string.VarDiffAmp) {
      @NonNull
      @Override
      public final CircuitComponent getCircuit() {
         return new VarGainDiffAmplifier(1);
      }

      @Override
      @NonNull
      public final ArrayList<SchematicElement> getComponents() {
         return amplifier.VarGainDiffAmplifier.createSchematic();
      }
   },
   VarGainTwoOpAmpInstrAmplifier(R.string.VarTwoOpAmpInstrAmp) {
      @NonNull
      @Override
      public final CircuitComponent getCircuit() {
         return new TwoOpAmpInstrAmplifier(1);
      }

      @Override
      @NonNull
      public final ArrayList<SchematicElement> getComponents() {
         return TwoOpAmpInstrAmplifier.createSchematic();
      }
   },
   SwGainDiffInDiffOutAmplifier(R.string.VarAmpSwDiffInDiffOut) {
      @NonNull
      @Override
      public final CircuitComponent getCircuit() {
         return new SwitchedGainAmplifier(1);
      }

      @Override
      @NonNull
      public final ArrayList<SchematicElement> getComponents() {
         // Unlike the other constants, this preview comes from buildPreviewLayout rather than from
         // a createSchematic method.
         return SwitchedGainAmplifier.buildPreviewLayout();
      }
   };

   private final String label;

   /**
    * Runs once per constant while the enum class initializes, so TheApp must already be able to
    * resolve string resources the first time AmplifierType is touched.
    */
   AmplifierType(int resId) {
      label = TheApp.getStringById(resId);
   }

   /**
    * Both index bounds are drawable resource ids, and they are the same for all constants.
    */
   @Override
   public final int getMinIndex() {
      return R.drawable.ico_varamp;
   }

   @Override
   public final int getMaxIndex() {
      return R.drawable.ico_varamps_color48;
   }

   @NonNull
   @Override
   public final NoteSection[] getNotes() {
      // Builds a new array on each call, so a caller can modify the result without affecting other
      // callers.
      return new NoteSection[]{NoteSection.OpAmpTips, NoteSection.OpAmpTipsAudio, NoteSection.OpAmpBoost, NoteSection.DCServo, NoteSection.BridgeCircuits, NoteSection.OpAmpFlickerNoise, NoteSection.FactorGBW, NoteSection.Stability, NoteSection.ConversionFactors};
   }

   @Override
   @NonNull
   public final String toString() {
      return label;
   }

   @Override
   @NonNull
   public final CircuitTool[] getMeasurements() {
      // Like getNotes, this is shared by every amplifier type and rebuilt per call.
      return new CircuitTool[]{CircuitTool.SlewRate, CircuitTool.OpAmpSelectForNoise, CircuitTool.MultistageAmp, CircuitTool.ResThermalNoise, CircuitTool.IncoherentSum, CircuitTool.ADC, CircuitTool.CompoundRes, CircuitTool.Ratio};
   }
}
