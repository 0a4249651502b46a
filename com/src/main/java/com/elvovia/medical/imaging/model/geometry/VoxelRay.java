/*
 * Draws anti-aliased straight lines through a voxel grid and hands each touched voxel, with an
 * intensity from 0 to 255, to a caller-supplied VoxelPlotter. adda_3d puts the endpoints in z
 * order and draws axis-aligned and equal-step diagonal lines directly. Lines with one zero delta
 * go to the planar helpers; any other line is walked one voxel per step along its dominant axis.
 * Each minor axis advances through a 16-bit fixed-point accumulator: a wrap moves the line one
 * voxel, and the high byte splits intensity between a voxel and its neighbour. No state is kept
 * between calls.
 */
package com.elvovia.medical.imaging.model.geometry;

public class VoxelRay {

  // === Constants ===
  static final int ACCURACY = 2;
  static final double ACCURACY_FACTOR = Math.pow(10, ACCURACY);

  /**
   * Plots an anti-aliased 3D line between two voxels, using 16-bit fixed-point
   * accumulators whose high 8 bits give the weights of neighbouring voxels.
   */
  public static void adda_3d(
      int x0, int y0, int z0,
      int x1, int y1, int z1,
      VoxelPlotter plotter) {
    // Endpoints are swapped so z never decreases, which lets every z step below use ++ with no
    // sign.
    if(z0 > z1) {
      int temp;
      temp=x0;x0=x1;x1=temp;
      temp=y0;y0=y1;y1=temp;
      temp=z0;z0=z1;z1=temp;
    }
    // The start voxel is drawn at full intensity. When both endpoints are equal, the first branch
    // below loops zero times, so this is the only voxel drawn.
    plotter.addVoxel(x0, y0, z0, 255);

    int dx, dy, dz, sx, sy, temp, xa, ya;

    if((dx = x1 - x0) >= 0)
      sx=1;
    else {
      sx=-1;
      dx=-dx;
    }
    if((dy = y1 - y0) >= 0)
      sy=1;
    else {
      sy=-1;
      dy=-dy;
    }
    dz = z1 - z0;

    // plot a perpendicular line
    if (dy == 0 && dz == 0) {
      while(dx-- > 0) {
        x0 += sx;
        plotter.addVoxel(x0, y0, z0, 255);
      }
      return;
    }
    if(dx == 0 && dz == 0) {
      while(dy-- > 0) {
        y0 += sy;
        plotter.addVoxel(x0, y0, z0, 255);
      }
      return;
    }
    if(dx==0 && dy == 0) {
      // The do-while runs dz times, so it draws the end voxel too. dz is at least 1 here because
      // the all-zero case returned above.
      do {
        ++z0;
        plotter.addVoxel(x0, y0, z0, 255);
      } while(--dz > 0);
      return;
    }
    // plot a diagonal line
    if(dx==dy && dy==dz) {
      do {
        x0 += sx;
        y0 += sy;
        ++z0;
        plotter.addVoxel(x0, y0, z0, 255);
      } while(--dz > 0);
      return;
    }

    // 2d cases

    if(dz==0) {
      // A zero dz means the line lies in its x-y plane.
      adda_vu(x0, y0, z0, x1, y1, z1, plotter);
      return;
    }

    if(dy==0) {
      adda_su(x0, y0, z0, x1, y1, z1, plotter);
      return;
    }
    if(dx==0) {
      adda_sv(x0, y0, z0, x1, y1, z1, plotter);
      return;
    }

    // 3d cases

    if(dz >= dx && dz >= dy) { // --- z is dominant
      xa = ya = 0;
      // Deltas must stay below 32768 for the shift to fit in an int. Example with dx=1, dz=4:
      // dxv=0x4000, and the three passes give xa 0x4000, 0x8000, 0xC000. That never wraps, so x0
      // stays put and the neighbour weights are 64, 128, 192. When dx equals dz the quotient is
      // 0x10000, which masks to 0, so xa stays 0, the wrap test always passes and x steps every
      // pass.
      int dxv=0xffff & ((dx<<16)/dz);
      int dyv=0xffff & ((dy<<16)/dz);
      // Runs dz-1 times; the end voxel is drawn after the loop.
      while (--dz>0) {

        temp=xa;
        xa = 0xffff & (xa + dxv);
        // A new value at or below the old one means the 16-bit sum carried, so x moves one voxel
        // toward x1.
        if(xa<=temp) x0+=sx;

        temp=ya;
        ya = 0xffff & (ya + dyv);
        if (ya<=temp) y0+=sy;

        ++z0;

        int wx=xa >> 8;
        // The main voxel gets the mean of 255-wx and 255-wy, and each side neighbour gets its own
        // weight, so every value stays within 0 to 255.
        int wy=ya >> 8;

        // write to three pixels
        plotter.addVoxel(x0, y0, z0, ((wx ^ 0xff) + (wy ^ 0xff)) >> 1);
        plotter.addVoxel(x0+sx, y0, z0, wx);
        plotter.addVoxel(x0, y0+sy, z0, wy);
      }
      plotter.addVoxel(x1, y1, z1, 255);
      return;
    }

    if(dy >= dz && dy >= dx) { // --- y is dominant
      xa = ya = 0;
      // Here xa tracks z and ya tracks x, so wx is the z weight drawn at z0+1 and wy is the x
      // weight.
      int dzv=0xffff & ((dz<<16)/dy);
      int dxv=0xffff & ((dx<<16)/dy);
      while (--dy>0) {

        temp=xa;
        xa = 0xffff & (xa + dzv);
        if (xa<=temp) ++z0;

        temp=ya;
        ya = 0xffff & (ya + dxv);
        if (ya<=temp) x0+=sx;

        y0 += sy;

        int wx=xa >> 8;
        int wy=ya >> 8;

        // write to three pixels
        plotter.addVoxel(x0, y0, z0, ((wx ^ 0xff) + (wy ^ 0xff)) >> 1);
        plotter.addVoxel(x0, y0, z0+1, wx);
        plotter.addVoxel(x0+sx, y0, z0, wy);
      }
      plotter.addVoxel(x1, y1, z1, 255);
      return;
    }

    if(dx >= dz && dx >= dy) { // --- x is dominant
      xa = ya = 0;
      // Here xa tracks z and ya tracks y.
      int dzv=0xffff & ((dz<<16)/dx);
      int dyv=0xffff & ((dy<<16)/dx);
      while (--dx>0) {

        temp=xa;
        xa = 0xffff & (xa + dzv);
        if (xa<=temp) ++z0;

        temp=ya;
        ya = 0xffff & (ya + dyv);
        if (ya<=temp) y0+=sy;
        x0 += sx;

        // a weight is the high 8 bits of the 16-bit fraction
        int wx=xa >> 8;
        int wy=ya >> 8;

        // write to three pixels
        plotter.addVoxel(x0, y0, z0, ((wx ^ 0xff) + (wy ^ 0xff)) >> 1);
        plotter.addVoxel(x0, y0, z0+1, wx);
        plotter.addVoxel(x0, y0+sy, z0, wy);
      }
      plotter.addVoxel(x1, y1, z1, 255);
    }
  }

