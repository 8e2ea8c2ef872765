/*
 * Exercises three parts of calc2: the series ratio search, Java serialization of a Circuit holding
 * two stage components, and the value parser. Part and TwoStages are small concrete subclasses
 * used only here. Each Part copies the shared input "F" when calculated. TwoStages owns both Parts
 * and the bounded "F" message, and its calculate runs the stages in list order. After a round
 * trip, the inputs are fed back through setElements so that both stages and the range check can be
 * observed.
 */
package calc2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.garsavio.circuitcalculator.demo.R;

/** Runs under Robolectric: Message reads its label from the app's strings. */
@RunWith(RobolectricTestRunner.class)
public class Calc2Test {
    /**
     * The E24 values are fetched once and shared; the ratio search draws its candidates from this
     * array.
     */
    private static final double[] E24 = Solver.E24.getValues();

    @Test
    public void ratioCandidatesComeFromTheSeries() {
        // CircuitComponent's ratio search, run on the E24 series for a ratio of 2.
        ArrayList candidates = CircuitComponent.findRatioCandidates(2.0, 1000.0, E24);
        // The first candidate is the one checked. For a 2:1 ratio on a 1000 base, the exact value
        // is 1000 × 2 = 2000, which is itself an E24 value, so the series value matches and the
        // deviation is zero.
        SchematicPart best = (SchematicPart) candidates.get(0);
        assertEquals(1000.0, best.baseValue, 1e-9);
        assertEquals(2000.0, best.exactValue, 1e-9);
        assertEquals(2000.0, best.seriesValue, 1e-9);
        assertEquals(0.0, best.deviation, 1e-12);
    }

    @Test
    public void twoStageCircuitSurvivesSerialization() throws Exception {
        // The constructor adds stages 1 and 2 and puts the "F" input into the context, so the
        // serialized graph holds the components and the message together.
        TwoStages circuit = new TwoStages();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(circuit);
        }
        Circuit copy;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            copy = (Circuit) in.readObject();
        }
        // Java serialization keeps object identity inside one stream, so a self-reference comes
        // back as the copy itself; that is what assertSame on stage 0 relies on.
        assertEquals(2, copy.getLastIndex());
        assertSame(copy, copy.getStage(0));
        assertEquals(1, copy.getStage(1).stage);
        assertEquals(2, copy.getStage(2).stage);
        assertEquals(Kind.Stage, copy.getStage(2).type);
        assertEquals("Stage", copy.getStageLabel(1));
        // Stage 1 is the first Part in stage order, so it is the one expected from findComponent.
        assertSame(copy.getStage(1), copy.findComponent(Part.class));

        // The inputs go back in through setElements, which calculates the stages and rejects a
        // value outside its bounds.
        DataMap inputs = copy.getContext();
        ((Message) inputs.get("F")).payload = "2k";
        // "2k" reads as 2000, and both stages copy the same input, so both hold 2000.
        copy.setElements(inputs);
        assertEquals(2000.0, ((Part) copy.getStage(1)).value, 0.0);
        assertEquals(2000.0, ((Part) copy.getStage(2)).value, 0.0);
        ((Message) inputs.get("F")).payload = "2M";
        // "2M" is 2e6, above the 1e6 upper bound given to the message at construction, so
        // setElements must throw before any stage keeps it.
        try {
            copy.setElements(inputs);
            fail("out of range");
        } catch (AnalysisException expected) {
        }
    }

    @Test
    public void typedValuesReadWithEveryPrefixAndExponent() {
        assertEquals(1e3, UnitFormatter.parseValue("1E3"), 1e-9);
        assertEquals(4.7e-6, UnitFormatter.parseValue("4.7\u00b5F"), 1e-18);
        assertEquals(2.2e-6, UnitFormatter.parseValue("2.2\u041c\u041a\u0424"), 1e-18);
        // The scale multiplies the typed number: 5 × 1e3 = 5000. The trailing space is accepted.
        assertEquals(5e3, UnitFormatter.parseScaledValue("5 ", 1e3), 1e-9);
        // An unknown sign between two numbers is a syntax error, not the first number alone
        try {
            UnitFormatter.parseValue("5 # 3");
            fail("syntax error");
        } catch (NumberFormatException expected) {
        }
    }

    private enum Kind { Whole, Stage }

    /** A stage that takes input "F" as its value. */
    private static final class Part extends CircuitComponent {
        /**
         * Holds the last "F" read; it stays 0 until calculate runs.
         */
        double value;

        Part(int stage) {
            super(Kind.Stage, stage);
        }

        @Override
        public void calculate(DataMap context) throws AnalysisException {
            value = context.getDouble("F");
        }

        /**
         * These overrides only satisfy the abstract base, since the tests use calculate alone.
         */
        @Override public ComponentValue findNode(String name, boolean longFormat) { return null; }
        @Override public ArrayList getPrimaryItems(boolean longFormat) { return new ArrayList(); }
        @Override public ArrayList getSecondaryItems(boolean longFormat) { return new ArrayList(); }
        @Override public void computeTable(double[] table, double[] sources, double[] results) {}
        @Override public void computeResponse(double[] table, double[] sources, double[] results) {}
        @Override public ArrayList getDisplayItems(boolean longFormat) { return new ArrayList(); }
    }

    private static final class TwoStages extends Circuit {
        TwoStages() {
            super(Kind.Whole);
            stages.add(new Part(1));
            stages.add(new Part(2));
            // The default text is "1k", and the range is 1 to 1e6; the "2M" case depends on that
            // upper bound.
            getContext().put("F", new Message(3, R.string.FltInCornerFreq, "1k", 1.0, 1e6));
        }

        @Override
        public void calculate(DataMap context) throws AnalysisException {
            // Every stage gets the same context, so all of them read one "F".
            for (Object stage : stages)
                ((CircuitComponent) stage).calculate(context);
        }

        @Override public ComponentValue findNode(String name, boolean longFormat) { return null; }
        @Override public ArrayList getPrimaryItems(boolean longFormat) { return new ArrayList(); }
        @Override public ArrayList getSecondaryItems(boolean longFormat) { return new ArrayList(); }
        @Override public void computeTable(double[] table, double[] sources, double[] results) {}
        @Override public void computeResponse(double[] table, double[] sources, double[] results) {}
        @Override public ArrayList getDisplayItems(boolean longFormat) { return new ArrayList(); }
    }
}
