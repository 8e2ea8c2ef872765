/*
 * Converts lengths between feet, yards, metres, kilometres, miles and nautical miles: each
 * constant's convert takes a value expressed in fromUnit and returns it in that constant's own
 * unit, using exact factors.
 */
package calc2;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

/**
* Units for lengths, from small to large units.
**/
public enum LengthUnit implements UnitConverter {
   /**
    * Target feet: value times centimetres per source unit, divided by 30.48; 1 m gives 100/30.48 ≈
    * 3.2808 ft. Yards below work the same way with 91.44.
    */
   ft(R.string.LblFeet){
      // The cast throws ClassCastException for another converter type, and a null fromUnit makes
      // the switch throw NullPointerException.
      @Override public final double convert(double value, UnitConverter fromUnit) {
         double factor;

         /* Factors are centimetres per unit */
         switch ((LengthUnit)fromUnit) {
         case ft: return value;
         case yd: factor = 91.44; break;
         case m:  factor = 100.0; break;
         case km: factor = 100000.0; break;
         case mi: factor = 160934.4; break;
         case nmi: factor = 185200.0; break;
         default: return value;
         }

         return value * factor / 30.48;
      }
   },
   yd(R.string.LblYard){
      @Override public final double convert(double value, UnitConverter fromUnit) {
         double factor;

         /* Factors are centimetres per unit */
         switch ((LengthUnit)fromUnit) {
         case yd: return value;
         case ft: factor = 30.48; break;
         case m:  factor = 100.0; break;
         case km: factor = 100000.0; break;
         case mi: factor = 160934.4; break;
         case nmi: factor = 185200.0; break;
         default: return value;
         }

         return value * factor / 91.44;
      }
   },
   /**
    * Target metres: multiplies by metres per source unit, so 2 mi gives 3218.688 m; kilometres
    * below do the same with kilometres per unit.
    */
   m(R.string.LblMetres){
      @Override public final double convert(double value, UnitConverter fromUnit) {
         double factor;

         switch ((LengthUnit)fromUnit) {
         case m: return value;
         case ft: factor = 0.3048; break;
         case yd: factor = 0.9144; break;
         case km: factor = 1000.0; break;
         case mi: factor = 1609.344; break;
         case nmi: factor = 1852.0; break;
         default: return value;
         }

         return value * factor;
      }
   },
   km(R.string.LblKiloMetres){
      @Override public final double convert(double value, UnitConverter fromUnit) {
         double factor;

         switch ((LengthUnit)fromUnit) {
         case km: return value;
         case ft: factor = 0.0003048; break;
         case yd: factor = 0.0009144; break;
         case m:  factor = 0.001; break;
         case mi: factor = 1.609344; break;
         case nmi: factor = 1.852; break;
         default: return value;
         }

         return value * factor;
      }
   },
   /**
    * Target miles and, below, nautical miles divide by their own size expressed in the source
    * unit's scale; 1 nmi gives 1852/1609.344 ≈ 1.1508 mi.
    */
   mi(R.string.LblMiles){
      @Override public final double convert(double value, UnitConverter fromUnit) {
         switch ((LengthUnit)fromUnit) {
         case mi: return value;
         case ft: return value * 30.48 / 160934.4;
         case yd: return value * 91.44 / 160934.4;
         case m:  return value / 1609.344;
         case km: return value / 1.609344;
         case nmi: return value * 1852.0 / 1609.344;
         default: return value;
         }
      }
   },
   nmi(R.string.LblNauticalMiles){
      @Override public final double convert(double value, UnitConverter fromUnit) {
         switch ((LengthUnit)fromUnit) {
         case nmi: return value;
         case ft: return value * 30.48 / 185200.0;
         case yd: return value * 91.44 / 185200.0;
         case m:  return value / 1852.0;
         case km: return value / 1.852;
         case mi: return value * 1609.344 / 1852.0;
         default: return value;
         }
      }
   };

   /**
    * Labels are looked up once, when the enum class is initialised, not on each toString call.
    */
   private LengthUnit(int labelId) {
      label = TheApp.getStringById(labelId);
   }

   private final String label;
   public final String toString(){ return label; }
}
