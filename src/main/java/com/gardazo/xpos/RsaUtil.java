/*
 * Provides RSA key generation, encryption, decryption and SHA1-with-RSA signing, with every key
 * and every binary result passed around as Base64 text through Base64Util. Public keys are read as
 * X.509 and private keys as PKCS#8 encodings, the forms Key.getEncoded returns for the generated
 * keys, so strings from generateKeyPairs feed straight back into the other methods. Encryption
 * URL-encodes the text and encrypts it in 100-byte pieces; decryption cuts the ciphertext into
 * modulus-sized blocks and URL-decodes the joined plaintext.
 */
package com.gardazo.xpos;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class RsaUtil {
    public static final String SIGN_ALGORITHM = "SHA1WithRSA";

    /**
     * Returns a raw Map holding two Base64 strings under the keys "publicKey" and "privateKey" for
     * a freshly generated 2048-bit pair.
     */
    public static Map generateKeyPairs() throws NoSuchAlgorithmException {
        KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance("RSA");
        keyPairGen.initialize(2048);
        KeyPair keyPair = keyPairGen.generateKeyPair();
        RSAPublicKey publicKey = (RSAPublicKey) keyPair.getPublic();
        RSAPrivateKey privateKey = (RSAPrivateKey) keyPair.getPrivate();
        String publicKeyString = RsaUtil.encodeKey(publicKey);
        String privateKeyString = RsaUtil.encodeKey(privateKey);
        Map<String, String> map = new HashMap<String, String>();
        map.put("publicKey", publicKeyString);
        map.put("privateKey", privateKeyString);
        return map;
    }

    public static String encodeKey(Key key) {
        return Base64Util.encode(key.getEncoded());
    }

    /**
     * Expects Base64 of a PKCS#8 encoding, as encodeKey produces for a private key; malformed key
     * bytes surface as InvalidKeySpecException.
     */
    public static PrivateKey getPrivateKey(String base64) throws NoSuchAlgorithmException, InvalidKeySpecException {
        byte[] bytes = Base64Util.decode(base64);
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(bytes);
        KeyFactory factory = KeyFactory.getInstance("RSA");
        return factory.generatePrivate(keySpec);
    }

    public static PublicKey parsePublicKey(String base64) throws NoSuchAlgorithmException, InvalidKeySpecException {
        byte[] bytes = Base64Util.decode(base64);
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(bytes);
        KeyFactory factory = KeyFactory.getInstance("RSA");
        return factory.generatePublic(keySpec);
    }

    public static String encryptRsa(String text, String publicKeyString) throws IOException, InvalidKeyException,
            NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        PublicKey publicKey = parsePublicKey(publicKeyString);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        // URL encoding makes the cleartext pure ASCII, so the default-charset getBytes below
        // yields the same bytes on any platform, and decryptRsa can undo it after reading the
        // bytes as UTF-8.
        String cleartext = URLEncoder.encode(text, "utf-8");
        InputStream in = new ByteArrayInputStream(cleartext.getBytes());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each 100-byte piece is encrypted by its own doFinal call and yields one block of the
        // modulus length, 256 bytes for a 2048-bit key; PKCS#1 padding needs the piece to be at
        // least 11 bytes shorter than the modulus, which 100 satisfies for such keys. A 250-byte
        // cleartext becomes pieces of 100, 100 and 50, giving 768 bytes of ciphertext before
        // Base64.
        int blockSize = 100;
        byte[] block = new byte[blockSize];
        int readCount = 0;
        while ((readCount = in.read(block)) != -1) {
            byte[] encrypt = null;
            // Only the final piece can be short, because ByteArrayInputStream.read fills the
            // buffer while data remains; it is copied so padding covers just the bytes read.
            if (block.length != readCount) {
                byte[] cache = new byte[readCount];
                for (int i = 0; i < readCount; i++) {
                    cache[i] = block[i];
                }
                encrypt = cipher.doFinal(cache);
            } else {
                encrypt = cipher.doFinal(block);
            }
            out.write(encrypt);
        }
        byte[] binary = out.toByteArray();
        return Base64Util.encode(binary);
    }

    public static String decryptRsa(String textCry, String privateKeyString) throws IOException, InvalidKeyException,
            NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        PrivateKey privateKey = getPrivateKey(privateKeyString);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        InputStream in = new ByteArrayInputStream(Base64Util.decode(textCry));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Block size is the modulus length in bytes, rounding bits up: 2048 bits gives (2048 + 7)
        // / 8 = 256. It must match the block length encryptRsa produced, so the private key must
        // pair with the public key used to encrypt, or doFinal throws BadPaddingException.
        int blockSize = (((RSAPrivateKey) privateKey).getModulus().bitLength() + 7) / 8;
        byte[] block = new byte[blockSize];
        int readCount = 0;
        while ((readCount = in.read(block)) != -1) {
            byte[] decode = null;
            if (block.length != readCount) {
                byte[] cache = new byte[readCount];
                for (int i = 0; i < readCount; i++) {
                    cache[i] = block[i];
                }
                decode = cipher.doFinal(cache);
            } else {
                decode = cipher.doFinal(block);
            }
            out.write(decode);
        }
        // Decoding waits until all pieces are joined, because a percent escape may straddle two
        // 100-byte pieces.
        String text = new String(out.toByteArray(), "utf-8");
        text = URLDecoder.decode(text, "utf-8");
        return text;
    }

    /**
     * Any failure, such as bad Base64, a non-PKCS#8 key or an unsupported charset, is printed and
     * turned into a null return instead of being thrown, so callers must check for null.
     */
    public static String sign(String content, String privateKeyString) {
        String charset = "utf-8";
        try {
            PKCS8EncodedKeySpec priPKCS8 = new PKCS8EncodedKeySpec(Base64Util.decode(privateKeyString));
            KeyFactory keyf = KeyFactory.getInstance("RSA");
            PrivateKey priKey = keyf.generatePrivate(priPKCS8);

            Signature signature = Signature.getInstance(SIGN_ALGORITHM);

            signature.initSign(priKey);
            // The content is signed as UTF-8 bytes; verifySignature hashes the same encoding,
            // which both sides must keep in step.
            signature.update(content.getBytes(charset));

            byte[] signed = signature.sign();

            return Base64Util.encode(signed);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns false both when the signature does not match and when any step fails, such as
     * undecodable Base64 or an invalid key, so false alone does not tell the two apart.
     */
    public static boolean verifySignature(String content, String sign, String publicKeyString) {
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            byte[] encodedKey = Base64Util.decode(publicKeyString);
            PublicKey pubKey = keyFactory.generatePublic(new X509EncodedKeySpec(encodedKey));
            Signature signature = Signature.getInstance(SIGN_ALGORITHM);
            signature.initVerify(pubKey);
            signature.update(content.getBytes("utf-8"));
            return signature.verify(Base64Util.decode(sign));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void main(String[] args) {
    }
}
