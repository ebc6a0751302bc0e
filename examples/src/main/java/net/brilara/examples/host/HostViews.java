package net.brilara.examples.host;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

/** Renders Velocity 1.7 templates from the classpath. */
public final class HostViews {

	private static final VelocityEngine ENGINE = new VelocityEngine();

	static {
		ENGINE.setProperty(RuntimeConstants.RESOURCE_LOADER, "classpath");
		ENGINE.setProperty("classpath.resource.loader.class", ClasspathResourceLoader.class.getName());
		ENGINE.setProperty(RuntimeConstants.INPUT_ENCODING, "UTF-8");
		ENGINE.setProperty(RuntimeConstants.RUNTIME_LOG_LOGSYSTEM_CLASS, "org.apache.velocity.runtime.log.NullLogChute");
		ENGINE.init();
	}

	private HostViews() {
	}

	public static String render(final String template, final Map<String, Object> context) {
		final StringWriter out = new StringWriter();
		ENGINE.mergeTemplate(template, "UTF-8", new VelocityContext(new HashMap<>(context)), out);
		return out.toString();
	}
}
