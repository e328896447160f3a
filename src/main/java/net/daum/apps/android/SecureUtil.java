/*
 * Encrypts a string with DES under a key built from a constant in the code, and returns the
 * package name of a context. The output is the fixed prefix followed by each cipher byte written
 * as a signed decimal with no separator: bytes -12 and 5 append "-125".
 */
package net.daum.apps.android;

import android.content.Context;

import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import net.daum.apps.android.exception.AppsErrorCode;
import net.daum.apps.android.exception.DaumAppsException;

class SecureUtil {

    public static String encrypt( String targetStr ) throws DaumAppsException {
        String resultCipher = "D@4";
        String pass1 = "PLACEHOLDER_ENCRYPTION_KEY";
        byte[] pass = pass1.getBytes();
        try {
            // DESKeySpec takes the first 8 key bytes. Any failure, including a null input, becomes
            // INTERNAL_ERROR.
            KeySpec keySpec = new DESKeySpec(pass);
            SecretKey key = SecretKeyFactory.getInstance("DES").generateSecret(keySpec);
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // Uses the platform default charset.
            byte[] inputBytes = targetStr.getBytes();
            byte[] resultCipherBytes = cipher.doFinal(inputBytes);
            for (byte cipherByte : resultCipherBytes) {
                resultCipher = resultCipher + cipherByte;
            }
            return resultCipher;
        } catch (Exception e) {
            throw new DaumAppsException(AppsErrorCode.INTERNAL_ERROR, e.getMessage());
        }
    }

    public static String getPackageId(Context context) {
        return context.getPackageName();
    }
}
