/*
 * Classifies a PCB layer file by its name into a draw order, a display colour and a
 * string-resource label, and holds its drawing items, bounds and visibility for the viewer. The
 * constructor tries whole names first, then the text after the last dot, then extensions that
 * carry a number, and every path sets order and labelRes once before returning. Layers compare by
 * order, ascending: top-side layers use 1–4, inner layers the 100s and 200s, bottom-side layers
 * 301–304, mechanical and drill layers 400 and up, and unrecognised names the 800s and 901.
 */
package app.gerber;

import com.garsavio.circuitcalculator.demo.R;

import java.util.ArrayList;
import java.util.Random;

import schematic.Bound;

/**
 * Comparable is raw, so compareTo accepts any Object and relies on a cast.
 */
public final class GerberLayer implements Comparable {

    public final String name;
    /**
     * Raw list; LayerView casts each element to DrawCommand while drawing.
     */
    public final ArrayList items;

    /**
     * Extents in layer coordinates; LayerView merges these over the visible layers to fit the
     * view.
     */
    public final Bound bounds;
    /**
     * ARGB colour; it stays at the int default 0, fully transparent, when the name has no usable
     * extension.
     */
    public int color;
    /**
     * Hidden layers are skipped both when drawing and when fitting to the view.
     */
    public boolean visible = true;
    public final int labelRes;

    /**
     * Sort key for compareTo; a smaller value sorts first.
     */
    public final int order;

    public GerberLayer(String name, ArrayList items, Bound bounds) {
        this.name = name;
        this.items = items;
        this.bounds = bounds;

        // Matching uses the upper-cased name, so letter case in the file name does not matter
        // here; the PHO branch below checks the original name instead.
        String upper = name.toUpperCase();
        switch (upper) {
            case "MT.PHO":
            case "F.MASK":
                // Each colour ORs alpha 0xd0 into the top byte of an RGB value, so layers are
                // drawn partly transparent.
                color = 0xd0000000 | 0x800080;
                order = 2;
                labelRes = R.string.GrbTopMask;
                return;
            case "PT.PHO":
            case "F.PASTE":
                color = 0xd0000000 | 0x808080;
                order = 3;
                labelRes = R.string.GrbTopPaste;
                return;
            case "L1.PHO":
            case "F.CU":
                color = 0xd0000000 | 0xff0000;
                order = 4;
                labelRes = R.string.GrbTopCopper;
                return;
            case "ST.PHO":
            case "F.SILKS":
                color = 0xd0000000 | 0xffff00;
                order = 1;
                labelRes = R.string.GrbTopSilk;
                return;
            case "L4.PHO":
            case "B.CU":
                color = 0xd0000000 | 0x0000ff;
                order = 301;
                labelRes = R.string.GrbBtmCopper;
                return;
            case "MB.PHO":
            case "B.MASK":
                color = 0xd0000000 | 0xff00ff;
                order = 303;
                labelRes = R.string.GrbBtmMask;
                return;
            case "PB.PHO":
            case "B.PASTE":
                color = 0xd0000000 | 0x800000;
                order = 302;
                labelRes = R.string.GrbBtmPaste;
                return;
            case "SB.PHO":
            case "B.SILK":
            case "B.SILKS":
                color = 0xd0000000 | 0x808000;
                order = 304;
                labelRes = R.string.GrbBtmSil;
                return;
            default:

        }
        // pos moves past the last dot; a name without a dot, or one ending in a dot, skips to
        // order 901.
        int pos = upper.lastIndexOf('.');
        if (pos >= 0 && ++pos < upper.length()) {
            // post is the upper-cased extension, e.g. "GTL" for "board.gtl".
            String post = upper.substring(pos);

            int g;
            switch (post) {
                case "GTL":
                case "CMP":
                case "TOP":
                    color = 0xd0000000 | 0xff0000;
                    order = 4;
                    labelRes = R.string.GrbTopCopper;
                    return;
                case "GBL":
                case "BOT":
                case "SOL":
                    color = 0xd0000000 | 0x0000ff;
                    order = 301;
                    labelRes = R.string.GrbBtmCopper;
                    return;
                case "GTS":
                case "STC":
                case "TSM":
                    color = 0xd0000000 | 0x800080;
                    order = 2;
                    labelRes = R.string.GrbTopMask;
                    return;
                case "GBS":
                case "STS":
                case "BSM":
                    color = 0xd0000000 | 0xff00ff;
                    order = 303;
                    labelRes = R.string.GrbBtmMask;
                    return;
                case "GTO":
                case "PLC":
                case "TSK":
                    color = 0xd0000000 | 0xffff00;
                    order = 1;
                    labelRes = R.string.GrbTopSilk;
                    return;
                case "GBO":
                case "PLS":
                case "BSK":
                    color = 0xd0000000 | 0x808000;
                    order = 304;
                    labelRes = R.string.GrbBtmSil;
                    return;
                case "GTP":
                case "CRC":
                case "TSP":
                    color = 0xd0000000 | 0x808080;
                    order = 3;
                    labelRes = R.string.GrbTopPaste;
                    return;
                case "GBP":
                case "CRS":
                case "BSP":
                    color = 0xd0000000 | 0x800000;
                    order = 302;
                    labelRes = R.string.GrbBtmPaste;
                    return;
                case "GKO":
                    color = 0xd0000000 | 0xff00ff;
                    order = 701;
                    labelRes = R.string.GrbKeepOut;
                    return;
                case "MIL":
                    color = 0xd0000000 | 0x800000;
                    order = 502;
                    labelRes = R.string.GrbMechanical;
                    return;
                case "GML":
                    color = 0xd0000000 | 0x800000;
                    order = 503;
                    labelRes = R.string.GrbMechanical;
                    return;
                case "DIM":
                    color = 0xd0000000 | 0x800000;
                    order = 501;
                    labelRes = R.string.GrbMechanical;
                    return;
                case "PHO":
                    // Tests the original-case name, so "L3.PHO" takes this branch while "l3.pho"
                    // falls to order 801. For "L3.PHO", trailingNumber finds 3, giving order 203.
                    if (name.startsWith("L")) {
                        int idx = trailingNumber(name);
                        // A missing or zero number is raised to 1, so the order stays above 200.
                        idx = idx < 1 ? 1 : idx;
                        order = idx + 200;
                        labelRes = R.string.GrbInnerSignal;
                        color = colorFor(order);
                    } else {
                        order = 801;
                        labelRes = R.string.GrbEmpty;
                        color = colorFor(order);
                    }
                    return;
                case "CU":
                    // E.g. "In2.Cu" gives 2 and order 202.
                    int idx = trailingNumber(name);
                    idx = idx < 1 ? 1 : idx;
                    order = idx + 200;
                    labelRes = R.string.GrbInnerSignal;
                    color = colorFor(order);
                    return;
                default:
            }

            // g is parsed from the first digit to the end of the extension, or is 1; "GP2" gives
            // order 102, "GM12" gives 412.
            g = parseNumber(post);
            color = colorFor(g);
            if (post.startsWith("GP")) {
                order = g + 100;
                labelRes = R.string.GrbInnerCopper;
            } else if (post.startsWith("GM")) {
                order = g + 400;
                labelRes = R.string.GrbMechanical;
            } else if (post.startsWith("GD")) {
                order = g + 500;
                labelRes = R.string.GrbDrillDiagram;
            } else if (post.startsWith("GG")) {
                order = g + 600;
                labelRes = R.string.GrbDrillGuide;
            } else if (post.startsWith("G") || post.startsWith("LY")) {
                order = g + 200;
                labelRes = R.string.GrbInnerSignal;
            } else {
                order = g + 800;
                labelRes = R.string.GrbEmpty;
            }
            return;
        }

        // color is not set on this path and keeps the default 0.
        order = 901;
        labelRes = R.string.GrbEmpty;
    }

