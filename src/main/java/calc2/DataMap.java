/*
 * Stores input entries keyed by arbitrary objects, each value cast to a Message whose code decides
 * which accessor may read it. Numeric accessors parse the payload's string form with
 * UnitFormatter.parseValue and accept only values inside the Message's inclusive
 * lowerBound..upperBound range. Failures become an AnalysisException, and a range failure's
 * localized text names the entry and its limits. A stored value of any other type makes the
 * accessors throw ClassCastException.
 */
package calc2;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import java.util.LinkedHashMap;

/**
* Keyed input data with typed and range-checked accessors.
**/
public final class DataMap extends LinkedHashMap {
   /**
    * Only an entry with code 1 yields text, trimmed; a missing key returns defaultValue, while a
    * key holding another code throws.
    */
   public final String getText(Object key, String defaultValue) throws AnalysisException {
      Message data = (Message)super.get(key);
      if (data != null) {
         if (data.code == 1) {
            return ((String)data.payload).trim();
         } else
            throw new AnalysisException("There isn't a text data for Key: "+key.toString());
      } else
         return defaultValue;
   }

   public final double getDouble(Object key) throws AnalysisException {
      Message data = (Message)super.get(key);
      if (data == null || data.code != 3)
         throw new AnalysisException("There isn't a data for Key: "+key.toString());

      // A parse failure and an out-of-range value both fall through to the same range message, so
      // the user sees the limits either way.
      try {
         double value = UnitFormatter.parseValue(data.payload.toString());
         if (value >= data.lowerBound && value <= data.upperBound)
            return value;
      }
      catch (NumberFormatException nfe) { }

      String msg = TheApp.formatString(R.string.SchExOffRange3, data.text,
         UnitFormatter.formatNumber(data.lowerBound), UnitFormatter.formatNumber(data.upperBound));
      throw new AnalysisException(msg);
   }

   /**
    * Unlike getDouble, a missing key, another code or an unparsable payload returns replaceValue.
    * Only a parsed value outside the bounds throws, because the AnalysisException escapes a catch
    * that traps only NumberFormatException.
    */
   public final double getDoubleOr(Object key, double replaceValue) throws AnalysisException {
      Message data = (Message)super.get(key);
      if (data != null && data.code == 3) {
         try {
            double value = UnitFormatter.parseValue(data.payload.toString());
            if (value >= data.lowerBound && value <= data.upperBound)
               return value;
            else {
               String msg = TheApp.formatString(R.string.SchExOffRange3, data.text,
                  UnitFormatter.formatNumber(data.lowerBound), UnitFormatter.formatNumber(data.upperBound));
               throw new AnalysisException(msg);
            }
         }
         catch (NumberFormatException nfe) { }
      }

      return replaceValue;
   }

   public final int getInt(Object key) throws AnalysisException {
      Message data = (Message)super.get(key);
      if (data == null || data.code != 2)
         throw new AnalysisException("There isn't a data for Key: "+key.toString());

      try {
         double value = UnitFormatter.parseValue(data.payload.toString());
         // Bounds are checked on the double before the cast, which truncates toward zero: 2.9
         // within range returns 2.
         if (value >= data.lowerBound && value <= data.upperBound)
            return (int)value;
      }
      catch (NumberFormatException e) { }

      String msg = TheApp.formatString(R.string.SchExOffRange3, data.text,
         UnitFormatter.formatNumber(data.lowerBound), UnitFormatter.formatNumber(data.upperBound));
      throw new AnalysisException(msg);
   }

   /**
    * Code 5 entries return their payload as stored, with no parsing or range check.
    */
   public final Object getObject(Object key) throws AnalysisException {
      Message data = (Message)super.get(key);
      if (data == null || data.code != 5)
         throw new AnalysisException("There isn't a data for Key: "+key.toString());
      else
         return data.payload;
   }
}
