/*
 * Parses Touchstone text (.s1p to .s4p) into a ParameterSet holding one NetworkPoint per
 * frequency, read either from a plain stream or from a named entry inside a zip archive. Each
 * readSnp method follows the same steps. It trims lines and skips '!' comments. A '#' option line
 * sets the frequency unit, number format and reference impedance through the parse helpers. Data
 * lines become complex matrices through toComplex. readNetwork and readNetworkFromZip choose the
 * reader from the file extension, and the two list helpers collect names that carry those
 * extensions.
 */
package com.garsavio.s_parameters;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import numeric.Complex;

public abstract class Touchstone {

    /**
     * Maps the option-line format token to the code toComplex expects: DB is 1, MA is 2 and RI is
     * 3. The comparison is case-sensitive, unlike the frequency unit, and the first matching field
     * wins.
     */
    private static int parseFormat(String[] fields) {
        for (String field : fields) {
            if ("DB".equals(field)) return 1;
            if ("MA".equals(field)) return 2;
            if ("RI".equals(field)) return 3;
        }

        // With no format token, values are read as magnitude/angle.
        return 2;
    }

    /**
     * Returns the multiplier that turns a frequency field into hertz, matching the unit token
     * regardless of case; for example, 'MHz' gives 1e6, so a data frequency of 2.4 becomes 2.4e6.
     */
    private static double parseFrequencyUnit(String[] fields) {
        for (String field : fields) {
            String tmp = field.toUpperCase();
            if ("GHZ".equals(tmp)) return 1e9;
            if ("MHZ".equals(tmp)) return 1e6;
            if ("KHZ".equals(tmp)) return 1e3;
            if ("HZ".equals(tmp)) return 1;
        }

        // Without a unit token, frequencies are taken as GHz.
        return 1e9;
    }

    /**
     * Reads the number that follows an 'R' token. If that number fails to parse, the scan
     * continues past it looking for another 'R', and 50 is returned when none yields a value.
     */
    private static double parseReferenceImpedance(String[] fields) {
        for (int i = 0; i < fields.length; ++i) {
            if ("R".equals(fields[i])) {
                // Steps onto the value slot; the loop's own increment then moves past it as well.
                ++i;
                if (i < fields.length) {
                    try {
                        return Double.parseDouble(fields[i]);
                    }
                    catch (NumberFormatException e) {
                    }
                }
            }
        }
        return 50;
    }

    // format 1: dB/angle, 2: magnitude/angle, 3: real/imaginary
    private static Complex toComplex(int format, double field1, double field2) {
        if (3 == format) {
            return new Complex(field1, field2);
        }
        else {
            // Angles are in degrees. For dB, 20 dB becomes 10^(20/20) = 10 before the
            // polar-to-rectangular step, so the pair '20 90' yields roughly 0 + 10i. Any format
            // other than 3 or 1 is treated as magnitude/angle.
            double phaseRad = Math.toRadians(field2);
            if (1 == format) {
                field1 = Math.pow(10, field1/20);
            }
            return new Complex(field1*Math.cos(phaseRad),
                               field1*Math.sin(phaseRad));
        }
    }

    /**
     * True when no field is exactly 'S'. The readers refuse option lines for which this holds, so
     * such lines never set the parsing options.
     */
    private static boolean lacksSToken(String[] fields) {
        for (String field : fields) {
            if ("S".equals(field)) return false;
        }
        return true;
    }

