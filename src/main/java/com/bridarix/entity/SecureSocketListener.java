/*
 * Adds an optional encrypted phase to the length-prefixed connection. After connect, secureSession
 * runs an SRP exchange over this listener and then swaps the inherited input and output fields for
 * cipher streams keyed by the agreed session key, so later send and getXmlMessage calls are
 * encrypted. It must follow connect, because it wraps the socket's streams.
 */
package com.bridarix.entity;

import com.bridarix.net.SocketListener;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;

/**
 * A socket listener whose connection can be authorized by SRP and then continues encrypted with
 * the session key.
 */
public class SecureSocketListener extends SocketListener {

    public SecureSocketListener() {
    }

    /**
     * Nothing is done when password is null.
     */
    public void secureSession(String service, String user, String password) throws IOException {
        if (password == null) {
            return;
        }
        // The exchange is passed this listener, so it runs over the still-plain streams before
        // they are replaced. The key it returns drives both directions with the same cipher name.
        byte[] key = AuthUtil.runSRPExchange(this, service, AuthUtil.DEFAULT_CIPHER, user, password);
        try {
            Cipher encrypt = Cipher.getInstance(AuthUtil.DEFAULT_CIPHER);
            encrypt.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, AuthUtil.DEFAULT_CIPHER));
            Cipher decrypt = Cipher.getInstance(AuthUtil.DEFAULT_CIPHER);
            decrypt.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, AuthUtil.DEFAULT_CIPHER));
            // Replacing these fields redirects every later message read and write through the
            // ciphers. A cipher that cannot be created is turned into an IOException with the
            // cause kept.
            input = new DataInputStream(new CipherInputStream(socket.getInputStream(), decrypt));
            output = new DataOutputStream(new CipherOutputStream(socket.getOutputStream(), encrypt));
        } catch (GeneralSecurityException gse) {
            throw new IOException("Cannot start cipher " + AuthUtil.DEFAULT_CIPHER, gse);
        }
    }
}