  /**
   * Plots an anti-aliased line lying in the x-y plane (z stays at z0).
   */
  public static void adda_vu(
      int x0, int y0, int z0,
      int x1, int y1, int z1,
      VoxelPlotter plotter) {
    // This helper orders by y rather than z, so y only ever steps with ++.
    if(y0>y1) {
      int temp;
      temp=x0;  x0=x1;  x1=temp;
      temp=y0;  y0=y1;  y1=temp;
      temp=z0;  z0=z1;  z1=temp;
    }

    plotter.addVoxel(x0, y0, z0, 255);

    int dx, dy, sx, tmp;
    int xa;
    if ((dx = x1 - x0) >= 0)
      sx=1;
    else {
      sx= -1;
      dx=-dx;
    }
    dy = y1 - y0;

    xa = 0;
    // The axis with the larger delta is the step axis. On a tie the else branch's dyv masks to 0,
    // so y steps every pass.
    if(dy > dx) {
      int dxv=0xffff & ((dx<<16)/dy);
      while (--dy>0) {

        tmp=xa;
        xa = 0xffff & (xa + dxv);

        if(xa<=tmp) x0 +=sx;
        y0 ++;

        // A weight is the high 8 bits of the 16-bit fraction
        int w=xa >> 8;

        // write to two pixels
        plotter.addVoxel(x0, y0, z0, w^255);
        // Together with w^255 above, which is 255-w for w in 0..255, the two intensities always
        // sum to 255.
        plotter.addVoxel(x0+sx, y0, z0, w);
      }
      plotter.addVoxel(x1, y1, z1, 255);
    } else {
      int dyv=0xffff & ((dy<<16)/dx);
      while (--dx>0) {

        tmp=xa;
        xa = 0xffff & (xa + dyv);
        if (xa<=tmp) {
          y0++;
        }
        x0 +=sx;

        // A weight is the high 8 bits of the 16-bit fraction
        int w=xa >> 8;

        // write to two pixels
        plotter.addVoxel(x0, y0, z0, w^255);
        plotter.addVoxel(x0, y0+1, z0, w);
      }
      plotter.addVoxel(x1, y1, z1, 255);
    }
  }

