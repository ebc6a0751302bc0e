package net.brilara.examples.host;

import java.util.Collection;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import com.atlassian.sal.api.component.ComponentLocator;

/**
 * Creates the plugin's beans as the host's component scanner would: the given stand-in instances become beans
 * (and are registered in {@link ComponentLocator}), then the plugin classes or packages are instantiated with
 * {@code @Inject}, {@code @Named} and {@code @PostConstruct} honoured.
 */
public final class HostContext {

	private HostContext() {
	}

	/** Registers the stand-ins, then the given plugin classes. */
	public static AnnotationConfigApplicationContext of(final Collection<?> standIns, final Class<?>... pluginClasses) {
		final AnnotationConfigApplicationContext context = withStandIns(standIns);
		// Spring's register rejects an empty array, so it is called only when there are classes.
		if (pluginClasses.length > 0) {
			context.register(pluginClasses);
		}
		// refresh creates the singletons, the plugin beans included.
		context.refresh();
		return context;
	}

	/** Registers the stand-ins, then scans the given packages for {@code @Named}/{@code @Component} classes. */
	public static AnnotationConfigApplicationContext scan(final Collection<?> standIns, final String... packages) {
		final AnnotationConfigApplicationContext context = withStandIns(standIns);
		context.scan(packages);
		context.refresh();
		return context;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static AnnotationConfigApplicationContext withStandIns(final Collection<?> standIns) {
		final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
		for (final Object standIn : standIns) {
			// Registered under the runtime class, in both the context and ComponentLocator.
			final Class type = standIn.getClass();
			// The supplier returns the given instance, so the bean is that object, not a new one.
			context.registerBean(type, () -> standIn);
			ComponentLocator.register(type, standIn);
		}
		return context;
	}
}
