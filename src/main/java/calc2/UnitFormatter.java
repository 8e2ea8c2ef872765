package calc2;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

/**
 * A utility class for adding SI measurement unit prefixes to numeric values.
 * All <code>format</code><I>XXX</I> methods within this class are not designed for multi threaded accessing.
 */
public abstract class UnitFormatter {
    // Sqrt of 0.6, the dBu reference voltage
    private static final double sqrtOfPointSix = Math.sqrt(0.6);

    /**
     * These shared instances are used by every format method, and DecimalFormat is not
     * thread-safe; this is the reason for the class-level single-thread rule.
     */
    private static final DecimalFormat shortFormat = new DecimalFormat("0.###");
    private static final DecimalFormat longFormat = new DecimalFormat("0.######");

    static {
        // Forcing '.' and turning grouping off keeps output such as "1234.5" in the form
        // Double.parseDouble in parseValue accepts, whatever the default locale.
        final DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
        symbols.setDecimalSeparator('.');
        shortFormat.setDecimalFormatSymbols(symbols);
        shortFormat.setGroupingUsed(false);
        longFormat.setDecimalFormatSymbols(symbols);
        longFormat.setGroupingUsed(false);
    }

    private static final double prefixScales[] = {1e9, 1e6, 1e3, 1e0, 1e-3, 1e-6, 1e-9, 1e-12, 1e-15, 1e-18};
    /**
     * Must stay index-aligned with prefixScales. The empty label sits at 1e0, so unscaled values
     * get no prefix.
     */
    private static final String prefixLabels[] = {
            TheApp.getStringById(R.string.LblFG), TheApp.getStringById(R.string.LblFM), TheApp.getStringById(R.string.LblFk), "",
            TheApp.getStringById(R.string.LblFm), TheApp.getStringById(R.string.LblFu), TheApp.getStringById(R.string.LblFn), TheApp.getStringById(R.string.LblFp),
            TheApp.getStringById(R.string.LblFf), TheApp.getStringById(R.string.LblFa)};

	/**
	 * Rounds any number or fraction to one with no more than 3 significant digits and appends the appropriate
     * international system unit: "W" or "mW" or "kW", etc.
     * Both input and output values are in standard unscaled units.
	 * 
	 * @param value any value, must be <code>Double.isNaN()==false</code>
	 * @return example: if the value is 121100.0, then the resulting string will be "121 kW".
	 */
	public static String formatWatts(final double value) {
        String theUnit = TheApp.getStringById(R.string.LblWatt);
        final double theRound = roundSignificant(value, 3);
		
		// Negative values also fall below 1e-18 and print as zero.
		if (theRound < (1.0D)) {
			// we have a very little number!
			if (theRound < (1E-18D))
				return "0\u00A0"+theUnit;
			return formatSmall(theRound, theUnit, true);
		}
		return formatLarge(theRound, theUnit, true);
	}
	
	public static String formatJoules(final double value) {
		String theUnit = TheApp.getStringById(R.string.LblJoule);
		final double theRound = roundSignificant(value, 3);
		
		if (theRound < (1.0D)) {
			// we have a very little number!
			if (theRound < (1E-18D))
				return "0\u00A0"+theUnit;
			return formatSmall(theRound, theUnit, true);
		}
		return formatLarge(theRound, theUnit, true);
	}

	public static String formatHertz(final double value) {
		String theUnit = TheApp.getStringById(R.string.LblHertz);
		final double theRound = roundSignificant(value, 4);
		
		if (theRound >= (1.0D))
			return formatLarge(theRound, theUnit, true);
		// Below 1 Hz no prefix is used; longFormat shows up to six decimals.
		return longFormat.format(theRound)+"\u00A0"+theUnit;
	}
	/**
	 * Rounds any number or fraction to one with no more than 3 significant digits and appends the appropriate
	 * international system unit: "ppm/°C" or "mppm/°C".
	 * Both input and output values are in standard unscaled units.
	 *
	 * @param ppmC_K any value, must be <code>Double.isNaN()==false</code>
	 * @return example: if the value is 121100.0, then the resulting string will be "+121000 ppm/°C".
	 */
	public static String formatPpm(final double ppmC_K) {
		final String theUnit = TheApp.getStringById(R.string.LblPpmC);
		
		double theRound = roundSignificant(ppmC_K, 3);
		double theMag = (theRound < 0)? -theRound : theRound;
		String theString;

		if (theMag >= 1.0D)
			theString = shortFormat.format(theMag)+"\u00A0"+theUnit;
		else {
			if (theMag < 0.001D)
				return "0\u00A0"+theUnit;
			theString = formatSmall(theMag, theUnit, true);
		}
		
		// Zero already returned above, so the sign is U+2212 for negatives and '+' otherwise.
		// Magnitudes of 1 or more get no prefix: 121100 gives "+121000 ppm/°C".
		return ((theRound > 0.0D)? "+":"\u2212")+theString;
	}
	public static String formatVolts(final double value) {
		String theUnit = TheApp.getStringById(R.string.LblVolt);
		// 3 significant digits
		final double theRound = roundSignificant(value, 3);
		
		double theMag = (theRound < 0)? -theRound : theRound;
		
		if (theMag >= 1.0D)
			return formatLarge(theRound, theUnit, true);
		
		if (theMag < 1E-13D)
			return "0\u00A0"+theUnit;
		
		return formatSmall(theRound, theUnit, true);
	}
	/**
	 * Rounds value to 3 significant digits. Output value will be prepended with '+'
	 * or '-' for positive or negative values respectively.
	 *
	 * @param value a value in volts
	 * @return rounded value prepended with '+' or '-' sign in dependency from sign of the <code>value</code>.
	 */
	public static String formatSignedVolts(final double value) {
		String theUnit = TheApp.getStringById(R.string.LblVolt);
		// 3 significant digits
		final double theRound = roundSignificant(value, 3);
		
		double theMag = (theRound < 0)? -theRound : theRound;
		String theString;
		
		if (theMag >= 1.0D)
			theString = formatLarge(theMag, theUnit, true);
		else {
			if (theMag < 1E-13D)
				return "0\u00A0"+theUnit;
			theString = formatSmall(theMag, theUnit, true);
		}

		return ((theRound > 0.0D)? "+":"\u2212")+theString;
	}
	
