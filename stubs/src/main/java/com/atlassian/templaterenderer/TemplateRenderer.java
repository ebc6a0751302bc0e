/* Stand-in for the Atlassian host API: only the members the plugins call, working in memory. */
package com.atlassian.templaterenderer;

import com.atlassian.html.encode.HtmlEncoder;
import com.atlassian.velocity.htmlsafe.HtmlSafe;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Properties;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.app.event.EventCartridge;
import org.apache.velocity.app.event.ReferenceInsertionEventHandler;
import org.apache.velocity.context.Context;

/**
 * Renders Velocity templates from the class path. Every inserted value is HTML-escaped, except
 * references whose name ends in "Html" and values of getters marked {@link HtmlSafe}.
 */
public class TemplateRenderer {

	private final VelocityEngine engine = new VelocityEngine();

	public TemplateRenderer() {
		final Properties props = new Properties();
		// Templates come only from this class path, not from each plugin's own class loader as the
		// host renderer uses.
		props.setProperty("resource.loader", "class");
		props.setProperty("class.resource.loader.class",
				"org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
		props.setProperty("input.encoding", "UTF-8");
		props.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.NullLogChute");
		engine.init(props);
	}

	public void render(final String templateName, final Map<String, Object> context, final Writer writer)
			throws RenderingException, IOException {
		final VelocityContext velocityContext = new VelocityContext(context);
		final EventCartridge cartridge = new EventCartridge();
		cartridge.addEventHandler((ReferenceInsertionEventHandler) (reference, value) -> value == null
				|| isSafe(velocityContext, reference) ? value : HtmlEncoder.encode(value.toString()));
		cartridge.attachToContext(velocityContext);
		try {
			final Template template = engine.getTemplate(templateName, "UTF-8");
			template.merge(velocityContext, writer);
		} catch (final RuntimeException e) {
			throw new RenderingException(e);
		}
		writer.flush();
	}

	/** "$!{a.bHtml}" or "$a.b" / "$a.getB()" where a's getter of b is marked HtmlSafe. */
	private static boolean isSafe(final Context context, final String reference) {
		final String ref = reference.replaceAll("[$!{}]", "");
		final String[] parts = ref.split("\\.");
		final String last = parts[parts.length - 1].replaceAll("\\(.*", "");
		if (last.endsWith("Html")) {
			return true;
		}
		// Only two-part references such as $a.b get the HtmlSafe check; others are escaped unless
		// named ...Html, unlike the host, which checks the method actually called.
		final Object root = parts.length == 2 ? context.get(parts[0]) : null;
		if (root == null) {
			return false;
		}
		final String cap = Character.toUpperCase(last.charAt(0)) + last.substring(1);
		for (final Method method : root.getClass().getMethods()) {
			final String name = method.getName();
			if ((name.equals(last) || name.equals("get" + cap) || name.equals("is" + cap))
					&& method.isAnnotationPresent(HtmlSafe.class)) {
				return true;
			}
		}
		return false;
	}
}
