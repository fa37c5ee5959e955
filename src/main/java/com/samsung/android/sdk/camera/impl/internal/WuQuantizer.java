/*
 * Reduces a packed RGB image to a palette of at most maxColors colours and writes each pixel's
 * palette index. quantize fills five moment tables per histogram cell: pixel count, the red, green
 * and blue sums, and the sum of squares. accumulate turns these tables into 3-D prefix sums, after
 * which volume and variance read any box's totals from its eight corners. quantize then keeps
 * calling cut on the box with the largest variance. At the end it tags every cell with the index
 * of the box that holds it, which maps each pixel to its palette entry.
 */
package com.samsung.android.sdk.camera.impl.internal;

/**
 * Colour quantizer after Xiaolin Wu's method: the colours are counted in a 32x32x32 histogram
 * with cumulative moments, and the colour cube is cut again and again, always the box with the
 * largest variance at the plane that reduces it most, until there are enough boxes. Each box's
 * mean colour becomes a palette entry.
 */
class WuQuantizer {
    /**
     * 32 cells per channel plus a zero plane at index 0, so the prefix sums and the exclusive
     * lower bound 0 need no edge checks.
     */
    private static final int SIDE = 33;

    private final long[] mWeight = new long[SIDE * SIDE * SIDE];
    private final long[] mRed = new long[SIDE * SIDE * SIDE];
    private final long[] mGreen = new long[SIDE * SIDE * SIDE];
    private final long[] mBlue = new long[SIDE * SIDE * SIDE];
    private final double[] mSquares = new double[SIDE * SIDE * SIDE];

    /** A box of histogram cells: lower bounds exclusive, upper bounds inclusive. */
    private static final class Box {
        final int[] lower = new int[3];
        final int[] upper = new int[3];

        /**
         * Counts cells: a box from 3 to 5 on each axis covers cells 4 and 5 on each, a volume of
         * 8.
         */
        int volume() {
            return (upper[0] - lower[0]) * (upper[1] - lower[1]) * (upper[2] - lower[2]);
        }
    }

    /**
     * Flattens coordinates 0..32 per axis into one table index, with blue varying fastest.
     */
    private static int index(int r, int g, int b) {
        return (r * SIDE + g) * SIDE + b;
    }

    /**
     * @param rgbPixels         three bytes (R, G, B) per pixel
     * @param outIndexedPixels  receives each pixel's palette index
     * @return the palette, three bytes per colour, at most maxColors colours
     */
    byte[] quantize(byte[] rgbPixels, byte[] outIndexedPixels, int width, int height, int maxColors) {
        int count = width * height;
        int[] cells = new int[count];
        for (int i = 0; i < count; i++) {
            int r = rgbPixels[i * 3] & 0xff;
            int g = rgbPixels[i * 3 + 1] & 0xff;
            int b = rgbPixels[i * 3 + 2] & 0xff;
            // The top five bits of each channel pick the cell, shifted one past the zero plane.
            // Pixel (200, 17, 255) lands in cell (26, 3, 32), index (26*33+3)*33+32 = 28445.
            int cell = index((r >> 3) + 1, (g >> 3) + 1, (b >> 3) + 1);
            cells[i] = cell;
            mWeight[cell]++;
            mRed[cell] += r;
            mGreen[cell] += g;
            mBlue[cell] += b;
            mSquares[cell] += r * r + g * g + b * b;
        }
        // Must run after every pixel is counted and before any volume or variance call, since
        // those read cumulative values.
        accumulate();

        Box[] boxes = new Box[maxColors];
        double[] variances = new double[maxColors];
        boxes[0] = new Box();
        // The first box spans the whole cube: from lower 0 (exclusive) to 32, which is cells 1..32
        // on every axis.
        boxes[0].upper[0] = boxes[0].upper[1] = boxes[0].upper[2] = SIDE - 1;
        int colors = 1;
        int next = 0;
        // next is the box to split. A failed cut zeroes its variance so it is not picked again,
        // and the loop ends once no box has positive variance, which can leave fewer than
        // maxColors colours.
        while (colors < maxColors) {
            Box box = new Box();
            if (cut(boxes[next], box)) {
                boxes[colors] = box;
                // A one-cell box cannot be split, so its variance is set to 0 rather than
                // computed.
                variances[next] = boxes[next].volume() > 1 ? variance(boxes[next]) : 0;
                variances[colors] = box.volume() > 1 ? variance(box) : 0;
                colors++;
            } else {
                variances[next] = 0;
            }
            next = 0;
            for (int i = 1; i < colors; i++) {
                if (variances[i] > variances[next]) {
                    next = i;
                }
            }
            if (variances[next] <= 0) {
                break;
            }
        }

        byte[] palette = new byte[colors * 3];
        // The boxes partition cells 1..32 on every axis, so each cell a pixel can fall in gets
        // exactly one box index.
        byte[] tags = new byte[SIDE * SIDE * SIDE];
        for (int k = 0; k < colors; k++) {
            Box box = boxes[k];
            for (int r = box.lower[0] + 1; r <= box.upper[0]; r++) {
                for (int g = box.lower[1] + 1; g <= box.upper[1]; g++) {
                    for (int b = box.lower[2] + 1; b <= box.upper[2]; b++) {
                        tags[index(r, g, b)] = (byte) k;
                    }
                }
            }
            // The mean colour is the box's channel sum over its pixel count. A box with no pixels
            // (possible only for the first box of an empty image) keeps the zero entry.
            long weight = volume(box, mWeight);
            if (weight > 0) {
                palette[k * 3] = (byte) (volume(box, mRed) / weight);
                palette[k * 3 + 1] = (byte) (volume(box, mGreen) / weight);
                palette[k * 3 + 2] = (byte) (volume(box, mBlue) / weight);
            }
        }
        for (int i = 0; i < count; i++) {
            outIndexedPixels[i] = tags[cells[i]];
        }
        return palette;
    }

