/* Stand-in for the Atlassian host API: only the members the plugins call, working in memory. */
package com.atlassian.crowd.manager.directory;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.exception.DirectoryNotFoundException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The host's user directories by name. */
public class DirectoryManager {

	private final Map<String, Directory> directories = new ConcurrentHashMap<>();

	/** Host only. */
	public void addDirectory(final Directory directory) {
		directories.put(directory.getName(), directory);
	}

	public Directory findDirectoryByName(final String name) throws DirectoryNotFoundException {
		final Directory directory = name == null ? null : directories.get(name);
		if (directory == null) {
			throw new DirectoryNotFoundException(name);
		}
		return directory;
	}
}
