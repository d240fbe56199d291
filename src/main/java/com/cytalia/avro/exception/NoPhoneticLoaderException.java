package com.cytalia.avro.exception;

/**
 * An exception raised when a phonetic loader is not set before trying to use a
 * phonetic parser
 * 
 */
public class NoPhoneticLoaderException extends Exception {

	private static final long serialVersionUID = 4198233633824036014L;

	private String message;

	public NoPhoneticLoaderException() {
		// This default text points callers to setLoader on the PhoneticParser as the way to clear
		// the error.
		message = "No PhoneticLoader available, set a PhoneticLoader using the setLoader method of a PhoneticParser object.";
	}

	public NoPhoneticLoaderException(String message) {
		this.message = message;
	}

	/**
	 * Returns the stored field, not the superclass message, so the text set by either constructor
	 * is what callers see.
	 */
	public String getMessage() {
		return message;
	}
}
