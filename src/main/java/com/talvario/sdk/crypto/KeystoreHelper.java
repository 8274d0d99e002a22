/*
 * Encrypts and decrypts bytes and strings with keys held in the Android KeyStore. It uses AES-GCM
 * on API 23 and later, and RSA with PKCS#1 padding below that. One shared instance opens the
 * keystore lazily and, the first time getKeyStore succeeds, creates whichever key the device
 * lacks; every cipher call then reads its key through getKeyStore. AES output carries its random
 * IV in front of the ciphertext. When decryption cannot use that layout it falls back to AES with
 * a fixed IV, and then, if the RSA flag is present in preferences, to plain RSA.
 */
package com.talvario.sdk.crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.talvario.sdk.CLog;
import com.talvario.sdk.util.Sp;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Calendar;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.security.auth.x500.X500Principal;

public class KeystoreHelper {

    private final Context context;
    private KeyStore keyStore = null;
    /**
     * Created on the first getInstance call; the Context from that call is kept and later used to
     * build the RSA key spec.
     */
    private static KeystoreHelper instance = null;
    private SharedPreferences prefs = null;
    /**
     * Supplies a new 12-byte IV for each AES encryption.
     */
    private final SecureRandom random = new SecureRandom();

    private static final String KEY_ALIAS_RSA = "CMT_USER_RSA_KEY_ALIAS";
    private static final String KEY_ALIAS_SECRET = "CMT_USER_SECRET_KEY_ALIAS";
    private static final String PREF_USED_RSA_ENCRYPTION = "USED_RSA_ENCRYPTION";

    /**
     * Initialize the helper
     */
    private KeystoreHelper(Context context) {
        this.context = context;
        this.prefs = Sp.get(context);
        // Set only while running below API 23; decryptWithOldIv and getKeyStore check only whether
        // this key exists, not its value.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.M) {
            // this device ran pre Android 6.0 and used RSA encryption, flag this in preferences to switch to the
            // right encryption decryption mechanism
            Sp.putSharedPreference(PREF_USED_RSA_ENCRYPTION, true, "KeystoreHelper");
        }

