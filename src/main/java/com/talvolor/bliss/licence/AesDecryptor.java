/*
 * Encrypts and decrypts licence data with an AES key held in a JCEKS keystore that ships as a
 * class resource. Every encrypt or decrypt call reloads the keystore, fetches the key under
 * SECRET_KEY_ALIAS and builds a fresh cipher, so no state is shared between calls. The licence
 * queries decrypt the key bytes, parse them into LicenceContent and read one field. Longs are
 * turned into bytes and back through LangUtils. Crypto and IO failures are wrapped in
 * LicenceException, except in the byte-array encrypt, which throws them as they are.
 */
package com.talvolor.bliss.licence;

import com.talvolor.util.LangUtils;
import com.google.common.base.Optional;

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

    private static final String KEYSTORE = "bliss-keystore";

    public static final String SECRET_KEY_ALIAS = "bliss";

    /**
     * Used both to open the keystore and to recover the key entry, so the store and the key must
     * share this password.
     */
    public static final String PASSWORD = "KEYSTORE_PASSWORD_PLACEHOLDER";


    @Override
    public long computeNewFixes(byte[] licenceKey) throws LicenceException {
        // Decrypts and parses the whole licence just to read the fix count, repeating the keystore
        // load on each call.
        return getLicenceContent(licenceKey).getFixes();
    }

    private LicenceContent getLicenceContent(byte[] licenceKey) throws LicenceException {
        try {
            // decryptBytes already reports crypto failures as LicenceException, so only parsing
            // IOExceptions are caught here.
            return LicenceContent.fromBytes(decryptBytes(licenceKey));
        } catch (IOException e) {
            throw new LicenceException(e);
        }
    }

    @Override
    public int computeLicenceType(byte[] licenceKey) throws LicenceException {
        return getLicenceContent(licenceKey).getType();
    }

    @Override
    public Optional<Long> computeTimestamp(byte[] licence) throws LicenceException {
        return getLicenceContent(licence).getIssued();
    }

    /**
     * LicenceCodeGenerator calls this directly and handles the checked exceptions itself.
     */
    public byte[] encrypt(byte[] toEncrypt) throws GeneralSecurityException, IOException {
        Key key = getSecretKey();
        Cipher c = getCipher();
        c.init(Cipher.ENCRYPT_MODE, key);
        byte[] encryptedText = c.doFinal(toEncrypt);

        return encryptedText;
    }

    private Key getSecretKey() throws KeyStoreException, IOException,
            NoSuchAlgorithmException, CertificateException,
            UnrecoverableKeyException {
        KeyStore keystore = loadKeystore();
        Key key = keystore.getKey(AesDecryptor.SECRET_KEY_ALIAS, AesDecryptor.PASSWORD.toCharArray());
        return key;
    }

    private Cipher getCipher() throws NoSuchAlgorithmException,
            NoSuchPaddingException {
        // With no mode or padding given, the provider's defaults apply; encrypt and decrypt share
        // this method so ciphertext round-trips.
        return Cipher.getInstance("AES");
    }

    private KeyStore loadKeystore() throws KeyStoreException, IOException,
            NoSuchAlgorithmException, CertificateException {
        // A name without a leading slash resolves relative to this class's package.
        InputStream stream = AesDecryptor.class.getResourceAsStream(KEYSTORE);
        if (stream == null) {
            throw new IOException("Keystore " + KEYSTORE + " not found");
        }
        try {
            KeyStore keystore = KeyStore.getInstance("JCEKS");
            keystore.load(stream, AesDecryptor.PASSWORD.toCharArray());
            return keystore;
        } finally {
            // Closing in finally releases the stream even when load throws.
            stream.close();
        }
    }


    @Override
    public byte[] decryptBytes(byte[] result) throws LicenceException {
        try {
            Key key = getSecretKey();
            Cipher c = getCipher();
            c.init(Cipher.DECRYPT_MODE, key);
            // Corrupted or wrongly sized input fails here with a GeneralSecurityException, which
            // becomes a LicenceException.
            byte[] originalBytes = c.doFinal(result);
            return originalBytes;
        } catch (GeneralSecurityException e) {
            throw new LicenceException(e);
        } catch (IOException e) {
            throw new LicenceException(e);
        }
    }

    @Override
    public byte[] encrypt(long toEncrypt) throws LicenceException {
        try {
            // Inverse of decryptLong: the long becomes bytes first, then goes through the same AES
            // path.
            return encrypt(LangUtils.longToBytes(toEncrypt));
        } catch (GeneralSecurityException e) {
            throw new LicenceException(e);
        } catch (IOException e) {
            throw new LicenceException(e);
        }
    }

    @Override
    public long decryptLong(byte[] bytePref) throws LicenceException {
        return LangUtils.bytesToLong(decryptBytes(bytePref));
    }
}
