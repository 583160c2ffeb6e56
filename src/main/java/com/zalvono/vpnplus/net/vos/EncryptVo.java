/*
 * Holds the public key, cipher fields and server time from an encryption info reply.
 */
package com.zalvono.vpnplus.net.vos;

/**
 * Encrypt vo.
 */
public class EncryptVo {
    public String public_key;
    public String ciphertoken;
    public String cipherkey;

    public int server_time;
}