        // Keystore setup errors are logged and not rethrown, so construction still succeeds.
        // keyStore then stays null, and the next cipher call retries getKeyStore and gets the
        // exception.
        try {
            getKeyStore();
        } catch (Exception e) {
            CLog.e("KeystoreHelper","Problem initializing keystore",e);
        }
    }

    /**
     * Synchronized so concurrent first calls share one instance; the context passed on later calls
     * is ignored.
     */
    public synchronized static KeystoreHelper getInstance(Context context) {
        if (instance == null) {
            instance = new KeystoreHelper(context);
        }
        return instance;
    }

    /**
     * Returns a string encryption of the input.
     */
    public synchronized String encryptString(String originalString) throws NoSuchPaddingException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            CertificateException, NoSuchProviderException, KeyStoreException, IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, UnrecoverableEntryException {

        // On API 23 and later, a 5-byte UTF-8 input gives 1 length byte, a 12-byte IV and 5 + 16
        // ciphertext and tag bytes, 34 bytes in all, which Base64 encodes to 48 characters.
        String encryptedString = Base64.encodeToString(encrypt(originalString.getBytes("UTF-8")), Base64.NO_WRAP);
        CLog.d("KeystoreHelper","encrypted " + encryptedString);
        return encryptedString;
    }

    /**
     * Returns decrypted string.
     */
    public synchronized String decryptString(String encryptedString) throws NoSuchPaddingException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            CertificateException, NoSuchProviderException, KeyStoreException, IOException,
            UnrecoverableEntryException, InvalidAlgorithmParameterException, InvalidKeyException, UnrecoverableKeyException {

        // Reverses encryptString: Base64 decode, decrypt, then read the bytes as UTF-8.
        return new String(decrypt(Base64.decode(encryptedString,Base64.NO_WRAP)),"UTF-8");
    }

    /**
     * Encrypts byte[] and returns a byte[]
     */
    public synchronized byte[] encrypt(byte[] secret) throws NoSuchPaddingException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            CertificateException, NoSuchProviderException, KeyStoreException, IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, UnrecoverableEntryException {

        // decrypt makes the same API-level test, so on one device both pick the same algorithm.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            CLog.d("KeystoreHelper","Encrypting with KeyStore AES algorithm");
            return encryptWithAesGcm(secret);
        } else {
            CLog.d("KeystoreHelper","Encrypting with RSA");
            return encryptWithRsa(secret);
        }
    }


    /**
     * Encrypts byte[] with RSA and returns a byte[]
     */
    private synchronized byte[] encryptWithRsa(byte[] secret) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, NoSuchPaddingException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException, CertificateException, NoSuchProviderException, IOException, InvalidAlgorithmParameterException {
        // PKCS#1 v1.5 padding limits the input to the key length in bytes minus 11; longer input
        // makes doFinal throw.
        Cipher inputCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");

        inputCipher.init(Cipher.ENCRYPT_MODE, getRsaPublicKey());

        byte[] encryption = inputCipher.doFinal(secret);

        return encryption;
    }

    /**
     * Encrypts byte[] using KeyStore secret key with a random IV; the output is the IV length, the IV and the ciphertext
     */
    private synchronized byte[] encryptWithAesGcm(byte[] secret) throws NoSuchPaddingException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, CertificateException, NoSuchProviderException,
            KeyStoreException, IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            UnrecoverableKeyException {

            // With a 128-bit tag, GCM appends 16 bytes, so the output is the input length plus 29
            // bytes: 1 length byte, 12 IV bytes and the tag.
            byte[] iv = new byte[12];
            random.nextBytes(iv);
            Cipher inputCipher = Cipher.getInstance("AES/GCM/NoPadding");

            inputCipher.init(Cipher.ENCRYPT_MODE, getSecretKey(), new GCMParameterSpec(128,iv));

            byte[] encryption = inputCipher.doFinal(secret);
            ByteBuffer bb = ByteBuffer.allocate(1+iv.length+encryption.length);
            bb.put((byte)iv.length);
            bb.put(iv);
            bb.put(encryption);
            return bb.array();
    }

    private synchronized byte[] decryptWithAesGcm(byte[] encrypted) throws NoSuchPaddingException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, CertificateException, NoSuchProviderException, KeyStoreException,
            IOException, UnrecoverableEntryException, InvalidAlgorithmParameterException, InvalidKeyException,
            UnrecoverableKeyException{

        try {
            // The first byte is read as a signed IV length, and everything after the IV is
            // ciphertext; for example, a 34-byte input starting with 12 gives a 12-byte IV and 21
            // bytes to decrypt.
            ByteBuffer bb = ByteBuffer.wrap(Arrays.copyOf(encrypted, encrypted.length));
            // A first byte of 0x80 or more reads as negative and throws
            // NegativeArraySizeException, while empty or too-short input throws
            // BufferUnderflowException; both are caught below.
            int lenIv = bb.get();
            byte[] iv = new byte[lenIv];
            bb.get(iv);
            byte[] buf = new byte[bb.remaining()];
            bb.get(buf);
            Cipher output = Cipher.getInstance("AES/GCM/NoPadding");
            output.init(Cipher.DECRYPT_MODE, getSecretKey(),new GCMParameterSpec(128,iv));

            return output.doFinal(buf);
        }  catch (BadPaddingException e) {
            return decryptWithOldIv(encrypted);
        } catch (BufferUnderflowException e) {
            return decryptWithOldIv(encrypted);
        } catch (NegativeArraySizeException e) {
            // try the old way if we failed to read the encrypted array
            return decryptWithOldIv(encrypted);
        } catch (InvalidAlgorithmParameterException e2) {
            return decryptWithOldIv(encrypted);
        } catch (InvalidKeyException e2) {
            return decryptWithOldIv(encrypted);
        }
    }

    /**
     * Decrypts encryption as byte[]
     */
    public synchronized byte[] decrypt(byte[] encrypted) throws NoSuchPaddingException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            CertificateException, NoSuchProviderException, KeyStoreException, IOException,
            UnrecoverableEntryException, InvalidAlgorithmParameterException, InvalidKeyException, UnrecoverableKeyException {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            CLog.d("KeystoreHelper","Decrypting with AES");
            return decryptWithAesGcm(encrypted);
        } else {
            CLog.d("KeystoreHelper","Decrypting with RSA");
            return decryptWithRsa(encrypted);
        }
    }

    private synchronized byte[] decryptWithRsa(byte[] encrypted) throws NoSuchAlgorithmException, NoSuchPaddingException, KeyStoreException, UnrecoverableEntryException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException, CertificateException, NoSuchProviderException, InvalidAlgorithmParameterException, IOException {
        Cipher output = Cipher.getInstance("RSA/ECB/PKCS1Padding");

        // The cast expects the alias to hold a key pair of the kind generateRsaKey creates.
        KeyStore.PrivateKeyEntry prvKey = (KeyStore.PrivateKeyEntry) getKeyStore().getEntry(
                KEY_ALIAS_RSA, null);

        output.init(Cipher.DECRYPT_MODE, prvKey.getPrivateKey());

        return output.doFinal(encrypted);
    }

    private synchronized byte[] decryptWithOldIv(byte[] encrypted) throws NoSuchPaddingException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, CertificateException, NoSuchProviderException, KeyStoreException,
            IOException, UnrecoverableEntryException, InvalidAlgorithmParameterException, InvalidKeyException, UnrecoverableKeyException {

        CLog.di("KeystoreHelper", "decryptWithOldIV", "Decryption failed with variable IV; attempting to decrypt using old fixed IV");

        try {
            // The IV is the UTF-8 bytes of this literal, and the whole input, with no length byte,
            // is treated as ciphertext.
            byte[] iv = "Jgq8kEFp9ekQ".getBytes("UTF-8");
            Cipher output = Cipher.getInstance("AES/GCM/NoPadding");
            output.init(Cipher.DECRYPT_MODE, getSecretKey(), new GCMParameterSpec(128,iv));

            return output.doFinal(Arrays.copyOf(encrypted, encrypted.length));
        } catch (BadPaddingException | BufferUnderflowException | NegativeArraySizeException e0 ) {
            // A third attempt runs only when prefs holds PREF_USED_RSA_ENCRYPTION; otherwise this
            // AES failure reaches the caller. Exception types not listed here, such as
            // InvalidKeyException, pass straight up.
            if (prefs.contains(PREF_USED_RSA_ENCRYPTION)) {
                return decryptWithRsaPreSdk23(encrypted);
            }
            else {
                throw e0;
            }
        }
    }

    /*
     * Attempts to decrypt using the plain "RSA" cipher that was used before SDK 23.
     */
    private synchronized byte[] decryptWithRsaPreSdk23(byte[] encrypted) throws NoSuchAlgorithmException, NoSuchPaddingException, KeyStoreException, UnrecoverableEntryException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException, CertificateException, IOException, NoSuchProviderException, InvalidAlgorithmParameterException {

        CLog.di("KeystoreHelper", "decryptWithRSAForSDKAfter23", "Decryption failed with variable and fixed IV AES. Attempting with RSA decryption algorithm from pre-SDK 23");
        // Plain "RSA" leaves mode and padding to the provider's defaults, unlike the explicit
        // PKCS1Padding in decryptWithRsa.
        Cipher output = Cipher.getInstance("RSA");

        KeyStore.PrivateKeyEntry prvKey = (KeyStore.PrivateKeyEntry) getKeyStore().getEntry(
                KEY_ALIAS_RSA, null);

        output.init(Cipher.DECRYPT_MODE, prvKey.getPrivateKey());
        return output.doFinal(encrypted);
    }

    /**
     * Provides instance of KeyStore already opened
     */
    private synchronized KeyStore getKeyStore() throws CertificateException, NoSuchAlgorithmException, IOException, KeyStoreException, NoSuchProviderException, InvalidAlgorithmParameterException {

        // keyStore is set only after the key checks finish, so they run again on each call until
        // one succeeds, and then never again for this instance.
        if (keyStore == null) {
            CLog.v("KeystoreHelper", "getKeystore: getInstance");

            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            // At most one branch runs. On API 23 and later with no AES key, only the AES key is
            // made, even when the RSA flag is set and the RSA key is missing. The third branch
            // covers API 23 and later with the AES key present, the RSA flag set and no RSA key.
            if (!ks.containsAlias(KEY_ALIAS_SECRET) &&
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                generateAesKey();
            } else if (!ks.containsAlias(KEY_ALIAS_RSA) &&
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                generateRsaKey();
            } else if(!ks.containsAlias(KEY_ALIAS_RSA) &&
                    prefs.contains(PREF_USED_RSA_ENCRYPTION)) {

                // key exist but app is still using RSA encryption/decryption mechanism
                generateRsaKey();
            }
            keyStore = ks;
        } else {
            CLog.v("KeystoreHelper", "getKeystore: exists");
        }
        return keyStore;

    }

    private synchronized void generateAesKey() throws NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException {

        KeyGenerator kgen = null;
        kgen = KeyGenerator.getInstance("AES", "AndroidKeyStore");

        // Not requiring randomized encryption lets encryptWithAesGcm and decryptWithOldIv pass
        // their own IVs to Cipher.init; Android Keystore otherwise refuses a caller-supplied IV
        // when encrypting.
        KeyGenParameterSpec kspec =  new KeyGenParameterSpec.Builder(
            KEY_ALIAS_SECRET,
            KeyProperties.PURPOSE_ENCRYPT| KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(false)
            .build();

        kgen.init(kspec);

        kgen.generateKey();

        CLog.i("KeystoreHelper", "getKeystore: added AES alias");
    }

    /**
     * Not synchronized itself, but it is called from the synchronized cipher methods.
     * KeyStore.getKey returns null when the alias is absent.
     */
    Key getSecretKey() throws CertificateException, NoSuchAlgorithmException, KeyStoreException, NoSuchProviderException, IOException, UnrecoverableKeyException, InvalidAlgorithmParameterException {
        Key key = getKeyStore().getKey(KEY_ALIAS_SECRET, null);
        CLog.v("KeystoreHelper", "getSecretKey " + key);
        return key;
    }

    private synchronized void generateRsaKey() throws NoSuchProviderException, NoSuchAlgorithmException, InvalidAlgorithmParameterException {

        KeyPairGenerator keyGen = null;
        KeyPairGeneratorSpec spec = null;

        CLog.i("KeystoreHelper", "setting up rsa alias");

        // The self-signed certificate runs from now for 100 years, with subject CN plus the alias
        // and serial number 10.
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        end.add(Calendar.YEAR, 100);

        spec = new KeyPairGeneratorSpec.Builder(context)
                .setAlias(KEY_ALIAS_RSA)
                .setSubject(new X500Principal("CN=" + KEY_ALIAS_RSA))
                .setSerialNumber(BigInteger.TEN)
                .setStartDate(start.getTime())
                .setEndDate(end.getTime())
                .build();
        keyGen = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
        keyGen.initialize(spec);
        keyGen.generateKeyPair();
        CLog.i("KeystoreHelper", "getKeystore: added RSA alias");
    }

    Key getRsaPublicKey() throws NoSuchAlgorithmException, KeyStoreException,
            UnrecoverableEntryException, CertificateException, IOException,
            NoSuchProviderException, InvalidAlgorithmParameterException {

        // PrivateKeyEntry has no public-key accessor, so the key is read from the certificate
        // stored with the pair.
        KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) getKeyStore().getEntry(
                KEY_ALIAS_RSA, null);
        PublicKey publicKey =  privateKeyEntry.getCertificate().getPublicKey();
        CLog.v("KeystoreHelper", "got RSA key");

        return publicKey;
    }
}
