/*
 * Places a count of equal lines along one axis and splits a length among items with min, preferred
 * and max sizes. The constructor turns the block size, margin and the optional fixed, min, max and
 * gap values into one line length, a gap and a stride. The iterator getters then build (position,
 * length) pair lists on first use and cache them in double, float or integer form, either for the
 * lines or for the gaps. The static methods stand alone: one distribute scales and clamps
 * constrained sizes, and the rounding helpers turn float sizes into integers that follow the
 * rounded running totals.
 */
package com.solterio.calendar.layout;

import com.solterio.util.gfx.GfxUtil;
import com.solterio.util.gfx.geometry.numbers.AtFraction;
import com.solterio.util.gfx.geometry.numbers.AtNumber;
import com.solterio.util.gfx.geometry.numbers.AtRefNumber;

import java.util.ArrayList;
import java.util.ListIterator;

/** Distributes bounds in a line.
 */
public class Distributor
{
	/**
	 * Indexes into each three-element size array used by distribute and cloneSizes.
	 */
	public static final int MIN = 0;
	public static final int PREFERRED = 1;
	public static final int MAX = 2;

	private final float					start;
	private final int					count;
	private final float					lineLength;
	private final float					stride;
	private final float					margin;
	private final float					gap;
	private final boolean				hasMargin;
	private final boolean				round;

	private ArrayList					floatList;
	private ArrayList					doubleList;
	private ArrayList					integerList;

	private ArrayList					floatGapList;
	private ArrayList					doubleGapList;
	private ArrayList					integerGapList;

	/** Constructor.
	 * 
	 * @param start The start of the block.
	 * @param size The size of the block
	 * @param fixed This OPTIONAL is used when the line length is fixed. 
	 * @param min This OPTIONAL if the minimum length of a line.
	 * @param max This OPTIONAL if the maximum length of a line.
	 * @param gap This OPTIONAL is the size of the gaps between the lines. Can be an AtNumber or an AtFraction.
	 * @param margin This OPTIONAL if the margin to the edge of the block.
	 * @param cellCount The number of lines to distribute.
	 * @param round If the sizes in the integer lists should be calculated from the rounded end points.
	 */
	public Distributor(float start, float size, AtRefNumber fixed, AtRefNumber min, AtRefNumber max, AtRefNumber gap, AtRefNumber margin, int cellCount, boolean round)
	{
		this.start = start;
		this.count = cellCount;
		this.round = round;
		// The margin is resolved against the full size and then taken off both ends.
		this.margin = margin != null ? margin.getValue(size) : 0;
		this.hasMargin = margin != null;

		if (this.margin != 0)
			size -= this.margin * 2f;

		float rawLineLength;
		if (fixed != null) {
			rawLineLength = fixed.getValue(size);
		} else if (gap == null) {
			rawLineLength = size / cellCount;
		} else if (gap instanceof AtNumber) {
			// An absolute gap is subtracted once per inner gap, e.g. size 100, 4 cells and gap 4
			// give (100 - 12) / 4 = 22.
			rawLineLength = (size - (cellCount - 1) * ((AtNumber) gap).getValue()) / cellCount;
		} else {
			float slotLen = size / cellCount;
			rawLineLength = slotLen - gap.getValue(size - slotLen);
		}

		// constraints, the minimum wins over the maximum
		float tmp = rawLineLength;
		if (min != null) {
			float lower = min.getValue(size);
			if (rawLineLength < lower)
				tmp = lower;
		}
		// The max is only checked when the min left the length unchanged, so the min wins when the
		// two conflict.
		if (max != null && tmp == rawLineLength) {
			float upper = max.getValue(size);
			if (rawLineLength > upper)
				tmp = upper;
		}
		this.lineLength = tmp;


		float gap2;
		if (gap != null) {
			gap2 = gap.getValue(size);
		} else {
			// With no gap given, the space left after the lines is shared by the count - 1 inner
			// gaps, e.g. size 100 with 4 lines of 20 gives 20 / 3 ≈ 6.67; a single line gets gap
			// 0.
			gap2 = this.count > 1 ? (size - this.lineLength * this.count) / (this.count - 1) : 0;
		}

		this.gap = gap2;

		// The distance from the start of one line to the start of the next.
		this.stride = this.lineLength + this.gap;
	}

	/**
	 * Every list is built on the first call and kept, and the fields it reads are final, so it
	 * never goes stale. Entries come in pairs, so pair n starts at index 2n.
	 */
	public ListIterator getDoubleGapIterator(int startAt)
	{
		if (doubleGapList == null)
			doubleGapList = createDoubleList(true);

		return doubleGapList.listIterator(startAt);
	}

	public ListIterator getFloatGapIterator(int startAt)
	{
		if (floatGapList == null)
			floatGapList = createFloatList(true);

		return floatGapList.listIterator(startAt);
	}

	public ListIterator getIntegerGapIterator(int startAt)
	{
		if (integerGapList == null)
			integerGapList = createIntegerList(true);

		return integerGapList.listIterator(startAt);
	}

