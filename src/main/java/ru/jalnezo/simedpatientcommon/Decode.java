/*
 * Hashing and hex helpers. The string MD5 encodes text as UTF-8 and passes it to the byte
 * overload, which renders the digest as lowercase hex, while rawMD5 returns the 16 digest bytes
 * unformatted. The MD5 methods return null on failure instead of throwing.
 */
package ru.jalnezo.simedpatientcommon;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Decode {

    public static final String TAG = "DECODE";

    /**
     * Both strings are parsed as base-16 and the sum comes back as lowercase hex without leading
     * zeros, e.g. "ff" plus "1" gives "100"; a non-hex digit throws NumberFormatException.
     */
    public static String sumBigNex(String hex1, String hex2) {
        BigInteger bi1 = new BigInteger(hex1, 16);
        BigInteger bi2 = new BigInteger(hex2, 16);

        return bi1.add(bi2).toString(16);
    }

    public static String MD5(String data) {
        try {
            return MD5(data.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "MD5 UnsupportedEncodingException");
            return null;
        }
    }

    public static byte[] rawMD5(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(data);
            return digest;
        } catch (Exception ex) {
            return null;
        }
    }

    public static String MD5(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(data);
            StringBuffer hexString = new StringBuffer();
            for (byte element : digest) {
                // Adding 0x100 forces three hex digits, so keeping the last two gives a
                // zero-padded pair: 0x0A becomes "10a", then "0a", and a byte of -1 masks to 0xFF,
                // giving "1ff", then "ff".
                hexString.append(Integer.toHexString(0x0100 + (element & 0x00FF)).substring(1, 3));
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "MD5 NoSuchAlgorithmException");
            return null;
        }
    }

}