    /**
     * Reads one-port data: each data line must hold exactly three numbers, a frequency plus one
     * value pair, stored as a 1x1 matrix. Options affect only the data lines after the '#' line,
     * because the frequency is scaled as it is read. Data that comes before any option line uses
     * GHz, magnitude/angle and 50.
     */
    static ParameterSet readS1p(BufferedReader reader)
    throws IOException {
        ArrayList<NetworkPoint> points = new ArrayList<>();

        double unit = 1e9;
        double ref = 50;
        int format = 2;

        for (;;) {
            String line = reader.readLine();
            if (line == null) {
                break;
            }
            line = line.trim();
            // Lines are trimmed first, so an indented '!' comment is skipped as well.
            if (line.isEmpty() || line.startsWith("!")) {
                continue;
            }

            // Input that has a [Version] keyword line is refused with an IOException rather than
            // parsed.
            if (line.startsWith("[Version]")) {
                throw new IOException();
            }

            if (line.startsWith("#")) {
                String[] fields = line.split("\\s+");

                // More than six whitespace-separated tokens are refused; '# GHz S MA R 50' is
                // exactly six.
                if (fields.length > 6) {
                    throw new IOException();
                }
                if (lacksSToken(fields)) {
                    throw new IOException();
                }

                // A later option line replaces all three settings for the data lines after it. Any
                // field it lacks falls back to the default, not to the earlier value.
                unit = parseFrequencyUnit(fields);
                format = parseFormat(fields);
                ref = parseReferenceImpedance(fields);
            }
            else {
                String[] numbers = line.split("\\s+");
                if (3 != numbers.length) {
                    throw new IOException();
                }
                // Any parse or conversion failure is rethrown as IOException, so callers see a
                // single exception type for malformed data.
                try {
                    // For example, '1.5' under GHz becomes 1.5e9.
                    double frequency = unit*Double.parseDouble(numbers[0]);
                    double field1 = Double.parseDouble(numbers[1]);
                    double field2 = Double.parseDouble(numbers[2]);
                    Complex[][] matrix = new Complex[1][1];
                    matrix[0][0] = toComplex(format, field1, field2);
                    NetworkPoint point = new NetworkPoint(frequency, matrix);
                    points.add(point);
                }
                catch (Exception e) {
                    throw new IOException(e);
                }
            }
        }

        // ref is whatever the most recent option line set. Input with no data lines still yields a
        // set whose point list is empty.
        return new ParameterSet(1, ref, points);
    }

