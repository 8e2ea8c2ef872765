package filter;

/**
 * Quality factor and frequency scale of one second-order stage of a multi-stage filter with the
 * given approximation. The frequency scale is the stage's natural frequency divided by the cutoff
 * of the whole filter: lowpass stages multiply the cutoff by it, highpass stages divide by it.
 */
final class FreqScale {
    private final double q;
    private final double frequencyScale;

    private FreqScale(double q, double frequencyScale) {
        this.q = q;
        this.frequencyScale = frequencyScale;
    }

    /**
     * Stage 1 is the real pole of an odd order (Q 0.5); the complex pairs follow by rising Q.
     * The ripple in dB is used by Chebyshev only. A third-order Butterworth gives Q 1 and scale 1
     * for stage 2; a fourth-order one gives Q 0.541 and 1.307 for stages 1 and 2.
     */
    static FreqScale create(ApproximationType type, int order, int stage, double rippleDb) {
        double sinhA, coshA;
        switch (type) {
            case Butterworth:
                sinhA = 1.0;
                coshA = 1.0;
                break;
            case Chebyshev:
                double a = asinh(1.0/Math.sqrt(Math.pow(10.0, rippleDb/10.0) - 1.0))/order;
                sinhA = Math.sinh(a);
                coshA = Math.cosh(a);
                break;
            default:
                throw new IllegalArgumentException(type.name());
        }
        int pairs = order/2;
        double[] qs = new double[pairs];
        double[] scales = new double[pairs];
        for (int k = 0; k < pairs; ++k) {
            double theta = (2*k + 1)*Math.PI/(2*order);
            double re = sinhA*Math.sin(theta);
            double im = coshA*Math.cos(theta);
            double w0 = Math.hypot(re, im);
            qs[k] = w0/(2.0*re);
            scales[k] = w0;
        }
        // theta rises with k, so the Q falls: index from the end for rising Q
        int index = stage - 1;
        if (order % 2 == 1) {
            if (stage == 1)
                return new FreqScale(0.5, sinhA);
            --index;
        }
        return new FreqScale(qs[pairs - 1 - index], scales[pairs - 1 - index]);
    }

    /**
     * Natural frequency over the -3 dB cutoff of a lone lowpass stage with this Q: 1 for Q =
     * 0.7071, below 1 for higher Q.
     */
    static double factor(double q) {
        return 1.0/FilterBase.halfPowerFactor(q);
    }

    double getQ() {
        return q;
    }

    double getFrequencyScale() {
        return frequencyScale;
    }

    private static double asinh(double x) {
        return Math.log(x + Math.sqrt(x*x + 1.0));
    }
}
