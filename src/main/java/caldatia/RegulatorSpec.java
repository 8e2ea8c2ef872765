/*
 * Holds the validated limits of one power-switch regulator part and manages the text tables they
 * come from, one "PART=key:value;..." entry per line. tableFor returns the lines of a readable
 * file in the app's files directory, or else a built-in array picked by file name. splitParams
 * breaks an entry into a key map, and parseSpec feeds that map to the constructor, whose checks
 * reject inconsistent limits. findPart, checkEntry and filterParts read through this path.
 * saveEntry and touch rewrite the whole file from the current table, so the first write turns a
 * built-in table into a file.
 */
package caldatia;

import calc2.AnalysisException;
import calc2.UnitFormatter;
import com.garsavio.circuitcalculator.TheApp;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.AbstractCollection;
import java.util.HashMap;
import java.util.LinkedHashSet;

public final class RegulatorSpec implements Serializable {

    /**
     * Built-in tables, used when no readable file exists; the boost-only and buck tables are
     * empty.
     */
    private static final String[] SPECS_BOOST_SEPIC = new String[]{"LT8471/QFN28=minF:0.1MHz;maxF:2MHz;minVin:2.5V;maxVin:50V;swI:2.1A;swV:50V;swR:0.2\u03a9;OnTime:220ns;OffTime:170ns;Vfb:0.789V;invVfb:-0.788V;Ven:1.265V;Vsh:1.13V;RtK:85500;RtP:-1;RtM:-1;Tr:44;N:0.82"};
    private static final String[] SPECS_BOOST = new String[0];
    private static final String[] SPECS_BUCK = new String[0];
    private static final String[] SPECS_BUCK_ZETA = new String[]{"LT8471/QFN28=minF:0.1MHz;maxF:2MHz;minVin:2.5V;maxVin:50V;swI:2.1A;swV:50V;swVe:-60V;swR:0.2\u03a9;OnTime:220ns;OffTime:170ns;Vfb:0.789V;invVfb:-0.788V;Ven:1.265V;Vsh:1.13V;RtK:85500;RtP:-1;RtM:-1;Tr:44;N:0.8"};

    public final double vinMin, vinMax, foscMin, foscMax;
    public final double rSwitch, iSwitch, vSwitch, vSwitchNeg;
    /**
     * Fixed at construction as rSwitch · iSwitch; swR 0.2 Ω and swI 2.1 A give 0.42.
     */
    final double switchLoss;
    public final double onTime, offTime, vfb, ib, invVfb, invIb, ven, vsh, gapVen, ren2, rtK, rtP, rtM, efficiency, thermalR;
    /**
     * The only field that can change after construction.
     */
    public double vd;
    /**
     * specString keeps the whole entry line, part name included, as both parseSpec callers pass
     * it.
     */
    public final String partNumber, specString;

