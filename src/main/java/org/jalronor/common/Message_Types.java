/*
 * String constants for message and attachment kinds; code that compares a message type depends on
 * these exact spellings.
 */
package org.jalronor.common;

public class Message_Types {

	public static final String TEXT = "text";
	public static final String DOCUMENT = "document";
	public static final String CONTACT = "contact";
	public static final String MUSIC = "";
	public static final String VIDEO = "video";
	public static final String DOODLE = "doodle";
	public static final String STICKER = "sticker";
	public static final String DOODLE_EVENT = "doodle_event";
	public static final String DOODLE_FILE = "doodlefile";
	/**
	 * The stored value is the short form loc, so matching must go through this constant.
	 */
	public static final String LOCATION = "loc";
	public static final String CAMERA = "camera";
	public static final String GALLERY = "gallery";
	public static final String AUDIO = "audio";
	
	
}