	public static String formatVoltsPerHertz(final double value) {
		String theUnit = TheApp.getStringById(R.string.LblVoltHz);
		final double theRound = roundSignificant(value, 4);
		
		if (theRound < (1.0D)) {
			// we have a very little number!
			if (theRound < (1E-18D))
				return "0\u00A0"+theUnit;
			return formatSmall(theRound, theUnit, true);
		}
		return formatLarge(theRound, theUnit, true);
	}
	
	/// @param value non-positive value means "NOT A NUMBER" (NF)
	public static String formatFarads(final double value) {
		if (value <= 0.0)
			return "NF";
		if (value == Double.POSITIVE_INFINITY)
			return "\u221E\u00A0"+TheApp.getStringById(R.string.LblFarade);
		
		String theUnit = TheApp.getStringById(R.string.LblFarade);
		final double theRound = roundSignificant(value, 4);
		
		if (theRound < (1.0))
			return formatSmall(theRound, theUnit, true);
		return formatLarge(theRound, theUnit, true);
	}

	/// @param value non-positive value means "NOT A NUMBER" (NF)
	public static String formatFaradsCompact(final double value) {
		if (value <= 0.0)
			return "NF";
		if (value == Double.POSITIVE_INFINITY)
			return "\u221E"+TheApp.getStringById(R.string.LblFarade);
		
		String theUnit = TheApp.getStringById(R.string.LblFarade);
		final double theRound = roundSignificant(value, 4);
		
		if (theRound < (1.0))
			return formatSmall(theRound, theUnit, false);
		return formatLarge(theRound, theUnit, false);
	}

	public static String formatCoulombs(final double value) {
		String theUnit = TheApp.getStringById(R.string.LblCoulomb);
		final double theRound = roundSignificant(value, 4);
		
		if (theRound < (1.0D)) {
			// we have a very little number!
			if (theRound < (1E-15D))
				return "0\u00A0"+theUnit;
			return formatSmall(theRound, theUnit, true);
		}
		return formatLarge(theRound, theUnit, true);
	}
	
	public static String formatAmps(final double value) {
		String theUnit = TheApp.getStringById(R.string.LblAmper);
		// 3 significant digits
		final double theRound = roundSignificant(value, 3);
		
		double theMag = (theRound < 0)? -theRound : theRound;
		
		if (theMag >= 1.0D)
			return formatLarge(theRound, theUnit, true);
		
		if (theMag < 1E-13D)
			return "0\u00A0"+theUnit;
		
		return formatSmall(theRound, theUnit, true);
	}
	
	public static String formatAmpsPerHertz(final double value) {
		String theUnit = TheApp.getStringById(R.string.LblAmperHz);
		final double theRound = roundSignificant(value, 4);
		
		if (theRound < (1.0D)) {
			// we have a very little number!
			if (theRound < (1E-21D))
				return "0\u00A0"+theUnit;
			return formatSmall(theRound, theUnit, true);
		}
		return formatLarge(theRound, theUnit, true);
	}
	
	public static String formatSiemens(final double value) {
		if (value == Double.POSITIVE_INFINITY)
			return "+\u221E";
		if (value == Double.NEGATIVE_INFINITY)
			return "\u2212\u221E";
		String theUnit = TheApp.getStringById(R.string.LblSiemens);
		final double theRound = roundSignificant(value, 4);
		double theMag = (theRound < 0)? (-theRound) : theRound;
		
		if (theMag >= (1.0D))
			return formatLarge(theRound, theUnit, true);
		
		return formatSmall(theRound, theUnit, true);
	}

	/// @param value negative value means "NOT A NUMBER" (NF)
	public static String formatHenrys(final double value) {
		if ((value < 0.0) || Double.isNaN(value)) return "NF";
		if (value == Double.POSITIVE_INFINITY)
			return "\u221E\u00A0"+TheApp.getStringById(R.string.LblHenry);

		String theUnit = TheApp.getStringById(R.string.LblHenry);
		final double theRound = roundSignificant(value, 4);
		double theMag = (theRound < 0)? (-theRound) : theRound;

		if (theMag < (1.0D)) {
			if (theMag < (1E-12D)) return "0\u00A0"+theUnit;
			return formatSmall(theRound, theUnit, true);
		}
		return formatLarge(theRound, theUnit, true);
	}

	/// @param value negative value means "NOT A NUMBER" (NF)
	public static String formatHenrysCompact(final double value) {
		if ((value < 0.0) || Double.isNaN(value)) return "NF";
		if (value == Double.POSITIVE_INFINITY)
			return "\u221E"+TheApp.getStringById(R.string.LblHenry);

		String theUnit = TheApp.getStringById(R.string.LblHenry);
		final double theRound = roundSignificant(value, 4);
		double theMag = (theRound < 0)? (-theRound) : theRound;

		if (theMag < (1.0D)) {
			if (theMag < (1E-12D)) return "0"+theUnit;
			return formatSmall(theRound, theUnit, false);
		}
		return formatLarge(theRound, theUnit, false);
	}

