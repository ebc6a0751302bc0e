package net.brilara.cryptography.info;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Manager used to send status changes to multiple subscribers.
 * 
 * @see InfoData Used data class.
 */
public class InfoDataManager {

	/**
	 * Stays null while nobody is registered, which lets send skip all work.
	 */
	private List<Consumer<InfoData>> consumers;

	/**
	 * Adds given consumer to list of known consumers.
	 */
	public void register(Consumer<InfoData> consumer) {
		if (consumers == null) {
			consumers = new ArrayList<Consumer<InfoData>>(1);
		}
		// The same consumer can be added more than once and is then called once per registration.
		consumers.add(consumer);
	}

	/**
	 * Removes given consumer from the list of known consumers.
	 */
	public void unregister(Consumer<InfoData> consumer) {
		if (consumers != null) {
			// Removes only one registration of a consumer added twice.
			consumers.remove(consumer);
			if (consumers.isEmpty()) {
				consumers = null;
			}
		}
	}

	/**
	 * Called with an info event which will be send to all known consumers.
	 */
	public void send(InfoData data) {
		if (data != null && consumers != null) {
			// Consumers run in registration order on the calling thread, and an exception stops
			// delivery to the ones after it.
			for (Consumer<InfoData> consumer : consumers) {
				consumer.accept(data);
			}
		}
	}

}
