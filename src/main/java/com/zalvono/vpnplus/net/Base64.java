/*
 * Encodes and decodes with java.util.Base64's basic encoder and decoder.
 */
package com.zalvono.vpnplus.net;

/**
 * Standard Base64 with padding.
 */
public class Base64 {

    public static byte[] base64ToByteArray(String s) {
        return java.util.Base64.getDecoder().decode(s);
    }

    public static String byteArrayToBase64(byte[] a) {
        return java.util.Base64.getEncoder().encodeToString(a);
    }
}