    /**
     * Returns the last run of digits in str, or -1. For "L3.PHO" the first loop skips "OHP." and
     * leaves iTo at 2, the second loop finds the run starting at index 1, and "3" is parsed.
     */
    private static int trailingNumber(String str) {
        int iTo = str.length()
                , iFrom = iTo - 1
                , idx;
        while (iFrom >= 0 && !Character.isDigit(str.charAt(iFrom)))
            iTo = iFrom--;

        // Returns -1 when there is no digit, and also when the only digits found start at index 0,
        // e.g. "5.GBR".
        if (iFrom <= 0) return -1;

        idx = iFrom;
        while (--iFrom >= 0 && Character.isDigit(str.charAt(iFrom)))
            idx = iFrom;

        try {
            // A digit run too long for an int throws, and the method then returns -1.
            return Integer.parseInt(str.substring(idx, iTo));
        } catch (NumberFormatException ignored) {
        }
        return -1;
    }

    /**
     * Takes the low five bits of the complemented index and turns each base-3 digit, least
     * significant first, into a byte of 85, 170 or 255, shifting R left one byte after each digit.
     * For i = 30 the low bits give 1, that single digit gives 170, and the shift yields
     * 0xd000AA00.
     */
    private static int colorFor(int i) {
        // A non-positive index gets a pseudo-random value from 0 to 31, so that colour can differ
        // between runs.
        if (i < 1) i = new Random(System.currentTimeMillis()).nextInt(32);

        i = ~i & 0x1f;
        int R = 0;
        for (int x = i; x > 0; R <<= 8) {
            R += ((x % 3 + 1) * 0xff / 3);
            x /= 3;
        }
        return 0xd0000000 | R;
    }

    /**
     * Parses from the first digit to the end of s; returns 1 when s has no digit or the tail is
     * not a valid int, e.g. "G2X".
     */
    private static int parseNumber(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (Character.isDigit(s.charAt(i))) {
                try {
                    return Integer.parseInt(s.substring(i));
                } catch (Exception ignored) {
                }
                return 1;
            }
        }
        return 1;
    }

    /**
     * Ascending by order; equal orders compare as 0.
     */
    public int compareOrder(GerberLayer layer) {
        return Integer.compare(this.order, layer.order);
    }

    @Override
    public int compareTo(Object another) {
        // Throws ClassCastException for an argument that is not a GerberLayer.
        return compareOrder((GerberLayer) another);
    }

}