    /**
     * Rejects inconsistent limits before storing anything, so every instance has passed these
     * checks; an absent key arrives as 0. The built-in entries pass: Ven 1.265 V lies between Vsh
     * 1.13 V and Vin.min 2.5 V, gapVen is absent (0), Fosc spans 0.1 to 2 MHz with RtK 85500 set,
     * swV 50 V exceeds 2.5 V and Tr 44 stays under 500.
     */
    public RegulatorSpec(String partNumber, String specString, double vinMin, double vinMax, double foscMin, double foscMax,
                         double rSwitch, double iSwitch, double vSwitch, double vSwitchNeg,
                         double onTime, double offTime, double vfb, double ib, double invVfb, double invIb, double ven, double vsh, double gapVen,
                         double ren2, double rtK, double rtP, double rtM, double efficiency, double vd, double thermalR) throws AnalysisException {
        if (specString == null || specString.isEmpty()) {
            throw new AnalysisException("No parameters");
        }
        if (Math.abs(vinMax) < Math.abs(vinMin)) {
            throw new AnalysisException("|Vin.max| < |Vin.min|");
        }
        if (Math.abs(ven) >= Math.abs(vinMin)) {
            throw new AnalysisException("|Ven| >= |Vin.min|");
        }
        if (Math.abs(ven) < Math.abs(vsh)) {
            throw new AnalysisException("|Ven| < |Vshtdn|");
        }
        if (Math.abs(ven + gapVen) > Math.abs(vinMin)) {
            throw new AnalysisException("|Ven + gap| > |Vin.min|");
        }
        if (foscMin > foscMax) {
            throw new AnalysisException("Fosc.min > Fosc.max");
        }
        // A frequency range requires RtK; a single fixed frequency may leave it at 0.
        if (foscMin != foscMax && rtK == 0) {
            throw new AnalysisException("minFosc != maxFosc && rtK = 0");
        }
        if (rSwitch < 0) {
            throw new AnalysisException("Rswitch < 0");
        }
        if (rSwitch > 50) {
            throw new AnalysisException("Rswitch > 50");
        }
        if (iSwitch <= 0) {
            throw new AnalysisException("Iswitch = 0");
        }
        if (Math.abs(vSwitch) <= Math.abs(vinMin)) {
            throw new AnalysisException("|Vswitch| <= |Vin.min|");
        }
        if (onTime <= 0) {
            throw new AnalysisException("On-Time = 0");
        }
        if (offTime <= 0) {
            throw new AnalysisException("Off-Time = 0");
        }
        if (efficiency > 1) {
            throw new AnalysisException("Efficiency > 1");
        }
        if (thermalR > 500) {
            throw new AnalysisException("TermalR > 500");
        }
        this.partNumber = partNumber;
        this.specString = specString;
        this.vinMin = vinMin;
        this.vinMax = vinMax;
        this.foscMin = foscMin;
        this.foscMax = foscMax;

        this.rSwitch = rSwitch;
        this.iSwitch = iSwitch;
        this.vSwitch = vSwitch;
        this.vSwitchNeg = vSwitchNeg;

        switchLoss = rSwitch * iSwitch;

        this.onTime = onTime;
        this.offTime = offTime;

        this.vfb = vfb;
        this.ib = ib;
        // Inverting limits are stored as negatives whatever sign the entry used: 0.788 and -0.788
        // both become -0.788.
        this.invVfb = invVfb > 0 ? -invVfb : invVfb;
        this.invIb = invIb > 0 ? -invIb : invIb;

        this.ven = ven;
        this.vsh = vsh;
        this.gapVen = gapVen;
        this.ren2 = ren2;

        this.rtK = rtK;
        this.rtP = rtP;
        this.rtM = rtM;

        this.efficiency = efficiency;
        this.vd = vd;

        this.thermalR = thermalR;
    }

    /**
     * Builds the list text from the raw strings of the entry, so units appear as written, e.g.
     * "PART (2.5V…50V, 2.1A 50V 0.2Ω, 0.1MHz…2MHz)"; the buck-zeta list adds swVe after swR. Equal
     * minF and maxF texts collapse to a single frequency. Any absent field throws through
     * requireParam.
     */
    private static String formatSummary(String partNumber, HashMap cache, boolean buckZetaList) {
        String description = partNumber + " (" + requireParam(cache, "minVin") + '\u2026' + requireParam(cache, "maxVin");
        description += ", " + requireParam(cache, "swI") + " " + requireParam(cache, "swV") + " " + requireParam(cache, "swR");
        if (buckZetaList) {
            description += " " + requireParam(cache, "swVe");
        }
        description += ", ";
        String part = requireParam(cache, "minF");
        String other = requireParam(cache, "maxF");
        return part.equals(other) ? (description + part + ")") : (description + part + '\u2026' + other + ")");
    }

    /**
     * Throws NumberFormatException carrying the key name; filterParts catches it and drops the
     * part from its list.
     */
    private static String requireParam(HashMap params, String name) {
        String value = (String) params.get(name);
        if (value == null || value.isEmpty()) {
            throw new NumberFormatException(name);
        }
        return value;
    }

    /**
     * Maps keys onto constructor parameters by position: swVe fills vSwitchNeg, N fills efficiency
     * and Tr fills thermalR. Returns null when the entry has fewer than 10 fields. Any failure,
     * whether a constructor check or an unparsable value, comes back as AnalysisException carrying
     * only the original message.
     */
    private static RegulatorSpec parseSpec(String partNumber, String specString, int keysOffset, HashMap cache) throws AnalysisException {
        try {
            if (splitParams(specString, keysOffset, cache)) {
                return new RegulatorSpec(partNumber, specString, parseValue((String) cache.get("minVin")), parseValue((String) cache.get("maxVin")),
                        parseValue((String) cache.get("minF")), parseValue((String) cache.get("maxF")),
                        parseValue((String) cache.get("swR")), parseValue((String) cache.get("swI")),
                        parseValue((String) cache.get("swV")), parseValue((String) cache.get("swVe")),
                        parseValue((String) cache.get("OnTime")), parseValue((String) cache.get("OffTime")),
                        parseValue((String) cache.get("Vfb")), parseValue((String) cache.get("Ib")),
                        parseValue((String) cache.get("invVfb")), parseValue((String) cache.get("invIb")),
                        parseValue((String) cache.get("Ven")), parseValue((String) cache.get("Vsh")),
                        parseValue((String) cache.get("gapVen")), parseValue((String) cache.get("Ren2")),
                        parseValue((String) cache.get("RtK")), parseValue((String) cache.get("RtP")),
                        parseValue((String) cache.get("RtM")), parseValue((String) cache.get("N")),
                        parseValue((String) cache.get("Vd")), parseValue((String) cache.get("Tr")));
            }
        } catch (Exception ex) {
            throw new AnalysisException(ex.getMessage());
        }
        return null;
    }

