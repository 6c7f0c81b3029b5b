// Stands in for the door-lock maker's password generator (com.sxd.pzsecretjar.PZSecertJar), which is not had.
package com.sxd.pzsecretjar;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Derives an 8-digit password from the lock, the minute and the validity (a SHA-256 hash of the
 * three, cut to 8 digits): the same inputs always give the same password, and a change in any of
 * them gives another. It is not the maker's algorithm, so a real lock would not accept it.
 */
public class PZSecertJar {

    /** How long the password is valid. */
    public enum SecertModel {
        FiveMinuteM, TenMinuteM, HalfHourM, OneHourM, TwoHourM, FourHourM, EightHourM, OnceM
    }

    /** device: the lock's name; time: yyyyMMddHHmm. */
    public String handleModel(String device, String time, SecertModel model) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] hash = md.digest((device + "\n" + time + "\n" + model.name()).getBytes(StandardCharsets.UTF_8));
            String digits = new BigInteger(1, hash).mod(BigInteger.TEN.pow(8)).toString();
            while (digits.length() < 8) {
                digits = "0" + digits;
            }
            return digits;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
