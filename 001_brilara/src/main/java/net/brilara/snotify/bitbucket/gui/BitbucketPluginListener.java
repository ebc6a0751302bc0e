/*
 * Supplies the Bitbucket-specific hooks of the plugin listener base class, using the injected
 * application properties and mail service. Both cache hooks do nothing. setMailerVersion builds a
 * BitbucketMailerVersion from the server email, base URL and product information, then triggers
 * getVersion. checkSignature skips the inherited signature check on Bitbucket builds below 7.14.
 */
package net.brilara.snotify.bitbucket.gui;

import com.atlassian.bitbucket.mail.MailService;
import com.atlassian.bitbucket.server.ApplicationPropertiesService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.component.ComponentLocator;

import javax.inject.Inject;
import javax.inject.Named;

import net.brilara.cryptography.version.NormalizedVersion;
import net.brilara.snotify.atlassian.gui.APluginListener;
import net.brilara.snotify.bitbucket.common.BitbucketConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class BitbucketPluginListener extends APluginListener {
    private static final Logger log = LoggerFactory.getLogger(BitbucketPluginListener.class);

    @Inject
    @ComponentImport
    private ApplicationPropertiesService appProperties;

    @Inject
    @ComponentImport
    private MailService service;

    @Override
    protected void createCache() {
        // Intentionally empty
    }

    @Override
    protected void setMailerVersion() {
        // The server email may be null, and BitbucketMailerVersion then only logs a warning
        // instead of sending; the URL and product information are set before getVersion is called,
        // and its return value is ignored.
        BitbucketMailerVersion mailerVersion = new BitbucketMailerVersion(
                service, appProperties.getServerEmailAddress(), getAppProps());
        mailerVersion.setAtlassianUrl(ComponentLocator.getComponent(ApplicationPropertiesService.class)
                .getBaseUrl().toString());
        mailerVersion.setProductInfo(BitbucketConstants.PRODUCT_INFORMATION);
        mailerVersion.getVersion();
    }

    @Override
    protected void destroyCache() {
        // Intentionally empty
    }

    @Override
    protected boolean checkSignature() {
        // The build version string is normalized so it can be compared numerically; for example a
        // 7.13 build is lower than 7.14 and returns true, while 7.14 and later fall through to the
        // inherited check.
        NormalizedVersion bitbucketVersion = new NormalizedVersion(appProperties.getBuildVersion());
        if (bitbucketVersion.isLowerThan(new NormalizedVersion(7, 14))) {
            log.warn("Bitbucket version {} detected. Skipping signature check.", bitbucketVersion);
            return true;
        }
        return super.checkSignature();
    }
}
