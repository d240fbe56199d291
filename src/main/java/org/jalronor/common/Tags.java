package org.jalronor.common;

/**
 * All application tags are declared here
 *
 */
public class Tags {
	
	/**
	 * Mutable and not final, unlike the other tags, so any code may flip it at runtime.
	 */
	public static boolean is_registration_first_time=true;
	
	/**
	 * this is used by map activity
	 * to send selected address to next activity
	 */
	public static final String MAP_ADDRESS = "address";
	public static final String LATITUDE = "latitude";
	public static final String LONGITUDE = "longitude";
	public static final String SHARE_LOCATION = "share_location";
	public static final String SHARE_MAP_CHAT = "share_map";
	public static final String SHARE_MAP_DOODLE = "share_map_doodle";
	
	
	/**
	 * Request codes for the manual screens; they must stay distinct from each other.
	 */
	public static final int REQUEST_USER_MANUAL = 0;
	public static final int REQUEST_KEYBOARD_MANUAL = 1;
	
	public static final String KEY_MANUAL = "manual";
	
	
	
	public static final String DEBUG_EXPRESSION = "expressions";

	/**
	 * The data helpers pass both versions to onUpgrade on every construction, so bumping them
	 * reruns the ALTER statements.
	 */
	public static final int DB_VERSION_OLD = 7;
	public static final int DB_VERSION = 8;

	public static final String DEBUG_DATABASE = "database";
	
	public static final String MAP_SHARE_RESPONSE_TAG = "chosen";

}