	/// @param value negative value means "NOT A NUMBER" (NF)
	public static String formatResistance(final double value) {
		if ((value < 0.0) || (value == Double.POSITIVE_INFINITY))
			return "NF";

		final double theRound = roundSignificant(value, 4);
		String theResult;

		// Below 1000 no prefix is used, except that values from 1e-6 up to 1 are shown in milli
		// units: 0.0047 gives "4.7" followed by the milli and ohm labels.
		if (theRound >= 1000.0D)
			theResult = formatLarge(theRound, TheApp.getStringById(R.string.LblOhm), true);
		else {
			if (theRound < 1.0D) {
				if (theRound < 1E-6D)
					theResult = "0\u00A0"+TheApp.getStringById(R.string.LblOhmSch);
				else
					theResult = shortFormat.format(theRound * 1E3)+"\u00A0"+TheApp.getStringById(R.string.LblFm)+TheApp.getStringById(R.string.LblOhm);
			}
			else
				theResult = shortFormat.format(theRound)+"\u00A0"+TheApp.getStringById(R.string.LblOhmSch);
		}

		return theResult;
	}

	public static String formatResistanceCompact(final double value) {
		if ((value < 0.0) || (value == Double.POSITIVE_INFINITY))
			return "NF";

		final double theRound = roundSignificant(value, 4);
		String theResult;

		if (theRound >= 1000.0)
			theResult = formatLarge(theRound, "", false);
		else {
			if (theRound < 1.0) {
				if (theRound < 1E-6)
					theResult = "0"+TheApp.getStringById(R.string.LblOhmSch);
				else
					theResult = shortFormat.format(theRound * 1E3)+TheApp.getStringById(R.string.LblFm);
			}
			else
				theResult = shortFormat.format(theRound)+TheApp.getStringById(R.string.LblOhmSch);
		}

		return theResult;
	}

	public static String formatOhms(final double value) {
		if (value == Double.POSITIVE_INFINITY)
			return "+\u221E";
		if (value == Double.NEGATIVE_INFINITY)
			return "\u2212\u221E";
		String theUnit = TheApp.getStringById(R.string.LblOhm);
		final double theRound = roundSignificant(value, 4);
		double theMag = (theRound < 0)? (-theRound) : theRound;
		String theResult;
		
		if (theMag >= 1E3D)
			theResult = formatLarge(theRound, theUnit, true);
		else {
			if (theMag < 1.0D) {
				if (theMag < 1E-6D)
					theResult = "0\u00A0"+TheApp.getStringById(R.string.LblOhmSch);
				else
					theResult = formatSmall(theRound, theUnit, true);
			}
			else
				theResult = shortFormat.format(theRound)+"\u00A0"+TheApp.getStringById(R.string.LblOhmSch);
		}

		return theResult;
	}
	
	public static String formatPercent(final double value) {
		return shortFormat.format(roundSignificant(value, 3))+"\u00A0%";
	}

	public static String formatDegrees(final double value) {
		// 4 significant digits
		final double theRound = roundSignificant(value, 4);
		// The zero band keeps "-0°" out of the output.
		if ((theRound < 0.001) && (theRound > -0.001))
			return "0°";
		return shortFormat.format(theRound)+"°";
	}
	
	public static String formatSignedPercent(final double value) {
		double theMag = (value >= 0.0)? value : -value;
		String theString;
		
		// The threshold is tested on the unrounded magnitude, and the sign comes from the original
		// value.
		if (theMag >= 1E-6D)
			theString = shortFormat.format(roundSignificant(theMag, 3))+"\u00A0%";
		else
			return "0\u00A0%";
		
		return ((value >= 0.0)? "+":"\u2212")+theString;
	}
	
	public static String formatDbu(final double value) {
		double theValue = (Math.abs(value) < 1e-3)? 0.0 : value;
		String theString = formatNumber(theValue)+"\u00A0"+TheApp.getStringById(R.string.LblDbu);
		// The finite check prevents "+" before the "+∞" that formatNumber already returns. Values
		// within 1e-3 of zero were forced to 0, so they print "0" instead of scientific notation.
		if ((theValue > 0.0) && (theValue < Double.POSITIVE_INFINITY))
			theString = "+" + theString;
		return theString;
	}
	
	public static String formatDb(final double value) {
		double theValue = (Math.abs(value) < 1e-3)? 0.0 : value;
		String theString = formatNumber(theValue)+"\u00A0"+TheApp.getStringById(R.string.LblDb);
		if ((theValue > 0.0) && (theValue < Double.POSITIVE_INFINITY))
			theString = "+" + theString;
		return theString;
	}

	public static String formatDbi(final double value) {
		double theValue = (Math.abs(value) < 1e-3)? 0.0 : value;
		String theString = formatNumber(theValue)+"\u00A0"+TheApp.getStringById(R.string.LblDbi);
		return theString;
	}
	
	/**
	 * Just rounds numeric value and formats it with long decimal places number format, then appends a unit name.
	 * @param value is a numeric value to be rounded and formatted.
	 * @param unit is a unit of measure to be appended to a rounded value.
	 * @return formatted string.
	 */
	public static String formatWithUnit(final double value, final UnitConverter unit) {
		return longFormat.format(roundSignificant(value, 4))+"\u00A0"+unit.toString();
	}

