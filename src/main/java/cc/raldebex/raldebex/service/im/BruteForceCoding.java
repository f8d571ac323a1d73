/*
 * Packs and unpacks unsigned big-endian integers of size bytes at an offset, and joins two arrays
 * into a new one.
 */
package cc.raldebex.raldebex.service.im;

import java.util.Arrays;

/** Big-endian integers in byte arrays, for the chat socket's packet header. */
class BruteForceCoding {

    static long decodeIntBigEndian(byte[] val, int offset, int size) {
        long rtn = 0;
        for (int i = 0; i < size; i++) {
            // Each step shifts the sum one byte left and ORs in the next byte masked to 0..255, so
            // bytes 0x01, 0x02 give 258; with size above 8 the high bytes fall off.
            rtn = (rtn << 8) | (val[offset + i] & 0xFF);
        }
        return rtn;
    }

    static byte[] encodeIntBigEndian(byte[] dst, long val, int offset, int size) {
        for (int i = 0; i < size; i++) {
            // Byte i takes bits (size-i-1)*8 and up, so 258 with size 2 writes 0x01 then 0x02;
            // bits beyond size bytes are dropped.
            dst[offset + i] = (byte) (val >> ((size - i - 1) * 8));
        }
        return dst;
    }

    static byte[] add(byte[] a, byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }
}