    /** Turns the histogram into moments summed from the origin up to each cell. */
    private void accumulate() {
        for (int r = 1; r < SIDE; r++) {
            // Per red plane, areaX[b] sums the cells with green up to g and blue up to b. The
            // arrays are new for each r.
            long[] areaW = new long[SIDE], areaR = new long[SIDE], areaG = new long[SIDE], areaB = new long[SIDE];
            double[] areaS = new double[SIDE];
            for (int g = 1; g < SIDE; g++) {
                long lineW = 0, lineR = 0, lineG = 0, lineB = 0;
                double lineS = 0;
                for (int b = 1; b < SIDE; b++) {
                    int cell = index(r, g, b);
                    int below = index(r - 1, g, b);
                    lineW += mWeight[cell];
                    lineR += mRed[cell];
                    lineG += mGreen[cell];
                    lineB += mBlue[cell];
                    lineS += mSquares[cell];
                    areaW[b] += lineW;
                    areaR[b] += lineR;
                    areaG[b] += lineG;
                    areaB[b] += lineB;
                    areaS[b] += lineS;
                    // Adding the same corner one red plane below gives the sum over every cell
                    // with no coordinate above (r, g, b).
                    mWeight[cell] = mWeight[below] + areaW[b];
                    mRed[cell] = mRed[below] + areaR[b];
                    mGreen[cell] = mGreen[below] + areaG[b];
                    mBlue[cell] = mBlue[below] + areaB[b];
                    mSquares[cell] = mSquares[below] + areaS[b];
                }
            }
        }
    }

    /**
     * Inclusion–exclusion over the eight corners gives the sum over lo (exclusive) to up
     * (inclusive) on all three axes.
     */
    private static long volume(int[] lo, int[] up, long[] m) {
        return m[index(up[0], up[1], up[2])] - m[index(up[0], up[1], lo[2])]
                - m[index(up[0], lo[1], up[2])] + m[index(up[0], lo[1], lo[2])]
                - m[index(lo[0], up[1], up[2])] + m[index(lo[0], up[1], lo[2])]
                + m[index(lo[0], lo[1], up[2])] - m[index(lo[0], lo[1], lo[2])];
    }

    private static long volume(Box box, long[] m) {
        return volume(box.lower, box.upper, m);
    }

    private double variance(Box box) {
        int[] lo = box.lower;
        int[] up = box.upper;
        // The same eight-corner sum as volume, written out because mSquares is a double table.
        double squares = mSquares[index(up[0], up[1], up[2])] - mSquares[index(up[0], up[1], lo[2])]
                - mSquares[index(up[0], lo[1], up[2])] + mSquares[index(up[0], lo[1], lo[2])]
                - mSquares[index(lo[0], up[1], up[2])] + mSquares[index(lo[0], up[1], lo[2])]
                + mSquares[index(lo[0], lo[1], up[2])] - mSquares[index(lo[0], lo[1], lo[2])];
        double r = volume(box, mRed);
        double g = volume(box, mGreen);
        double b = volume(box, mBlue);
        // The sum of squares minus the squared sums over the count is the squared spread around
        // the box's mean. Only halves of a successful cut reach here, and each has pixels, so the
        // count is nonzero.
        return squares - (r * r + g * g + b * b) / volume(box, mWeight);
    }

    /**
     * Splits box along the axis and plane that leave the two halves with the least variance;
     * the upper half goes to other. False when the box cannot be split.
     */
    private boolean cut(Box box, Box other) {
        long wholeW = volume(box, mWeight);
        long wholeR = volume(box, mRed);
        long wholeG = volume(box, mGreen);
        long wholeB = volume(box, mBlue);
        // The box's total sum of squares is fixed, so maximising the squared sums over count of
        // both halves minimises their combined variance. Because best starts at 0, a score must be
        // positive to win.
        double best = 0;
        int bestAxis = -1;
        int bestPlane = -1;
        int[] up = box.upper.clone();
        for (int axis = 0; axis < 3; axis++) {
            // Planes run from lower+1 to upper-1 so both halves keep at least one cell; a box one
            // cell thick on an axis tries no plane there.
            for (int plane = box.lower[axis] + 1; plane < box.upper[axis]; plane++) {
                up[axis] = plane;
                long w = volume(box.lower, up, mWeight);
                long rw = wholeW - w;
                // A plane that leaves either half without pixels is skipped, which also keeps both
                // divisions below nonzero.
                if (w == 0 || rw == 0) {
                    continue;
                }
                double r = volume(box.lower, up, mRed);
                double g = volume(box.lower, up, mGreen);
                double b = volume(box.lower, up, mBlue);
                double score = (r * r + g * g + b * b) / w;
                r = wholeR - r;
                g = wholeG - g;
                b = wholeB - b;
                score += (r * r + g * g + b * b) / rw;
                if (score > best) {
                    best = score;
                    bestAxis = axis;
                    bestPlane = plane;
                }
            }
            // Restores this axis before the next one is scanned, since up is shared across axes.
            up[axis] = box.upper[axis];
        }
        if (bestAxis < 0) {
            return false;
        }
        System.arraycopy(box.lower, 0, other.lower, 0, 3);
        System.arraycopy(box.upper, 0, other.upper, 0, 3);
        // Lower bounds are exclusive, so box keeps the cells up to the plane and other takes the
        // rest.
        box.upper[bestAxis] = bestPlane;
        other.lower[bestAxis] = bestPlane;
        return true;
    }
}
