package net.brilara.examples.jira;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.brilara.examples.host.HostPlugin;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.w3c.dom.Element;

import webwork.action.ActionSupport;
import webwork.action.ServletActionContext;
import webwork.multipart.MultiPartRequestWrapper;

/**
 * Serves the {@code <webwork1>} actions of the plugin descriptor: {@code /secure/<alias>.jspa} runs the command
 * with that alias, {@code /secure/<alias>!<command>.jspa} the named command ({@code do<Command>}); a multipart
 * request is wrapped for its files, and the result is rendered as the action's Velocity view with {@code $action}.
 */
public class Webwork1Actions extends HttpServlet {

	/**
	 * Fixed version number for the serialized form that HttpServlet inherits from Serializable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * One entry per command of an action. All commands of the same action share one views map,
	 * keyed by the result name the action returns.
	 */
	private record Command(String className, String alias, String command, Map<String, String> views) {
	}

	/** Its own engine that reads each view from the plugin's resources: the Confluence views have the same names, and HostViews caches by name. */
	private static final VelocityEngine VIEWS = new VelocityEngine();

	static {
		// This engine writes no log output.
		VIEWS.setProperty(RuntimeConstants.RUNTIME_LOG_LOGSYSTEM_CLASS, "org.apache.velocity.runtime.log.NullLogChute");
		VIEWS.init();
	}

	private final transient ClassLoader resources;
	private final Element descriptor;
	private final Map<String, Command> commands = new HashMap<>();
	private final transient Function<Class<?>, Object> factory;

	/** Reads {@code atlassian-plugin.xml} from the plugin's {@code resources}; {@code factory} creates the action objects. */
	public Webwork1Actions(final ClassLoader resources, final Function<Class<?>, Object> factory) throws Exception {
		this.resources = resources;
		this.factory = factory;
		descriptor = HostPlugin.descriptor(resources);
		for (final Element action : HostPlugin.elements(descriptor, "action")) {
			final Map<String, String> views = new HashMap<>();
			for (final Element view : HostPlugin.elements(action, "view")) {
				// Class loader resource names have no leading slash, so "/templates/edit.vm" is
				// stored as "templates/edit.vm".
				views.put(view.getAttribute("name"), view.getTextContent().trim().replaceFirst("^/", ""));
			}
			final String alias = action.getAttribute("alias");
			for (final Element command : HostPlugin.elements(action, "command")) {
				final Command c = new Command(action.getAttribute("name"), alias, command.getAttribute("name"), views);
				// The key is the path without ".jspa", e.g. "Edit!save" for
				// /secure/Edit!save.jspa. A command's own alias is also registered as a plain key.
				// A later put under an equal key replaces the earlier command.
				commands.put(alias + "!" + c.command(), c);
				if (!command.getAttribute("alias").isEmpty()) {
					commands.put(command.getAttribute("alias"), c);
				}
			}
		}
	}

	public Element descriptor() {
		return descriptor;
	}

	/** Renders the plugin's Velocity template with the given context. */
	public String render(final String template, final Map<String, Object> context) throws IOException {
		final StringWriter out = new StringWriter();
		try (Reader in = new InputStreamReader(resources.getResourceAsStream(template), StandardCharsets.UTF_8)) {
			// The context is copied into a HashMap because VelocityContext stores into the map it
			// is given. This lets #set work on an immutable Map.of and leaves the caller's map
			// unchanged.
			VIEWS.evaluate(new VelocityContext(new HashMap<>(context)), out, template, in);
		}
		return out.toString();
	}

	@Override
	protected void service(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
		// Path info starts with "/" when present. Without it the path is empty, no command
		// matches, and the request gets 404.
		final String path = req.getPathInfo() == null ? "" : req.getPathInfo().substring(1);
		final Command command = commands.get(path.replaceFirst("\\.jspa$", ""));
		// Both checks are needed. replaceFirst leaves a path without ".jspa" unchanged, so
		// "Edit!save" alone would otherwise find a command.
		if (command == null || !path.endsWith(".jspa")) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		final String contentType = req.getContentType();
		// Only multipart form posts are wrapped for their files. 2 * 1024 * 1024 = 2097152 bytes
		// is the size passed to the wrapper.
		final HttpServletRequest request = contentType != null && contentType.startsWith("multipart/form-data")
				? new MultiPartRequestWrapper(req, System.getProperty("java.io.tmpdir"), 2 * 1024 * 1024) : req;
		// The context is set before the action is created, so the action reads its parameters and
		// files from the wrapped request.
		ServletActionContext.setContext(request, resp, req.getServletContext(), command.alias());
		try {
			// A class that is not an ActionSupport fails the cast. Like every failure here, it
			// reaches the container as a ServletException.
			final ActionSupport action = (ActionSupport) factory.apply(Class.forName(command.className()));
			action.setCommand(command.command());
			final String result = action.execute();
			// A null or NONE result means the action handled the response itself, so nothing is
			// rendered.
			if (result == null || ActionSupport.NONE.equals(result)) {
				return;
			}
			final String view = command.views().get(result);
			if (view == null) {
				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "No view for result " + result);
			} else {
				resp.setContentType("text/html;charset=UTF-8");
				resp.getWriter().write(render(view, Map.of("action", action)));
			}
		} catch (final Exception e) {
			throw new ServletException(e);
		}
	}
}
