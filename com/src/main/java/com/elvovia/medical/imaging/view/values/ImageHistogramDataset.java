package com.elvovia.medical.imaging.view.values;

import com.elvovia.medical.imaging.model.source.ImageHistogram;

import java.io.Serializable;
import java.util.LinkedHashMap;

import org.jfree.data.xy.AbstractIntervalXYDataset;
import org.jfree.data.xy.IntervalXYDataset;
import org.jfree.util.ObjectUtilities;
import org.jfree.util.PublicCloneable;

/**
 * JFreeChart interval dataset backed by ImageHistogram objects, keyed by series index.
 */
public class ImageHistogramDataset extends AbstractIntervalXYDataset implements IntervalXYDataset, Cloneable, PublicCloneable, Serializable
{
	private static final long serialVersionUID = -6341668077370231151L;
	
	LinkedHashMap<Integer, ImageHistogram> histograms;

	public ImageHistogramDataset()
	{
		this.histograms = new LinkedHashMap<Integer, ImageHistogram>(2);
	}

	public void addSeries(ImageHistogram histogram)
	{
		// The key is the current count, so series are numbered 0, 1, 2 in insertion order; the
		// third add gets key 2. Nothing removes series, so keys stay contiguous.
		histograms.put(getSeriesCount(), histogram);
	}

	@Override
	public int getSeriesCount()
	{
		return histograms.size();
	}

	@Override
	public Comparable<?> getSeriesKey(int series)
	{
		ImageHistogram h = histograms.get(series);
		return ((h != null) ? h.getName() : null);
	}

	@Override
	public int getItemCount(int series)
	{
		ImageHistogram h = histograms.get(series);
		return ((h != null) ? h.getItemCount() : 0);
	}

	@Override
	public Number getX(int series, int item)
	{
		ImageHistogram h = histograms.get(series);
		// An unknown series index yields 0 rather than throwing. getItemCount also returns 0 for
		// it, so callers normally never reach this.
		return ((h != null) ? h.getX(item) : 0);
	}

	// number of pixel with this intensity
	@Override
	public Number getY(int series, int item)
	{
		ImageHistogram h = histograms.get(series);
		return ((h != null) ? h.getY(item) : 0);
	}

	@Override
	public Number getStartX(int series, int item)
	{
		// Start and end equal the item's X, so each interval collapses to a single point.
		return getX(series, item);
	}

	@Override
	public Number getEndX(int series, int item)
	{
		return getX(series, item);
	}

	@Override
	public Number getStartY(int series, int item)
	{
		return getY(series, item);
	}

	@Override
	public Number getEndY(int series, int item)
	{
		return getY(series, item);
	}

	/**
	 * Tests this <code>ImageHistogramDataset</code> instance for equality with an arbitrary object. This method
	 * returns <code>true</code> if and only if:
	 * <ul>
	 * <li><code>obj</code> is not <code>null</code>;</li>
	 * <li><code>obj</code> is an instance of <code>ImageHistogramDataset</code>;</li>
	 * <li>both datasets have the same number of series, each containing exactly the same values.</li>
	 * </ul>
	 * 
	 * @param obj the object (<code>null</code> permitted).
	 * 
	 * @return A boolean.
	 */
	public boolean equals(Object obj)
	{
		if (obj == this)
		{
			return true;
		}
		if (!(obj instanceof ImageHistogramDataset))
		{
			return false;
		}
		ImageHistogramDataset that = (ImageHistogramDataset) obj;
		// Equality depends on the map contents, and so on ImageHistogram.equals.
		if (!ObjectUtilities.equal(this.histograms, that.histograms))
		{
			return false;
		}
		return true;
	}

	public Object clone() throws CloneNotSupportedException
	{
		// The histograms map is copied, so the clone and this dataset each have their own map.
		ImageHistogramDataset clone = (ImageHistogramDataset) super.clone();
		clone.histograms = new LinkedHashMap<Integer, ImageHistogram>(this.histograms);
		return clone;
	}
}