    /**
     * Wraps the stream in a reader that uses the platform default charset. Closing the reader at
     * the end also closes the given stream.
     */
    static ParameterSet readS1pStream(InputStream inputStream)
    throws IOException {
        ParameterSet result;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
            result = readS1p(reader);
        }
        return result;
    }

    /**
     * Two-port variant: each data line carries a frequency and four value pairs on one line, nine
     * numbers in all.
     */
    static ParameterSet readS2p(BufferedReader reader)
    throws IOException {
        ArrayList<NetworkPoint> points = new ArrayList<>();

        double unit = 1e9;
        double ref = 50;
        int format = 2;

        for (;;) {
            String line = reader.readLine();
            if (line == null) {
                break;
            }
            line = line.trim();
            if (line.isEmpty() || line.startsWith("!")) {
                continue;
            }

            if (line.startsWith("[Version]")) {
                throw new IOException();
            }

            if (line.startsWith("#")) {
                String[] fields = line.split("\\s+");

                if (fields.length > 6) {
                    throw new IOException();
                }
                if (lacksSToken(fields)) {
                    throw new IOException();
                }

                unit = parseFrequencyUnit(fields);
                format = parseFormat(fields);
                ref = parseReferenceImpedance(fields);
            }
            else {
                // Splitting on runs of whitespace means tabs or several spaces between numbers are
                // accepted.
                String[] numbers = line.split("\\s+");
                if (9 != numbers.length) {
                    throw new IOException();
                }
                try {
                    double frequency = unit*Double.parseDouble(numbers[0]);
                    double field_1_1 = Double.parseDouble(numbers[1]);
                    double field_1_2 = Double.parseDouble(numbers[2]);
                    double field_2_1 = Double.parseDouble(numbers[3]);
                    double field_2_2 = Double.parseDouble(numbers[4]);
                    double field_1_3 = Double.parseDouble(numbers[5]);
                    double field_1_4 = Double.parseDouble(numbers[6]);
                    double field_2_3 = Double.parseDouble(numbers[7]);
                    double field_2_4 = Double.parseDouble(numbers[8]);
                    // The pairs arrive in the order S11, S21, S12, S22, so the second pair fills
                    // matrix[1][0] and the third fills matrix[0][1]. NetworkPoint reads S21 from
                    // [1][0] and S12 from [0][1].
                    Complex[][] matrix = new Complex[2][2];
                    matrix[0][0] = toComplex(format, field_1_1, field_1_2);
                    matrix[1][0] = toComplex(format, field_2_1, field_2_2);
                    matrix[0][1] = toComplex(format, field_1_3, field_1_4);
                    matrix[1][1] = toComplex(format, field_2_3, field_2_4);
                    NetworkPoint point = new NetworkPoint(frequency, matrix);
                    points.add(point);
                }
                catch (Exception e) {
                    throw new IOException(e);
                }
            }
        }

        return new ParameterSet(2, ref, points);
    }

    static ParameterSet readS2pStream(InputStream inputStream)
    throws IOException {
        ParameterSet result;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
            result = readS2p(reader);
        }
        return result;
    }

    /**
     * Three-port variant: one matrix spans three data lines. The first line holds the frequency
     * and row 1 (seven numbers), and rows 2 and 3 follow with six numbers each. Blank and comment
     * lines may sit between these rows.
     */
    static ParameterSet readS3p(BufferedReader reader)
    throws IOException {
        ArrayList<NetworkPoint> points = new ArrayList<>();

        double unit = 1e9;
        double ref = 50;
        int format = 2;


        // The label lets the nested row readers leave the whole read when input ends.
        lines:
        for (;;) {
            String line = reader.readLine();
            if (line == null) {
                break;
            }
            line = line.trim();
            if (line.isEmpty() || line.startsWith("!")) {
                continue;
            }

            if (line.startsWith("[Version]")) {
                throw new IOException();
            }

            if (line.startsWith("#")) {
                String[] fields = line.split("\\s+");

                if (fields.length > 6) {
                    throw new IOException();
                }
                if (lacksSToken(fields)) {
                    throw new IOException();
                }

                unit = parseFrequencyUnit(fields);
                format = parseFormat(fields);
                ref = parseReferenceImpedance(fields);
            }
            else {
                String[] numbers = line.split("\\s+");
                if (7 != numbers.length) {
                    throw new IOException();
                }

                Complex[][] matrix = new Complex[3][3];
                // Initialised so the compiler treats it as assigned after the try block. The throw
                // in the catch means a zero is never stored.
                double frequency = 0;
                try {
                    frequency = unit*Double.parseDouble(numbers[0]);
                    double field_1_1 = Double.parseDouble(numbers[1]);
                    double field_1_2 = Double.parseDouble(numbers[2]);
                    double field_1_3 = Double.parseDouble(numbers[3]);
                    double field_1_4 = Double.parseDouble(numbers[4]);
                    double field_1_5 = Double.parseDouble(numbers[5]);
                    double field_1_6 = Double.parseDouble(numbers[6]);
                    matrix[0][0] = toComplex(format, field_1_1, field_1_2);
                    matrix[0][1] = toComplex(format, field_1_3, field_1_4);
                    matrix[0][2] = toComplex(format, field_1_5, field_1_6);
                }
                catch (Exception e) {
                    throw new IOException(e);
                }

                // the remaining matrix rows follow on their own lines;
                // an incomplete matrix at the end of the file is dropped
                for (;;) {
                    line = reader.readLine();
                    if (line == null) {
                        break lines;
                    }
                    line = line.trim();
                    if (line.isEmpty() || line.startsWith("!")) {
                        continue;
                    }

                    numbers = line.split("\\s+");
                    // Continuation rows carry no frequency, hence six numbers instead of seven.
                    if (6 != numbers.length) {
                        throw new IOException();
                    }

                    try {
                        double field_2_1 = Double.parseDouble(numbers[0]);
                        double field_2_2 = Double.parseDouble(numbers[1]);
                        double field_2_3 = Double.parseDouble(numbers[2]);
                        double field_2_4 = Double.parseDouble(numbers[3]);
                        double field_2_5 = Double.parseDouble(numbers[4]);
                        double field_2_6 = Double.parseDouble(numbers[5]);
                        matrix[1][0] = toComplex(format, field_2_1, field_2_2);
                        matrix[1][1] = toComplex(format, field_2_3, field_2_4);
                        matrix[1][2] = toComplex(format, field_2_5, field_2_6);
                    }
                    catch (NumberFormatException e) {
                        throw new IOException(e);
                    }

                    for (;;) {
                        line = reader.readLine();
                        if (line == null) {
                            break lines;
                        }
                        line = line.trim();
                        if (line.isEmpty() || line.startsWith("!")) {
                            continue;
                        }

                        numbers = line.split("\\s+");
                        if (6 != numbers.length) {
                            throw new IOException();
                        }

                        try {
                            double field_3_1 = Double.parseDouble(numbers[0]);
                            double field_3_2 = Double.parseDouble(numbers[1]);
                            double field_3_3 = Double.parseDouble(numbers[2]);
                            double field_3_4 = Double.parseDouble(numbers[3]);
                            double field_3_5 = Double.parseDouble(numbers[4]);
                            double field_3_6 = Double.parseDouble(numbers[5]);
                            matrix[2][0] = toComplex(format, field_3_1, field_3_2);
                            matrix[2][1] = toComplex(format, field_3_3, field_3_4);
                            matrix[2][2] = toComplex(format, field_3_5, field_3_6);
                        }
                        catch (Exception e) {
                            throw new IOException(e);
                        }

                        // Leaves the row loop once row 3 is stored. These for(;;) loops exist only
                        // so 'continue' can skip blank and comment lines between rows.
                        break;
                    }
                    break;
                }

                // Reached only when all nine entries are set. End of input inside the matrix jumps
                // past this point through 'break lines'.
                NetworkPoint point = new NetworkPoint(frequency, matrix);
                points.add(point);
            }
        }

        return new ParameterSet(3, ref, points);
    }

    static ParameterSet readS3pStream(InputStream inputStream)
    throws IOException {
        ParameterSet result;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
            result = readS3p(reader);
        }
        return result;
    }

    /**
     * Four-port variant: the first line holds the frequency and row 1 (nine numbers), and rows 2
     * to 4 follow on three lines of eight numbers each. A four-port first line has the same
     * nine-number count as a two-port line, so only the file extension decides which reader
     * applies.
     */
    static ParameterSet readS4p(BufferedReader reader)
    throws IOException {
        ArrayList<NetworkPoint> points = new ArrayList<NetworkPoint>();

        double unit = 1e9;
        double ref = 50;
        int format = 2;

        lines:
        for (;;) {
            String line = reader.readLine();
            if (line == null) {
                break;
            }
            line = line.trim();
            if (line.isEmpty() || line.startsWith("!")) {
                continue;
            }

            if (line.startsWith("[Version]")) {
                throw new IOException();
            }

            if (line.startsWith("#")) {
                String[] fields = line.split("\\s+");

                if (fields.length > 6) {
                    throw new IOException();
                }
                if (lacksSToken(fields)) {
                    throw new IOException();
                }

                unit = parseFrequencyUnit(fields);
                format = parseFormat(fields);
                ref = parseReferenceImpedance(fields);
            }
            else {
                String[] numbers = line.split("\\s+");
                // Nine numbers, as in readS2p. A two-port file read here would fail on its next
                // data line, which this reader expects to have eight numbers.
                if (9 != numbers.length) {
                    throw new IOException();
                }

                Complex[][] matrix = new Complex[4][4];
                double frequency = 0;
                try {
                    frequency = unit*Double.parseDouble(numbers[0]);
                    double field_1_1 = Double.parseDouble(numbers[1]);
                    double field_1_2 = Double.parseDouble(numbers[2]);
                    double field_1_3 = Double.parseDouble(numbers[3]);
                    double field_1_4 = Double.parseDouble(numbers[4]);
                    double field_1_5 = Double.parseDouble(numbers[5]);
                    double field_1_6 = Double.parseDouble(numbers[6]);
                    double field_1_7 = Double.parseDouble(numbers[7]);
                    double field_1_8 = Double.parseDouble(numbers[8]);
                    matrix[0][0] = toComplex(format, field_1_1, field_1_2);
                    matrix[0][1] = toComplex(format, field_1_3, field_1_4);
                    matrix[0][2] = toComplex(format, field_1_5, field_1_6);
                    matrix[0][3] = toComplex(format, field_1_7, field_1_8);
                }
                catch (NumberFormatException e) {
                    throw new IOException(e);
                }

                // the remaining matrix rows follow on their own lines;
                // an incomplete matrix at the end of the file is dropped
                for (;;) {
                    line = reader.readLine();
                    if (line == null) {
                        break lines;
                    }
                    line = line.trim();
                    if (line.isEmpty() || line.startsWith("!")) {
                        continue;
                    }

                    numbers = line.split("\\s+");
                    if (8 != numbers.length) {
                        throw new IOException();
                    }

                    try {
                        double field_2_1 = Double.parseDouble(numbers[0]);
                        double field_2_2 = Double.parseDouble(numbers[1]);
                        double field_2_3 = Double.parseDouble(numbers[2]);
                        double field_2_4 = Double.parseDouble(numbers[3]);
                        double field_2_5 = Double.parseDouble(numbers[4]);
                        double field_2_6 = Double.parseDouble(numbers[5]);
                        double field_2_7 = Double.parseDouble(numbers[6]);
                        double field_2_8 = Double.parseDouble(numbers[7]);
                        matrix[1][0] = toComplex(format, field_2_1, field_2_2);
                        matrix[1][1] = toComplex(format, field_2_3, field_2_4);
                        matrix[1][2] = toComplex(format, field_2_5, field_2_6);
                        matrix[1][3] = toComplex(format, field_2_7, field_2_8);
                    }
                    catch (NumberFormatException e) {
                        throw new IOException(e);
                    }

                    for (;;) {
                        line = reader.readLine();
                        if (line == null) {
                            break lines;
                        }
                        line = line.trim();
                        if (line.isEmpty() || line.startsWith("!")) {
                            continue;
                        }

                        numbers = line.split("\\s+");
                        if (8 != numbers.length) {
                            throw new IOException();
                        }

                        try {
                            double field_3_1 = Double.parseDouble(numbers[0]);
                            double field_3_2 = Double.parseDouble(numbers[1]);
                            double field_3_3 = Double.parseDouble(numbers[2]);
                            double field_3_4 = Double.parseDouble(numbers[3]);
                            double field_3_5 = Double.parseDouble(numbers[4]);
                            double field_3_6 = Double.parseDouble(numbers[5]);
                            double field_3_7 = Double.parseDouble(numbers[6]);
                            double field_3_8 = Double.parseDouble(numbers[7]);
                            matrix[2][0] = toComplex(format, field_3_1, field_3_2);
                            matrix[2][1] = toComplex(format, field_3_3, field_3_4);
                            matrix[2][2] = toComplex(format, field_3_5, field_3_6);
                            matrix[2][3] = toComplex(format, field_3_7, field_3_8);
                        }
                        catch (NumberFormatException e) {
                            throw new IOException(e);
                        }

                        for (;;) {
                            line = reader.readLine();
                            if (line == null) {
                                break lines;
                            }
                            line = line.trim();
                            if (line.isEmpty() || line.startsWith("!")) {
                                continue;
                            }

                            numbers = line.split("\\s+");
                            if (8 != numbers.length) {
                                throw new IOException();
                            }

                            try {
                                double field_4_1 = Double.parseDouble(numbers[0]);
                                double field_4_2 = Double.parseDouble(numbers[1]);
                                double field_4_3 = Double.parseDouble(numbers[2]);
                                double field_4_4 = Double.parseDouble(numbers[3]);
                                double field_4_5 = Double.parseDouble(numbers[4]);
                                double field_4_6 = Double.parseDouble(numbers[5]);
                                double field_4_7 = Double.parseDouble(numbers[6]);
                                double field_4_8 = Double.parseDouble(numbers[7]);
                                matrix[3][0] = toComplex(format, field_4_1, field_4_2);
                                matrix[3][1] = toComplex(format, field_4_3, field_4_4);
                                matrix[3][2] = toComplex(format, field_4_5, field_4_6);
                                matrix[3][3] = toComplex(format, field_4_7, field_4_8);
                            }
                            catch (NumberFormatException e) {
                                throw new IOException(e);
                            }

                            // Row 4 is complete; each of the following breaks unwinds one row
                            // loop.
                            break;
                        }
                        break;
                    }
                    break;
                }

                NetworkPoint point = new NetworkPoint(frequency, matrix);
                points.add(point);
            }
        }

        // The port count passed matches the matrix size, which is 4 here.
        return new ParameterSet(4, ref, points);
    }

    static ParameterSet readS4pStream(InputStream inputStream)
    throws IOException {
        ParameterSet result;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
            result = readS4p(reader);
        }
        return result;
    }

    /**
     * Picks a reader from the name's extension, compared without regard to case; for example,
     * 'AMP.S2P' goes to readS2pStream. The finally block closes the stream on every path,
     * including null returns and parse failures.
     */
    static ParameterSet readNetwork(String name, InputStream inputStream)
    throws IOException {
        try {
            name = name.toLowerCase();

            if (name.endsWith(".s1p")) {
                return readS1pStream(inputStream);
            }
            if (name.endsWith(".s2p")) {
                return readS2pStream(inputStream);
            }
            if (name.endsWith(".s3p")) {
                return readS3pStream(inputStream);
            }
            if (name.endsWith(".s4p")) {
                return readS4pStream(inputStream);
            }
            // No reader exists for this extension, so the caller receives null rather than an
            // exception.
            return null;
        }
        finally {
            inputStream.close();
        }
    }

    /**
     * Adds the URI's full string form when that string ends in a Touchstone extension, ignoring
     * case. The test looks only at the very end of the whole string.
     */
    static void addTouchstoneUri(ArrayList<String> currentItems,
                                 Uri uri) {
        String uriString = uri.toString();
        String tmp = uriString.toLowerCase();
        if (tmp.endsWith(".s1p") ||
            tmp.endsWith(".s2p") ||
            tmp.endsWith(".s3p") ||
            tmp.endsWith(".s4p")) {
            currentItems.add(uriString);
        }
    }

    /**
     * Scans every entry of a zip stream and appends, in archive order, the names of non-directory
     * entries that have a Touchstone extension. Names already in the list are not filtered out.
     * The stream is closed when the scan ends.
     */
    static void listTouchstoneEntries(ArrayList<String> currentItems,
                                      InputStream inputStream)
    throws IOException {
        try (ZipInputStream zip = new ZipInputStream(inputStream)) {
            for (;;) {
                ZipEntry entry = zip.getNextEntry();
                if (entry == null) {
                    break;
                }
                if (entry.isDirectory()) {
                    continue;
                }

                String name = entry.getName();
                String tmp = name.toLowerCase();
                if (tmp.endsWith(".s1p") ||
                    tmp.endsWith(".s2p") ||
                    tmp.endsWith(".s3p") ||
                    tmp.endsWith(".s4p")) {
                    currentItems.add(name);
                }
            }
        }
    }

    /**
     * Walks the archive until an entry's name equals entryName exactly, with case counting, then
     * parses that entry from the zip stream, which yields only the current entry's bytes. Returns
     * null when no entry matches or when the extension is not recognised, and closes the archive
     * stream in every case.
     */
    static ParameterSet readNetworkFromZip(InputStream inputStream,
                                           String entryName)
    throws IOException {
        // Lowercased once for the extension checks; the name match below still uses the original
        // spelling.
        String tmp = entryName.toLowerCase();

        try (ZipInputStream zip = new ZipInputStream(inputStream)) {
            for (;;) {
                ZipEntry entry = zip.getNextEntry();
                if (entry == null) {
                    break;
                }
                String name = entry.getName();

                // Compared with the full entry name as stored in the archive, which is the same
                // form listTouchstoneEntries collects.
                if (name.equals(entryName)) {
                    if (tmp.endsWith(".s1p")) {
                        return readS1pStream(zip);
                    }
                    if (tmp.endsWith(".s2p")) {
                        return readS2pStream(zip);
                    }
                    if (tmp.endsWith(".s3p")) {
                        return readS3pStream(zip);
                    }
                    if (tmp.endsWith(".s4p")) {
                        return readS4pStream(zip);
                    }
                }
            }

            return null;
        }
    }
}
