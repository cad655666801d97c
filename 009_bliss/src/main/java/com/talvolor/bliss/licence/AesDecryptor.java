/*
 * Encrypts and decrypts licence data with an AES secret key read from a JCEKS keystore bundled as
 * a class resource. Every encrypt or decrypt call loads the keystore, recovers the key under one
 * alias and builds a new cipher, so calls share no cipher state. Raw licence codes are decrypted
 * and parsed into LicenceContent to read their fix count or type. Single long values are converted
 * through LangUtils before encryption and after decryption. Checked I/O and security errors become
 * LicenceException on the interface methods.
 */
package com.talvolor.bliss.licence;

import com.talvolor.util.LangUtils;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

public class AesDecryptor implements LicenseStoreEncryption {

    /**
     * The name has no leading slash, so getResourceAsStream resolves it inside this class's
     * package directory on the classpath.
     */
    private static final String KEYSTORE = "bliss-keystore";
    public static final String SECRET_KEY_ALIAS = "bliss";
    /**
     * The same password unlocks the keystore in loadKeystore and recovers the key entry in
     * getSecretKey.
     */
    public static final String PASSWORD = "KEYSTORE_PASSWORD_PLACEHOLDER";

    /**
     * Decrypts the whole code, then reads only the fixes field of the parsed content.
     */
    public long computeNewFixes(byte[] code) throws LicenceException {
        return getLicenceContent(code).getFixes();
    }

    /**
     * A decrypted plaintext shorter than 17 bytes makes DataInputStream throw EOFException, an
     * IOException, so it is wrapped here like a decryption failure.
     */
    private LicenceContent getLicenceContent(byte[] code) throws LicenceException {
        try {
            return LicenceContent.fromBytes(decryptBytes(code));
        } catch (IOException e) {
            throw new LicenceException(e);
        } catch (GeneralSecurityException e) {
            throw new LicenceException(e);
        }
    }

    public int computeLicenceType(byte[] code) throws LicenceException {
        return getLicenceContent(code).getType();
    }

    /**
     * The keystore is reloaded on every call, so each encryption pays the full key-loading cost.
     */
    public byte[] encrypt(byte[] toEncrypt) throws GeneralSecurityException, IOException {
        Key key = getSecretKey();

        Cipher cipher = getCipher();

        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] encryptedText = cipher.doFinal(toEncrypt);

        return encryptedText;
    }

    private Key getSecretKey() throws KeyStoreException, IOException,
            NoSuchAlgorithmException, CertificateException,
            UnrecoverableKeyException {
        KeyStore keystore = loadKeystore();
        Key key = keystore.getKey(SECRET_KEY_ALIAS, AesDecryptor.PASSWORD.toCharArray());
        return key;
    }

    private Cipher getCipher() throws NoSuchAlgorithmException,
            NoSuchPaddingException {
        // Only the algorithm is named, so mode and padding are the provider's defaults; encrypt
        // and decryptBytes both use this method, which keeps the two sides matched.
        return Cipher.getInstance("AES");
    }

    /**
     * The finally block closes the resource stream whether loading succeeds or throws.
     */
    private KeyStore loadKeystore() throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
        InputStream stream = AesDecryptor.class.getResourceAsStream(KEYSTORE);
        try {
            // JCEKS is used because it can hold secret keys, which the plain JKS type cannot.
            KeyStore keystore = KeyStore.getInstance("JCEKS");
            keystore.load(stream, AesDecryptor.PASSWORD.toCharArray());
            return keystore;
        } finally {
            stream.close();
        }
    }

    /**
     * Public so callers can reach the raw plaintext; the key and cipher are set up exactly as in
     * encrypt.
     */
    public byte[] decryptBytes(byte[] code) throws GeneralSecurityException, IOException {
        Key key = getSecretKey();

        Cipher cipher = getCipher();
        cipher.init(Cipher.DECRYPT_MODE, key);
        byte[] result = cipher.doFinal(code);
        return result;
    }

    /**
     * Implements the interface form: the long goes through LangUtils.longToBytes, and both checked
     * exception families become LicenceException.
     */
    @Override
    public byte[] encrypt(long unEncrypted) throws LicenceException {
        try {
            return encrypt(LangUtils.longToBytes(unEncrypted));
        } catch (GeneralSecurityException e) {
            throw new LicenceException(e);
        } catch (IOException e) {
            throw new LicenceException(e);
        }
    }

    /**
     * Inverse of encrypt(long); it relies on LangUtils.bytesToLong reading back what longToBytes
     * wrote.
     */
    @Override
    public long decrypt(byte[] encrypted) throws LicenceException {
        try {
            return LangUtils.bytesToLong(decryptBytes(encrypted));
        } catch (GeneralSecurityException e) {
            throw new LicenceException(e);
        } catch (IOException e) {
            throw new LicenceException(e);
        }
    }
}