	/**
	 * Converts the value from one unit into another.
	 * @param value is a value to be converted.
	 * @param from is source units to convert from.
	 * @param to is target units to convert into.
	 * @return converted value rounded and formatted, then appended with <code>to</code>
	 * represented as string by <code>to.toString()</code> method.
	 */
	public static String formatConverted(final double value, final UnitConverter from, final UnitConverter to) {
		final double internal = to.convert(value, from);
		return longFormat.format(roundSignificant(internal, 4))+"\u00A0"+to.toString();
	}
	
	public static String formatMetres(final double value) {
		String theUnit = TheApp.getStringById(R.string.LblMetres);
		String theFormat;
		final double theRound = roundSignificant(value, 4);
		
		if (theRound < (1.0)) {
			// we have a very little number!
			if (theRound < (1E-12))
				return "0\u00A0"+theUnit;
			return formatSmall(theRound, theUnit, true);
		}
		else {
			if (theRound < (1E3)) {
                theFormat = longFormat.format(theRound)+"\u00A0"+theUnit;
			}
			else {
				// kilometres
                theFormat = longFormat.format(roundSignificant(theRound / 1E3, 4))+"\u00A0"+TheApp.getStringById(R.string.LblFk)+theUnit;
			}
			
		}
		
		return theFormat;
	}
	
	// Private method for delegating formatting of a small numeric values
	private static String formatSmall(final double value, final String unit, final boolean withWhitespace) {
		String theResult;
		final double theMag = (value >= 0)? value : -value;
		
		// The scan starts one below the last index so the i++ after a hit stays inside the array.
		// It walks from femto up to the first scale above the magnitude, then steps back one
		// prefix. Example: 0.0047 first falls below 1e0, steps back to 1e-3, and prints "4.7 m". A
		// magnitude of 1 or more never hits and yields "!Ex>1!".
		int i = prefixScales.length -2;
		while (i >= 0) {
			if (theMag < prefixScales[i]) {
				i++;
				// Zero and magnitudes below 1e-21 end up on the atto prefix with a ratio under
				// 1e-3, so they fall back to formatNumber, which prints "0" or scientific
				// notation.
				if ((theMag / prefixScales[i]) < 1e-3)
					return formatNumber(value);
				theResult = longFormat.format(value/prefixScales[i]);
				return (withWhitespace? theResult+"\u00A0"+prefixLabels[i]+unit : theResult+prefixLabels[i]+unit);
			}
			i--;
		}
		return "!Ex>1!";
	}
	
	// Private method for delegating formatting of a large numeric values
	private static String formatLarge(final double value, final String unit, final boolean withWhitespace) {
		String theResult;
		final double theMag = (value >= 0)? value : -value;
		
		int i = 0;
		final int l = prefixScales.length;
		while (i < l) {
			// The first scale not above the magnitude wins: 121000 matches 1e3 and prints "121 k".
			// Anything over 1000 giga goes to formatNumber. Magnitudes below 1e-18, zero included,
			// never match and yield "!Ex<1!".
			if (theMag >= prefixScales[i]) {
				if ((theMag / prefixScales[i]) > 1e3)
					return formatNumber(value);
				theResult = longFormat.format(value/prefixScales[i]);
				return (withWhitespace? theResult+"\u00A0"+prefixLabels[i]+unit : theResult+prefixLabels[i]+unit);
			}
			i++;
		}
		return "!Ex<1!";
	}

	/**
	 * Formats <code>value</code> rounded to 4 significant digits, or in scientific notation for very small or
	 * very large magnitudes.
	 * @param value to be formatted.
	 * @return formatted <code>value</code>, or "+∞" or "−∞".
	 */
	public static String formatNumber(final double value) {
		if (value == Double.POSITIVE_INFINITY)
			return "+\u221E";
		if (value == Double.NEGATIVE_INFINITY)
			return "\u2212\u221E";
		
		double theMag = Math.abs(value);

		// && binds tighter than ||, so scientific notation is used for nonzero magnitudes below
		// 0.0009995 and for any magnitude from 1e7 up; zero prints as "0". A null locale applies
		// no localization, so the separator stays '.': 2.5e-4 gives "2.50e-04".
		if ((theMag != 0D) && (theMag < (0.0009995D)) || (theMag >= (1E7))) {
			// we have a very little or a very large number!
			return String.format(null, "%.2e", new Object[]{value});
		}
		
		return longFormat.format(roundSignificant(value, 4));
	}

