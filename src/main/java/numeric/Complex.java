package numeric;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * A complex number re + j·im. The operations work on this object and return it, so calls chain
 * ({@code a.set(b).add(c).multiply(d)}); a caller that must keep a value copies it first with
 * {@code new Complex(z)}.
 */
public final class Complex implements java.io.Serializable {
    private double re;
    private double im;

    /** Zero. */
    public Complex() {
    }

    public Complex(double re, double im) {
        this.re = re;
        this.im = im;
    }

    /** A copy of z. */
    public Complex(Complex z) {
        this(z.re, z.im);
    }

    /** A new complex r / z for a real r. */
    public static Complex realOver(double r, Complex z) {
        return new Complex(r, 0.0).divide(z);
    }

    public double getReal() {
        return re;
    }

    public double getImaginary() {
        return im;
    }

    /** Takes the value of z. */
    public Complex set(Complex z) {
        re = z.re;
        im = z.im;
        return this;
    }

    /** this + (re + j·im). */
    public Complex add(double re, double im) {
        this.re += re;
        this.im += im;
        return this;
    }

    /** this + z. */
    public Complex add(Complex z) {
        return add(z.re, z.im);
    }

    /** this - z. */
    public Complex subtract(Complex z) {
        return add(-z.re, -z.im);
    }

    /** this · (re + j·im). */
    public Complex multiply(double re, double im) {
        double r = this.re * re - this.im * im;
        this.im = this.re * im + this.im * re;
        this.re = r;
        return this;
    }

    /** this · z. */
    public Complex multiply(Complex z) {
        return multiply(z.re, z.im);
    }

    /** this / (re + j·im). */
    public Complex divide(double re, double im) {
        // Scaled by the larger part of the divisor (Smith's method) so that large or small parts
        // do not overflow when squared.
        double r, i;
        if (Math.abs(re) >= Math.abs(im)) {
            double t = im / re, d = re + im * t;
            r = (this.re + this.im * t) / d;
            i = (this.im - this.re * t) / d;
        } else {
            double t = re / im, d = re * t + im;
            r = (this.re * t + this.im) / d;
            i = (this.im * t - this.re) / d;
        }
        this.re = r;
        this.im = i;
        return this;
    }

    /** this / z. */
    public Complex divide(Complex z) {
        return divide(z.re, z.im);
    }

    /** 1 / this. */
    public Complex reciprocal() {
        double r = re, i = im;
        re = 1.0;
        im = 0.0;
        return divide(r, i);
    }

    /** this · k for a real k. */
    public Complex scale(double k) {
        re *= k;
        im *= k;
        return this;
    }

    /** this · e^(j·angle), angle in radians. */
    public Complex rotate(double angle) {
        return multiply(Math.cos(angle), Math.sin(angle));
    }

    /** |this|. */
    public double magnitude() {
        return Math.hypot(re, im);
    }

    /** The argument in degrees, -180..180. */
    public double phaseDegrees() {
        return Math.toDegrees(Math.atan2(im, re));
    }

    /**
     * For a pole (root of a denominator in s, rad/s): its natural frequency |p| / 2π in hertz.
     */
    public double poleFrequency() {
        return magnitude() / (2.0 * Math.PI);
    }

    /**
     * For a pole: its quality factor |p| / (-2·Re p), 0.5 for a real pole in the left half plane,
     * negative for a pole in the right half plane and infinite on the imaginary axis.
     */
    public double poleQuality() {
        return magnitude() / (-2.0 * re);
    }

    /** As "a + jb" or "a − jb", each part to four significant digits. */
    public String toDisplayString() {
        return part(re) + (im < 0 ? " \u2212 j" : " + j") + part(Math.abs(im));
    }

    private static String part(double v) {
        if (Double.isNaN(v) || Double.isInfinite(v))
            return Double.toString(v);
        double a = Math.abs(v);
        if (a != 0.0 && (a < 1e-3 || a >= 1e7))
            return String.format(java.util.Locale.US, "%.3e", v);
        return new BigDecimal(v).round(new MathContext(4)).stripTrailingZeros().toPlainString();
    }
}
