package calc2;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

/**
* Noise factor, noise figure in dB and noise temperature in Kelvin.
* <br>
* A figure and a temperature must not be negative and a factor
* must be at least 1.
**/
public enum ConversionKind implements UnitConverter {
   Factor(R.string.LblTimes){
      @Override public final double convert(double value, UnitConverter from) {
         // from must be a ConversionKind, and any other UnitConverter fails the cast.
         ConversionKind origin = (ConversionKind)from;
         // The value is validated against its source unit before converting, even when source and
         // target are the same.
         checkRange(value, origin);

         switch (origin) {
         case Temperature: return UnitFormatter.kelvinToNoiseFactor(value);
         case Figure: return UnitFormatter.dbToPowerRatio(value);
         default: return value;
         }
      }
   },
   Figure(R.string.LblDb){
      @Override public final double convert(double value, UnitConverter from) {
         ConversionKind origin = (ConversionKind)from;
         checkRange(value, origin);

         switch (origin) {
         case Temperature: return UnitFormatter.kelvinToNoiseFigureDb(value);
         case Factor: return UnitFormatter.ratioToDb(value);
         default: return value;
         }
      }
   },
   Temperature(R.string.LblKelvin){
      @Override public final double convert(double value, UnitConverter from) {
         ConversionKind origin = (ConversionKind)from;
         checkRange(value, origin);

         switch (origin) {
         case Figure: return UnitFormatter.noiseFigureDbToKelvin(value);
         case Factor: return UnitFormatter.noiseFactorToKelvin(value);
         default: return value;
         }
      }
   };

   private ConversionKind(int labelId) {
      label = TheApp.getStringById(labelId);
   }

   /**
    * Ranges follow the source unit: a factor must be at least 1, a figure at least 0 and a
    * temperature at least 0. Failures throw a NumberFormatException without a message.
    */
   private static void checkRange(double value, ConversionKind from) {
      switch (from) {
         case Factor:
            if (value < 1.0)
               throw new NumberFormatException();
            break;

         case Figure:
            if (value < 0.0)
               throw new NumberFormatException();
            break;

         case Temperature:
            // Zero kelvin passes.
            if (value < 0.0)
               throw new NumberFormatException();
      }
   }

   private final String label;
   public final String toString(){ return label; }
}
