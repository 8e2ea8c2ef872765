package caldatia;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

import calc2.UnitFormatter;

/**
 * Waveform samples with their printable summaries.
 */
public final
class WaveformSummary
{
    public final double[] times;
    public final double[] currents;
    public final double[] voltages;
    public final String label;
    public final String[] currentLabels;
    public final String[] voltageLabels;


    /**
     * Empty waveform.
     */
    WaveformSummary()
    {
        // One zero-length array is shared by all three sample fields. This is harmless because an
        // empty array has no elements to change.
        this.times = this.currents = this.voltages = new double[0];
        this.label = "";
        this.currentLabels = this.voltageLabels = new String[0];
    }


    /**
     * Calculate RMS of AC component.
     * @param irms RMS current
     * @param iavg DC component
     * @return RMS of AC component, 0 if |iavg| >= irms
     */
    private static double acRms(double irms, double iavg)
    {
        // This guards the square root: when irms is at or below the magnitude of iavg the result is 0, not NaN. For
        // irms 5 A and iavg 3 A the AC part is 4 A.
        return irms <= Math.abs(iavg) ? 0 : Math.sqrt(irms * irms - iavg * iavg);
    }


    /**
     * Current summary.
     * @param label printable name
     * @param imin minimal peak
     * @param imax maximal peak
     * @param irms RMS value
     * @param iavg mean value
     * @return summary
     */
    static
    String[] currentSummary(String label, double imin, double imax, double irms, double iavg)
    {
        // The five lines come in a fixed order: minimum, maximum, RMS, mean, then RMS of the AC
        // part.
        return new String[]
            {
                TheApp.formatString(R.string.WavMinI2, label, UnitFormatter.formatAmps(imin)),
                TheApp.formatString(R.string.WavMaxI2, label, UnitFormatter.formatAmps(imax)),
                TheApp.formatString(R.string.WavRmsI2, label, UnitFormatter.formatAmps(irms)),
                TheApp.formatString(R.string.WavAvgI2, label, UnitFormatter.formatAmps(iavg)),
                TheApp.formatString(R.string.WavAcI2, label, UnitFormatter.formatAmps(acRms(irms, iavg))),
            };
    }


    /**
     * Voltage summary.
     * @param label printable name
     * @param vmin minimal peak
     * @param vmax maximal peak
     * @return summary
     */
    static
    String[] voltageSummary(String label, double vmin, double vmax)
    {
        return new String[]
            {
                TheApp.formatString(R.string.WavMinV2, label, UnitFormatter.formatVolts(vmin)),
                TheApp.formatString(R.string.WavMaxV2, label, UnitFormatter.formatVolts(vmax)),
            };
    }


    /**
     * Constructor.
     * @param times time samples
     * @param currents current samples
     * @param voltages voltage samples
     * @param label description
     * @param currentLabels current summary lines
     * @param voltageLabels voltage summary lines
     */
    WaveformSummary(double[] times, double[] voltages, double[] currents, String label, String[] voltageLabels,
                    String[] currentLabels)
    {
        // The arrays are stored as given, not copied, so the caller and this object share their
        // contents.
        this.times = times;
        this.currents = currents;
        this.voltages = voltages;

        this.label = label;
        this.currentLabels = currentLabels;
        this.voltageLabels = voltageLabels;
    }
}
