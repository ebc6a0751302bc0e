/*
 * Serves the plugin descriptor's actions. The constructor indexes each action found under a
 * package element by namespace, name and ".action", with its results by name. Each request is
 * matched on its path inside the context, wrapped when it carries multipart form data, and run
 * with fresh WebWork, XWork and authenticated-user thread state. The action object comes from the
 * factory, and its public no-argument method returns a result name. That name picks a redirect or
 * a Velocity view, and the thread state is cleared in a finally block whatever happens.
 */
package net.brilara.examples.confluence;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.function.Function;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.webwork.dispatcher.multipart.MultiPartRequestWrapper;
import com.opensymphony.xwork.ActionContext;

import net.brilara.examples.host.HostPlugin;
import net.brilara.examples.host.HostUser;
import net.brilara.examples.host.HostViews;

/**
 * Serves the {@code <xwork>} actions of the plugin descriptor: {@code <namespace>/<name>.action} calls the
 * action's method, a multipart request is wrapped for its files, and the result is rendered as a Velocity view
 * with {@code $action} or sent as a redirect.
 */
public class XworkActions extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/**
	 * One entry per action element: the class to create, the name of the method to call, and the
	 * result elements keyed by their name attribute.
	 */
	private record Action(String className, String method, Map<String, Element> results) {
	}

	private final transient ClassLoader resources;
	private final Element descriptor;
	/**
	 * Keys look like namespace + "/" + name + ".action", for example namespace "/admin" and name
	 * "edit" give "/admin/edit.action". A later action with the same key replaces an earlier one.
	 */
	private final Map<String, Action> actions = new HashMap<>();
	private final transient Function<Class<?>, Object> factory;
	private final transient Function<HostUser, ConfluenceUser> users;

	/**
	 * Reads {@code atlassian-plugin.xml} from the plugin's {@code resources}; {@code factory} creates the action
	 * objects, {@code users} gives the Confluence user of the request's user.
	 */
	public XworkActions(final ClassLoader resources, final Function<Class<?>, Object> factory,
			final Function<HostUser, ConfluenceUser> users) throws Exception {
		this.resources = resources;
		this.factory = factory;
		this.users = users;
		descriptor = HostPlugin.descriptor(resources);
		for (final Element pkg : HostPlugin.elements(descriptor, "package")) {
			for (final Element action : HostPlugin.elements(pkg, "action")) {
				final Map<String, Element> results = new HashMap<>();
				for (final Element result : HostPlugin.elements(action, "result")) {
					// A later result with the same name replaces an earlier one.
					results.put(result.getAttribute("name"), result);
				}
				actions.put(pkg.getAttribute("namespace") + "/" + action.getAttribute("name") + ".action",
						new Action(action.getAttribute("class"), action.getAttribute("method"), results));
			}
		}
	}

	/** The plugin key of the descriptor. */
	public String pluginKey() {
		return descriptor.getAttribute("key");
	}

	/** The bundle of the descriptor's i18n resource. */
	public ResourceBundle i18n() {
		return ResourceBundle.getBundle(HostPlugin.i18nLocation(descriptor), Locale.getDefault(), resources);
	}

	@Override
	protected void service(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
		// The request URI without the context path: "/ctx/admin/edit.action" in context "/ctx"
		// becomes "/admin/edit.action". getRequestURI excludes the query string, so parameters
		// never affect the match.
		final Action action = actions.get(req.getRequestURI().substring(req.getContextPath().length()));
		if (action == null) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		final String contentType = req.getContentType();
		// Only bodies whose content type starts with "multipart/form-data" (case-sensitive) are
		// wrapped. Uploads go to the JVM temp directory, with a limit of 2 * 1024 * 1024 = 2097152
		// bytes.
		final HttpServletRequest request = contentType != null && contentType.startsWith("multipart/form-data")
				? new MultiPartRequestWrapper(req, System.getProperty("java.io.tmpdir"), 2 * 1024 * 1024) : req;
		// A new ActionContext must exist first, because the ServletActionContext setters below
		// store their values in the current context's map.
		ActionContext.setContext(new ActionContext(new HashMap<>()));
		ServletActionContext.setRequest(request);
		ServletActionContext.setResponse(resp);
		ServletActionContext.setServletContext(getServletContext());
		// HostUser.current() is the user that BasicAuthFilter bound to this thread; the users
		// function turns it into the platform user that actions see.
		AuthenticatedUserThreadLocal.set(users.apply(HostUser.current()));
		try {
			// The class name comes from the descriptor and is loaded with this class's loader; the
			// factory decides how the instance is built and wired.
			final Object instance = factory.apply(Class.forName(action.className()));
			// getMethod only finds a public method that takes no arguments, and its return value
			// must be a String or the cast fails.
			final String resultName = (String) instance.getClass().getMethod(action.method()).invoke(instance);
			// A null result name or one that has no result element both lead to the 500 below.
			final Element result = resultName == null ? null : action.results().get(resultName);
			if (result == null) {
				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "No view for result " + resultName);
			} else if ("redirect".equals(result.getAttribute("type"))) {
				// The redirect target is the result's trimmed text, prefixed with the context
				// path.
				resp.sendRedirect(req.getContextPath() + result.getTextContent().trim());
			} else {
				resp.setContentType("text/html;charset=UTF-8");
				// The template path is the result's trimmed text. The view sees the action as
				// $action and the possibly wrapped request as $req.
				resp.getWriter().write(HostViews.render(resources, result.getTextContent().trim(), Map.of("action", instance, "req", request)));
			}
		} catch (final InvocationTargetException e) {
			// The invoked method's own exception is passed on as the cause. This catch must come
			// before the broader one, because InvocationTargetException is a
			// ReflectiveOperationException.
			throw new ServletException(e.getCause());
		} catch (final ReflectiveOperationException e) {
			throw new ServletException(e);
		} finally {
			// Servlet threads are reused, so clearing the context and the user here keeps one
			// request's state out of the next. Clearing the ActionContext drops the request and
			// response stored in it.
			ActionContext.setContext(null);
			AuthenticatedUserThreadLocal.set(null);
		}
	}
}