	public ListIterator getDoubleIterator(int startAt)
	{
		if (doubleList == null)
			doubleList = createDoubleList(false);

		return doubleList.listIterator(startAt);
	}

	public ListIterator getFloatIterator(int startAt)
	{
		if (floatList == null)
			floatList = createFloatList(false);

		return floatList.listIterator(startAt);
	}

	public ListIterator getIntegerIterator(int startAt)
	{
		if (integerList == null)
			integerList = createIntegerList(false);

		return integerList.listIterator(startAt);
	}

	public double getLineLength()
	{
		return lineLength;
	}

	public double getBoundsLength()
	{
		// Counts one stride per line plus both margins, so one gap past the last line is included:
		// length 22, gap 4 and 4 lines give 104.
		return stride * count + margin * 2f;
	}

	/**
	 * Adds one (position, length) pair for each i, with the position at i strides from start +
	 * margin. Gap lists with a margin get two extra pairs, and the margin replaces the gap as the
	 * length of the first and last pair.
	 */
	private ArrayList createDoubleList(boolean gapsRaws)
	{
		// Two entries per line, plus room for the two extra pairs.
		ArrayList rawList = new ArrayList((count << 1) + 2);

		Double insertVal = gapsRaws ? new Double(gap) : new Double(lineLength);

		double pos = start + margin;
		int count = gapsRaws && hasMargin ? this.count + 2 : this.count;
		for (int i = 0; i < count; i++) {
			rawList.add(new Double(i * stride + pos));
			if (gapsRaws && hasMargin && (i == 0 || i == count - 1))
				rawList.add(new Double(margin));
			else
				rawList.add(insertVal);
		}

		return rawList;
	}

	private ArrayList createFloatList(boolean gapsRaws)
	{
		ArrayList rawList = new ArrayList((count << 1) + 2);

		Float insertVal = gapsRaws ? new Float(gap) : new Float(lineLength);

		double pos = start + margin;
		int count = gapsRaws && hasMargin ? this.count + 2 : this.count;
		for (int i = 0; i < count; i++) {
			rawList.add(new Float(i * stride + pos));
			if (gapsRaws && hasMargin && (i == 0 || i == count - 1))
				rawList.add(new Float(margin));
			else
				rawList.add(insertVal);
		}

		return rawList;
	}

	/**
	 * Positions are rounded half up by adding 0.5 and truncating. With round set, each length is
	 * the rounded end minus the rounded start, so neighbours tile exactly: start 10.4 with length
	 * 5.3 gives 10 and 16 - 10 = 6, not Math.round(5.3) = 5.
	 */
	private ArrayList createIntegerList(boolean gapsRaws)
	{
		ArrayList rawList = new ArrayList((count << 1) + 2);

		float pos = start + margin;
		int count = gapsRaws && hasMargin ? this.count + 2 : this.count;

		float fGap = gapsRaws ? gap : lineLength;
		Integer insertVal = new Integer(Math.round(fGap));

		for (int i = 0; i < count; i++) {
			float f1 = i * stride + pos;
			int i1 = (int) (f1 + 0.5f);
			if (round)
				insertVal = new Integer((int) (f1 + fGap + 0.5f) - i1);
			rawList.add(new Integer(i1));
			rawList.add(insertVal);
		}

		return rawList;
	}



	/**
	 * The first pass resolves absolute preferred sizes, or every size when preferred is false, and
	 * clamps them at zero. Relative ones, where a missing preferred counts as a fraction of 1,
	 * only add their weight to boundsLen. The second pass gives each relative item its weight /
	 * boundsLen of the space that is left.
	 */
	public static float[] distribute(AtRefNumber[][] sizes, float lineLength, boolean preferred)
	{
		final int count = sizes.length;
		float[] sizeArr = new float[count];

		float totalSize = 0;
		float boundsLen = 0;
		AtRefNumber fraction1 = new AtFraction(1);
		for (int i = 0; i < count; i++) {
			AtRefNumber[] size = sizes[i];
			AtRefNumber prefAtSize = size[PREFERRED] != null ? size[PREFERRED] : fraction1;

			if (prefAtSize instanceof AtNumber || preferred == false) {
				float sz = GfxUtil.getConstrainedSize(prefAtSize, size[MIN], size[MAX], lineLength);
				if (sz < 0)
					sz = 0;
				totalSize += sz;
				sizeArr[i] = sz;
			} else if (preferred == true) {
				boundsLen += prefAtSize.getValue(1);
			}
		}

		float distSpace = lineLength - totalSize;

		for (int i = 0; i < count; i++) {
			AtRefNumber[] size = sizes[i];
			if (preferred && !(size[PREFERRED] instanceof AtNumber)) {
				AtRefNumber sizeFraction = size[PREFERRED] != null ? size[PREFERRED] : fraction1;

				float fraction = sizeFraction.getValue(1);
				float sz = GfxUtil.getConstrainedSize(new AtFraction(fraction / boundsLen), size[MIN], size[MAX], distSpace);
				if (sz < 0)
					sz = 0;
				totalSize += sz;
				sizeArr[i] = sz;
			}
		}

		// No rescaling is needed when preferred sizes are off or the total already matches within
		// 1e-6.
		if (preferred == false || Math.abs(totalSize - lineLength) < 0.000001)
			return sizeArr;

		// Scales the unpinned sizes to fill lineLength minus the pinned sum. Each pass pins the
		// first item whose scaled size breaks its min, or goes below zero when it has no min, or
		// breaks its max, then breaks and rescales. Sizes 30 and 30 in 100, with max 40 on the
		// first: scale 5/3 gives 50, pinned to 40; then scale 60/30 gives 60.
		float[] recalcSizes = new float[count];
		boolean[] done = new boolean[count];
		boolean changed;
		float sum = 0;
		do {
			changed = false;
			// When the unpinned total reaches zero, the scale stays 1.
			float scale = totalSize > 0 ? (lineLength - sum) / totalSize : 1.0f;

			for (int i = 0; i < count; i++) {
				if (done[i] == false) {
					float s = scale * sizeArr[i];
					AtRefNumber[] size = sizes[i];
					AtRefNumber min = size[MIN];
					AtRefNumber max = size[MAX];
					Float asNum = null;
					if (min != null) {
						float minF = min.getValue(lineLength);
						if (s < minF)
							asNum = new Float(minF);
					} else if (s < 0) {
						asNum = new Float(0);
					}
					if (asNum == null && max != null) {
						float maxF = max.getValue(lineLength);
						if (s > maxF) {
							asNum = new Float(maxF);
						}
					}

					if (asNum != null) {
						recalcSizes[i] = asNum;
						changed = true;
						done[i] = true;
						sum += asNum;
						totalSize -= sizeArr[i];
						break;
					} else {
						recalcSizes[i] = s;
					}
				}
			}
		} while (changed);

		return recalcSizes;
	}

