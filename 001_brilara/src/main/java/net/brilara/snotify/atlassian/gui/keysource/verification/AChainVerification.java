package net.brilara.snotify.atlassian.gui.keysource.verification;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import net.brilara.cryptography.info.InfoData;
import net.brilara.cryptography.key.ICryptographyKey;
import net.brilara.cryptography.key.loader.AKeyLoader;
import net.brilara.snotify.atlassian.common.ISnotifyI18n;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the key source checks. The checks run as a chain: each step adds one status, and a
 * later step runs only when the one before succeeded. The texts come from the keys
 * {@code keysource-verification.<step>.title} and {@code .message}.
 */
public abstract class AChainVerification implements IKeySourceVerification {

    private static final String PREFIX = "keysource-verification.";

    private final Logger log = LoggerFactory.getLogger(getClass());
    private final ISnotifyI18n i18n;
    private List<VerificationStatus> statusList;

    protected AChainVerification(final ISnotifyI18n i18n) {
        this.i18n = i18n;
    }

    @Override
    public List<VerificationStatus> verify() {
        // A fresh list on each call keeps statuses of an earlier verify out of the result.
        statusList = new ArrayList<>();
        run();
        return statusList;
    }

    protected abstract void run();

    /**
     * Adds a status for the step.
     *
     * @return true for a success or an information
     */
    protected boolean add(final EVerificationStatusType type, final String step, final Object... parameters) {
        final VerificationStatus status = new VerificationStatus();
        status.type = type;
        status.title = i18n.getText(PREFIX + step + ".title", parameters);
        status.message = i18n.getText(PREFIX + step + ".message", parameters);
        statusList.add(status);
        // Returning whether the chain may go on lets run() steps be joined with && or an early
        // return.
        return type == EVerificationStatusType.SUCCESS || type == EVerificationStatusType.INFO;
    }

    protected boolean failed(final String step, final Object subject, final Exception e) {
        log.warn("Verification step " + step + " failed for " + subject, e);
        // The status texts receive the subject, the exception's simple class name and its message,
        // in that order. This always returns false.
        return add(EVerificationStatusType.ERROR, step, subject, e.getClass().getSimpleName(), e.getLocalizedMessage());
    }

    /**
     * Reads the file at the location in two steps, "canRead" and "load".
     *
     * @return what the reader made of the file, or null when a step failed
     */
    protected <T> T loadFile(final String location, final FileReader<T> reader) {
        // canRead has already added its own status, so only the load step is left to report.
        if (!canRead(location)) {
            return null;
        }
        try (InputStream in = new FileInputStream(location)) {
            // A reader returning null also gives null here, but with the load success status
            // added.
            final T loaded = reader.read(in);
            add(EVerificationStatusType.SUCCESS, "load.success", location);
            return loaded;
        } catch (final Exception e) {
            failed("load.failure", location, e);
            return null;
        }
    }

    private boolean canRead(final String location) {
        try {
            return new File(location).canRead() ? add(EVerificationStatusType.SUCCESS, "canRead.success", location)
                    : add(EVerificationStatusType.ERROR, "canRead.failure", location);
        } catch (final SecurityException e) {
            return failed("canRead.exception", location, e);
        }
    }

    /**
     * @return false when there is no e-mail address to check, after an information saying so
     */
    protected boolean hasEmail(final String email) {
        // A non-blank address returns true and adds nothing. A blank or null one adds the noEmail
        // information and returns false.
        return StringUtils.isNotBlank(email) || !add(EVerificationStatusType.INFO, "noEmail");
    }

    /**
     * Loads the e-mail's key as the mailer would and reports what the loader found.
     */
    protected void checkKey(final AKeyLoader<? extends ICryptographyKey<?>, String> loader, final String email) {
        if (!hasEmail(email)) {
            return;
        }
        final List<InfoData> infos = new ArrayList<>();
        // The listener is registered before loadKey, so every InfoData the loader emits during the
        // load is collected.
        loader.getInfoDataManager().register(infos::add);
        final ICryptographyKey<?> key = loader.loadKey(email);
        String error = null;
        for (final InfoData info : infos) {
            for (final Object data : info.additionalData) {
                if (data instanceof Throwable) {
                    // When several throwables are present, the message of the last one found is
                    // reported.
                    error = ((Throwable) data).getLocalizedMessage();
                }
            }
        }
        report(key, email, error, infos);
    }

    protected void report(final ICryptographyKey<?> key, final String email, final String error, final List<InfoData> infos) {
        switch (key.getKeyValidity()) {
        case VALID:
            add(EVerificationStatusType.SUCCESS, "key.valid", email);
            break;
        case INVALID:
            add(EVerificationStatusType.WARNING, "key.invalid", email);
            break;
        case NOT_FOUND:
            add(EVerificationStatusType.WARNING, "key.notFound", email);
            break;
        default:
            // Any other validity is an error. Without a collected throwable message, "-" stands in
            // its place.
            add(EVerificationStatusType.ERROR, "key.error", email, StringUtils.defaultString(error, "-"));
        }
    }

    /**
     * Makes the key source's content out of the file.
     */
    @FunctionalInterface
    protected interface FileReader<T> {
        T read(InputStream in) throws Exception;
    }
}
