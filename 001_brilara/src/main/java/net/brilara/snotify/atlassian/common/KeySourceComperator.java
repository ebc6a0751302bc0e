package net.brilara.snotify.atlassian.common;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import net.brilara.cryptography.enums.EKeySource;

/**
 * Orders key sources as a user's key is looked up: the user's own upload first, then the key
 * store, the LDAP directories and the key server; the other sources follow in declaration order.
 */
public class KeySourceComperator implements Comparator<EKeySource> {

    private static final List<EKeySource> ORDER = Arrays.asList(EKeySource.USER, EKeySource.KEYSTORE,
            EKeySource.STANDARD_LDAP, EKeySource.ATLASSIAN_DIRECTORY, EKeySource.KEYSERVER);

    @Override
    public int compare(final EKeySource o1, final EKeySource o2) {
        return Integer.compare(rank(o1), rank(o2));
    }

    private static int rank(final EKeySource source) {
        final int index = ORDER.indexOf(source);
        // Unlisted sources rank after all listed ones. With five listed, ordinal 2 gets rank 7.
        // Distinct ordinals keep the ranks distinct. A null source throws NullPointerException.
        return index >= 0 ? index : ORDER.size() + source.ordinal();
    }
}
