package net.brilara.examples.bitbucket.screens;

import java.net.URI;

import net.brilara.examples.bitbucket.BitbucketHost;
import net.brilara.examples.host.HostServer;

import org.eclipse.jetty.server.Server;

/** One Bitbucket host example on a free port, shared by the screen tests, with its plugin started. */
final class ScreenHost {

	private static String base;

	private ScreenHost() {
	}

	/**
	 * Synchronized and lazy so that all screen test classes share one host. It is never stopped.
	 */
	static synchronized String base() throws Exception {
		if (base == null) {
			// Port 0 lets the server pick a free port, and the real port is read back once the
			// server has started.
			System.setProperty("host.port", "0");
			final BitbucketHost host = new BitbucketHost(URI.create("http://localhost"), null);
			final Server server = HostServer.start(host::addServlets);
			host.start();
			base = "http://localhost:" + HostServer.localPort(server) + "/plugins/servlet/snotify/";
		}
		return base;
	}

	static ScreenClient client(final String user) throws Exception {
		return new ScreenClient(base(), user);
	}
}
