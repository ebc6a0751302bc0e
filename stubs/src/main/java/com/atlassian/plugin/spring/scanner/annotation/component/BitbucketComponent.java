/* Stand-in for the Atlassian host API: only the members the plugins call, working in memory. */
package com.atlassian.plugin.spring.scanner.annotation.component;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** An inert marker. */
@Retention(RetentionPolicy.RUNTIME)
public @interface BitbucketComponent {
	String value() default "";
}
