/*
 * Keeps string secrets in a PKCS#12 file, each under an alias, with one password for both the file
 * and its entries. The constructor settles that password and creates an empty store if none exists
 * yet. Every write takes a file lock, loads the whole store from disk, changes one entry and
 * writes the whole store back. Reads load the store fresh and take no lock.
 */
package oracle.rat.tfa.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.UUID;

import javax.crypto.spec.SecretKeySpec;

/**
 * The install's secret store: a PKCS#12 file &lt;dir&gt;/ewallet.p12 whose password is in
 * &lt;dir&gt;/.walletpass; writers lock &lt;dir&gt;/ewallet.p12.lck. The wallet is made on first use,
 * with the given password or else a generated one.
 */
public class TFAWallet {
  private final File walletFile;
  private final File lockFile;
  private final char[] password;

  public TFAWallet(String walletDir) throws Exception {
    this(walletDir, null);
  }

  public TFAWallet(String walletDir, String walletPassword) throws Exception {
    File dir = new File(walletDir);
    walletFile = new File(dir, "ewallet.p12");
    lockFile = new File(dir, "ewallet.p12.lck");
    File passFile = new File(dir, ".walletpass");
    dir.mkdirs();
    // A password passed in replaces the one in .walletpass. With none passed, the stored one is
    // reused. Only when neither exists is a random UUID generated and stored.
    if (walletPassword == null && passFile.exists()) {
      walletPassword = new String(Files.readAllBytes(passFile.toPath()), StandardCharsets.UTF_8).trim();
    } else {
      if (walletPassword == null) {
        walletPassword = UUID.randomUUID().toString();
      }
      Files.write(passFile.toPath(), walletPassword.getBytes(StandardCharsets.UTF_8));
      // The first call clears read permission for everyone and the second grants it to the owner
      // alone.
      passFile.setReadable(false, false);
      passFile.setReadable(true, true);
    }
    password = walletPassword.toCharArray();
    lockFile.createNewFile();
    // The empty store is saved with this password, so later loads succeed only while .walletpass
    // still holds it.
    if (!walletFile.exists()) {
      KeyStore store = KeyStore.getInstance("PKCS12");
      store.load(null, null);
      save(store);
    }
  }

  public boolean isWalletExists() {
    return walletFile.exists();
  }

  public boolean addProperty(String key, String value) throws Exception {
    // The exclusive lock is held across load, change and save, so another process's
    // load-modify-save cannot interleave with this one.
    try (RandomAccessFile lock = new RandomAccessFile(lockFile, "rw"); FileLock l = lock.getChannel().lock()) {
      KeyStore store = load();
      // The value's UTF-8 bytes travel as an AES-labelled secret key. An existing alias is
      // overwritten.
      SecretKeySpec secret = new SecretKeySpec(value.getBytes(StandardCharsets.UTF_8), "AES");
      store.setEntry(key, new KeyStore.SecretKeyEntry(secret), new KeyStore.PasswordProtection(password));
      save(store);
    }
    return true;
  }

  public String getProperty(String key) throws Exception {
    KeyStore.Entry entry = load().getEntry(key, new KeyStore.PasswordProtection(password));
    // A missing alias gives null here. The cast below expects every entry to be a secret key.
    if (entry == null) {
      return null;
    }
    return new String(((KeyStore.SecretKeyEntry) entry).getSecretKey().getEncoded(), StandardCharsets.UTF_8);
  }

  public void removeProperty(String key) throws Exception {
    try (RandomAccessFile lock = new RandomAccessFile(lockFile, "rw"); FileLock l = lock.getChannel().lock()) {
      KeyStore store = load();
      store.deleteEntry(key);
      save(store);
    }
  }

  private KeyStore load() throws Exception {
    return KeyStore.getInstance(walletFile, password);
  }

  private void save(KeyStore store) throws Exception {
    try (FileOutputStream out = new FileOutputStream(walletFile)) {
      store.store(out, password);
    }
  }
}
