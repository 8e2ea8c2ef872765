/*
 * Tests the Touchstone reader, which turns two- and three-port text into a ParameterSet of
 * NetworkPoint entries. The option lines switch frequency unit and number format partway through a
 * file, and every format must end as the same complex matrix. The tests also check the stability
 * figures derived from one point, a Java serialization round trip, and that malformed input throws
 * IOException.
 */
package com.garsavio.s_parameters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;

import numeric.Complex;

import org.junit.Test;

public class TouchstoneTest {

    /** Each option line sets unit, format and reference for the data lines after it. */
    static final String S2P = "! two-port made for the test\n"
            + "# MHz S RI R 75\n"
            + "! freq  S11  S21  S12  S22\n"
            + "100  0.5 -0.5   2 0   0.1 0   0.2 0.3\n"
            + "\n"
            + "# GHz S MA R 75\n"
            + "1.5  0.5 90   2 0   0.1 0   0 0\n"
            + "# Hz S DB R 75\n"
            + "1000  -6.0206 180   20 0   -20 0   0 -90\n";

    /**
     * Wraps the text in a BufferedReader so each test can feed readS2p an inline string.
     */
    static ParameterSet read(String s) throws IOException {
        return Touchstone.readS2p(new BufferedReader(new StringReader(s)));
    }

    /**
     * The 1e-4 tolerance absorbs rounded dB inputs such as -6.0206 dB, which is 0.5 only
     * approximately.
     */
    static void assertComplex(double re, double im, Complex z) {
        assertEquals(re, z.getReal(), 1e-4);
        assertEquals(im, z.getImaginary(), 1e-4);
    }

    @Test
    public void readsTwoPortInEveryForm() throws IOException {
        ParameterSet set = read(S2P);
        assertEquals(2, set.size);
        assertEquals(75, set.frequency, 0);
        assertEquals(3, set.entries.size());

        NetworkPoint ri = (NetworkPoint) set.entries.get(0);
        assertEquals(100e6, ri.frequency, 0);
        assertComplex(0.5, -0.5, ri.matrix[0][0]);
        // Two-port data order is S11 S21 S12 S22, so the second pair goes to row 1, column 0
        // rather than following row order.
        assertComplex(2, 0, ri.matrix[1][0]);     // second pair is S21
        assertComplex(0.1, 0, ri.matrix[0][1]);
        assertComplex(0.2, 0.3, ri.matrix[1][1]);

        NetworkPoint ma = (NetworkPoint) set.entries.get(1);
        assertEquals(1.5e9, ma.frequency, 0);
        // Magnitude 0.5 at 90 degrees becomes 0 + 0.5j.
        assertComplex(0, 0.5, ma.matrix[0][0]);

        NetworkPoint db = (NetworkPoint) set.entries.get(2);
        assertEquals(1000, db.frequency, 0);
        // -6.0206 dB is a magnitude of 0.5, and 180 degrees makes it -0.5; likewise 20 dB gives
        // 10, -20 dB gives 0.1, and 0 dB at -90 degrees gives -j.
        assertComplex(-0.5, 0, db.matrix[0][0]);
        assertComplex(10, 0, db.matrix[1][0]);
        assertComplex(0.1, 0, db.matrix[0][1]);
        assertComplex(0, -1, db.matrix[1][1]);
    }

    @Test
    public void stabilityOfAMatchedAmplifier() throws IOException {
        // S11 = S22 = 0, S21 = 2, S12 = 0.1: |delta| = 0.2, K = 1.04/0.4 = 2.6,
        // MSG = 20 * (2.6 - 2.4) = 4, mu1 = mu2 = 1/0.2 = 5.
        NetworkPoint p = (NetworkPoint) read("# GHz S RI\n1 0 0 2 0 0.1 0 0 0\n").entries.get(0);
        assertEquals(50, read("# GHz S RI\n").frequency, 0);
        assertEquals(2.6, p.stabilityK(), 1e-9);
        assertEquals(4, p.maxStableGain(), 1e-9);
        assertEquals(5, p.mu1(), 1e-9);
        assertEquals(5, p.mu2(), 1e-9);
    }

    @Test
    public void parametersSurviveSerialization() throws Exception {
        // The viewer passes the set as a Serializable fragment argument.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // The try block closes the stream so all bytes are flushed before they are read back.
            out.writeObject(read(S2P));
        }
        ParameterSet copy = (ParameterSet) new ObjectInputStream(
                new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertComplex(0.2, 0.3, ((NetworkPoint) copy.entries.get(0)).matrix[1][1]);
    }

    @Test
    public void threePortMatrixHasThreeRows() throws IOException {
        // Nine pairs span three lines, with a comment line between them; matrix[2][1] is the
        // eighth value, so three-port data is read row by row.
        ParameterSet set = Touchstone.readS3p(new BufferedReader(new StringReader(
                "# Hz S RI\n1 1 0 2 0 3 0\n4 0 5 0 6 0\n! c\n7 0 8 0 9 0\n")));
        assertEquals(3, set.size);
        assertComplex(8, 0, ((NetworkPoint) set.entries.get(0)).matrix[2][1]);
    }

    @Test
    public void malformedFilesFail() {
        String[] bad = {
            "# GHz S RI\n1 0 0 2 0 0.1 0 0\n",           // eight numbers
            "# GHz Y RI\n1 0 0 2 0 0.1 0 0 0\n",         // not S-parameters
            "[Version] 2.0\n",                           // version 2 syntax
            "# GHz S RI\n1 0 0 2 0 0.1 0 0 x\n",         // not a number
        };
        for (String s : bad) {
            try {
                read(s);
                // Reached only if read accepted the input; the message names the text that wrongly
                // parsed.
                fail(s);
            } catch (IOException expected) {
            }
        }
    }
}
