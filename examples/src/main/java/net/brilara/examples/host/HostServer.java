package net.brilara.examples.host;

import java.util.EnumSet;
import java.util.function.Consumer;

import javax.servlet.DispatcherType;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;

/** A Jetty server on localhost, port from the system property {@code host.port} (default 8080), behind {@link BasicAuthFilter}. */
public final class HostServer {

	private HostServer() {
	}

	public static int port() {
		// Falls back to 8080 when the property is missing or not a number.
		return Integer.getInteger("host.port", 8080);
	}

	/** Starts the server on {@link #port()} (0: any free port); {@code setup} adds the product host's servlets. */
	public static Server start(final Consumer<ServletContextHandler> setup) throws Exception {
		final Server server = new Server();
		final ServerConnector connector = new ServerConnector(server);
		// Bound to localhost only.
		connector.setHost("localhost");
		connector.setPort(port());
		server.addConnector(connector);
		final ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath("/");
		// Covers every path, but only for REQUEST dispatch; forwards and includes are not checked
		// again.
		context.addFilter(new FilterHolder(new BasicAuthFilter()), "/*", EnumSet.of(DispatcherType.REQUEST));
		// Servlets are added before the handler is set and the server started.
		setup.accept(context);
		server.setHandler(context);
		server.start();
		return server;
	}

	/** The port the started server listens on. */
	public static int localPort(final Server server) {
		// The first connector is the only one added; with port 0 this gives the port actually
		// assigned.
		return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}
}