	/** Clones/duplicates the passed in sizes.
	 */
	public static AtRefNumber[][] cloneSizes(AtRefNumber[][] sizes)
	{
		// Only the three arrays are new; the AtRefNumber objects are shared with the input.
		AtRefNumber sizes2[][] = new AtRefNumber[sizes.length][];
		for (int i = 0; i < sizes2.length; i++)
			sizes2[i] = new AtRefNumber[] { sizes[i][MIN], sizes[i][PREFERRED], sizes[i][MAX] };
		return sizes2;
	}

	/**
	 * Each size is the difference of rounded running boundaries, so the sizes add up to
	 * sizeToFill: 10 over 3 gives boundaries 0, 3, 7, 10 and sizes 3, 4, 3.
	 */
	public static int[] distribute(int sizeToFill, int count)
	{
		float num = (float) sizeToFill / count;
		int[] sizes = new int[count];

		float insPos = 0;
		for (int i = 0; i < sizes.length; i++) {
			int rawSize1 = (int) (insPos + 0.5f);
			insPos += num;
			int rawSize2 = (int) (insPos + 0.5f);
			sizes[i] = rawSize2 - rawSize1;
		}

		return sizes;

	}

	/**
	 * Same cumulative rounding with varying sizes: 1.4, 1.4, 1.4 give boundaries 0, 1, 3, 4 and so
	 * sizes 1, 2, 1.
	 */
	public static int[] roundSizes(float[] fSizeArr)
	{
		int[] sizeArr = new int[fSizeArr.length];

		float insPos = 0;
		for (int i = 0; i < sizeArr.length; i++) {
			int rawSize1 = (int) (insPos + 0.5f);
			insPos += fSizeArr[i];
			int rawSize2 = (int) (insPos + 0.5f);
			sizeArr[i] = rawSize2 - rawSize1;
		}

		return sizeArr;
	}

	/**
	 * Rounds roundAmount copies of fSize the same way.
	 */
	public static int[] roundSizes(float fSize, int roundAmount)
	{
		int[] sizeArr = new int[roundAmount];

		float insPos = 0;
		for (int i = 0; i < sizeArr.length; i++) {
			int rawSize1 = (int) (insPos + 0.5f);
			insPos += fSize;
			int rawSize2 = (int) (insPos + 0.5f);
			sizeArr[i] = rawSize2 - rawSize1;
		}

		return sizeArr;
	}


	/**
	 * Each row holds the rounded start and then either the rounded end, one more when roundUp, or
	 * the rounded length. The float position adds up unrounded, so rounding does not build up:
	 * size 2.6 with gap 1 gives [0, 3], and the next row starts at 3.6, rounded to 4.
	 */
	public static int[][] distribute(float[] sizes, float gap, boolean startAtFractions, boolean roundUp)
	{
		int[][] edges = new int[sizes.length][2];

		float pos = 0;
		for (int i = 0; i < edges.length; i++) {
			int rawSize = (int) (pos + 0.5f);
			edges[i][0] = rawSize;
			float endPos = pos + sizes[i];

			if (startAtFractions) {
				edges[i][1] = (int) (endPos + (roundUp ? 1.5f : 0.5f));
			} else {
				rawSize = (int) (endPos + 0.5f);
				edges[i][1] = rawSize - edges[i][0];
			}

			pos = endPos + gap;
		}

		return edges;
	}




}
