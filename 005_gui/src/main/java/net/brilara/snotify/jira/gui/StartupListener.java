/*
 * Prints this plugin's license state to standard output when the plugin framework starts or when
 * the plugin keyed "net.brilara.s-notify.jira.gui" is enabled. The bean registers with the event
 * publisher after injection and unregisters before destruction, so its listeners get events only
 * between those calls; both share one license-printing routine.
 */
package net.brilara.snotify.jira.gui;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.plugin.event.events.PluginFrameworkStartedEvent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Named;

@Named
public class StartupListener
{

    @Inject
    @ComponentImport
    private EventPublisher publisher;
    @Inject
    @ComponentImport
    private PluginLicenseManager licenseManager;

    @PostConstruct
    public void init() {
        publisher.register(this);
    }

    @EventListener
    public void refresh(PluginEnabledEvent event) {
        // Enable events arrive for every plugin, so the key check keeps only this one; putting the
        // literal first means a null key just fails the test.
        if ("net.brilara.s-notify.jira.gui".equals(event.getPlugin().getKey())) {
            System.out.println("Refresh S/Notify!");
            printLicense();
        }
    }

    @EventListener
    public void startup(PluginFrameworkStartedEvent event) {
        System.out.println("Startup S/Notify!");
        printLicense();
    }

    private void printLicense() {
        // With no license installed the Option is empty, so only the "Defined" line prints and
        // get() is never called.
        Option<PluginLicense> license = licenseManager.getLicense();
        System.out.println("License: "+license);
        System.out.println("Defined: "+license.isDefined());
        if(license.isDefined()) {
            System.out.println("Valid: "+license.get().isValid());
            System.out.println("Eval: "+license.get().isEvaluation());
            System.out.println("Active: "+license.get().isActive());
        }

    }

    @PreDestroy
    public void destroy() {
        publisher.unregister(this);
    }

}