	/**
	 * Parses and returns numeric value of string.
	 * @param value is a numeric value with optional units suffix or a mathematical expression.
	 * @return value parsed from string.
	 * @throws NumberFormatException if value is not a number.
	 */
	public static double parseValue(final String value) throws NumberFormatException {
		final String theString = value.trim();
		if (theString.isEmpty()) {
			throw new NumberFormatException(TheApp.getStringById(R.string.MsgEmptyStr));
		}

		// Сначала пробуем прочитать как числовое значение с обозначением единицы (если есть).
		final String vString = theString.replace('\u00A0', ' ');

		try {
			final int l = vString.length();
			char theChar;
			// Сперва смотрим, нет ли в строке хоть какой-то из поддерживаемых символов обозначения единицы.
			for (int i = 0; i < l; i++) {
				theChar = vString.charAt(i);
				// The first letter, or a degree sign, decides the scale, and everything from it on
				// is ignored: "4.7kOhm" gives 4700 and "12V" gives 12. Latin, Cyrillic and Greek
				// prefix letters are accepted.
				if (Character.isLetter(theChar) || ('°' == theChar)) {
					if ("Kk\u041a\u043a".indexOf(theChar) >= 0) {
						return Double.parseDouble(vString.substring(0, i)) * 1e3;
					}
					if (("M\u041c".indexOf(theChar) >= 0) && !vString.startsWith("\u041c\u041a", i)) {
						return Double.parseDouble(vString.substring(0, i)) * 1e6;
					}
					if ("G\u0413".indexOf(theChar) >= 0) {
						return Double.parseDouble(vString.substring(0, i)) * 1e9;
					}
					if ("T\u0422".indexOf(theChar) >= 0) {
						return Double.parseDouble(vString.substring(0, i)) * 1e12;
					}
					// The two-letter Cyrillic micro form must be tested before the single-letter
					// milli test below, or lowercase "мк" would parse as milli.
					if (("Uu\u03bc\u00b5".indexOf(theChar) >= 0) || vString.startsWith("\u043c\u043a", i) || vString.startsWith("\u041c\u041a", i)) {
						// Вначале идет проверка как u или µ
						return Double.parseDouble(vString.substring(0, i)) * 1e-6;
					}
					// Case matters here: 'M' was already taken as mega above.
					if ("m\u043c".indexOf(theChar) >= 0) {
						// m регистрозависима: M означает мега.
						return Double.parseDouble(vString.substring(0, i)) * 1e-3;
					}
					if ("n\u043d".indexOf(theChar) >= 0) {
						return Double.parseDouble(vString.substring(0, i)) * 1e-9;
					}
					if ("p\u043f".indexOf(theChar) >= 0) {
						return Double.parseDouble(vString.substring(0, i)) * 1e-12;
					}
					if ("f\u0444".indexOf(theChar) >= 0) {
						return Double.parseDouble(vString.substring(0, i)) * 1e-15;
					}
					if ("a\u0430".indexOf(theChar) >= 0) {
						return Double.parseDouble(vString.substring(0, i)) * 1e-18;
					}
					// Only reached when 'e' or 'E' is the first letter, so "1e3" is parsed whole as
					// exponent notation.
					if (('e' == theChar) || ('E' == theChar)) {
						// экспоненциальная запись
						return Double.parseDouble(vString);
					}
					return Double.parseDouble(vString.substring(0, i));
				}
			}

			return Double.parseDouble(vString);
		}
		catch (final NumberFormatException ignored) {
			// Значит, так прочитать не вышло. Похоже, нам предлагают некое математическое выражение.
			// Начинаем с конца значения искать первое число или точку; всё, что после них, отбрасываем.
			int i = vString.length() -1;
			// Any parse failure ends here, including a prefix with no number before it. Trailing
			// characters after the last digit or '.' are cut before evaluation: "2*3V" evaluates
			// "2*3". Input with no digit or '.' at all is a syntax error.
			while (i >= 0) {
				final char theChar = vString.charAt(i);
				if (Character.isDigit(theChar) || (theChar == '.')) {
					break;
				}
				i--;
			}
			if (i < 0) {
				throw new NumberFormatException(TheApp.getStringById(R.string.CalcExSyntaxError));
			}

			return new ExpressionParser().evaluate(vString.substring(0, i + 1));
		}
	}

	/**
	 * Разбирает строку и умножает результат на <code>multiple</code>, если строка оканчивается цифрой или точкой.
	 * @param inputString string accepted by {@link #parseValue(String)}.
	 */
	public static double parseScaledValue(final String inputString, final double multiple) throws NumberFormatException {
		double rVal = parseValue(inputString);

		final String trimmedString = inputString.trim();
		final char lastChar = trimmedString.charAt(trimmedString.length() -1);

		// Умножаем, только если строка оканчивается цифрой или точкой
		if (Character.isDigit(lastChar) || (lastChar == '.')) {
			rVal *= multiple;
		}

		return rVal;
	}

	/**
	 * Converts inches into metres.
	 */
	public static double inchesToMetres(final double inches) {
		return inches * 0.0254d;
	}

	/**
	 * Converts metres into inches.
	 */
	public static double metresToInches(final double metres) {
		return metres / 0.0254d;
	}

	/**
	 * Converts inches into millimetres.
	 */
	public static double inchesToMillimetres(final double inches) {
		return inches * 25.4d;
	}

	/**
	 * Converts millimetres into inches.
	 */
	public static double millimetresToInches(final double millimetres) {
		return millimetres / 25.4d;
	}

	/**
	 * Converts a copper thickness into ounces per square foot.
	 * @param thickness the thickness in micrometres or in mils.
	 * @param micrometres true if <code>thickness</code> is in micrometres, false if it is in mils.
	 */
	public static double copperThicknessToOunces(final double thickness, final boolean micrometres) {
		// 35 µm gives about 1.006 oz.
		return thickness / (micrometres ? 34.79 : 1.37);
	}

	/**
	 * Converts volts into dBu.
	 * @param value is a voltage in volts
	 * @return the voltage in dBu
	 */
	public static double voltsToDbRef(final double value) {
		// sqrt(0.6) ≈ 0.7746 V is 0 dBu; 1 V gives about +2.22 dBu.
		return 20d * Math.log10(value / UnitFormatter.sqrtOfPointSix);
	}

