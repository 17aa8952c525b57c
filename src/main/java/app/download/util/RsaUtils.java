/*
 * Encrypts text with RSA under a fixed embedded public key and returns Base64.
 * encryptWithPublicKey passes null or empty input through unchanged; otherwise doRsa loads the key
 * from Base64 X.509 bytes, or PKCS#8 for a private key. It splits the text's bytes in the platform
 * default charset into 117-byte blocks, encrypts each block with PKCS#1 padding and joins the
 * ciphertext blocks. Any failure is printed and yields null.
 */
package app.download.util;

import android.text.TextUtils;

import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import bytes.ByteArrayUtils;
import codec.Base64Utils;

/**
 * Rsa加密
 */
public class RsaUtils {
    private static String TRANSFORMATION = "RSA/ECB/PKCS1Padding";
    private static String ALGORITHM = "RSA";
    private static String PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDB5JEywnVPwg06wNHMC/HhZAvHLxikdVyzGBzg0LoEC33rWZ2Mjbb+oW6tlCLyphxXJJ40ackNJKj+91aUJjPXFi9fJv7Fac6HP9W2cxboIMq/cu323LeuFHgVoiNElKrbkKzds41CiUQenrpj8gjjXEvaqsLctZwK0dcIUihEAQIDAQAB";

    public static String encryptWithPublicKey(String msg) {
        if (TextUtils.isEmpty(msg)) return msg;
        return RsaUtils.encrypt(msg, PUBLIC_KEY);
    }

    /**
     * Decodes a Base64 PKCS#8 key; a malformed key throws InvalidKeySpecException to the caller.
     */
    public static PrivateKey loadPrivateKey(String privKey) throws NoSuchAlgorithmException,
            InvalidKeySpecException {
        PKCS8EncodedKeySpec priPKCS8;
        byte[] data = Base64Utils.decode(privKey);
        priPKCS8 = new PKCS8EncodedKeySpec(data);
        KeyFactory keyf = KeyFactory.getInstance(ALGORITHM);
        return keyf.generatePrivate(priPKCS8);
    }

    /**
     * Decodes a Base64 X.509 SubjectPublicKeyInfo key into an RSA PublicKey.
     */
    public static PublicKey loadPublicKey(String pubKey) throws NoSuchAlgorithmException,
            InvalidKeySpecException {
        X509EncodedKeySpec keySpec;
        byte[] data = Base64Utils.decode(pubKey);
        keySpec = new X509EncodedKeySpec(data);
        KeyFactory keyf = KeyFactory.getInstance(ALGORITHM);
        return keyf.generatePublic(keySpec);
    }
    public static String encrypt(String content, String publicKey) {
        return doRsa(content, publicKey, false);
    }

    protected static String doRsa( String content, String key, boolean isPrivate) {
        try {
            // The cipher is initialised in ENCRYPT_MODE whichever key type is chosen.
            Key k = isPrivate ? loadPrivateKey(key) : loadPublicKey(key);
            byte[] dataBytes = content.getBytes();
            int offSet = 0;
            byte[] retDatas = new byte[0];
            byte[] cache;
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, k);
            int end;
            // 按117字节分段加密
            for (; offSet < dataBytes.length; offSet = end) {
                end = offSet + 117;
                cache = ByteArrayUtils.slice(dataBytes, offSet, end);
                byte[] raw = cipher.doFinal(cache);
                retDatas = ByteArrayUtils.concat(retDatas, raw);
            }
            return Base64Utils.encode(retDatas);
        }catch (Exception e){
            e.printStackTrace();
        }

        return null;
    }
}
