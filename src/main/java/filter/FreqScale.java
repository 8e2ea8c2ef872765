package filter;

import numeric.NewtonSolver;
import numeric.RootFinder;
import numeric.SolverException;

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
     * for stage 2; a fourth-order one gives Q 0.541 and 1.307 for stages 1 and 2. Chebyshev is
     * scaled to the edge of its ripple band, every other type to its -3 dB frequency.
     */
    static FreqScale create(ApproximationType type, int order, int stage, double rippleDb) {
        double sinhA, coshA;
        int pairs = order/2;
        double[] qs = new double[pairs];
        double[] scales = new double[pairs];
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
                // the real pole, then the pairs by falling Q as the loop below gives them
                double[][] p = poles(type, order);
                sinhA = -p[0][0];
                for (int k = 0; k < pairs; ++k) {
                    double w0 = Math.hypot(p[0][k + order % 2], p[1][k + order % 2]);
                    qs[k] = -w0/(2.0*p[0][k + order % 2]);
                    scales[k] = w0;
                }
                coshA = Double.NaN;
        }
        for (int k = 0; Double.isNaN(coshA) == false && k < pairs; ++k) {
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

    /**
     * Poles of the given order of Bessel, Gaussian and linear-phase types, scaled to -3 dB at 1
     * rad/s: p[0] holds the real parts, p[1] the imaginary parts (at least 0), the real pole of an
     * odd order first and then the pairs by falling Q.
     * Bessel: roots of the Bessel polynomial. Gaussian to 6 (12) dB: |H|^-2 is the series of
     * exp(x), x = w^2, to x^(n-1), plus the x^n term that makes it meet exp(x) at 6 (12) dB.
     * Linear phase: the phase of D(jw) stays within 0.05 (0.5) degrees of w, with n equal ripples.
     */
    static double[][] poles(ApproximationType type, int order) {
        final double[] c = new double[order + 1];
        c[0] = 1.0;
        double[] r;
        switch (type) {
            case Bessel:
                // a(k) = (2n-k)!/(2^(n-k) k! (n-k)!), from a(n) = 1 downwards
                c[order] = 1.0;
                for (int k = order; k > 0; --k)
                    c[k - 1] = c[k]*(2.0*order - k + 1)*k/(2.0*(order - k + 1));
                r = roots(c);
                break;
            case Gaussian_6dB:
            case Gaussian_12dB:
                double x = Math.log(type == ApproximationType.Gaussian_6dB ? 4.0 : 16.0), sum = 0.0;
                for (int k = 0; k < order; ++k) {
                    c[k] = k == 0 ? 1.0 : c[k - 1]/k;
                    sum += c[k]*Math.pow(x, k);
                }
                c[order] = (Math.exp(x) - sum)/Math.pow(x, order);
                // roots y of P(y), then the left-half s with s^2 = -y
                double[] y = roots(c);
                r = new double[2*order];
                for (int k = 0; k < order; ++k) {
                    double m = Math.sqrt(Math.hypot(y[2*k], y[2*k + 1])), a = Math.atan2(-y[2*k + 1], -y[2*k])/2.0;
                    m = Math.cos(a) > 0.0 ? -m : m;
                    r[2*k] = m*Math.cos(a);
                    r[2*k + 1] = m*Math.sin(a);
                }
                break;
            default:
                r = roots(linearPhase(order, type == ApproximationType.LinearPhase005 ? 0.05 : 0.5));
        }
        // -3 dB frequency of the product of (1 - s/p) over all poles
        final double[] roots = r;
        double w3 = NewtonSolver.findRoot(w -> {
            double m = 1.0;
            for (int k = 0; k < order; ++k)
                m *= (roots[2*k]*roots[2*k] + Math.pow(w - roots[2*k + 1], 2))/(roots[2*k]*roots[2*k] + roots[2*k + 1]*roots[2*k + 1]);
            return m - 2.0;
        }, 0.0, 100.0, 1e-12, 200);
        // keep one pole of each pair: the real one first, then by falling Q (rising real/magnitude)
        java.util.ArrayList<double[]> list = new java.util.ArrayList<>();
        for (int k = 0; k < order; ++k) {
            if (r[2*k + 1] > 1e-9)
                list.add(new double[] { r[2*k]/w3, r[2*k + 1]/w3 });
            else if (r[2*k + 1] > -1e-9 && list.stream().noneMatch(q -> q[1] == 0.0))
                list.add(new double[] { r[2*k]/w3, 0.0 });
        }
        list.sort((a, b) -> Double.compare(a[1] == 0.0 ? -2 : -a[0]/Math.hypot(a[0], a[1]), b[1] == 0.0 ? -2 : -b[0]/Math.hypot(b[0], b[1])));
        double[][] p = new double[2][list.size()];
        for (int k = 0; k < list.size(); ++k) {
            p[0][k] = list.get(k)[0];
            p[1][k] = list.get(k)[1];
        }
        return p;
    }

    /**
     * Coefficients (rising powers, c[0] = 1) of the all-pole denominator whose phase at s = jw
     * ripples within +-rippleDeg around w: Remez steps that put the ripple peaks at the extremes
     * of the error, the ripple raised from 0.05 degrees to keep them apart.
     */
    private static double[] linearPhase(final int order, double rippleDeg) {
        final double[] w = new double[order];
        final double[] c = new double[order + 1];
        c[0] = 1.0;
        for (int i = 0; i < order; ++i)
            w[i] = (order - 0.9)*Math.sin(Math.PI*(i + 0.5)/(2*order));
        for (double e = 0.05; ; e = Math.min(rippleDeg, 2.0*e)) {
            final double eps = Math.toRadians(e);
            for (int it = 0; it < 25; ++it) {
                // D(jw_i) has the phase w_i -+ eps: Im*cos - Re*sin = 0 is linear in c
                final double[] d = java.util.Arrays.copyOfRange(c, 1, order + 1);
                try {
                    RootFinder.solve((x, f) -> {
                        for (int i = 0; i < order; ++i) {
                            double th = w[i] + ((order - i) % 2 == 1 ? eps : -eps), re = 1.0, im = 0.0, pw = 1.0;
                            for (int k = 1; k <= order; ++k) {
                                pw *= w[i];
                                re += k % 4 == 0 ? x[k - 1]*pw : k % 4 == 2 ? -x[k - 1]*pw : 0.0;
                                im += k % 4 == 1 ? x[k - 1]*pw : k % 4 == 3 ? -x[k - 1]*pw : 0.0;
                            }
                            f[i] = im*Math.cos(th) - re*Math.sin(th);
                        }
                    }, d, 0.0, 3);
                }
                catch (SolverException ex) {
                    // the equations are linear: the last Newton step is the solution
                }
                System.arraycopy(d, 0, c, 1, order);
                // the extremes of phase(w) - w on a grid up to 1.3 times the last one
                double step = 1.3*w[order - 1]/2000, prev = 0.0, turns = 0.0;
                double[] err = new double[3];
                int found = 0;
                for (int g = 1; g <= 2000 && found < order; ++g) {
                    double re = 1.0, im = 0.0, pw = 1.0, x = g*step;
                    for (int k = 1; k <= order; ++k) {
                        pw *= x;
                        re += k % 4 == 0 ? c[k]*pw : k % 4 == 2 ? -c[k]*pw : 0.0;
                        im += k % 4 == 1 ? c[k]*pw : k % 4 == 3 ? -c[k]*pw : 0.0;
                    }
                    double ph = Math.atan2(im, re);
                    turns += Math.round((prev - ph)/(2.0*Math.PI));
                    prev = ph;
                    err[0] = err[1];
                    err[1] = err[2];
                    err[2] = ph + 2.0*Math.PI*turns - x;
                    if (g > 2 && (err[2] - err[1])*(err[1] - err[0]) < 0.0)
                        w[found++] = x - step;
                }
            }
            if (e == rippleDeg)
                return c;
        }
    }

    /**
     * Elliptic (Cauer) lowpass of the given order, passband edge 1 rad/s: {zero frequencies, pole
     * real parts, pole imaginary parts (at least 0)} of the pole pairs, {real pole} (0 for an even
     * order), the frequencies of full transmission beside 0 and {selectivity k} (stopband edge
     * 1/k). The selectivity comes from the degree equation, the Jacobi functions by Landen steps.
     */
    static double[][] ellipticPrototype(int order, double rippleDb, double attenuationDb) {
        double ep = Math.sqrt(Math.pow(10.0, rippleDb/10.0) - 1.0);
        double k1 = ep/Math.sqrt(Math.pow(10.0, attenuationDb/10.0) - 1.0);
        double k1c = Math.sqrt(1.0 - k1*k1);
        int pairs = order/2;
        // degree equation: k' = k1'^N * product of sn(u_i K', k1')^4, u_i = (2i - 1)/N
        double kc = Math.pow(k1c, order);
        for (int i = 1; i <= pairs; ++i)
            kc *= Math.pow(jacobi(landen(k1c, k1), Math.sin((2*i - 1.0)/order*Math.PI/2.0), 0.0)[0], 4);
        double[] v = landen(Math.sqrt(1.0 - kc*kc), kc);
        // v0 = arcsn(1/sqrt(1 + ep^2), k1') * K(k1') / (N * K(k1))
        double[] v1c = landen(k1c, k1);
        double sn = 1.0/Math.sqrt(1.0 + ep*ep);
        for (int n = 0; n < v1c.length; ++n)
            sn = sn/(1.0 + Math.sqrt(1.0 - sn*sn*Math.pow(n == 0 ? k1c : v1c[n - 1], 2)))*2.0/(1.0 + v1c[n]);
        double v0 = (1.0 - 2.0/Math.PI*Math.acos(sn))*quarter(v1c)/(order*quarter(landen(k1, k1c)));
        final double[][] e = { new double[pairs], new double[pairs], new double[pairs], { 0.0 }, new double[pairs], { Math.sqrt(1.0 - kc*kc) } };
        if (order % 2 == 1) {
            // j * sn(j v0 K, k) = -sinh-like real value
            e[3][0] = -jacobi(v, 0.0, Math.sinh(Math.PI*v0/2.0))[1];
        }
        for (int i = 1; i <= pairs; ++i) {
            double a = (2*i - 1.0)/order*Math.PI/2.0, b = -v0*Math.PI/2.0;
            e[4][i - 1] = jacobi(v, Math.cos(a), 0.0)[0];
            e[0][i - 1] = 1.0/(e[5][0]*e[4][i - 1]);
            // j * cd((u_i - j v0) K, k)
            double[] c = jacobi(v, Math.cos(a)*Math.cosh(b), -Math.sin(a)*Math.sinh(b));
            e[1][i - 1] = -Math.abs(c[1]);
            e[2][i - 1] = Math.abs(c[0]);
        }
        return e;
    }

    /**
     * The elliptic lowpass of ellipticPrototype, -3 dB at 1 rad/s: e[0] holds the zero
     * frequencies (s = +-j*e[0][i]), e[1] and e[2] the real and imaginary parts (at least 0) of
     * the poles, the real pole of an odd order first, e[3] the frequencies of full transmission
     * (and 0 for an odd order). An even order is the modified form of ellipticModified.
     */
    static double[][] elliptic(int order, double rippleDb, double attenuationDb) {
        double[][] p = ellipticModified(order, rippleDb, attenuationDb);
        int pairs = order/2, odd = order % 2;
        final double[][] e = new double[4][pairs + odd];
        e[1][0] = p[3][0];
        System.arraycopy(p[0], 0, e[0], 0, pairs);
        System.arraycopy(p[1], 0, e[1], odd, pairs);
        System.arraycopy(p[2], 0, e[2], odd, pairs);
        System.arraycopy(p[4], 0, e[3], 0, pairs);
        // |H|^2 = product of |p|^2/|jw - p|^2 times product of ((z^2 - w^2)/z^2)^2, 1 at DC
        double w3 = NewtonSolver.findRoot(w -> {
            double h = 1.0;
            for (int i = 0; i < e[1].length; ++i) {
                double p2 = e[1][i]*e[1][i] + e[2][i]*e[2][i];
                h *= p2/(e[1][i]*e[1][i] + Math.pow(w - e[2][i], 2));
                if (e[2][i] > 0.0)
                    h *= p2/(e[1][i]*e[1][i] + Math.pow(w + e[2][i], 2));
            }
            for (int i = 0; i < pairs; ++i)
                if (e[0][i] < Double.POSITIVE_INFINITY)
                    h *= Math.pow(1.0 - w*w/(e[0][i]*e[0][i]), 2);
            return h - 0.5;
        }, 1.0, e[0][0] > 1.0 && e[0][0] < Double.POSITIVE_INFINITY ? e[0][0] : 10.0, 1e-12, 200);
        for (double[] row : e)
            for (int i = 0; i < row.length; ++i)
                row[i] /= w3;
        return e;
    }

    /**
     * ellipticPrototype, in its rows and with the passband edge at 1 rad/s; an even order in the
     * modified form with 0 dB at DC and one zero pair moved to infinity (x = w^2 mapped by a
     * bilinear function that keeps the ripple band edge, sends the lowest ripple peak to DC and
     * the highest zero to infinity), so that it fits equal terminations, its stopband edge 1/k
     * mapped too.
     */
    static double[][] ellipticModified(int order, double rippleDb, double attenuationDb) {
        double[][] e = ellipticPrototype(order, rippleDb, attenuationDb);
        int pairs = order/2;
        if (order % 2 == 0) {
            // x_a = (A x + C)/(1 + B x): C the lowest ripple peak 1/(k z_max)^2, A/B = z_max^2
            double zMax = e[0][pairs - 1], c0 = Math.pow(1.0/(e[5][0]*zMax), 2);
            double b0 = (1.0 - c0)/(zMax*zMax - 1.0), a0 = b0*zMax*zMax;
            e[0][pairs - 1] = Double.POSITIVE_INFINITY;
            for (int i = 0; i < pairs - 1; ++i)
                e[0][i] = Math.sqrt((e[0][i]*e[0][i] - c0)/(a0 - b0*e[0][i]*e[0][i]));
            for (int i = 0; i < pairs; ++i)
                e[4][i] = Math.sqrt(Math.max(0.0, (e[4][i]*e[4][i] - c0)/(a0 - b0*e[4][i]*e[4][i])));
            for (int i = 0; i < pairs; ++i) {
                // s^2 = (p^2 + C)/(A + B p^2)
                double pr = e[1][i]*e[1][i] - e[2][i]*e[2][i] + c0, pi = 2.0*e[1][i]*e[2][i];
                double qr = a0 + b0*(e[1][i]*e[1][i] - e[2][i]*e[2][i]), qi = b0*2.0*e[1][i]*e[2][i];
                double m = Math.sqrt(Math.hypot(pr, pi)/Math.hypot(qr, qi)), an = (Math.atan2(pi, pr) - Math.atan2(qi, qr))/2.0;
                e[1][i] = -Math.abs(m*Math.cos(an));
                e[2][i] = Math.abs(m*Math.sin(an));
            }
            double stop = 1.0/(e[5][0]*e[5][0]);
            e[5][0] = Math.sqrt((a0 - b0*stop)/(stop - c0));
        }
        return e;
    }

    /** Descending moduli of the Landen steps from k (with k' its complement). */
    private static double[] landen(double k, double kc) {
        double[] v = new double[10];
        for (int n = 0; n < v.length; ++n) {
            v[n] = Math.pow(k/(1.0 + kc), 2);
            k = v[n];
            kc = Math.sqrt(1.0 - k*k);
        }
        return v;
    }

    /** K(k)/(pi/2) from the Landen moduli. */
    private static double quarter(double[] v) {
        double q = Math.PI/2.0;
        for (double x : v)
            q *= 1.0 + x;
        return q;
    }

    /** Landen steps back up from w = cos or sin of u*pi/2 (re, im): cd or sn of u*K. */
    private static double[] jacobi(double[] v, double re, double im) {
        for (int n = v.length - 1; n >= 0; --n) {
            // w = (1 + v) w / (1 + v w^2)
            double dr = 1.0 + v[n]*(re*re - im*im), di = v[n]*2.0*re*im, m = dr*dr + di*di;
            double nr = (1.0 + v[n])*re, ni = (1.0 + v[n])*im;
            re = (nr*dr + ni*di)/m;
            im = (ni*dr - nr*di)/m;
        }
        return new double[] { re, im };
    }

    /**
     * Normalized elements g1..gn of the all-pole lowpass ladder of the type and order, the first
     * one in series, for a cutoff of 1 rad/s and a source of 1 ohm (the load when rs is 0). D(s)
     * is the product of the stages create gives; the input impedance (D + F)/(D - F), with
     * F(s)F(-s) = D(s)D(-s) - t and t = 4*rs*rl/(rs + rl)^2, is expanded as a continued fraction.
     * |S21|² = t/|D|², D(0) = 1, peaks at t over the least |D|², 10^(-ripple/10) for an even
     * Chebyshev: past 1 (equal ends) there is no ladder and every entry is -1 (no solution), as
     * for an even order into a load below the source (such a ladder ends above it).
     * With rs = 0 the odd and even parts of D are expanded from the load end. Butterworth 5 with
     * equal ends gives 0.618, 1.618, 2, 1.618, 0.618; the entry after the last is the load the
     * ladder ends in (1 there).
     */
    static double[] ladder(ApproximationType type, int order, double rippleDb, double rs, double rl) {
        double[] d = { 1.0 };
        for (int stage = 1; stage <= (order + 1)/2; ++stage) {
            FreqScale pole = create(type, order, stage, rippleDb);
            double w = pole.getFrequencyScale();
            d = multiply(d, order % 2 == 1 && stage == 1 ? new double[] { 1.0, 1.0/w }
                    : new double[] { 1.0, 1.0/(w*pole.getQ()), 1.0/(w*w) });
        }
        double[] a = new double[order + 1], b = new double[order + 1];
        if (rs == 0.0) {
            for (int i = 0; i <= order; ++i)
                ((i + order) % 2 == 0 ? a : b)[i] = d[i];
        } else {
            // D(s)D(-s) - t in x = -s²; its roots give those of F, on the side that matches
            // the load: left for a load above the source, right below it.
            double[] p = new double[order + 1];
            for (int i = 0; i <= order; ++i)
                for (int j = 0; j <= order; ++j)
                    if ((i + j) % 2 == 0)
                        p[(i + j)/2] += d[i]*d[j]*((j + (i + j)/2) % 2 == 0 ? 1.0 : -1.0);
            double t = 4.0*rs*rl/((rs + rl)*(rs + rl));
            p[0] -= t;
            if (order % 2 == 0 && (rl < rs || type == ApproximationType.Chebyshev && t*Math.pow(10.0, rippleDb/10.0) > 1.0 + 1e-9)) {
                double[] none = new double[order + 1];
                java.util.Arrays.fill(none, -1.0);
                return none;
            }
            double side = rl >= rs ? -1.0 : 1.0, axis = 1.0;
            double[] fr = { d[order] }, fi = { 0.0 };
            // The roots, those at 0 last; sorted, so that the two halves of a double root on the
            // axis come one after the other. Found apart by up to about 1e-6 of their size, both
            // halves count as on the axis.
            int n = degree(p), zeros = 0;
            while (zeros < n && Math.abs(p[zeros]) <= 1e-9*Math.abs(p[n]))
                ++zeros;
            double[] z = java.util.Arrays.copyOf(roots(java.util.Arrays.copyOfRange(p, zeros, n + 1)), 2*n);
            double[][] xs = new double[n][];
            for (int k = 0; k < n; ++k)
                xs[k] = new double[] { z[2*k], z[2*k + 1] };
            java.util.Arrays.sort(xs, (u, v) -> Double.compare(u[0], v[0]));
            for (double[] x : xs) {
                double m = Math.sqrt(Math.hypot(x[0], x[1])), arg = Math.atan2(-x[1], -x[0])/2.0;
                double re = m*Math.cos(arg), im = m*Math.sin(arg);
                if (Math.abs(re) <= 1e-4*m) {
                    re = 0.0;
                    im = (axis = -axis)*Math.abs(im);
                } else if (re*side < 0.0) {
                    re = -re;
                    im = -im;
                }
                // F times (s - root)
                double[] nr = new double[fr.length + 1], ni = new double[fr.length + 1];
                for (int i = 0; i < fr.length; ++i) {
                    nr[i + 1] += fr[i];
                    ni[i + 1] += fi[i];
                    nr[i] -= fr[i]*re - fi[i]*im;
                    ni[i] -= fr[i]*im + fi[i]*re;
                }
                fr = nr;
                fi = ni;
            }
            for (int i = 0; i <= order; ++i) {
                a[i] = d[i] + fr[i];
                b[i] = d[i] - fr[i];
            }
        }
        double[] g = new double[order + 1];
        for (int k = 0; k < order; ++k) {
            int da = degree(a), db = degree(b);
            g[k] = a[da]/b[db];
            double[] rest = a.clone();
            for (int i = 0; i + 1 < rest.length; ++i)
                rest[i + 1] -= g[k]*b[i];
            rest[da] = 0.0;
            if (k < order - 1)
                rest[da - 1] = 0.0;
            a = b;
            b = rest;
        }
        g[order] = a[0]/b[0];
        if (rs == 0.0)
            for (int i = 0; i < order/2; ++i) {
                double t = g[i];
                g[i] = g[order - 1 - i];
                g[order - 1 - i] = t;
            }
        return g;
    }

    /** The product of two polynomials (rising powers). */
    static double[] multiply(double[] p, double[] q) {
        double[] r = new double[p.length + q.length - 1];
        for (int i = 0; i < p.length; ++i)
            for (int j = 0; j < q.length; ++j)
                r[i + j] += p[i]*q[j];
        return r;
    }

    private static int degree(double[] p) {
        double max = 0.0;
        for (double v : p)
            max = Math.max(max, Math.abs(v));
        int n = p.length - 1;
        while (n > 0 && Math.abs(p[n]) <= 1e-9*max)
            --n;
        return n;
    }

    /** Roots of the real polynomial c (rising powers) by Durand-Kerner: re, im of root k at 2k, 2k+1. */
    static double[] roots(double[] c) {
        int n = c.length - 1;
        double[] z = new double[2*n];
        double r = Math.pow(Math.abs(c[0]/c[n]), 1.0/n);
        for (int k = 0; k < n; ++k) {
            z[2*k] = r*Math.cos(0.4 + 2.0*Math.PI*k/n);
            z[2*k + 1] = r*Math.sin(0.4 + 2.0*Math.PI*k/n);
        }
        for (int it = 0; it < 500; ++it) {
            for (int k = 0; k < n; ++k) {
                // p(z)/c[n] by Horner, over the product of (z - z_j)
                double pr = 1.0, pi = 0.0, dr = 1.0, di = 0.0, zr = z[2*k], zi = z[2*k + 1];
                for (int j = n - 1; j >= 0; --j) {
                    double t = pr*zr - pi*zi + c[j]/c[n];
                    pi = pr*zi + pi*zr;
                    pr = t;
                }
                for (int j = 0; j < n; ++j) {
                    if (j == k)
                        continue;
                    double ar = zr - z[2*j], ai = zi - z[2*j + 1], t = dr*ar - di*ai;
                    di = dr*ai + di*ar;
                    dr = t;
                }
                double m = dr*dr + di*di;
                z[2*k] -= (pr*dr + pi*di)/m;
                z[2*k + 1] -= (pi*dr - pr*di)/m;
            }
        }
        return z;
    }

    private static double asinh(double x) {
        return Math.log(x + Math.sqrt(x*x + 1.0));
    }
}
