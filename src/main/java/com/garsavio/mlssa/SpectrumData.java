package com.garsavio.mlssa;

import java.io.Serializable;
import java.util.ArrayList;

/** Frequency response data read from a file. */
public class SpectrumData implements Serializable {

    /** File header. May be empty. */
    final String title;

    /** The list of points from input file. */
    final ArrayList<SpectrumPoint> points;

    /** Creates data object. */
    SpectrumData(String title, ArrayList<SpectrumPoint> points) {
        // Points keep file order; GraphFragment uses the first and last as the default range.
        this.title = title;
        this.points = points;
    }
}
