/*
 * Runs the Bitbucket plugin in an embedded Jetty server with in-process host services. The
 * constructor reads the plugin descriptor, creates users and services, and builds the plugin's
 * Spring context as a child of a context holding those services. addServlets puts each servlet
 * module, created by that context, behind a filter that sets the request's user, and start
 * publishes the events that start the plugin. main calls these in order (construct, serve, start)
 * and then blocks until the server stops.
 */
package net.brilara.examples.bitbucket;

import com.atlassian.bitbucket.auth.AuthenticationContext;
import com.atlassian.bitbucket.mail.MailHostConfiguration;
import com.atlassian.bitbucket.mail.MailService;
import com.atlassian.bitbucket.permission.PermissionService;
import com.atlassian.bitbucket.server.ApplicationPropertiesService;
import com.atlassian.bitbucket.ui.PluginFormFragmentsFactory;
import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.bitbucket.user.SecurityService;
import com.atlassian.bitbucket.user.UserAdminService;
import com.atlassian.bitbucket.user.UserService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginController;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.plugin.event.events.PluginFrameworkStartedEvent;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.usersettings.UserSettingsService;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseEventRegistry;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.io.IOException;
import java.net.URI;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import net.brilara.examples.host.HostContext;
import net.brilara.examples.host.HostPlugin;
import net.brilara.examples.host.HostServer;
import net.brilara.examples.host.HostUser;
import net.brilara.snotify.bitbucket.gui.BitbucketPluginListener;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.core.io.UrlResource;
import org.w3c.dom.Element;

/**
 * The Bitbucket host example: it does the host's part for plugin 001 and no more. It registers the stand-in
 * services, creates the plugin's components from the plugin's own component scan, publishes the framework-started
 * and enabled events, and serves the servlets of {@code atlassian-plugin.xml} on localhost. A mail host is
 * configured when the system property {@code mail.smtp.port} is set ({@code mail.smtp.host}, default localhost).
 */
public class BitbucketHost {

	private static final Logger log = LoggerFactory.getLogger(BitbucketHost.class);

	/**
	 * Class loader for the plugin's resources, found through a plugin class; the descriptor,
	 * Spring XML and i18n bundle are all read through it.
	 */
	private final ClassLoader pluginResources = HostPlugin.resources(BitbucketPluginListener.class);
	private final EventPublisher publisher = new EventPublisher();
	private final PluginAccessor accessor = new PluginAccessor();
	/**
	 * The controller shares the accessor and publisher, so the disable requests it records refer
	 * to the same plugin and events.
	 */
	private final PluginController controller = new PluginController(accessor, publisher);
	private final PluginLicenseEventRegistry licenseEvents = new PluginLicenseEventRegistry();
	private final UserService users = new UserService();
	/** The directory that holds the host's users. */
	static final String DIRECTORY = "Bitbucket Internal Directory";
	/**
	 * Maps each host user name to its ApplicationUser, so the request filter can turn the
	 * authenticated HostUser into the user the plugin sees.
	 */
	private final Map<String, ApplicationUser> userByName = new HashMap<>();
	private final AuthenticationContext authContext = new AuthenticationContext();
	private final PermissionService permissions = new PermissionService(authContext);
	private final WebSudoManager webSudo = new WebSudoManager();
	private final UserAdminService userAdmin = new UserAdminService();
	private final DirectoryManager directories = new DirectoryManager();
	private final ApplicationPropertiesService properties;
	private final Plugin plugin;
	/**
	 * Maps each servlet url-pattern to its class name; LinkedHashMap keeps the descriptor's order
	 * for registration and logging.
	 */
	private final Map<String, String> servlets = new LinkedHashMap<>();
	private final ConfigurableApplicationContext pluginContext;

	public BitbucketHost(final URI baseUrl, final MailHostConfiguration mailHost) throws Exception {
		// readDescriptor also fills servlets; this works because field initializers have already
		// run before the constructor body.
		final Element descriptor = readDescriptor();
		plugin = new Plugin(descriptor.getAttribute("key"),
				descriptor.getElementsByTagName("version").item(0).getTextContent().trim());
		accessor.addPlugin(plugin);
		properties = new ApplicationPropertiesService(baseUrl, "bitbucket@localhost");
		properties.setMailHostConfiguration(mailHost);
		// Ids start at 1 and follow the order of HostUser.USERS, so the first listed user gets id
		// 1 and the second gets id 2.
		int id = 1;
		directories.addDirectory(new Directory(DIRECTORY, Map.of()));
		for (final HostUser user : HostUser.USERS) {
			final ApplicationUser appUser = new ApplicationUser(id++, user.name(), user.displayName(), user.email(), true);
			// Admins are in both groups and are also made system admins below; other users are
			// only in users.
			users.addUser(appUser, user.admin() ? new String[] { "administrators", "users" } : new String[] { "users" });
			userByName.put(user.name(), appUser);
			userAdmin.setDirectory(user.name(), DIRECTORY);
			if (user.admin()) {
				permissions.addSysAdmin(user.name());
			}
		}
		// These objects form the parent context, and beans in the plugin's XML context that need a
		// host service get it from here.
		final List<Object> standIns = List.of(publisher, accessor, controller, licenseEvents,
				new PluginLicenseManager(plugin.getKey()), properties, new MailService(properties),
				new PluginSettingsFactory(), new UserSettingsService(), new SecurityService(), users, authContext,
				permissions, webSudo, userAdmin, directories, new TemplateRenderer(), new PluginFormFragmentsFactory(),
				new I18nResolver("i18n/snotify", pluginResources));
		final GenericXmlApplicationContext context = new GenericXmlApplicationContext();
		// The parent must be set before load and refresh, so that bean references resolve against
		// the host services.
		context.setParent(HostContext.of(standIns));
		context.load(new UrlResource(pluginResources.getResource("META-INF/spring/plugin-context.xml")));
		context.refresh();
		pluginContext = context;
	}