	/**
	 * Converts decibel into ratio, assuming the decibel value represents a relation of two voltages.
	 * <p><code>10^(decibels/20);</code></p>
	 * @param decibels <code>double value = log10(ratio)*20</code>
	 * @return ratio of value of first voltage to second voltage.
	 */
	public static double dbToRatio(final double decibels) {
		return Math.pow(10d, decibels / 20d);
	}

	/**
	 * Converts dBu into volts.
	 * @param decibels is a voltage in dBu.
	 * @return the voltage in volts.
	 */
	public static double dbToVolts(final double decibels) {
		return Math.pow(10d, decibels / 20d) * UnitFormatter.sqrtOfPointSix;
	}

	/**
	 * Converts decibel value of signal power into ratio
	 * @param decibels is a value of decibels, representing a power of a signal attenuation, for example if
	 * amount of signal is supposed to be cut by half, pass the <code>decibels = -3db</code> value, and the result
	 * will be 0.5
	 * @return value represents an amount of signal. For example, -8.45DB will
	 * be 0.14.
	 */
	public static double dbToPowerRatio(final double decibels) {
		return Math.pow(10d, decibels / 10d);
	}

	/**
	 * Converts ratio to decibel value of signal power.
	 * @param ratio must be a positive value.
	 * @return decibel power.
	 */
	public static double ratioToDb(final double ratio) {
		return Math.log10(ratio) * 10d;
	}

	/**
	 * Converts ratio of voltage relation into decibel value.
	 * @param ratio must be a positive value.
	 * @return decibel value.
	 */
	public static double ratioToDb20(final double ratio) {
		return Math.log10(ratio) * 20d;
	}

	/**
	 * Returns 4kT divided by <code>thermalBandwidth</code>, where k is the Boltzmann constant and T is the
	 * given temperature converted into Kelvin.
	 * @param celsius temperature in the Celsius degrees.
	 */
	public static double boltzmannRatio(final double thermalBandwidth, final double celsius) {
		return (celsius + 273.15D) * 5.522596E-23D / /* 4 * Boltzmann's constant, 4 * 1.380649E-23 */ thermalBandwidth;
	}

	/**
	 * Returns 4kTR, where k is the Boltzmann constant, T is the given temperature converted into Kelvin
	 * and R is <code>resistance</code>.
	 * @param resistance is a resistance in Ohms.
	 * @param celsius is a resistor's temperature in the Celsius degrees.
	 */
	public static double boltzmannProduct(final double resistance, final double celsius) {
		// At 25 °C and 1 kΩ: 298.15 * 5.522596e-23 * 1000 ≈ 1.647e-17.
		return resistance * 5.522596E-23D * /* 4 * Boltzmann's constant, 4 * 1.380649E-23 */ (celsius + 273.15D);
	}

	/**
	 * Converts noise temperature in Kelvin into noise factor (reference temperature 290K).
	 *@see #noiseFactorToKelvin(double)
	 */
	public static double kelvinToNoiseFactor(final double kelvin) {
		// 290 K gives a noise factor of 2, about 3.01 dB.
		return kelvin / 290.0D + 1.0D;
	}

	/**
	 * From noise factor of a device calculates its noise temperature.
	 * @return noise temperature of a device, in Kelvin.
	 */
	public static double noiseFactorToKelvin(final double noiseFactor) {
		return (noiseFactor - 1.0D) * 290.0D;
	}

	/**
	 * From noise temperature of a device in Kelvin calculates its noise figure in dB.
	 * @return noise figure in dB.
	 */
	public static double kelvinToNoiseFigureDb(final double kelvin) {
		return Math.log10(kelvinToNoiseFactor(kelvin)) * 10.0D;
	}

	/**
	 * From noise figure in dB calculates the noise temperature of a device.
	 * @return noise temperature of a device, in Kelvin.
	 */
	public static double noiseFigureDbToKelvin(final double noiseFigureDb) {
		return (Math.pow(10.0, noiseFigureDb/10.0) -1.0)*290.0;
	}

	/**
	 * Hyperbolic arccosine. Domain of definition is [1.0..Infinity].
	 * @param value must be greater or equal to 1.0.
	 * @return non-negative arccosine of <code>value</code>.
	 * @throws IllegalArgumentException if <code>value</code> is less than 1.0.
	 */
	public static double arcCosh(double value) {
		if (value < 1.0D)
			throw new IllegalArgumentException();

		// value * value overflows to Infinity above about 1.34e154, and the result becomes
		// Infinity.
		return Math.log(value + Math.sqrt(value * value - 1.0D));
	}

	/**
	 * Hyperbolic arcsine. Domain of definition is (-Infinity...+Infinity).
	 * <p><code>if (value >= 0):</code></p>
	 * <p>
	 * <code>arcSinh(value) = ln(value + sqrt[value<sup>2</sup>+1]);</code>
	 * </p>
	 * <p><code>if (value < 0):</code></p>
	 * <p>
	 * <code>arcSinh(value) = -ln(sqrt[value<sup>2</sup>+1]-value);</code>
	 * </p>
	 * @param value any value.
	 * @return arcsine of <code>value</code>.
	 */
	public static double arcSinh(double value) {
		if (value > 0.0)
			return Math.log(Math.sqrt(value * value + 1.0) + value);
		// The negative branch uses arcsinh(-x) = -arcsinh(x) so that value + sqrt(...) never
		// cancels for large negative inputs. Zero is returned as given, keeping -0.0.
		if (value < 0.0)
			return -Math.log(Math.sqrt(value * value + 1.0) - value);
		return value;
	}

