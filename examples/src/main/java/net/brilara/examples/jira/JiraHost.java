/*
 * Assembles an example host for one plugin module. The constructor reads the module's descriptor
 * through Webwork1Actions, registers service objects in ComponentAccessor, and creates the
 * descriptor's components in a Spring context. It then publishes the startup events. start()
 * serves the profile page and the webwork actions under /secure/, plus the notification servlet,
 * all behind the Basic authentication filter. Action objects and the panel's context provider are
 * created through the same Spring context, so they get the same beans the components do.
 */
package net.brilara.examples.jira;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import javax.mail.MessagingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.w3c.dom.Element;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.bc.user.search.UserSearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserPropertyManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.plugin.event.events.PluginFrameworkStartedEvent;
import com.atlassian.plugin.web.ContextProvider;
import com.atlassian.upm.api.license.PluginLicenseEventRegistry;
import com.atlassian.upm.api.license.PluginLicenseManager;

import net.brilara.examples.host.HostContext;
import net.brilara.examples.host.HostMail;
import net.brilara.examples.host.HostPlugin;
import net.brilara.examples.host.HostServer;
import net.brilara.examples.host.HostUser;
import net.brilara.snotify.jira.gui.Mailer;
import net.brilara.snotify.jira.mailer.SMTPTransport;

/**
 * The Jira host's part for plugin 005 and its mailer 006: stand-in services in {@link ComponentAccessor}, the
 * descriptor's components and events, its webwork actions under {@code /secure/}, the profile page with the plugin's
 * web panel ({@code /secure/ViewProfile.jspa[?name=bob]}), and notification mails through the plugin's
 * {@link SMTPTransport} ({@code /host/notify?to=alice,bob}).
 */
public class JiraHost {

	/**
	 * The sender address of every notification mail.
	 */
	public static final String FROM = "jira@example.com";

	private final Webwork1Actions actions;
	/**
	 * One application user for each host user, with the same name, display name and email.
	 */
	private final List<ApplicationUser> users = HostUser.USERS.stream()
			.map(u -> new ApplicationUser(u.name(), u.displayName(), u.email())).toList();
	private final JiraAuthenticationContext authentication = new JiraAuthenticationContext();
	private final PluginLicenseManager licenseManager;
	private final PluginLicenseEventRegistry licenseEvents = new PluginLicenseEventRegistry();
	private final EventPublisher events = new EventPublisher();
	/**
	 * Not final because the action factory lambda reads it when actions are created. It stays null
	 * until the context is built further down in the constructor.
	 */
	private AnnotationConfigApplicationContext context;

	public JiraHost() throws Exception {
		// A loader over only the code location that holds Mailer, with no parent, so the
		// descriptor, bundle and views come from that module alone.
		final ClassLoader plugin = HostPlugin.resources(Mailer.class);
		// The lambda reads this.context at call time, so actions can only be created after the
		// constructor has set context.
		actions = new Webwork1Actions(plugin, type -> this.context.getAutowireCapableBeanFactory().createBean(type));
		final String pluginKey = actions.descriptor().getAttribute("key");
		// Only users flagged admin in HostUser.USERS count as global administrators.
		final Set<String> admins = HostUser.USERS.stream().filter(HostUser::admin).map(HostUser::name).collect(Collectors.toSet());
		ComponentAccessor.register(ApplicationProperties.class, new ApplicationProperties());
		ComponentAccessor.register(UserPropertyManager.class, new UserPropertyManager());
		// The i18n helper is fixed to English and reads the bundle named by the descriptor from
		// the plugin resources.
		ComponentAccessor.register(I18nHelper.BeanFactory.class,
				new I18nHelper.BeanFactory(ResourceBundle.getBundle(HostPlugin.i18nLocation(actions.descriptor()), Locale.ENGLISH, plugin), Locale.ENGLISH));
		ComponentAccessor.register(GlobalPermissionManager.class, new GlobalPermissionManager(admins));
		ComponentAccessor.register(UserSearchService.class, new UserSearchService(users));
		ComponentAccessor.register(JiraAuthenticationContext.class, authentication);
		final List<Class<?>> components = new ArrayList<>();
		// Every component element in the descriptor, at any depth, is loaded with this class's
		// loader; an unknown class makes the constructor fail.
		for (final Element component : HostPlugin.elements(actions.descriptor(), "component")) {
			components.add(Class.forName(component.getAttribute("class")));
		}
		licenseManager = new PluginLicenseManager(pluginKey);
		// The event publisher, the license event registry and the license manager become beans
		// before the components are created, so components can inject them.
		context = HostContext.of(List.of(events, licenseEvents, licenseManager),
				components.toArray(new Class<?>[0]));
		// Published after the context is refreshed, so listeners set up by the components receive
		// both events, framework start first.
		events.publish(new PluginFrameworkStartedEvent());
		events.publish(new PluginEnabledEvent(new Plugin(pluginKey, "2.1.0")));
	}

