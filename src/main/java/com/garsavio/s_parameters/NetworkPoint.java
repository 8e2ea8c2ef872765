/*
 * Holds one frequency sample of a network's scattering matrix and derives two-port stability and
 * gain figures from it. Every figure reads only matrix entries [0..1][0..1], so it needs a matrix
 * of at least 2x2. stabilityK feeds maxStableGain.
 */
package com.garsavio.s_parameters;

import numeric.Complex;

import java.io.Serializable;

final class NetworkPoint
implements Serializable {
    NetworkPoint(double frequency,
                 Complex[][] matrix) {
        this.frequency = frequency;
        this.matrix = matrix;
    }

    /**
     * Starts from |S21/S12|. Once K exceeds 1, it scales that ratio by K - sqrt(K*K - 1); for
     * example, K = 1.25 gives 1.25 - 0.75 = 0.5, which halves the ratio.
     */
    double maxStableGain() {
        Complex s12 = matrix[0][1];
        Complex s21 = matrix[1][0];

        Complex tmp = new Complex(s21).divide(s12);
        double result = tmp.magnitude();

        double k = stabilityK();
        if (k <= 1) {
            return result;
        }
        result *= k - Math.sqrt(k*k - 1);

        return result;
    }

    /**
     * Rollett factor (1 - |S11|² - |S22|² + |Δ|²) / (2|S12·S21|), where Δ = S11·S22 - S12·S21. A
     * zero S12·S21 makes the double division give infinity or NaN rather than throw.
     */
    double stabilityK() {
        Complex s12s21 = new Complex(matrix[0][1]).multiply(matrix[1][0]);
        double d = new Complex(matrix[0][0]).multiply(matrix[1][1]).subtract(s12s21).magnitude();
        double s11 = matrix[0][0].magnitude();
        double s22 = matrix[1][1].magnitude();
        return (1 - s11*s11 - s22*s22 + d*d)/(2*s12s21.magnitude());
    }

    double mu1() {
        Complex s11 = matrix[0][0];
        Complex s22 = matrix[1][1];
        Complex s12s21 = new Complex(matrix[0][1]).multiply(matrix[1][0]);
        Complex d = new Complex(s11).multiply(s22).subtract(s12s21);
        // d times the conjugate of s11
        double result = (1 - s11.magnitude()*s11.magnitude())/
        (new Complex(s22).subtract(d.multiply(s11.getReal(), -s11.getImaginary())).magnitude() + s12s21.magnitude());
        return result;
    }

    double mu2() {
        Complex s11 = matrix[0][0];
        Complex s22 = matrix[1][1];
        Complex s12s21 = new Complex(matrix[0][1]).multiply(matrix[1][0]);
        Complex d = new Complex(s11).multiply(s22).subtract(s12s21);
        // d times the conjugate of s22
        double result = (1 - s22.magnitude()*s22.magnitude())/
        (new Complex(s11).subtract(d.multiply(s22.getReal(), -s22.getImaginary())).magnitude() + s12s21.magnitude());
        return result;
    }

    double frequency;
    Complex[][] matrix;
}
