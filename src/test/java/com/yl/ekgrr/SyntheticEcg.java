package com.yl.ekgrr;

import java.util.function.IntUnaryOperator;

/**
 * Test input: an ECG at 512 samples/s over a baseline of 100, each beat a P, Q, R, S and T wave as
 * Gaussian pulses. Beat i starts RR(i - 1) ms after beat i - 1, the first at 0.3 s.
 */
final class SyntheticEcg {
	static int[] make(double seconds, IntUnaryOperator rrMs, IntUnaryOperator rAmp) {
		int n = (int) (seconds * EkgRR.BT_RESOLUTION);
		double[] v = new double[n];
		double t = 0.3;
		for (int i = 0; t < seconds + 1; t += rrMs.applyAsInt(i++) / 1000.0) {
			for (int k = Math.max(0, (int) ((t - 0.4) * 512)); k < Math.min(n, (int) ((t + 0.6) * 512)); k++) {
				double d = k / 512.0 - t;
				v[k] += 8 * pulse(d, -0.16, 0.02) - 8 * pulse(d, -0.03, 0.008) + rAmp.applyAsInt(i) * pulse(d, 0, 0.01)
						- 12 * pulse(d, 0.03, 0.008) + 15 * pulse(d, 0.25, 0.04);
			}
		}
		int[] samples = new int[n];
		for (int k = 0; k < n; k++) {
			samples[k] = (int) Math.round(100 + v[k]);
		}
		return samples;
	}

	static int[] make(double seconds, int rrMs) {
		return make(seconds, i -> rrMs, i -> 60);
	}

	private static double pulse(double d, double mu, double sigma) {
		return Math.exp(-0.5 * (d - mu) * (d - mu) / (sigma * sigma));
	}
}
