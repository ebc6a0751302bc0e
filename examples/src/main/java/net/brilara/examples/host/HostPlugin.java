package net.brilara.examples.host;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * The resources of one plugin module only. All plugins share the examples' class path, where their
 * {@code atlassian-plugin.xml}, i18n bundles and views have the same names.
 */
public final class HostPlugin {

	private HostPlugin() {
	}

	/** A class loader over the jar or classes folder that holds {@code pluginClass}, without a parent. */
	public static ClassLoader resources(final Class<?> pluginClass) {
		return new URLClassLoader(new URL[] { pluginClass.getProtectionDomain().getCodeSource().getLocation() }, null);
	}
}
