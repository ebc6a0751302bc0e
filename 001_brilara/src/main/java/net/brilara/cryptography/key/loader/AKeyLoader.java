/*
 * Gives key loaders one entry point that returns the lookup's key or a placeholder, and reports
 * each outcome as a numbered info event. Subclasses supply the lookup and a placeholder key for a
 * given validity. loadKey wraps the lookup and turns a thrown exception or a null result into the
 * ERROR placeholder. It then announces the key through the shared InfoDataManager.
 */
package net.brilara.cryptography.key.loader;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.info.InfoData;
import net.brilara.cryptography.info.InfoDataManager;
import net.brilara.cryptography.key.ICryptographyKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AKeyLoader<T extends ICryptographyKey<?>, U> {
  private final Logger log = LoggerFactory.getLogger(getClass());

  public static final int INFO_LOADED_KEY = 100;
  public static final int INFO_NULL_KEY = 101;
  public static final int INFO_ERROR = 102;

  private final InfoDataManager manager = new InfoDataManager();

  /**
   * Loads the key for the given ID, such as an e-mail address; never returns null.
   */
  public T loadKey(final U id) {
    T key = null;

    try {
      key = loadInternalKey(id);
    } catch (final Exception e) {
      log.error("Could not load key. Error message: " + e.getMessage(), e);
      getInfoDataManager().send(new InfoData(INFO_ERROR, e));
    }

    // Reached both when the lookup threw and when it returned null, so a thrown exception yields
    // INFO_ERROR, then INFO_NULL_KEY, before INFO_LOADED_KEY.
    if (key == null) {
      key = getValidityKey(EKeyValidity.ERROR);
      getInfoDataManager().send(new InfoData(INFO_NULL_KEY));
    }

    getInfoDataManager().send(new InfoData(INFO_LOADED_KEY, key));
    return key;
  }

  protected abstract T loadInternalKey(U id) throws Exception;

  protected abstract T getValidityKey(EKeyValidity validity);

  public abstract EKeySource getKeySource();

  public abstract ECryptographyType getCryptography();

  protected Logger getLog() {
    return log;
  }

  public InfoDataManager getInfoDataManager() {
    return manager;
  }
}
