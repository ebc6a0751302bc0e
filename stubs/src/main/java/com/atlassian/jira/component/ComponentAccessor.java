/* Stand-in for the Atlassian host API: only the members the plugins call, working in memory. */
package com.atlassian.jira.component;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.UserPropertyManager;
import com.atlassian.jira.util.I18nHelper;

/** A static registry that the host fills with {@link #register}. */
public final class ComponentAccessor {

	private static final Map<Class<?>, Object> COMPONENTS = new ConcurrentHashMap<>();

	private ComponentAccessor() {
	}

	public static <T> void register(final Class<T> type, final T component) {
		COMPONENTS.put(type, component);
	}

	public static <T> T getComponent(final Class<T> type) {
		return type.cast(COMPONENTS.get(type));
	}

	public static ApplicationProperties getApplicationProperties() {
		return getComponent(ApplicationProperties.class);
	}

	public static UserPropertyManager getUserPropertyManager() {
		return getComponent(UserPropertyManager.class);
	}

	public static I18nHelper.BeanFactory getI18nHelperFactory() {
		return getComponent(I18nHelper.BeanFactory.class);
	}

	public static GlobalPermissionManager getGlobalPermissionManager() {
		return getComponent(GlobalPermissionManager.class);
	}

	public static JiraAuthenticationContext getJiraAuthenticationContext() {
		return getComponent(JiraAuthenticationContext.class);
	}
}
