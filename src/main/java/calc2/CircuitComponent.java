/*
 * Base class for circuit stages: it holds the stage's type enum, its stage number and a DataMap
 * for each instance, and it declares the calculation and value-listing methods that subclasses
 * supply. The static helpers walk frequencies from Solver.iterate and look up each target value
 * with Solver.findBracket. They either stream formatted rows to a Network.Listener or keep the
 * candidates with the smallest deviation as SchematicPart objects. collectValues joins the listing
 * methods by copying each primary item's text or export rows into the display item with the same
 * name.
 */
package calc2;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;
import schematic.Component;
import schematic.Dimension;
import schematic.TextLabel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public abstract class CircuitComponent implements Serializable {
    /**
     * Created empty for each instance and exposed through getContext; nothing in this class writes
     * to it.
     */
    private final DataMap context = new DataMap();

    public final int stage;
    public final Enum type;

    public CircuitComponent (Enum type, int stage) {
        this.type = type;
        this.stage = stage;
    }

    public void reset() {}


    public Object adaptTo (Class<?> target) {
        // Returns this object when it is already an instance of target, and null otherwise.
        return target.isInstance(this)?this:null;
    }

    protected static double product (double a, double b, double c) {
        return a*b*c;
    }

    /**
     * For each frequency up to hi, emits one row per table candidate: the frequency, the candidate
     * and its signed percent deviation from frequency times target. Example: frequency 1000 and
     * target 2 give 2000, and a candidate of 2200 yields (2200/2000 - 1) × 100 = 10.
     */
    protected static void addRatioRows (Network.Listener listener, double target, double lo, double hi, AxisFormatter axisFormatter, double[] table) {
        Solver.FreqIterator freqIterator = Solver.iterate(lo, table);
        double[] seed = new double[2];
        double frequency;
        // Continues only while isDone returns true, and ends at the first frequency above hi.
        while ((frequency = freqIterator.next()) <= hi && listener.isDone()) {
            double to = frequency * target;
            // findBracket fills seed and returns how many slots to read. The do-while then reads
            // from slot index-1 down to slot 0, so the return value must lie between 1 and seed's
            // length of 2.
            int index = Solver.findBracket(to, table, seed);
            do {
                index--;
                double candidate = seed[index];
                listener.onResult(
                    new String[] {
                        axisFormatter.format(frequency),
                        axisFormatter.format(candidate),
                        UnitFormatter.formatSignedPercent((candidate/to - 1.0) * 100)
                    }
                );
            }
            while (index > 0);
        }
    }

    protected static void addTransferRows (Network.Listener listener, TransferFunction transferFunction, double lo, double hi, AxisFormatter axisFormatter, double[] table) {
        Solver.FreqIterator freqIterator = Solver.iterate(lo, table);
        double[] seed = new double[2];
        double frequency;
        while ((frequency = freqIterator.next()) <= hi && listener.isDone()) {
            double to = transferFunction.evaluate(frequency);
            // An infinite or NaN value fails this bound check, so frequencies where the function
            // has no finite value produce no rows.
            if (Math.abs(to) <= Double.MAX_VALUE) {
                int index = Solver.findBracket(to, table, seed);
                do {
                    index--;
                    // Unlike addRatioRows, the percentage here is getDeviation(candidate,
                    // frequency) times 100 rather than a plain ratio to the target.
                    listener.onResult(
                        new String[] {
                            axisFormatter.format(frequency),
                            axisFormatter.format(seed[index]),
                            UnitFormatter.formatSignedPercent(transferFunction.getDeviation(seed[index], frequency) * 100)
                        }
                    );
                }
                while (index > 0);
            }
        }
    }

    /**
     * Tries every frequency the iterator yields from start and returns every candidate whose
     * absolute relative deviation from frequency times target ties for the smallest value. A
     * strictly smaller deviation clears earlier picks, and an equal one is appended. Example:
     * deviations of 0.02, 0.01 and 0.01 leave two parts. The current frequency is checked before
     * advance, so at least one frequency is always tried. A NaN deviation fails the comparison and
     * is never kept.
     */
    protected static ArrayList findRatioCandidates (double target, double start, double[] table) {
        ArrayList selection = new ArrayList(2);
        Solver.FreqIterator freqIterator = Solver.iterate(start, table);
        double[] seed = new double[2];
        double minDeviation = Double.MAX_VALUE;
        do {
            double currentFrequency = freqIterator.current();
            double expectedVoltage = currentFrequency * target;
            int index = Solver.findBracket(expectedVoltage, table, seed);
            do {
                index--;
                double candidate = seed[index];
                double absDeviation = Math.abs(candidate/expectedVoltage - 1.0);
                if (absDeviation <= minDeviation) {
                    if (absDeviation < minDeviation)
                        selection.clear();

                    selection.add(new SchematicPart(expectedVoltage, candidate, currentFrequency, absDeviation));
                    minDeviation = absDeviation;
                }
            }
            while (index > 0);
        }
        while (freqIterator.advance());

        return selection;
    }

    /**
     * Same tie-keeping minimum search as findRatioCandidates. Here the target at each frequency is
     * transferFunction.evaluate(frequency), and the score is the absolute value of
     * getDeviation(candidate, frequency).
     */
    protected static ArrayList findTransferCandidates (TransferFunction transferFunction, double start, double[] table) {
        ArrayList results = new ArrayList(2);
        Solver.FreqIterator freqIterator = Solver.iterate(start, table);
        double[] seed = new double[2];
        double minDeviation = Double.MAX_VALUE;
        do {
            double currentFrequency = freqIterator.current();
            double transferValue = transferFunction.evaluate(currentFrequency);
            int index = Solver.findBracket(transferValue, table, seed);
            do {
                index--;
                double candidate = seed[index];
                double absDeviation = Math.abs(transferFunction.getDeviation(candidate, currentFrequency));
                if (absDeviation <= minDeviation) {
                    if (absDeviation < minDeviation)
                        results.clear();

                    results.add(new SchematicPart(transferValue, candidate, currentFrequency, absDeviation));
                    minDeviation = absDeviation;
                }
            }
            while (index > 0);
        }
        while (freqIterator.advance());

        return results;
    }

    /**
     * Yields a power of ten four decades below the decade of twice the frequency. Example:
     * frequency 1000 gives floor(log10(2000)) = 3, so 10^-7. Frequency 40 gives floor(log10(80)) =
     * 1, so 10^-5.
     */
    protected static double defaultStep(double frequency) {
        return Math.pow(10, -4 - Math.floor(Math.log10(frequency * 2)));
    }
  
    /**
     * The selection flag is passed to both listing methods as longFormat. The display list comes
     * back after linkValues has written the matching primary values into its elements.
     */
    public final ArrayList collectValues (boolean selection) {
        ArrayList corePart = getDisplayItems(selection);
        linkValues(corePart, getPrimaryItems(selection));
        return corePart;
    }

    /**
     * Matches each pattern element to entries by name. A Component, matched by getLabel, receives
     * the entry's export rows. A TextLabel, matched by name, and a Dimension, matched by label,
     * receive formatValue text. Elements of other classes are skipped. Every entry must be a
     * ComponentValue, or the cast throws. When several entries share a name, each is applied in
     * turn, so the last one's value remains.
     */
    public static void linkValues(ArrayList pattern, ArrayList entries) {
        Iterator componentIterator = pattern.iterator();
        while (componentIterator.hasNext()) {
            Object component = componentIterator.next();
            if (component instanceof Component) {
                Component component2 = (Component) component;
                Iterator entryIterator = entries.iterator();
                while (entryIterator.hasNext()) {
                    ComponentValue entry = (ComponentValue) entryIterator.next();
                    if (entry.name.equals(component2.getLabel())) {
                        component2.setExportRows(entry.getExportRows());
                    }
                }
            } else if (component instanceof TextLabel) {
                TextLabel label = (TextLabel) component;
                Iterator entryIterator = entries.iterator();
                while (entryIterator.hasNext()) {
                    ComponentValue entry = (ComponentValue) entryIterator.next();
                    if (entry.name.equals(label.name)) {
                        label.setText(entry.formatValue());
                    }
                }
            } else if (component instanceof Dimension) {
                Dimension dimension = (Dimension) component;
                Iterator entryIterator = entries.iterator();
                while (entryIterator.hasNext()) {
                    ComponentValue entry = (ComponentValue) entryIterator.next();
                    if (entry.name.equals(dimension.label)) {
                        dimension.setValue(entry.formatValue());
                    }
                }
            }
        }
    }

    public abstract ComponentValue findNode (String name, boolean longFormat);

    public abstract ArrayList getPrimaryItems (boolean longFormat);

    public abstract ArrayList getSecondaryItems (boolean longFormat);

    public abstract void computeTable (double[] table, double[] sources, double[] results);

    public abstract void computeResponse (double[] table, double[] sources, double[] results);

    public abstract ArrayList getDisplayItems (boolean longFormat);

    public abstract void calculate (DataMap context) throws AnalysisException;

    /**
     * The default ignores position and returns one fixed localized label.
     */
    public String getLabel (int position) {
        return TheApp.getStringById(R.string.SchVar);
    }

    public float[][] getCurve() {
        return null;
    }

    public final DataMap getContext() {
        return this.context;
    }
  
    public int getVariableCount() {
        return 1;
    }

    /**
     * Does nothing by default; subclasses override it to react when the stage number changes.
     */
    public void onStageChanged (int oldStage) {}

    /**
     * Does nothing by default; subclasses override it to reload their state from these hints.
     */
    public void restoreState (HashMap<String, Object> autoloadHints, Object activeStage, Object selectedItem) {}

    @Override
    public String toString() {
        return this.type + "; Stage = " + this.stage;
    }
}
