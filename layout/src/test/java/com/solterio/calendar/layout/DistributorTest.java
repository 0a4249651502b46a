package com.solterio.calendar.layout;

import static org.junit.Assert.assertArrayEquals;

import com.solterio.util.gfx.geometry.numbers.AtFixed;
import com.solterio.util.gfx.geometry.numbers.AtFraction;

import java.util.ListIterator;

import org.junit.Test;

/** The cells that Distributor lays in a line: rounded starts and lengths, {start0, length0, start1, ...}. */
public class DistributorTest {

	private static int[] cells(Distributor d, int count) {
		ListIterator<?> it = d.getIntegerIterator(0);
		int[] out = new int[count * 2];
		for (int i = 0; i < out.length; i++)
			out[i] = (Integer) it.next();
		return out;
	}

	/** 100 pixels, 4 cells, fixed gap 4: (100 - 3 * 4) / 4 = 22 each. */
	@Test
	public void fixedGapIsTakenOutFirst() {
		Distributor d = new Distributor(0, 100, null, null, null, new AtFixed(4), null, 4, true);
		assertArrayEquals(new int[] { 0, 22, 26, 22, 52, 22, 78, 22 }, cells(d, 4));
	}

	/** A gap of 0.1 is a tenth of the line: cells of 17.5, gaps of 10, rounded so the last ends at 100. */
	@Test
	public void fractionalGapIsAShareOfTheLine() {
		Distributor d = new Distributor(0, 100, null, null, null, new AtFraction(0.1f), null, 4, true);
		assertArrayEquals(new int[] { 0, 18, 28, 17, 55, 18, 83, 17 }, cells(d, 4));
	}

	/** A margin of 5 on both ends of 100 from 10 leaves 90 for 3 cells. */
	@Test
	public void marginIsKeptAtBothEnds() {
		Distributor d = new Distributor(10, 100, null, null, null, null, new AtFixed(5), 3, true);
		assertArrayEquals(new int[] { 15, 30, 45, 30, 75, 30 }, cells(d, 3));
	}
}
