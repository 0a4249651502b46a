package com.elvovia.medical.imaging.model.segment;

import com.elvovia.medical.imaging.model.volume.SliceVolume;

import java.util.HashMap;
import java.util.Stack;

/**
 * 
 * A RegionGrowing approach over a 3D volume that groups similar voxels into
 * labelled regions. Every voxel that is not yet labelled seeds a new region,
 * which is grown over its 3x3x3 neighbourhood.
 */
public abstract class RegionGrowing {
	
	/**
	 * 
	 * Regions are identified as integer values and stored into a map along with
	 * the pixel count of each region
	 */
	protected HashMap<Integer,Long> regions = new HashMap<Integer,Long>(10);
	
	protected int width;

	protected int height;

	protected int depth;
	
	protected short[][] voxels;
	
	/**
	 * Label 0 marks a voxel that has not yet been assigned to a region.
	 */
	protected int[][] labels;

	public RegionGrowing(SliceVolume slicedVolume) {
		width = slicedVolume.getImageWidth();
		height = slicedVolume.getImageHeight();
		voxels = slicedVolume.getVolumeSubSlices();
		depth = voxels.length;
		// Voxels within a slice are indexed row-major as n = i * width + j.
		int size = width * height;
		labels = new int[depth][size];
	}
	
	/**
	 * Determines if two voxels belong to the same region.
	 * 
	 * @param slice1
	 *            is the slice of the first voxel within a 3D Volume
	 * @param index1
	 *            is the index of the first voxel within its slice
	 * @param slice2
	 *            is the slice of the second voxel within a 3D Volume
	 * @param index2
	 *            is the index of the second voxel within its slice
	 * 
	 * @return true if the voxels are similar, otherwise, false.
	 */
	protected abstract boolean areSimilar(int slice1, int index1, int slice2,
			int index2);

	/**
	 * 
	 * @return the region label of each voxel, per slice
	 */
	public int[][] getRegionMap() {
		return this.labels;
	}
	
	/**
	 * Flood fill using an explicit stack instead of recursion, so a large region cannot overflow
	 * the call stack. Labels start at 1.
	 */
	public void findRegions() {
		int label = 0;
		Stack<int[]> stack = new Stack<int[]>();
		int size = width * height;

		for (int k = 0; k < depth; k++) {
			for (int i = 0, n = 0; i < height; i++) {
				for (int j = 0; j < width; j++, n++) {
					if (labels[k][n] == 0) {
						label++;
						stack.add(new int[] { k, n });
						// The voxel is labelled when pushed, so it is never pushed twice.
						labels[k][n] = label;
						regions.put(label, 1L);
					}

					while (stack.size() > 0) {
						int kp, np;
						int[] kn = stack.pop();

						kp = kn[0];
						np = kn[1];

						for (int kk = -1; kk <= 1; kk++) {
							for (int ii = -1; ii <= 1; ii++) {
								for (int jj = -1; jj <= 1; jj++) {
									int ck = kp + kk;
									// Row-major offset of a neighbour. For example, with width
									// 512, ii = -1 and jj = 1 give np - 511.
									int cn = np + ii * width + jj;

									// The candidate voxel is passed first and the popped voxel
									// second.
									if (ck < 0 || ck >= depth || cn < 0
											|| cn >= size
											|| np % width + jj < 0
											|| np % width + jj >= width
											|| labels[ck][cn] != 0
											|| !areSimilar(ck, cn, kp, np))
										continue;
									stack.add(new int[] { ck, cn });
									labels[ck][cn] = label;
									// The region's voxel count grows by one for each voxel it
									// absorbs.
									regions.put(label, regions.get(label) + 1L);
								}
							}
						}
					}
				}
			}
		}
	}
}
