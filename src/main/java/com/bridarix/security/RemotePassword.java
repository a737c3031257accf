/*
 * Computes the client half of an SRP-6a exchange. A fixed random exponent a yields the public key
 * A, which genClientKey returns as hex. computeSessionKey then combines A with the server key, the
 * salt and the credentials into a SHA-1 session key. Numbers are left-padded to N's byte length
 * before hashing, so both sides hash identical bytes. Each instance keeps one a, so both public
 * methods must be called on the same object.
 */
package com.bridarix.security;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * The client side of SRP-6a over the 1024-bit group of RFC 5054 with SHA-1. Numbers travel as
 * lowercase hex.
 */
public class RemotePassword {
    private static final BigInteger N = new BigInteger(
            "EEAF0AB9ADB38DD69C33F80AFA8FC5E86072618775FF3C0B9EA2314C9C256576D674DF7496"
            + "EA81D3383B4813D692C6E0E0D5D8E250B98BE48E495C1D6089DAD15DC7D7B46154D6B6CE8E"
            + "F4AD69B15D4982559B297BCF1885C529F566660E57EC68EDBC3C05726CC02FD4CBF4976EAA"
            + "9AFD5138FE8376435B9FC61D2FC0EB06E3", 16);
    private static final BigInteger g = BigInteger.valueOf(2);
    /**
     * Rounds bits up to whole bytes, so 1024 bits gives (1024 + 7) / 8 = 128.
     */
    private static final int LENGTH = (N.bitLength() + 7) / 8;

    /**
     * A is derived from this exponent, so both keep their values for the instance's lifetime.
     */
    private final BigInteger a = new BigInteger(256, new SecureRandom());
    private final BigInteger A = g.modPow(a, N);

    public String genClientKey() {
        return A.toString(16);
    }

    /**
     * x = H(s | H(user ":" password)), with s the salt's unsigned big-endian bytes; S = (B - k g^x)^(a
     * + u x) and the session key is H(PAD(S)).
     */
    public byte[] computeSessionKey(String user, String password, String salt, String serverKey) {
        BigInteger B = new BigInteger(serverKey, 16);
        BigInteger k = hash(pad(N), pad(g));
        BigInteger u = hash(pad(A), pad(B));
        BigInteger x = hash(unsigned(new BigInteger(salt, 16)),
                digest((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
        // BigInteger.mod never returns a negative value, so base stays in [0, N) even when k·g^x
        // exceeds B.
        BigInteger base = B.subtract(k.multiply(g.modPow(x, N))).mod(N);
        BigInteger S = base.modPow(a.add(u.multiply(x)), N);
        return digest(pad(S));
    }

    private static byte[] unsigned(BigInteger value) {
        byte[] bytes = value.toByteArray();
        // toByteArray prepends a zero sign byte when the top bit is set (255 becomes {0, -1}), and
        // that byte is dropped here. The single zero byte for a value of 0 is kept.
        return bytes[0] == 0 && bytes.length > 1 ? Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
    }

    private static byte[] pad(BigInteger value) {
        byte[] bytes = unsigned(value);
        byte[] padded = new byte[LENGTH];
        // Right-aligns the bytes behind zeros, so the value must fit in LENGTH bytes.
        System.arraycopy(bytes, 0, padded, LENGTH - bytes.length, bytes.length);
        return padded;
    }

    private static BigInteger hash(byte[] first, byte[] second) {
        // Signum 1 reads the digest as a non-negative number.
        return new BigInteger(1, digest(first, second));
    }

    private static byte[] digest(byte[]... parts) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            for (byte[] part : parts) {
                sha.update(part);
            }
            return sha.digest();
        } catch (NoSuchAlgorithmException nsae) {
            throw new IllegalStateException(nsae);
        }
    }
}
