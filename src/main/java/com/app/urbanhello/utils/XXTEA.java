package com.app.urbanhello.utils;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * XXTEA block cipher (corrected Block TEA, Wheeler and Needham). The data is read as little-endian
 * 32-bit words followed by one word holding its byte length; the key is the UTF-8 text zero-padded
 * or cut to 16 bytes. A 10-byte challenge gives 16 encrypted bytes.
 */
public class XXTEA {

    private static final int DELTA = 0x9E3779B9;

    public static byte[] encrypt(byte[] data, String key) {
        byte[] k = Arrays.copyOf(key.getBytes(Charset.forName("UTF-8")), 16);
        int n = (data.length + 3) / 4 + 1;
        int[] v = new int[n];
        int[] w = new int[4];
        for (int i = 0; i < data.length; i++) v[i >>> 2] |= (data[i] & 0xff) << ((i & 3) << 3);
        for (int i = 0; i < 16; i++) w[i >>> 2] |= (k[i] & 0xff) << ((i & 3) << 3);
        v[n - 1] = data.length;
        int rounds = 6 + 52 / n, sum = 0, z = v[n - 1], y;
        while (rounds-- > 0) {
            sum += DELTA;
            int e = (sum >>> 2) & 3;
            for (int p = 0; p < n; p++) {
                y = v[(p + 1) % n];
                z = v[p] += (((z >>> 5) ^ (y << 2)) + ((y >>> 3) ^ (z << 4))) ^ ((sum ^ y) + (w[(p & 3) ^ e] ^ z));
            }
        }
        byte[] out = new byte[n * 4];
        for (int i = 0; i < out.length; i++) out[i] = (byte) (v[i >>> 2] >>> ((i & 3) << 3));
        return out;
    }
}
