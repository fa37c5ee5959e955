package com.samsung.android.sdk.camera.impl.internal;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * The LZW compression of GIF image data: variable-length codes of up to 12 bits, packed least
 * significant bit first, written as sub-blocks of at most 255 bytes after the initial code size
 * and ended by an empty block.
 */
class LZWEncoder {
    private static final int MAX_BITS = 12;
    /**
     * 4096 codes, numbered 0 to 4095.
     */
    private static final int MAX_CODES = 1 << MAX_BITS;
    /** A prime a good deal larger than MAX_CODES, for the string table. */
    private static final int TABLE_SIZE = 8191;

    private final int mWidth;
    private final int mHeight;
    private final byte[] mPixels;
    private final int mInitCodeSize;

    /** String table: key is prefix code << 8 | next byte. */
    private final int[] mKeys = new int[TABLE_SIZE];
    private final int[] mCodes = new int[TABLE_SIZE];

    private int mBits;
    private int mNextCode;
    private int mClearCode;

    private int mBitBuffer;
    private int mBitCount;
    private final byte[] mBlock = new byte[255];
    private int mBlockSize;

    LZWEncoder(int width, int height, byte[] indexedPixels, int colorDepth) {
        mWidth = width;
        mHeight = height;
        mPixels = indexedPixels;
        // GIF needs a minimum code size of at least 2, so a 1-bit depth still starts at 2.
        mInitCodeSize = Math.max(2, colorDepth);
    }

    void encode(OutputStream os) throws IOException {
        os.write(mInitCodeSize);
        // For example, depth 8 gives clear code 256, end code 257, first free code 258, and codes
        // start at 9 bits.
        mClearCode = 1 << mInitCodeSize;
        int endCode = mClearCode + 1;
        resetTable();
        mBitBuffer = 0;
        mBitCount = 0;
        mBlockSize = 0;

        writeCode(os, mClearCode);
        int count = mWidth * mHeight;
        if (count > 0) {
            int prefix = mPixels[0] & 0xff;
            for (int i = 1; i < count; i++) {
                int c = mPixels[i] & 0xff;
                // The prefix is below 4096 and c below 256, so keys stay under 2^20 and are never
                // negative.
                int key = (prefix << 8) | c;
                int slot = find(key);
                if (mKeys[slot] == key) {
                    prefix = mCodes[slot];
                    continue;
                }
                writeCode(os, prefix);
                prefix = c;
                // Codes are added only while below 4096; once the table is full, it is cleared
                // instead.
                if (mNextCode < MAX_CODES) {
                    mKeys[slot] = key;
                    mCodes[slot] = mNextCode++;
                } else {
                    // Table full: start over, and tell the decoder to.
                    writeCode(os, mClearCode);
                    resetTable();
                }
            }
            writeCode(os, prefix);
        }
        writeCode(os, endCode);

        // The leftover bits go out as one last byte, zero-padded at the top.
        if (mBitCount > 0) {
            addByte(os, mBitBuffer & 0xff);
        }
        flushBlock(os);
        // The empty sub-block ends the image data.
        os.write(0);
    }

    private void resetTable() {
        // -1 marks an empty slot, since real keys are never negative.
        Arrays.fill(mKeys, -1);
        mNextCode = mClearCode + 2;
        mBits = mInitCodeSize + 1;
    }

    /** The slot holding key, or the empty slot where it belongs. */
    private int find(int key) {
        // Keys are below 2^20, so key * 31 fits in an int.
        int slot = (key * 31 + (key >>> 12)) % TABLE_SIZE;
        if (slot < 0) {
            slot += TABLE_SIZE;
        }
        // The table has 8191 slots and holds at most 4096 - 258 keys, so an empty slot always
        // exists and the probe ends.
        while (mKeys[slot] != -1 && mKeys[slot] != key) {
            slot = (slot + 1) % TABLE_SIZE;
        }
        return slot;
    }

    /**
     * Writes code with the current width, then widens the codes once the next code to be
     * assigned no longer fits, as the decoder does after reading the same code. A clear code
     * goes back to the initial width.
     */
    private void writeCode(OutputStream os, int code) throws IOException {
        // At most 7 bits are pending before each write, plus up to 12 new ones, so the buffer
        // never needs more than 19 bits.
        mBitBuffer |= code << mBitCount;
        mBitCount += mBits;
        while (mBitCount >= 8) {
            addByte(os, mBitBuffer & 0xff);
            mBitBuffer >>>= 8;
            mBitCount -= 8;
        }
        if (code == mClearCode) {
            mBits = mInitCodeSize + 1;
        } else if (mNextCode >= (1 << mBits) && mBits < MAX_BITS) {
            mBits++;
        }
    }

    private void addByte(OutputStream os, int b) throws IOException {
        mBlock[mBlockSize++] = (byte) b;
        // 255 bytes, because a sub-block's length is written as a single byte.
        if (mBlockSize == mBlock.length) {
            flushBlock(os);
        }
    }

    private void flushBlock(OutputStream os) throws IOException {
        if (mBlockSize > 0) {
            os.write(mBlockSize);
            os.write(mBlock, 0, mBlockSize);
            mBlockSize = 0;
        }
    }
}
