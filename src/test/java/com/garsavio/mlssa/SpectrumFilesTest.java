/*
 * Unit tests for the spectrum text reader, run without Android. A fixed sample file has a title
 * line, a quoted column header and three comma-separated rows of frequency, magnitude in dB and
 * phase. A helper packs name and text pairs into an in-memory zip. The tests cover parsing that
 * format, rejecting malformed files, and listing and reading txt entries inside a zip.
 */
package com.garsavio.mlssa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class SpectrumFilesTest {

    /**
     * Any other header, such as the comma-separated one in the malformed cases, is rejected.
     */
    static final String HEADER = "      \"Hz\"  \"Mag (dB)\"       \"deg\"";

    /**
     * Also serves as the valid file in MLSSAViewActivityTest; the fields carry leading spaces and
     * commas that the reader has to accept.
     */
    static final String FILE = "Woofer on axis\n" + HEADER + "\n"
            + "   20.000,  -12.50,  135.0\n"
            + "  1000.0,   -3.25,  -45.5\n"
            + " 20000.0,  -30.00, -170.0\n";

    static InputStream text(String s) {
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Arguments come as name, text pairs; each pair becomes one UTF-8 entry, in argument order.
     */
    static byte[] zip(String... nameAndText) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bytes)) {
            for (int i = 0; i < nameAndText.length; i += 2) {
                z.putNextEntry(new ZipEntry(nameAndText[i]));
                z.write(nameAndText[i + 1].getBytes(StandardCharsets.UTF_8));
                z.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    @Test
    public void readsTitleAndPoints() throws IOException {
        // The upper-case extension is still read, so the txt check ignores case.
        SpectrumData d = SpectrumFiles.readIfTxt("/sdcard/woofer.TXT", text(FILE));
        assertEquals("Woofer on axis", d.title);
        assertEquals(3, d.points.size());
        SpectrumPoint p = d.points.get(1);
        assertEquals(1000.0, p.frequency, 0);
        assertEquals(-3.25, p.magnitudeDb, 0);
        assertEquals(-45.5, p.phase, 0);
        // Other extensions are not read.
        assertNull(SpectrumFiles.readIfTxt("woofer.frd", text(FILE)));
    }

    @Test
    public void malformedFilesFail() {
        String[] bad = {
            "title\n\"Hz\",\"dB\",\"deg\"\n20,1,2\n",     // another header
            "title\n" + HEADER + "\n20, -1\n",            // two fields
            "title\n" + HEADER + "\n20, abc, 3\n",        // not a number
        };
        for (String s : bad) {
            try {
                SpectrumFiles.readTextData(text(s));
                fail(s);
            } catch (IOException expected) {
            }
        }
    }

    @Test
    public void zipListsTxtEntriesAndReadsOne() throws IOException {
        // Only the names ending in txt, in either case, are listed, in archive order; this
        // includes one inside a directory.
        byte[] z = zip("a.txt", FILE, "notes.doc", "x", "dir/b.TXT",
                "Tweeter\n" + HEADER + "\n2000, -1.5, 10\n");
        ArrayList<String> names = new ArrayList<>();
        SpectrumFiles.listZipTxtEntries(names, new ByteArrayInputStream(z));
        assertEquals(Arrays.asList("a.txt", "dir/b.TXT"), names);

        SpectrumData d = SpectrumFiles.readZipEntry(new ByteArrayInputStream(z), "dir/b.TXT");
        assertEquals("Tweeter", d.title);
        assertEquals(-1.5, d.points.get(0).magnitudeDb, 0);
        // An entry name that is not in the archive gives null, not an exception.
        assertNull(SpectrumFiles.readZipEntry(new ByteArrayInputStream(z), "missing.txt"));
    }
}