	/**
	 * Power function which also returns real roots of negative bases, e.g. (-8)<sup>1/3</sup> = -2.
	 */
	public static double safePow(double x, double y) {
		final double res = StrictMath.pow(x, y);
		if (x >= 0) {
			return res;
		}

		// A negative base with a non-integer exponent gives NaN from pow. The candidate -(|x|^y)
		// is kept only if raising it to 1/y gives x back within 1e-12 relative. For -8 and 1/3 the
		// candidate -2 cubes back to -8. For -4 and 0.5 the candidate -2 squares to +4, so NaN
		// stays.
		if (Double.isNaN(res)) {
			final double negRes = -StrictMath.pow(-x, y);
			if (Double.isNaN(negRes)) {
				return res;
			}
			final double check = StrictMath.pow(negRes, 1.0 / y);
			if (Double.isNaN(check)) {
				return res;
			}
			// raising the candidate back to 1/y must give x again
			if (StrictMath.abs(check / x - 1.0) < 1e-12) {
				return negRes;
			}
		}

		return res;
	}

	/**
	 * Returns the SI prefix label for an exact match (!) of a scale followed by <code>unitLabel</code>.
	 *@param scale one of the supported prefix scales, 10<sup>9</sup> down to 10<sup>-18</sup>
	 *@param unitLabel a measurement unit name to be an ending of the returned string.
	 *@return the prefixed unit label, or <code>unitLabel</code> alone if the scale is not a supported one.
	 */
	public static String formatExactPrefix(final double scale, String unitLabel) {
		// searched from the smallest scale upwards
		int i = UnitFormatter.prefixScales.length;
		do {
			i--;
			// Exact double equality: only scales equal to the listed literals match. A 1e0 match
			// returns unitLabel alone, just as no match does.
			if (UnitFormatter.prefixScales[i] == scale) {
				return prefixLabels[i]+unitLabel;
			}
		} while (i > 0);
		return unitLabel;
	}

	/**
	 * Picks the item of <code>valSet</code>, sorted ascending or descending by value, with the greatest value not
	 * greater than the magnitude of <code>newCap</code>.
	 * @param newCap some value to be "nearest".
	 * @param significant if positive, the magnitude of <code>newCap</code> is first rounded to this number of
	 * significant digits.
	 * @return the picked item, or the first item of <code>valSet</code> if there is none.
	 */
	public static ScaledUnit pickClosestValue(final ScaledUnit[] valSet, final double newCap, final int significant) {
		double castValue = (newCap < 0)? -newCap : newCap;
		if (significant > 0) {
			// Rounding first can move the pick up: 4.68 with 2 digits becomes 4.7 and picks 4.7
			// instead of 2.2.
			castValue = roundSignificant(castValue, significant);
		}
		final int l = valSet.length;

		final double min = valSet[0].getFactor();
		final double max = valSet[l -1].getFactor();

		int i = l;
		// First item below last means ascending order, scanned from the top for the first value
		// not above the target. Otherwise the list is scanned from the start. Example with {1.0,
		// 2.2, 4.7}: 3.3 picks 2.2, and 0.5 finds nothing and gets 1.0. An empty array throws at
		// valSet[0].
		if (min < max) {
			while (--i >= 0) {
				if (castValue >= valSet[i].getFactor()) {
					break;
				}
			}
			if (i < 0) {
				return valSet[0];
			}
		}
		else {
			i = 0;
			while (i < l) {
				if (castValue >= valSet[i].getFactor()) {
					break;
				}
				i++;
			}
			if (i >= l) {
				return valSet[0];
			}
		}

		return valSet[i];
	}

	/**
	 * Calculates bézier path points.
	 * @param interpolationFactor the number of steps; <code>interpolationFactor + 1</code> points are returned.
	 * @param initialPoints 2, 3 or 4 control values, defining a linear, quadratic or cubic Bézier path.
	 * @throws IllegalArgumentException if there are not 2, 3 or 4 control values.
	 */
	public static float[] interpolateBezier(final int interpolationFactor, final float[] initialPoints) {
		final float[] interpolatedPoints = new float[interpolationFactor +1];
		final float step = 1.0F / interpolationFactor;

		if (initialPoints.length == 2) {
			// 1st order (linear) interpolation
			float t = 0.0F;
			for (int b = 0; b <= interpolationFactor; b++) {
				interpolatedPoints[b] = (1.0F - t) * initialPoints[0] + t * initialPoints[1];
				// t accumulates in float, so the last t may not be exactly 1 and the last point
				// may differ slightly from the final control value.
				t += step;
			}
		}
		else if (initialPoints.length == 3) {
			// 2nd order (quadratic) interpolation
			float t = 0.0F;
			for (int b = 0; b <= interpolationFactor; b++) {
				interpolatedPoints[b] = (1.0F - t) * (1.0F - t) * initialPoints[0] + 2.0F * (1.0F - t) * t * initialPoints[1] + t * t * initialPoints[2];
				t += step;
			}
		}
		else if (initialPoints.length == 4) {
			// 3rd order (cubic) interpolation
			float t = 0.0F;
			for (int b = 0; b <= interpolationFactor; b++) {
				interpolatedPoints[b] = (1.0F - t) * (1.0F - t) * (1.0F - t) * initialPoints[0] + 3.0F * (1.0F - t) * (1.0F - t) * t * initialPoints[1] + 3.0F * (1.0F - t) * t * t * initialPoints[2] + t * t * t * initialPoints[3];
				t += step;
			}
		}
		else {
			throw new IllegalArgumentException();
		}

		return interpolatedPoints;
	}

