/*
 * Shared string keys, a separator, an eight-colour palette and process-wide mutable fields. Any
 * class can read or overwrite these fields, since all of them are public static.
 */
package org.jalronor.defines;

import android.graphics.Color;

public class Final {

    public static final String USERID = "USER_ID";
    public static final String PASSWORD = "USER_PASSWORD";
    public static final String USERNAME = "USER_NAME";
    public static final String USERNUMBER = "USER_NUMBER";
    public static final String CACHED_CONTACTS = "CACHED_CONTACTS";
    public static final String CONTACTS_UPDATE_STATUS = "0";

    public static final String MAX = "MAX_INDEX";
    public static final String LAST_CHAT = "LAST_CHAT_INDEX";

    public static final String LOG = "ACTIVITY_LOG";

    public static final String LOCATION = "CONTACTS_LOCATIONS";
    public static final String MYLOCATION = "MYLOCATION";
    /**
     * The separator starts with a space, so any code that splits on it must use this exact string,
     * space included.
     */
    public static final String separator = " /*/";

    public static final String HOSTIP = "HOST_IP";
    
    public static final String  ONLINE_CONTACTS = "ONLINE_CONTACTS";
    
    /**
     * The eight colours are in the same order as ColorPicker.color_label, so one index picks both
     * a colour and its label.
     */
    public static final int[]color = {Color.BLACK, Color.BLUE, Color.CYAN, Color.GRAY, Color.GREEN,
                                      Color.MAGENTA,
                                      Color.RED,Color.YELLOW};
    
    /**
     * Starts at -1, outside any array index, until some code assigns it.
     */
    public static int myuserindex = -1;
    
    /**
     * The screen metrics stay zero until they are assigned, so code that reads them early gets
     * zeros.
     */
    public static int mHeight = 0;
    public static int mWidth  = 0;
    public static int mDensity = 0;
    
    public static boolean hasFocus = false;
    
    // chat window visibility variable...
    public static boolean isChatWindowVisible = false;
}
