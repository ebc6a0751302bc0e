package net.brilara.snotify.confluence.gui;

import com.atlassian.core.AtlassianCoreException;
import com.atlassian.core.user.preferences.UserPreferences;

import java.nio.charset.Charset;
import java.security.Provider;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class Mailer {

    private static final String PREFIX_PROP = "net.brilara.snotify.";

    // EMAIL settings
    public static final String EMAIL_CERT_PROP = PREFIX_PROP + "email.smime.cert";
    /**
     * Global Bandana key holding the radio choice submitted from the global settings page.
     */
    public static final String EMAIL_ENCRYPTION_FAILURE_PROP = PREFIX_PROP + "email.encryptionFailure";

    // CERTIFICATE settings
    public static final String KEYSTORE_LOCATION_PROP = PREFIX_PROP + "certificate.keystoreLocation";
    public static final String KEYSTORE_PASSWORD_PROP = PREFIX_PROP + "certificate.keystorePassword";
    public static final String CERTIFICATE_LOCATION_PRIORITY_PROP = PREFIX_PROP + "certificate.locationPriority";

    // Mailer settings
    public static final String FREEZE_SNOTIFY_PROP = PREFIX_PROP + "mailer.freeze";
    /**
     * Written by LicenseListener on plugin enable and disable; separate from the freeze flag.
     */
    public static final String DISABLE_SNOTIFY_PROP = PREFIX_PROP + "mailer.disable";

    public static final String BOUNCY_CASTLE_KEYSTORE_TYPE = "BKS";
    public static final String X509_FACTORY_KEY = "X.509";
    public static final String UTF8 = "UTF-8";
    public static final Charset UTF8_CHARSET = Charset.forName(UTF8);

    // properties to read user preference larger strings
    private static final String SETTINGS_STRING_EXISTS = ".exists";
    private static final String SETTINGS_STRING_PAGES = ".pages";
    /**
     * Long strings are split over several preference entries: key.exists flag, key.pages count,
     * and key.page.0 to key.page.N-1 chunks of at most 255 characters.
     */
    private static final String SETTINGS_STRING_PAGE = ".page.";





    /**
     * Returns a security provider
     *
     * @return Bouncy Castle security provider
     */
    public static final Provider getProvider() {
        // Reuses an already registered "BC" provider and registers a new one only when absent, so
        // repeated calls add it at most once per JVM.
        Provider provider = Security.getProvider("BC");

        if (provider == null) {
            provider = new BouncyCastleProvider();
            Security.addProvider(provider);
        }

        return provider;
    }



    /**
     * Load a string from the user preferences
     *
     * @param prefs Preferences to load from
     * @param key   key to load
     * @return stored string
     */
    public static final String loadString(UserPreferences prefs, String key) {

        if (prefs == null || key == null) {
            return null;
        }

        // Without the exists flag the key reads as absent, even if stale page entries remain.
        if (!prefs.getBoolean(key + SETTINGS_STRING_EXISTS)) {
            return null;
        }

        // The page count comes from storeString; a zero count yields an empty string, not null.
        int pages = (int) prefs.getLong(key + SETTINGS_STRING_PAGES);
        StringBuilder builder = new StringBuilder(255 * pages);

        for (int i = 0; i < pages; i++) {
            String page = prefs.getString(key + SETTINGS_STRING_PAGE + i);
            builder.append(page);
        }

        return builder.toString();
    }

    /**
     * Stores a dynamic string into the user preferences
     *
     * @param prefs Preferences to store it into
     * @param key   key to store it
     * @param value the value to store
     * @throws AtlassianCoreException if the preferences cannot be updated
     */
    public static final void storeString(UserPreferences prefs, String key, String value) throws AtlassianCoreException {

        if (prefs == null || key == null) {
            return;
        }

        // Old pages are removed first so a shorter new value leaves no trailing chunks; a null
        // value therefore simply deletes the string.
        removeString(prefs, key);

        if (value != null) {

            // Ceiling division by 255: 600 characters give 2 + 1 = 3 pages (255, 255, 90); 510
            // give exactly 2; an empty string gives 0.
            int pages = value.length() / 255 + (value.length() % 255 == 0 ? 0 : 1);

            if (pages > 0) {

                for (int i = 0; i < pages - 1; i++) {
                    prefs.setString(key + SETTINGS_STRING_PAGE + i, value.substring(i * 255, (i + 1) * 255));
                }

                // The last page takes the remainder to the end, which may be shorter than 255.
                prefs.setString(key + SETTINGS_STRING_PAGE + (pages - 1), value.substring((pages - 1) * 255));
            }

            // An empty string still stores pages=0 and exists=true, so it loads back as "" rather
            // than null.
            prefs.setLong(key + SETTINGS_STRING_PAGES, pages);
            prefs.setBoolean(key + SETTINGS_STRING_EXISTS, true);
        }
    }

    /**
     * Removes a dynamic string from the user preferences
     *
     * @param prefs Preferences to be removed
     * @param key   key to remove
     * @throws AtlassianCoreException if the preferences cannot be updated
     */
    private static final void removeString(UserPreferences prefs, String key) throws AtlassianCoreException {

        if (!prefs.getBoolean(key + SETTINGS_STRING_EXISTS)) {
            return;
        }

        int pages = (int) prefs.getLong(key + SETTINGS_STRING_PAGES);

        // The page count is read before the count entry is removed, because it is needed for the
        // loop below.
        prefs.remove(key + SETTINGS_STRING_EXISTS);
        prefs.remove(key + SETTINGS_STRING_PAGES);

        for (int i = 0; i < pages; i++) {
            prefs.remove(key + SETTINGS_STRING_PAGE + i);
        }

    }
}