	/**
	 * Generates a range of values from <code>minimum</code> to <code>maximum</code>.
	 * @param minimum - minimum of range; maximum - maximum of range.
	 * @param sweepDegree - number of samples in range; a negative value gives <code>-sweepDegree</code>
	 * geometrically spaced samples, a positive one evenly spaced samples.
	 * @return the set of values of given range.
	 */
	public static double[] makeSweep(final double minimum, final double maximum, final int sweepDegree) {
		final double logFactor = Math.log(2d);
		int actualDegree;
		double actualMin;
		double actualMax;
		boolean isLogarithmic;

		if (isLogarithmic = sweepDegree < 0) {
			// Only min/max values need to be logarithmized because "log(V) = log(2^(Degree*k+Deg0)) = Degree*k+Deg0"
			actualDegree = -sweepDegree;
			actualMin = Math.log(minimum) / logFactor;
			actualMax = Math.log(maximum) / logFactor;
		}
		else {
			actualDegree = sweepDegree;
			actualMin = minimum;
			actualMax = maximum;
		}

		final double[] sweep2_N = new double[actualDegree];
		// Samples are evenly spaced in log2 when logarithmic, so min 1, max 1000 and degree -4
		// give 1, 10, 100, 1000. A degree of 1 divides by zero and yields NaN. Logarithmic sweeps
		// need positive bounds.
		final double step = (actualMax - actualMin) / (actualDegree - 1);
		for (int i = 0; i < sweep2_N.length; i++) {
			final double lg2ValueToPow2_N = actualMin + step * i;
			final double _2_N = isLogarithmic? Math.exp(lg2ValueToPow2_N*logFactor) : lg2ValueToPow2_N;
			sweep2_N[i] = _2_N;
		}

		return sweep2_N;
	}

	/**
	 * Returns a value rounded away from zero to <var>significant</var> significant digits, or 0 for zero or NaN.
	 */
	public static double ceilSignificant(double value, int significant) {
		double posVal;
		posVal = (value < 0)? -value : value;

		// Catches both zero and NaN. Example: 1234 with 2 digits gives ceil(12.34) = 13, so 1300.
		if (!(posVal > 0.0)) {
			return 0.0;
		}

		double correctFactor, theRound, theScaleFactor;

		correctFactor = Math.pow(10.0, Math.floor(Math.log10(posVal)));
		theScaleFactor = Math.pow(10.0, significant -1);
		theRound = Math.ceil(posVal / correctFactor * theScaleFactor) / theScaleFactor * correctFactor;

		return (value < 0)? -theRound : theRound;
	}

	/**
	 * Rounds any number or fraction to <var>significant</var> significant digits.
	 * @param value to be rounded
	 * @param significant is count of significant digits, e.g. 3.
	 * @return value rounded to <var>significant</var> significant digits.
	 */
	public static double roundSignificant(final double value, final int significant) {
		double posVal;
		posVal = (value < 0)? -value : value;

		double correctFactor, theRound, theScaleFactor;

		// For zero, log10 gives -Infinity and correctFactor becomes 0, so the division yields NaN,
		// Math.round(NaN) is 0 and the result is 0. NaN and infinite inputs come back as NaN,
		// which is why several callers test for infinity first. Example: 121100 with 3 digits
		// gives correctFactor 1e5 and scale 100; 1.211 * 100 rounds to 121, then 1.21 * 1e5 =
		// 121000.
		correctFactor = Math.pow(10.0, Math.floor(Math.log10(posVal)));

		theScaleFactor = Math.pow(10.0, significant -1);
		theRound = Math.round(posVal / correctFactor * theScaleFactor) / theScaleFactor * correctFactor;

		return (value < 0)? -theRound : theRound;
	}

	public static String formatCelsius(final double celsius) {
		return formatSignedWithUnit(celsius, TemperatureUnit.Celsius);
	}

	public static String formatKelvin(final double kelvin) {
		return formatSignedWithUnit(kelvin, TemperatureUnit.Kelvin);
	}

	public static String formatSignedWithUnit(final double value, final UnitConverter unitConverter) {
		final double theRound = roundSignificant(value, 5);
		String theResult;
		// The zero band keeps "-0" and "+0" out of the output. Negatives take their minus sign
		// from the formatter, not U+2212.
		if ((theRound < 0.001) && (theRound > -0.001))
			theResult = "0\u00A0"+unitConverter.toString();
		else {
			theResult = shortFormat.format(theRound)+"\u00A0"+unitConverter.toString();
			if (theRound > 0.0) theResult = "+" + theResult;
		}
		return theResult;
	}

	public static String formatSeconds(final double seconds) {
		String theUnit = TheApp.getStringById(R.string.LblSec);

		// Values of 1 s and up skip rounding and print with at most three decimals, without
		// prefixes. Negative values print as zero.
		if (seconds < (1.0D)) {
			// we have a very little number!
			if (seconds < (1E-15D))
				return "0\u00A0"+theUnit;
			return formatSmall(roundSignificant(seconds, 4), theUnit, true);
		}
		return shortFormat.format(seconds)+"\u00A0"+theUnit;
	}

	public static String formatMicrovolts(final double microvolts) {
		final String theUnit = TheApp.getStringById(R.string.LblVoltuS);

		// Microvolts are scaled to units: 2500000 becomes 2.5.
		double value = microvolts / 1000000.0D;

		value = roundSignificant(value, 4);

		return longFormat.format(value)+"\u00A0"+theUnit;
	}
}
