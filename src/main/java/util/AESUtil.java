/*
 * Encrypts strings with AES in CBC mode under a key given as 64 hex characters, and returns one
 * hex string holding an HMAC-SHA256 tag, the IV and the ciphertext. The constructor must run
 * first: it builds the key and, if none exists yet, draws a random 16-byte IV, all kept in static
 * fields shared by every instance and static method. cipherWithKey then calls encrypt, which draws
 * a fresh IV through getIV. It joins that IV with the ciphertext and tags the joined bytes with
 * the same AES key.
 */
package util;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESUtil {

    /**
     * Static, so each new AESUtil replaces the key for all instances and for the static helpers.
     */
    private static Key ENC_BYTE_ARRAY;
    /**
     * Overwritten by every getIV call, so it always holds the IV of the most recent encryption.
     */
    private static byte[] ENCRYPTION_IV;
    private static String ENCRYPTION_KEY = "" ;

    /**
     * pass must be exactly 64 hex characters, or makeKEY throws NumberFormatException;
     * ENCRYPTION_KEY is assigned before that check, so a rejected pass still replaces it while
     * ENC_BYTE_ARRAY keeps the previous key.
     */
    public  AESUtil(String pass){
        makeIV();
        Log.d("Debug", "IV" + bytesToHex(ENCRYPTION_IV));
        ENCRYPTION_KEY = pass;
        ENC_BYTE_ARRAY = makeKEY(pass);
    }

    public String cipherWithKey(String message) throws InvalidKeyException, NoSuchAlgorithmException {

        byte[] cipher = encrypt(message);

        Log.d("Debug", bytesToHex(cipher));


        // Layout is 16 IV bytes followed by the ciphertext; with PKCS7 padding a 5-byte message
        // gives 16 ciphertext bytes, so out is 32 bytes.
        byte[] out = new byte[ENCRYPTION_IV.length + cipher.length];
        for(int i=0; i<ENCRYPTION_IV.length; i++) out[i] = ENCRYPTION_IV[i];
        for(int i=ENCRYPTION_IV.length; i<ENCRYPTION_IV.length+cipher.length; i++) out[i] = cipher[i-ENCRYPTION_IV.length];

        String ivAndCipherHex = bytesToHex(ENCRYPTION_IV) + bytesToHex(cipher) ;
        Log.d("Debug", ivAndCipherHex);

        // The result is 64 hex characters of tag, then 32 of IV, then the ciphertext hex; the
        // 5-byte example gives 64 + 32 + 32 = 128 characters.
        return makeHMAC(ENCRYPTION_KEY,out) + ivAndCipherHex;
    }

    private static byte[] encrypt(String valueToEnc) {
        try {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS7Padding");
            // getIV generates and stores a new IV here, which is why cipherWithKey reads
            // ENCRYPTION_IV only after calling encrypt.
            AlgorithmParameterSpec ivSpec = new IvParameterSpec(getIV());
            c.init(Cipher.ENCRYPT_MODE, ENC_BYTE_ARRAY, ivSpec);
            // getBytes uses the platform default charset.
            return c.doFinal(valueToEnc.getBytes());

        }catch (Exception e)
        {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Uses the stored IV, or draws one if none exists, and rebuilds the key from ENCRYPTION_KEY;
     * any failure is rethrown as RuntimeException.
     */
    private static String decrypt(String valueToDec) {
        String decryptedValue = "";
        try {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS7Padding");
            AlgorithmParameterSpec ivSpec = makeIV();
            Key key = makeKEY(ENCRYPTION_KEY);
            c.init(Cipher.DECRYPT_MODE, key, ivSpec);
            byte[] decodedValue;
            decodedValue = c.doFinal(valueToDec.getBytes());
            decryptedValue = new String(decodedValue);
        }catch (Exception e)
        {
            throw new RuntimeException(e);
        }

        return decryptedValue;
    }

    /**
     * Each hex pair becomes a char from 0 to 255, and ISO-8859-1 maps each such char to exactly
     * one byte, so 64 hex characters give a 32-byte AES-256 key; a non-hex pair throws
     * NumberFormatException from Integer.parseInt.
     */
    private static Key makeKEY(String sKey) throws NumberFormatException {
        if (sKey.length() != 64) throw new NumberFormatException();
        sKey = fromHexStringToDecimal(sKey);
        Log.d("Debug", "sKey length" + sKey.length());
        byte[] keyBytes = new byte[0];
        try {
            keyBytes = sKey.getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return new SecretKeySpec(keyBytes, "AES");
    }

    /**
     * Reads two characters per step, so "0aff" gives the chars 10 and 255; an odd length would
     * fail on the last substring.
     */
    private static String fromHexStringToDecimal(String stringHEX) {
        StringBuilder output = new StringBuilder();
        for (int i = 0; i < stringHEX.length(); i += 2) {
            String str = stringHEX.substring(i, i + 2);
            int itm = Integer.parseInt(str, 16);
            output.append((char) itm);
        }

        return output.toString();
    }

    /**
     * The MAC is keyed with the AES key bytes held in ENC_BYTE_ARRAY.
     */
    private static String makeHMAC(String secret, byte[] message) throws NoSuchAlgorithmException, InvalidKeyException {

        String HMAC_ALG = "HmacSHA256";
        Mac sha256_HMAC;

        sha256_HMAC = Mac.getInstance(HMAC_ALG);
        sha256_HMAC.init(ENC_BYTE_ARRAY);

        byte[] hmac = sha256_HMAC.doFinal(message);
        return bytesToHex(hmac);

    }

    private static AlgorithmParameterSpec makeIV() {

        if(ENCRYPTION_IV == null) {
            return new IvParameterSpec(getIV());
        }else
        {
            return new IvParameterSpec(ENCRYPTION_IV);
        }

    }

    private static byte[] getIV() {
        byte[] iv = new byte[16];
        SecureRandom random = new SecureRandom();
        random.generateSeed(16);
        random.nextBytes(iv);
        ENCRYPTION_IV = iv;
        return iv;
    }


    private String hexToBinary(String hex) {
        int i = Integer.parseInt(hex, 16);
        return Integer.toBinaryString(i);
    }

    final protected static char[] hexArray = "0123456789abcdef".toCharArray();
    /**
     * Each byte is masked to 0–255 and split into its high and low nibble, so the byte -1 becomes
     * 0xFF, giving "ff".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * %21X pads the uppercase result with leading spaces to width 21, so "1010" gives 20 spaces
     * followed by "A".
     */
    public static String binaryToHex(String binary){
        long hex = Long.parseLong(binary, 2);
        return String.format("%21X", hex);
    }

    private static String byteArrayToHex(byte[] a) {
        StringBuilder sb = new StringBuilder(a.length * 2);
        for(byte b: a)
            sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }
}