	/** The plugin's descriptor: its key, version and servlet modules. */
	private Element readDescriptor() throws Exception {
		// Each servlet element contributes the text of its first url-pattern child and its class
		// attribute.
		final Element root = HostPlugin.descriptor(pluginResources);
		for (final Element servlet : HostPlugin.elements(root, "servlet")) {
			servlets.put(HostPlugin.elements(servlet, "url-pattern").get(0).getTextContent().trim(),
					servlet.getAttribute("class"));
		}
		return root;
	}

	/**
	 * Serves each servlet module at {@code /plugins/servlet<url-pattern>}. The user that Basic authentication found
	 * is the request's user, and as it just gave its password, its session counts as web sudo.
	 */
	public void addServlets(final ServletContextHandler handler) {
		// Runs for each request before the servlets. It sets the current user from
		// HostUser.current(), or null if there is none, and grants web sudo to an authenticated
		// user's session.
		final Filter requestUser = new Filter() {
			@Override
			public void init(final FilterConfig config) {
			}

			@Override
			public void doFilter(final ServletRequest req, final ServletResponse resp, final FilterChain chain)
					throws IOException, ServletException {
				final HostUser user = HostUser.current();
				// A user name that is not in userByName also yields null here.
				authContext.setCurrentUser(user == null ? null : userByName.get(user.name()));
				if (user != null) {
					webSudo.grant(((HttpServletRequest) req).getSession());
				}
				try {
					chain.doFilter(req, resp);
				} finally {
					// Cleared in finally, so a pooled thread does not carry this user into the
					// next request, even when a servlet throws.
					authContext.setCurrentUser(null);
				}
			}

			@Override
			public void destroy() {
			}
		};
		handler.addFilter(new FilterHolder(requestUser), "/*", EnumSet.of(DispatcherType.REQUEST));
		for (final Map.Entry<String, String> module : servlets.entrySet()) {
			try {
				// Servlets are made by the plugin context's bean factory so that their
				// dependencies are injected. A class name that cannot be loaded stops setup with
				// IllegalStateException.
				final Class<?> type = Class.forName(module.getValue());
				final Servlet servlet = (Servlet) pluginContext.getAutowireCapableBeanFactory().createBean(type);
				handler.addServlet(new ServletHolder(servlet), "/plugins/servlet" + module.getKey());
				log.info("Serving {} at /plugins/servlet{}", module.getValue(), module.getKey());
			} catch (final ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Publishes the events with which the host starts the plugin. */
	public void start() {
		log.info("Starting plugin {} {}.", plugin.getKey(), plugin.getPluginInformation().getVersion());
		// The framework-started event is published before the enabled event for this plugin.
		publisher.publish(new PluginFrameworkStartedEvent());
		publisher.publish(new PluginEnabledEvent(plugin));
		// Logs any disable requests the plugin made to the controller while handling those events.
		log.info("Disable requests of the plugin: {}", controller.getDisableRequests());
	}

	public PluginController getController() {
		return controller;
	}

	public PluginLicenseEventRegistry getLicenseEvents() {
		return licenseEvents;
	}

	public Plugin getPlugin() {
		return plugin;
	}

	public ConfigurableApplicationContext getPluginContext() {
		return pluginContext;
	}

	public static void main(final String[] args) throws Exception {
		final String smtpPort = System.getProperty("mail.smtp.port");
		// With no port property the host has no mail host; a port that is not a number makes
		// parseInt throw NumberFormatException.
		final MailHostConfiguration mailHost = smtpPort == null ? null
				: new MailHostConfiguration(System.getProperty("mail.smtp.host", "localhost"), Integer.parseInt(smtpPort));
		final BitbucketHost host = new BitbucketHost(URI.create("http://localhost:" + HostServer.port()), mailHost);
		// Servlets are registered before start publishes the events.
		final Server server = HostServer.start(host::addServlets);
		host.start();
		log.info("Bitbucket host listens on http://localhost:{}/plugins/servlet/snotify/", HostServer.localPort(server));
		// Blocks the main thread until the server stops.
		server.join();
	}
}
