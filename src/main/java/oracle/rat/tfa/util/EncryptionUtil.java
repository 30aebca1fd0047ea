/*
 * Encrypts text with the public half of the install's RSA key and decrypts it with the private key
 * from a given PEM file. Both paths read the key, derive the block size from its modulus and feed
 * the data through run, one RSA/ECB/PKCS1Padding block at a time. Text from encrypt decrypts only
 * with the install key file.
 */
package oracle.rat.tfa.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * RSA with the install's key files: a key file is a PEM PKCS#8 private key (internalDir/.root/mykey.rsa
 * for the install, .root/&lt;user&gt;_mykey.rsa for a user). Cipher text is Base64 of one or more
 * PKCS#1 blocks, so a text longer than one block is split over several.
 */
public class EncryptionUtil {

  public static String encrypt(String plainText) throws Exception {
    RSAPrivateCrtKey privateKey = readPrivateKey(Properties.internalDir + File.separator + ".root" + File.separator + "mykey.rsa");
    // The public key is rebuilt from the private key's modulus and public exponent, so the single
    // private key file is all that is needed.
    Key publicKey = KeyFactory.getInstance("RSA").generatePublic(
        new RSAPublicKeySpec(privateKey.getModulus(), privateKey.getPublicExponent()));
    // PKCS#1 v1.5 padding takes 11 bytes of each block. With a 2048-bit key, plain text is cut
    // into 245-byte chunks, and each chunk gives a 256-byte cipher block.
    return Base64.getEncoder().encodeToString(
        run(Cipher.ENCRYPT_MODE, publicKey, plainText.getBytes(StandardCharsets.UTF_8), blockSize(privateKey.getModulus()) - 11));
  }

  public static String decrypt(String cipherText, String keyFile) throws Exception {
    RSAPrivateCrtKey privateKey = readPrivateKey(keyFile);
    // Cipher text is cut at the full block size. For example, 512 decoded bytes under a 2048-bit
    // key form two 256-byte blocks.
    return new String(run(Cipher.DECRYPT_MODE, privateKey, Base64.getDecoder().decode(cipherText.trim()),
        blockSize(privateKey.getModulus())), StandardCharsets.UTF_8);
  }

  private static byte[] run(int mode, Key key, byte[] in, int block) throws Exception {
    Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    cipher.init(mode, key);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int i = 0; i < in.length; i += block) {
      // Math.min keeps the last, shorter chunk inside the input. For example, 300 bytes taken 245
      // at a time give chunks of 245 and 55.
      out.write(cipher.doFinal(in, i, Math.min(block, in.length - i)));
    }
    return out.toByteArray();
  }

  private static int blockSize(BigInteger modulus) {
    // Rounds the modulus bit length up to whole bytes, so 2048 bits and 2047 bits both give 256.
    return (modulus.bitLength() + 7) / 8;
  }

  private static RSAPrivateCrtKey readPrivateKey(String keyFile) throws Exception {
    String pem = new String(Files.readAllBytes(new File(keyFile).toPath()), StandardCharsets.US_ASCII);
    // Removes the BEGIN and END armor lines and all whitespace, which leaves only the Base64 body
    // of the PKCS#8 key.
    String body = pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
    return (RSAPrivateCrtKey) KeyFactory.getInstance("RSA").generatePrivate(
        new PKCS8EncodedKeySpec(Base64.getDecoder().decode(body)));
  }
}
