package amplifier2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.garsavio.circuitcalculator.DesignFlowTest.field;
import static com.garsavio.circuitcalculator.DesignFlowTest.info;
import static com.garsavio.circuitcalculator.DesignFlowTest.part;
import static com.garsavio.circuitcalculator.DesignFlowTest.next;
import static com.garsavio.circuitcalculator.DesignFlowTest.openEditor;
import static com.garsavio.circuitcalculator.DesignFlowTest.stage;
import static com.garsavio.circuitcalculator.DesignFlowTest.type;

import calc2.CircuitComponent;
import calc2.ComponentValue;
import calc2.UnitFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * One design per category (Amps, Var Gain Amps, Current, Others), opened from the circuit list
 * with a non-default input: the chosen parts give the requested result by the textbook formula.
 */
@RunWith(RobolectricTestRunner.class)
public class AmplifierCategoriesTest {
    private static final int AMPS = 0, VAR_GAIN = 2, CURRENT = 5, OTHERS = 17;

    @Test
    public void ampsTFeedbackInverterFollowsTheGain() throws Exception {
        final CircuitComponent stage = stage(AMPS, 1, "100");
        final double r2 = part(stage, "R2"), r3 = part(stage, "R3"), r4 = part(stage, "R4");
        // gain = (R2 + R4 + R2 R4 / R3) / R1
        final double gain = (r2 + r4 + r2 * r4 / r3) / part(stage, "R1");
        assertEquals(100, gain, 1.5);
        assertTrue(info(stage), info(stage).contains(UnitFormatter.formatNumber(gain)));
    }

    @Test
    public void twoOpAmpInstrumentationAmpAuxIsADifferenceAmplifier() throws Exception {
        // Gain 25 with the auxiliary strategy
        final CircuitComponent stage = ((calc2.Circuit) field(next(type(openEditor(AMPS, 5), "Gain", "25", "Strategy", 1)), "circuit")).getStage(1);
        final double r1 = part(stage, "R1"), r3 = part(stage, "R3"), r4 = part(stage, "R4"), r5 = part(stage, "R5");
        // Vo = (1 + R3/R4) V2 - (1 + R5/R1) R3/R4 V1: no common-mode gain when R1 R4 = R3 R5
        assertEquals(1 + r3 / r4, (1 + r5 / r1) * r3 / r4, 1e-9);
        assertEquals(25, 1 + r3 / r4, 25 * 0.01);
        assertTrue(info(stage), info(stage).contains(UnitFormatter.formatNumber(1 + r3 / r4)));
    }

    @Test
    public void varGainTwoOpAmpInstrumentationAmpSpansTheGains() throws Exception {
        final CircuitComponent stage = stage(VAR_GAIN, 3, "5", null, "50");
        assertEquals(amplifier.AmplifierType.VarGainTwoOpAmpInstrAmplifier, stage.type);
        final double r1 = part(stage, "R1"), r5 = part(stage, "R5"), r2 = part(stage, "R2");
        assertEquals(r1, part(stage, "R3"), 0);
        assertEquals(r5, part(stage, "R4"), 0);
        // G = 1 + R1/R5 + 2 R1/RG, RG = R2 at the maximum and R2 + VR1 at the minimum
        assertEquals(50, 1 + r1 / r5 + 2 * r1 / r2, 1);
        assertEquals(5, 1 + r1 / r5 + 2 * r1 / (r2 + part(stage, "VR1")), 0.1);
    }

    @Test
    public void currentTransimpedanceAmpFollowsGainAndBandwidth() throws Exception {
        final CircuitComponent stage = stage(CURRENT, 1, "100k", "1M");
        assertEquals(100e3, part(stage, "R1"), 1e3);
        // f = 1 / (2 pi R1 C1)
        assertEquals(1e6, 1 / (2 * Math.PI * part(stage, "R1") * part(stage, "C1")), 0.05e6);
    }

    @Test
    public void othersAmplitudeEqualizerFollowsTheLoss() throws Exception {
        final CircuitComponent stage = stage(OTHERS, 0, "2");
        double r0 = 0, r1 = 0, l1 = 0, c1 = 0;
        for (Object o : stage.getPrimaryItems(false)) {
            final ComponentValue v = (ComponentValue) o;
            if (v.name.equals("R0")) r0 = v.primaryValue;
            if (v.name.equals("R1")) r1 = v.primaryValue;
            if (v.name.equals("L1")) l1 = v.primaryValue;
            if (v.name.equals("C1")) c1 = v.primaryValue;
        }
        // loss 1 + R1/R0 away from resonance, resonance 1 / (2 pi sqrt(L1 C1)) at Fr = 2975 Hz
        assertEquals(2, 1 + r1 / r0, 0.02);
        assertEquals(2975, 1 / (2 * Math.PI * Math.sqrt(l1 * c1)), 100);
    }
}