    /**
     * Fills cache with the key:value pairs after keysOffset, which callers set just past "PART=".
     * The map is cleared first, so it holds one entry at a time and can be reused across entries.
     * An entry with fewer than 10 fields returns false and leaves the map as it was. Fields
     * without a colon are dropped, a value keeps any further colons, and a repeated key keeps its
     * last value. The built-in boost entry has 18 fields.
     */
    private static boolean splitParams(String specString, int keysOffset, HashMap cache) {
        final int expectedKeyCount = 22;
        // A negative limit keeps every field, so none past the 22nd merges into another value.
        final String[] keys = specString.substring(keysOffset).split(";", -1);
        if (keys.length < 10) {
            return false;
        }
        cache.clear();
        for (String key : keys) {
            final String[] s = key.split(":", 2);
            if (s.length >= 2) {
                cache.put(s[0], s[1]);
            }
        }
        return true;
    }

    /**
     * Empty and absent keys become 0, leaving the constructor checks to decide whether the key was
     * required. An absent OnTime fails "On-Time = 0", while an absent gapVen passes.
     */
    private static double parseValue(String value) {
        return value == null || value.isEmpty() ? 0 : UnitFormatter.parseValue(value);
    }

    /**
     * Parses entry ("PART=key:value;...") as findPart does, and throws when it is no valid part.
     */
    public static RegulatorSpec checkEntry(String entry) throws AnalysisException {
        // i > 0 requires a non-empty part name before "=".
        final int i = entry.indexOf("=");
        final RegulatorSpec spec = i > 0 ? parseSpec(entry.substring(0, i), entry, i + 1, new HashMap(22)) : null;
        if (spec == null) {
            throw new AnalysisException("No parameters");
        }
        return spec;
    }

    /**
     * Removes the entry of partNumber from the database file in the files directory. The built-in
     * table is written out first when the file does not exist yet.
     */
    public static void touch(String fileName, String partNumber) throws IOException {
        saveEntry(fileName, partNumber, null);
    }

    /**
     * Writes entry ("PART=key:value;...") into the database file in place of the entry of
     * oldPartNumber, or appends it when there is none; a null entry only removes the old one.
     */
    public static void saveEntry(String fileName, String oldPartNumber, String entry) throws IOException {
        final List<String> lines = new ArrayList<>();
        // Only the first line of oldPartNumber takes the new entry, and later lines with that name
        // are dropped. With lines A, B, A and a new A', the file becomes A', B; with a null entry
        // it becomes just B.
        boolean replaced = false;
        for (String spec : tableFor(fileName)) {
            final int i = spec.indexOf("=");
            if (i > 0 && spec.substring(0, i).equals(oldPartNumber)) {
                if (entry != null && !replaced) {
                    lines.add(entry);
                }
                replaced = true;
            } else {
                lines.add(spec);
            }
        }
        if (entry != null && !replaced) {
            lines.add(entry);
        }
        // Files.write with no options creates or truncates the file, so the whole table is
        // rewritten each time. After the first save, tableFor reads this file instead of the
        // built-in table.
        Files.write(new File(TheApp.getFilesDirectory(), fileName).toPath(), lines, StandardCharsets.UTF_8);
    }

    /**
     * Only the first line whose name matches exactly is tried. The result is null when no line
     * matches or that line has fewer than 10 fields, and an AnalysisException when it fails to
     * parse or validate.
     */
    public static RegulatorSpec findPart(String fileName, String partNumber) throws AnalysisException {
        final String[] specs = tableFor(fileName);
        final HashMap cache = new HashMap(22);
        for (String spec : specs) {
            final int i = spec.indexOf("=");
            if (i > 0 && partNumber.equals(spec.substring(0, i))) {
                try {
                    return parseSpec(partNumber, spec, i + 1, cache);
                } catch (Exception ex) {
                    throw new AnalysisException(ex.getMessage());
                }
            }
        }
        return null;
    }

