package net.brilara.cryptography.key.loader;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.ACryptographyKey;
import net.brilara.thirdparty.org.bouncycastle.gpg.keybox.BlobType;
import net.brilara.thirdparty.org.bouncycastle.gpg.keybox.KeyBlob;
import net.brilara.thirdparty.org.bouncycastle.gpg.keybox.KeyBox;

/**
 * Loads the best key for an e-mail address from the blobs of one type in a GnuPG keybox. Keys are
 * ranked by {@link #compare}: by validity first, subclasses break ties.
 *
 * @param <T> the type of the key
 * @param <B> the type of the blob the key is read from
 */
public abstract class AKeyBoxLoader<T extends ACryptographyKey<?>, B extends KeyBlob> extends AKeyLoader<T, String>
    implements Comparator<T> {

  private final KeyBox keyBox;
  private final BlobType blobType;

  protected AKeyBoxLoader(final KeyBox keyBox, final BlobType blobType) {
    this.keyBox = keyBox;
    this.blobType = blobType;
  }

  @Override
  @SuppressWarnings("unchecked")
  protected T loadInternalKey(final String email) throws Exception {
    if (keyBox == null) {
      throw new IllegalArgumentException("Key box must not be null.");
    }
    if (email == null) {
      throw new IllegalArgumentException("Email must not be null.");
    }
    final List<T> keys = new ArrayList<>();
    for (final KeyBlob blob : keyBox.getKeyBlobs()) {
      // Blobs of other types are ignored, so one keybox can serve loaders for different key types.
      if (blob.getType() != blobType) {
        continue;
      }
      // A blob that cannot be read is skipped, so the other blobs are still checked.
      try {
        // The unchecked cast assumes blobs of this type are of class B. A mismatch throws
        // ClassCastException, which is caught below and logged like an unreadable blob.
        final T key = loadKeyFromBlob((B) blob);
        if (isKeyForEmail(key, email)) {
          keys.add(key);
        }
      } catch (final Exception e) {
        getLog().warn("Could not read key from key box. Error message: " + e.getMessage(), e);
      }
    }
    getLog().debug("Found {} key(s) for <{}> in key box.", keys.size(), email);
    // On equal rank Stream.min keeps the earlier blob. An empty list yields the NOT_FOUND
    // placeholder instead of null.
    return keys.stream().min(this).orElseGet(() -> getValidityKey(EKeyValidity.NOT_FOUND));
  }

  protected abstract T loadKeyFromBlob(B blob) throws Exception;

  protected abstract boolean isKeyForEmail(T key, String email);

  /**
   * Orders keys by validity, the better key first.
   */
  @Override
  public int compare(final T o1, final T o2) {
    // Equal validity gives 0 here; subclasses override this to break ties.
    return o1.compareTo(o2);
  }

  @Override
  public EKeySource getKeySource() {
    return EKeySource.KEYSTORE;
  }
}
