/*
 * Prints a sum of two exponentials with fixed amplitudes and times, and fills the caller's x and y
 * arrays with the sampled points.
 */
package com.elvovia.medical.imaging.test;

/**
 * <pre>
 * f(t) = A_1 * exp(t/T2_1) + A_2 * exp(t/T2_2)
 * </pre>
 */
public class T2NonLinearFitting {

	public static void createFunction(double[] x, double[] y) {
		double a_1 = 428.0;
		double t2_1 = 150;

		double a_2 = 174.0;
		double t2_2 = 36;

		System.out.println("Actual Function:");
		System.out.println("    A = " + a_1);
		System.out.println("    T2A = " + t2_1);
		System.out.println("    B = " + a_2);
		System.out.println("    T2B = " + t2_2);
		int size = x.length;
		double min = 10;
		double max = 100;
		// The interval from 10 to 100 is split into x.length steps, so with 10 points x runs 10,
		// 19, and so on up to 91, never reaching 100.
		double step = (max - min) / size;
		double t = min;
		for (int i = 0; i < size; i++) {
			x[i] = t;
			y[i] = a_1 * Math.exp(t / t2_1) + a_2 * Math.exp(t / t2_2);
			System.out.println("f(" + x[i] + ") = " + y[i]);
			t += step;
		}
	}

	public static void main(String[] args) throws Exception {
		int size = 10;
		createFunction(new double[size], new double[size]);
	}
}