	public PluginLicenseManager licenseManager() {
		return licenseManager;
	}

	public EventPublisher events() {
		return events;
	}

	public PluginLicenseEventRegistry licenseEvents() {
		return licenseEvents;
	}

	public ApplicationUser user(final String name) {
		// Null when no user has that name.
		return users.stream().filter(u -> u.getUsername().equals(name)).findFirst().orElse(null);
	}

	public Server start() throws Exception {
		return HostServer.start(handler -> {
			handler.addServlet(new ServletHolder(new HttpServlet() {
				private static final long serialVersionUID = 1L;

				@Override
				protected void service(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
					// Relies on BasicAuthFilter having set HostUser.current(); the logged-in user
					// is cleared again in finally.
					authentication.setLoggedInUser(user(HostUser.current().name()));
					try {
						// Path info is relative to /secure/, so /secure/ViewProfile.jspa gives
						// "/ViewProfile.jspa".
						if ("/ViewProfile.jspa".equals(req.getPathInfo())) {
							final String name = req.getParameter("name");
							resp.setContentType("text/html;charset=UTF-8");
							// Without a name parameter, the profile shown is the current user's
							// own.
							resp.getWriter().write("<html><body><h1>Profile</h1>"
									+ profilePanel(HostUser.current().name(), name == null ? HostUser.current().name() : name) + "</body></html>");
						} else {
							// Every other path under /secure/ goes to the descriptor's webwork
							// actions, which answer 404 for unknown aliases.
							actions.service(req, resp);
						}
					} finally {
						authentication.setLoggedInUser(null);
					}
				}
			}), "/secure/*");
			handler.addServlet(new ServletHolder(HostMail.notifyServlet(SMTPTransport.class.getName(), FROM, "Issue updated",
					"The issue DEMO-1 was updated by ")), "/host/notify");
		});
	}

	/** The descriptor's user-profile web panel, as {@code current} sees the profile of {@code profile}. */
	public String profilePanel(final String current, final String profile) {
		// Uses the first web-panel element and its first context-provider and resource; a
		// descriptor without them makes get(0) throw.
		final Element panel = HostPlugin.elements(actions.descriptor(), "web-panel").get(0);
		final Element provider = HostPlugin.elements(panel, "context-provider").get(0);
		final Element view = HostPlugin.elements(panel, "resource").get(0);
		try {
			// A new provider is created through the Spring context on every call, so its injected
			// dependencies are filled in.
			final ContextProvider contextProvider = (ContextProvider) context.getAutowireCapableBeanFactory()
					.createBean(Class.forName(provider.getAttribute("class")));
			contextProvider.init(new HashMap<>());
			final Map<String, Object> map = new HashMap<>();
			map.put("currentUser", user(current));
			// Unknown user names put null into the map.
			map.put("profileUser", user(profile));
			// The context map returned by the provider becomes the template's variables; the
			// template path is the resource's location attribute.
			return actions.render(view.getAttribute("location"), contextProvider.getContextMap(map));
		} catch (final IOException e) {
			throw new UncheckedIOException(e);
		} catch (final ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Sends a notification to the given users, each written as "Display Name <address>", through the plugin's transport. */
	public void sendNotification(final String subject, final String text, final String... userNames) throws MessagingException {
		HostMail.send(HostMail.session(SMTPTransport.class.getName()), FROM, subject, text, HostMail.addresses(userNames));
	}

	public static void main(final String[] args) throws Exception {
		// join() blocks until the server stops.
		final Server server = new JiraHost().start();
		// The port is read from the connector, so it is correct even when host.port is 0 and any
		// free port was chosen.
		final String base = "http://localhost:" + HostServer.localPort(server) + "/secure/";
		System.out.println("Jira host on " + base + "SnotifyGlobalSettings.jspa, " + base + "EmailSecurityEdit.jspa, "
				+ base + "SnotifyInstallationGuide.jspa, " + base + "ViewProfile.jspa");
		server.join();
	}
}
