package com.garsavio.mlssa;

import java.io.Serializable;

/** One point of a frequency response file: frequency, magnitude and phase. */
final class SpectrumPoint implements Serializable {

    /** Frequency in hertz. */
    final double frequency;

    /** Magnitude in dB. */
    final double magnitudeDb;

    /** Phase in degrees. */
    final double phase;

    /** Creates a point. */
    SpectrumPoint(double frequency, double magnitudeDb, double phase) {
        this.frequency = frequency;
        this.magnitudeDb = magnitudeDb;
        this.phase = phase;
    }
}
