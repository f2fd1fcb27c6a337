/*
 * Turns an XML string into one line of Base64 ciphertext, and turns a response stream back into
 * the XML string. encode and decode each get a fresh cipher from cipher(), so the key built once
 * in the constructor is the only state they share.
 */
package de.daldazo.servicenative.assistance.race;

import android.content.Context;
import android.util.Base64;

import de.daldazo.servicenative.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the XML bodies exchanged with the assistance web service:
 * AES with the shared key, carried as Base64 text.
 */
public class RaceEncrypter {

    private final SecretKeySpec mKey;

    public RaceEncrypter(Context context) {
        // The raw key is the resource's UTF-8 bytes, so their length must be 16, 24 or 32, or
        // Cipher.init throws in cipher().
        mKey = new SecretKeySpec(context.getString(R.string.race_key).getBytes(StandardCharsets.UTF_8), "AES");
    }

    public String encode(String xml) throws Exception {
        return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(xml.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    public String decode(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        // The whole body is buffered first because doFinal needs the complete ciphertext. The
        // stream is read to its end but left open for the caller.
        return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(out.toByteArray(), Base64.DEFAULT)), StandardCharsets.UTF_8);
    }

    private Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, mKey);
        return cipher;
    }
}
