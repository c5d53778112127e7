/*
 * Encrypts and decrypts text with AES in CBC mode with PKCS5 padding, using the key and IV held in
 * the static fields. Encrypt produces Base64 text, and decrypt and decryptToString take Base64
 * text, while DecryptFromBytes takes raw ciphertext bytes. DecryptConfig uses getConfigFileName to
 * choose a config asset for the device type, reads the whole asset into memory and hands the bytes
 * to DecryptFromBytes. No method throws to its caller: a failure comes back as an empty string or
 * null, depending on the method.
 */
package com.solrafen.snappii.utils;

import android.content.res.AssetManager;
import android.util.Log;

import com.google.common.io.BaseEncoding;
import com.solrafen.snappii.config.Config;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.ArrayUtils;

public class Encryptor {
    private static final String TAG = Encryptor.class.getName();

    // Placeholder key; the real AES key must be supplied here.
    public static final byte[] s_key = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    /**
     * Every encrypt and decrypt call here uses this same IV with s_key, so text produced by
     * Encrypt decrypts only with these same static values.
     */
    public static final byte[] s_iv = new byte[] { 1, -4, 40, 78, -7, -115, 52, 67, -59, -53, 105, -78, 53, 78, -22, 30 };

    public Encryptor()
    {
    }

    /**
     * Expects raw ciphertext, not Base64. Any failure, such as bad padding, is logged and returns
     * "". The bytes are turned into a String with the platform default charset.
     */
    public static String DecryptFromBytes(byte[] inputArray)
    {
        String result = "";
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKey secretKey = new SecretKeySpec(s_key, "AES");
            IvParameterSpec ivParameterSpec = new IvParameterSpec(s_iv);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);

            byte[] results = cipher.doFinal(inputArray);
            result = new String(results);
        } catch (Exception e) {
            Log.e(TAG, "DecryptFromBytes error", e);
        }
        return result;
    }

    /**
     * Returns the Base64 form of the ciphertext. Any exception, including one from a null
     * plainText, is dropped without logging and leaves the result as "".
     */
    public static String Encrypt(String plainText)
    {
        String result = "";
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKey secretKey = new SecretKeySpec(s_key, "AES");
            IvParameterSpec ivParameterSpec = new IvParameterSpec(s_iv);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParameterSpec);

            byte[] results = cipher.doFinal(plainText.getBytes());
            result = BaseEncoding.base64().encode(results);

        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Unlike DecryptFromBytes, this returns null rather than "" when decryption fails.
     */
    public static String decryptToString(String plainText) {
        byte[] result = decrypt(plainText);
        return result != null ? new String(result) : null;
    }

    /**
     * Whatever the parameter name says, the input must be Base64 ciphertext of the kind Encrypt
     * produces. Invalid Base64 or bad padding logs the input and returns null.
     */
    public static byte[] decrypt(String plainText) {
        byte[] result = null;
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKey secretKey = new SecretKeySpec(s_key, "AES");
            IvParameterSpec ivParameterSpec = new IvParameterSpec(s_iv);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);
            result = cipher.doFinal(BaseEncoding.base64().decode(plainText));
        } catch (Exception e) {
            Log.e(TAG, "decryptToString error." + plainText);
        }

        return result;
    }

    public static String DecryptConfig(AssetManager assetManager)
    {
        String result = "";
        InputStream myInput = null;
        try {
            String fileToShow = getConfigFileName(assetManager);
            myInput = assetManager.open(fileToShow);

            // The loop copies the asset in 16 KB chunks until read returns -1, so doFinal receives
            // the complete file in one array whatever its length.
            final int DEFAULT_BUFFER_SIZE = 1024 * 16;
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] data = new byte[DEFAULT_BUFFER_SIZE];

            int nRead;
            while ((nRead = myInput.read(data, 0, data.length)) != -1 ){
                buffer.write(data, 0, nRead);
            }
            buffer.flush();
            result = Encryptor.DecryptFromBytes(buffer.toByteArray());
            return result;
        }
        catch (Exception exc)
        {
            Log.e(TAG, "decryptToString config error", exc);
        }
        finally
        {
            // Runs on success and on failure, so the asset stream is always closed. Errors from
            // close are ignored.
            if (myInput != null) {
                try {
                    myInput.close();
                } catch (IOException ignored) {
                }
            }
        }
        return result;
    }

    /**
     * Falls back to entry 0 of Config.configFiles when the device-type file is not listed under
     * the "config" asset folder; for example, if the device type maps to a name that is not
     * present, entry 0 is used. The returned path carries the "config/" prefix that
     * assetManager.open needs, and a failure of list propagates as IOException.
     */
    public static String getConfigFileName(AssetManager assetManager) throws IOException {
        int deviceType = Utils.getDeviceType();
        String configFileName = Config.configFiles.get(deviceType);
        String[] files = assetManager.list("config");
        String fileToShow = Config.configFiles.get(0);
        if (ArrayUtils.contains(files, configFileName)) {
            fileToShow = configFileName;
        }
        return "config/" + fileToShow;
    }
}