  /**
   * Plots an anti-aliased line in the x-z plane with y fixed. adda_3d calls it when dy is zero,
   * and it uses the same scheme as adda_vu with z as the ordered axis.
   */
  public static void adda_su(
      int x0, int y0, int z0,
      int x1, int y1, int z1,
      VoxelPlotter plotter) {
    if(z0>z1) {
      int temp;
      temp=x0;  x0=x1;  x1=temp;
      temp=y0;  y0=y1;  y1=temp;
      temp=z0;  z0=z1;  z1=temp;
    }
    plotter.addVoxel(x0, y0, z0, 255);
    int dx, dz, sx, tmp;
    int xa;
    if ((dx = x1 - x0) >= 0) {
      sx=1;
    } else {
      sx=-1;
      dx=-dx;
    }
    dz = z1 - z0;
    xa = 0;
    if(dz > dx) {
      int dxv=0xffff & ((dx<<16)/dz);
      while (--dz>0) {
        tmp=xa; xa = 0xffff & (xa + dxv);
        if(xa<=tmp) x0 +=sx;
        z0++;
        int x=xa >> 8;
        plotter.addVoxel(x0, y0, z0, x^255);
        plotter.addVoxel(x0+sx, y0, z0, x);
      }
      plotter.addVoxel(x1, y1, z1, 255);
    } else {
      int dzv=0xffff & ((dz<<16)/dx);
      while (--dx>0) {
        tmp=xa; xa = 0xffff & (xa + dzv);
        if (xa<=tmp) z0++;
        x0 +=sx;
        int z=xa >> 8;
        plotter.addVoxel(x0, y0, z0, z^255);
        plotter.addVoxel(x0, y0, z0+1, z);
      }
      plotter.addVoxel(x1, y1, z1, 255);
    }
  }

  /**
   * Plots an anti-aliased line in the y-z plane with x fixed. It is reached when dx is zero, and z
   * is again the ordered axis.
   */
  public static void adda_sv(
      int x0, int y0, int z0,
      int x1, int y1, int z1,
      VoxelPlotter plotter) {
    if(z0 > z1) {
      int temp;
      temp = x0; x0 = x1; x1 = temp;
      temp = y0; y0 = y1; y1 = temp;
      temp = z0; z0 = z1; z1 = temp;
    }

    plotter.addVoxel(x0, y0, z0, 255);
    int dy, dz, sy, tmp;
    int ya;
    if((dy = y1 - y0) >= 0)
      sy = 1;
    else {
      sy = -1;
      dy = -dy;
    }
    dz = z1 - z0;
    ya = 0;
    if(dz > dy) {
      int dyv=0xffff & ((dy<<16)/dz);
      while (--dz>0) {
        tmp=ya; ya = 0xffff & (ya + dyv);
        if(ya<=tmp) y0 +=sy;
        z0++;
        int y=ya >> 8;
        plotter.addVoxel(x0, y0, z0, y^255);
        plotter.addVoxel(x0, y0+sy, z0, y);
      }
      plotter.addVoxel(x1, y1, z1, 255);
    } else {
      int dzv=0xffff & ((dz<<16)/dy);
      while (--dy>0) {
        tmp=ya; ya = 0xffff & (ya + dzv);
        if (ya<=tmp) z0++;
        y0 +=sy;
        int z=ya >> 8;
        plotter.addVoxel(x0, y0, z0, z^255);
        plotter.addVoxel(x0, y0, z0+1, z);
      }
      plotter.addVoxel(x1, y1, z1, 255);
    }
  }


  /**
   * Coordinates can arrive more than once, for example when a neighbour voxel becomes the main
   * voxel after a wrap, so the implementation decides how repeated values combine.
   */
  public interface VoxelPlotter {
    void addVoxel(int x, int y, int z, int avalue);
  }
}
