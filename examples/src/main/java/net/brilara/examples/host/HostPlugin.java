package net.brilara.examples.host;

import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The resources of one plugin module only. All plugins share the examples' class path, where their
 * {@code atlassian-plugin.xml}, i18n bundles and views have the same names.
 */
public final class HostPlugin {

	private HostPlugin() {
	}

	/** A class loader over the jar or classes folder that holds {@code pluginClass}, without a parent. */
	public static ClassLoader resources(final Class<?> pluginClass) {
		// With a null parent no other class path is searched, so same-named resources of other
		// plugins are not found.
		return new URLClassLoader(new URL[] { pluginClass.getProtectionDomain().getCodeSource().getLocation() }, null);
	}

	/** The root element of the {@code atlassian-plugin.xml} in the plugin's {@code resources}. */
	public static Element descriptor(final ClassLoader resources) throws Exception {
		// The descriptor must exist in that location.
		try (InputStream in = resources.getResourceAsStream("atlassian-plugin.xml")) {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
		}
	}

	/** The location of the descriptor's i18n resource. */
	public static String i18nLocation(final Element descriptor) {
		// Only the first i18n resource counts; null if there is none.
		return elements(descriptor, "resource").stream().filter(r -> "i18n".equals(r.getAttribute("type")))
				.map(r -> r.getAttribute("location")).findFirst().orElse(null);
	}

	/** The elements below {@code parent} with the given tag, in document order. */
	public static List<Element> elements(final Element parent, final String tag) {
		// getElementsByTagName matches all descendants, not only direct children.
		final NodeList list = parent.getElementsByTagName(tag);
		final List<Element> result = new ArrayList<>();
		for (int i = 0; i < list.getLength(); i++) {
			result.add((Element) list.item(i));
		}
		return result;
	}
}
