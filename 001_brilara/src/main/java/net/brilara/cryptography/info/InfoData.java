package net.brilara.cryptography.info;

/**
 * Holder class for informational data. Holds one numeric identification code and optional additional arguments.
 * 
 * @see InfoDataManager
 */
public class InfoData {

	/**
	 * The fields are public and mutable, so consumers see and may change the same instance.
	 */
	public int infoType;
	public Object[] additionalData;

	/**
	 * Creates the status object holding the given information.
	 * 
	 * @param infoType the numeric identification code belonging to this info event.
	 * @param additionalData the additional arguments belonging to this info event.
	 */
	public InfoData(int infoType, Object... additionalData) {
		this.infoType = infoType;
		// The varargs array is stored as given; with no arguments it is an empty array, not null.
		this.additionalData = additionalData;
	}

}
