/*
 * Tests CgiEncryption from both sides. A fresh RSA key pair plays the server, so its private half
 * can decrypt what the class sealed under the public half and compare the result with the expected
 * form-encoded text. A second case checks that with no key set the parameter map comes back equal.
 */
package com.zalvono.vpnplus.net;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Collections;
import java.util.Map;

import javax.crypto.Cipher;

import org.junit.Test;

public class CgiEncryptionTest {

    @Test
    public void theCipherParameterDecryptsToTokenTimeAndParams() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();

        CgiEncryption encryption = new CgiEncryption();
        // getEncoded gives the X.509 encoding of the RSA public key, which goes in as Base64.
        encryption.setPublicKeyFromB64PKCS(Base64.byteArrayToBase64(pair.getPublic().getEncoded()));
        encryption.setCipherText("__cik");
        encryption.setCipherToken("__cit");
        Map<String, String> encrypted = encryption.encryptFromParamList(Collections.singletonMap("passwd", "a b&c"), 1234);

        // Decryption succeeds only if CgiEncryption padded with PKCS#1 v1.5 as well; any other
        // padding makes doFinal throw.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        String plain = new String(cipher.doFinal(Base64.base64ToByteArray(encrypted.get("__cik"))), StandardCharsets.UTF_8);
        // The token name comes first, carrying the time 1234, and each parameter follows it.
        // Values are form-encoded, so the space becomes + and & becomes %26, which keeps it from
        // splitting the pair.
        assertEquals("__cit=1234&passwd=a+b%26c", plain);
    }

    @Test
    public void withoutAKeyTheParamsComeBackUnchanged() {
        Map<String, String> params = Collections.singletonMap("account", "alice");
        assertEquals(params, new CgiEncryption().encryptFromParamList(params, 1));
    }
}