    /**
     * Lists summaries of the suitable parts in table order; the LinkedHashSet also drops identical
     * summaries. With fileExists false nothing is read and the array is empty. A part needs a
     * non-zero invVfb when fixedVout is set and a non-zero Vfb otherwise. maxI of 0 or less turns
     * the numeric filter off. Parts whose fields fail to parse are skipped.
     */
    public static String[] filterParts(String fileName, boolean fileExists, boolean fixedVout, double vin, double vout, double minI, double maxI, double minVsw) {
        final boolean buckZetaList = "buck_zeta_sw.txt".equals(fileName);
        String[] specs = null;
        AbstractCollection<String> result = new LinkedHashSet<>();
        HashMap cache = new HashMap(22);

        if (fileExists) {
            specs = tableFor(fileName);
            for (String spec : specs) {
                int i = spec.indexOf("=");
                if (i > 0) {
                    String part = spec.substring(0, i);
                    if (splitParams(spec, i + 1, cache)) {
                        String voutLimit = (String) cache.get(fixedVout ? "invVfb" : "Vfb");
                        if (voutLimit != null && !voutLimit.isEmpty() && !"0".equals(voutLimit)) {
                            if (maxI <= 0) {
                                try {
                                    result.add(formatSummary(part, cache, buckZetaList));
                                } catch (Exception ex) {
                                    continue;
                                }
                            } else {
                                try {
                                    double minVin = parseValue((String) cache.get("minVin"));
                                    double maxVin = parseValue((String) cache.get("maxVin"));
                                    double swI = parseValue((String) cache.get("swI"));
                                    double swV;
                                    if (buckZetaList) {
                                        // The buck-zeta list rates the switch by its negated swVe,
                                        // so -60V is compared as 60.
                                        swV = -parseValue((String) cache.get("swVe"));
                                    } else {
                                        swV = parseValue((String) cache.get("swV"));
                                    }
                                    double vfb = parseValue((String) cache.get("Vfb"));
                                    // With the built-in boost entry, vin 12, minI 1, maxI 3,
                                    // minVsw 40 and vout 5 pass: 12 lies in 2.5–50, 2.1 in 1–3, 50
                                    // ≥ 40 and Vfb 0.789 ≤ 5.
                                    if (vin >= minVin && vin <= maxVin && swI >= minI && swI <= maxI && swV >= minVsw && vfb <= vout) {
                                        result.add(formatSummary(part, cache, buckZetaList));
                                    }
                                } catch (Exception ex) {
                                    // ignore
                                }
                            }
                        }
                    }
                }
            }
        }
        return result.toArray(new String[0]);
    }

    /**
     * Recovers the part name from a summary line, which starts with the name and a space, as long
     * as the name itself has no space.
     */
    static String firstWord(String text) {
        int spacePos = text.indexOf(' ');
        return spacePos < 0 ? text : text.substring(0, spacePos);
    }

    private static String[] tableFor(String fileName) {
        // A database file in the files directory (written by saveEntry or loaded by the explorer)
        // takes the place of the built-in table.
        final File file = new File(TheApp.getFilesDirectory(), fileName);
        if (file.canRead()) {
            try {
                return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8).toArray(new String[0]);
            } catch (IOException ex) {
                // an unreadable file falls back to the built-in table
            }
        }
        // Unknown names get an empty table, and so do the built-in boost and buck names.
        switch (fileName) {
            case "buck_zeta_sw.txt":
                return SPECS_BUCK_ZETA;
            case "boost_caldatia_sw.txt":
                return SPECS_BOOST_SEPIC;
            case "boost_sw.txt":
                return SPECS_BOOST;
            case "buck_sw.txt":
                return SPECS_BUCK;
        }
        return new String[0];
    }

    /**
     * Scales offTime by 1.1 and multiplies by the argument: 170 ns with 1e6 gives 1 − 0.187 =
     * 0.813.
     */
    final double maxDuty(double transitionTime) {
        return 1 - offTime * 1.1 * transitionTime;
    }

    /**
     * 220 ns with an argument of 1e6 gives 0.242.
     */
    final double minOnDuty(double transitionTime) {
        return onTime * 1.1 * transitionTime;
    }

    /**
     * Formats the parsed numbers rather than the entry text and adds the on and off times, so it
     * can differ from the filterParts summary.
     */
    @Override
    public final String toString() {
        return partNumber + " (" + UnitFormatter.formatVolts(vinMin) + '\u2026' + UnitFormatter.formatVolts(vinMax) + ", " + UnitFormatter.formatVolts(vSwitch) + " " + UnitFormatter.formatResistance(rSwitch) + " " + UnitFormatter.formatAmps(iSwitch) +
                ", " + UnitFormatter.formatHertz(foscMin) + '\u2026' + UnitFormatter.formatHertz(foscMax) +
                ", " + UnitFormatter.formatSeconds(onTime) + "," + UnitFormatter.formatSeconds(offTime) + ")";
    }

}
