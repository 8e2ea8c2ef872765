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
    private static final double[] E24 = Solver.E24.getValues();
    private static final double[] E96 = Solver.E96.getValues();

    @Test
    public void roundsToTheNearestSeriesValueAcrossADecadeEdge() {
        // E24 ends a decade at 9.1; the geometric middle to 10 is about 9.54.
        assertEquals(10000.0, Solver.roundToSeries(9600.0, E24), 1e-9);
        assertEquals(9100.0, Solver.roundToSeries(9500.0, E24), 1e-9);
        assertEquals(1.0, Solver.roundToSeries(0.96, E24), 1e-12);
        // E96 ends at 9.76; the middle to 10 is about 9.88.
        assertEquals(100.0, Solver.roundToSeries(99.0, E96), 1e-9);
        assertEquals(97.6, Solver.roundToSeries(98.5, E96), 1e-9);
        // A value a rounding error below a series value stays that value.
        assertEquals(1000.0, Solver.roundToSeries(999.9999999999, E24), 1e-9);
        assertEquals(1820.0, Solver.roundToSeries(1830.0, E96), 1e-9);
        // Values that cannot be rounded pass through (the models use -1 for "not set").
        assertEquals(-1.0, Solver.roundToSeries(-1.0, E24), 0.0);
    }

    @Test
    public void roundsUpAndDown() {
        assertEquals(5100.0, Solver.roundUpToSeries(4800.0, E24), 1e-9);
        assertEquals(4700.0, Solver.nearestSeriesValueBelow(5000.0, E24), 1e-9);
        assertEquals(10.0, Solver.roundUpToSeries(9.2, E24), 1e-12);
        assertEquals(9.1, Solver.nearestSeriesValueBelow(9.99, E24), 1e-12);
    }

    @Test
    public void bracketsAValueOrReportsAnExactHit() {
        double[] out = new double[2];
        assertEquals(2, Solver.findBracket(4800.0, E24, out));
        assertEquals(4700.0, out[0], 1e-9);
        assertEquals(5100.0, out[1], 1e-9);
        assertEquals(2, Solver.findBracket(0.095, E24, out));
        assertEquals(0.091, out[0], 1e-12);
        assertEquals(0.1, out[1], 1e-12);
        assertEquals(1, Solver.findBracket(4700.0, E24, out));
        assertEquals(4700.0, out[0], 1e-9);
    }

    @Test
    public void seriesCarryTheirTolerance() {
        assertEquals(0.05, Solver.E24.getTolerance(), 0.0);
        assertEquals(0.01, Solver.E96.getTolerance(), 0.0);
        assertEquals(24, E24.length);
        assertEquals(96, E96.length);
        assertEquals(9.20, Solver.E192.getValues()[185], 0.0);
        // The spinners store the name and look the series up again.
        assertSame(Solver.E96, Solver.valueOf(Solver.E96.name()));
    }

    @Test
    public void iteratorWalksOneDecadeFromTheStart() {
        Solver.FreqIterator it = Solver.iterate(950.0, E24);
        assertEquals(1000.0, it.current(), 1e-9);
        int count = 1;
        while (it.advance())
            count++;
        assertEquals(24, count);
        // next() runs on past the decade; previous() steps down below the start.
        it.reset();
        assertEquals(1000.0, it.next(), 1e-9);
        assertEquals(1100.0, it.next(), 1e-9);
        Solver.FreqIterator down = Solver.iterate(1000.0, E24);
        assertEquals(910.0, down.previous(), 1e-9);
        assertTrue(down.hasNext());
    }

    @Test
    public void ratioCandidatesComeFromTheSeries() {
        // CircuitComponent's search of the first commit, run on the E24 series for a ratio of 2.
        ArrayList candidates = CircuitComponent.findRatioCandidates(2.0, 1000.0, E24);
        SchematicPart best = (SchematicPart) candidates.get(0);
        assertEquals(1000.0, best.baseValue, 1e-9);
        assertEquals(2000.0, best.exactValue, 1e-9);
        assertEquals(2000.0, best.seriesValue, 1e-9);
        assertEquals(0.0, best.deviation, 1e-12);
    }

    @Test
    public void twoStageCircuitSurvivesSerialization() throws Exception {
        TwoStages circuit = new TwoStages();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(circuit);
        }
        Circuit copy;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            copy = (Circuit) in.readObject();
        }
        assertEquals(2, copy.getLastIndex());
        assertEquals(2, copy.getLastIndex());
        assertSame(copy, copy.getStage(0));
        assertEquals(1, copy.getStage(1).stage);
        assertEquals(2, copy.getStage(2).stage);
        assertEquals(Kind.Stage, copy.getStage(2).type);
        assertEquals("Stage", copy.getStageLabel(1));
        assertSame(copy.getStage(1), copy.findComponent(Part.class));

        // The inputs go back in through setElements, which calculates the stages and rejects a
        // value outside its bounds.
        DataMap inputs = copy.getElements();
        ((Message) inputs.get("F")).payload = "2k";
        copy.setElements(inputs);
        assertEquals(2000.0, ((Part) copy.getStage(1)).value, 0.0);
        assertEquals(2000.0, ((Part) copy.getStage(2)).value, 0.0);
        ((Message) inputs.get("F")).payload = "2M";
        try {
            copy.setElements(inputs);
            fail("out of range");
        } catch (AnalysisException expected) {
        }
    }

    private enum Kind { Whole, Stage }

    /** A stage that takes input "F" as its value. */
    private static final class Part extends CircuitComponent {
        double value;

        Part(int stage) {
            super(Kind.Stage, stage);
        }

        @Override
        public void calculate(DataMap context) throws AnalysisException {
            value = context.getDouble("F");
        }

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
            getContext().put("F", new Message(3, R.string.FltInCornerFreq, "1k", 1.0, 1e6));
        }

        @Override
        public void calculate(DataMap context) throws AnalysisException {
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
