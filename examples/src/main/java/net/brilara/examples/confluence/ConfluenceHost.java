/*
 * Runs the Confluence plugin in an embedded Jetty server with in-process host services.
 * XworkActions reads the plugin's resources and creates action objects through the Spring context
 * scanned from the plugin's package. The constructor builds that context and then publishes the
 * start events. start serves the actions, plus a notify servlet that mails through the plugin's
 * SMTPTransport.
 */
package net.brilara.examples.confluence;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.mail.MessagingException;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.ConfluenceUserImpl;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.plugin.event.events.PluginFrameworkStartedEvent;
import com.atlassian.upm.api.license.PluginLicenseEventRegistry;
import com.atlassian.upm.api.license.PluginLicenseManager;

import net.brilara.examples.host.HostContext;
import net.brilara.examples.host.HostMail;
import net.brilara.examples.host.HostPlugin;
import net.brilara.examples.host.HostServer;
import net.brilara.examples.host.HostUser;
import net.brilara.snotify.confluence.gui.LicenseListener;
import net.brilara.snotify.confluence.mailer.SMTPTransport;

/**
 * The Confluence host's part for plugin 003 and its mailer 004: stand-in services, the plugin's beans and events,
 * its actions under {@code /plugins/snotify/}, and notification mails through the plugin's {@link SMTPTransport}
 * ({@code /host/notify?to=alice,bob}).
 */
public class ConfluenceHost {

	public static final String FROM = "confluence@example.com";

	private final XworkActions actions;
	/**
	 * One Confluence user per HostUser, looked up by name when an action needs the request's user.
	 */
	private final UserAccessor userAccessor = new UserAccessor(HostUser.USERS.stream()
			.map(u -> (ConfluenceUser) new ConfluenceUserImpl(u.name(), u.displayName(), u.email())).toList());
	private AnnotationConfigApplicationContext context;

	public ConfluenceHost() throws Exception {
		actions = new XworkActions(HostPlugin.resources(LicenseListener.class),
				type -> context.getAutowireCapableBeanFactory().createBean(type), user -> userAccessor.getUserByName(user.name()));
		// Only the names of users marked admin go to PermissionManager.
		final Set<String> admins = HostUser.USERS.stream().filter(HostUser::admin).map(HostUser::name).collect(Collectors.toSet());
		final EventPublisher events = new EventPublisher();
		context = HostContext.scan(List.of(new BandanaManager(), userAccessor, new PermissionManager(admins), events,
				new PluginLicenseEventRegistry(), new PluginLicenseManager(actions.pluginKey()),
				new I18NBean(actions.i18n())), "net.brilara.snotify.confluence");
		// Published after the scan so that the plugin's listeners are registered; the enabled
		// event carries the fixed version 2.1.0.
		events.publish(new PluginFrameworkStartedEvent());
		events.publish(new PluginEnabledEvent(new Plugin(actions.pluginKey(), "2.1.0")));
	}

	public Server start() throws Exception {
		return HostServer.start(handler -> {
			// Every path under /plugins/snotify/ goes to the one XworkActions servlet.
			handler.addServlet(new ServletHolder(actions), "/plugins/snotify/*");
			handler.addServlet(new ServletHolder(HostMail.notifyServlet(SMTPTransport.class.getName(), FROM, "Page updated",
					"The page \"Welcome\" was updated by ")), "/host/notify");
		});
	}

	/** Sends a notification to the given recipients through the plugin's transport, as the host does. */
	public static void sendNotification(final String subject, final String text, final String... to) throws MessagingException {
		// The session is built from SMTPTransport's class name, and the mail is sent from FROM to
		// every address in to.
		HostMail.send(HostMail.session(SMTPTransport.class.getName()), FROM, subject, text, to);
	}

	public static void main(final String[] args) throws Exception {
		final Server server = new ConfluenceHost().start();
		System.out.println("Confluence host on http://localhost:" + HostServer.localPort(server) + "/plugins/snotify/");
		server.join();
	}
}
