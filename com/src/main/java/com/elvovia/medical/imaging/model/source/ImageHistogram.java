package com.elvovia.medical.imaging.model.source;

/**
 * The {@code ImageHistogram} class holds the frequencies of the pixel values
 * of an image.
 */
public class ImageHistogram {

	String name;

	/**
	 * Indexed by pixel value plus signOffset.
	 */
	double[] frequencies;

	double maxFrequency;

	int signOffset;

	double min;

	double max;

	double mean;

	/**
	 * Construct a histogram with the given parameters.
	 * 
	 * @param name
	 *            is the name of the image from which the histogram is derived.
	 * @param frequencies
	 *            represents the frequency array.
	 * @param signOffset
	 *            is the sign offset (used to show sign over unsigned images).
	 * @param min
	 *            is the minimum pixel value in image.
	 * @param max
	 *            is the maximum pixel value in image.
	 * @param mean
	 *            is the mean pixel value in image.
	 */
	public ImageHistogram(String name, double[] frequencies,
			double maxFrequency, int signOffset, double min, double max,
			double mean) {
		this.name = name;
		this.frequencies = frequencies;
		this.maxFrequency = maxFrequency;
		this.signOffset = signOffset;
		this.min = min;
		this.max = max;
		this.mean = mean;
	}

	public String getName() {
		return name;
	}

	public int getItemCount() {
		// Number of integer values from min to max inclusive. For example, min -10 and max 20 give
		// 31.
		return (int) (max - min + 1.0);
	}

	public Number getX(int i) {
		return (int) (this.min + i);
	}

	public Number getY(int i) {

		// Reads frequencies[min + signOffset + i], with the index never going below 0. For
		// example, min 0, signOffset 0 and i 5 read frequencies[5].
		int j = Math.max((int) (this.min + this.signOffset + i), 0);

		return frequencies[j];
	}

	public double getMin() {
		return min;
	}

	public double getMax() {
		return max;
	}

	public double getMean() {
		return mean;
	}

	/**
	 * Sums the bins from min to max inclusive, rounding each bound. For example, 9.6 with
	 * signOffset 0 starts at bin 10. Returns 0 when there are no frequencies or both bounds are 0.
	 */
	public double getIntegral(double min, double max) {
		double d = 0;
		int i0, i1, i;
		if (frequencies == null || min == 0 && max == min)
			return 0;
		i0 = (int) (min + this.signOffset + 0.5);
		i1 = (int) (max + this.signOffset + 0.5);
		for (i = i0; i <= i1; i++)
			d += frequencies[i];
		return d;
	}

	public double getMaxFrequency() {
		return maxFrequency;
	}
	
	public double[][] getRanges() {
		return null;
	}
}
