/*
 * Gives fixed answers whatever model is passed: a port count of 1 and null labels.
 */
package filter;

public abstract class FilterUtil
	{
	public static int portCount (FilterModel transfer)
		{
		return 1;
		}

	public static String [] labels (FilterModel transfer)
		{
		return null;
		}
	}
