/*
 * Bitbucket update manager that reuses the shared update logic and registers two version-keyed
 * update steps on top of the inherited ones.
 */
package net.brilara.snotify.bitbucket.gui.update;

import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;

import javax.inject.Inject;

import net.brilara.snotify.atlassian.common.properties.ISnotifyAppProperties;
import net.brilara.snotify.atlassian.common.update.SnotifyAtlassianUpdateManager;

@BitbucketComponent
public class SnotifyUpdateManager extends SnotifyAtlassianUpdateManager {

	@Inject
	public SnotifyUpdateManager(ISnotifyAppProperties appProps) {
		super(appProps);
	}

	@Override
	protected void initialize() {
		// The parent's registrations run first, so the inherited steps are added before the two
		// below.
		super.initialize();
		add("2.0.0", () -> this.addOpaqueSignature());
		add("2.1.0", () -> this.updateEncryptionTypeNames());
	}
}
