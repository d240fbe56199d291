/*
 * Constant key names for user profile fields, where each constant's value is the same as its own
 * name.
 */
package org.jalronor.defines;

public class User {

    public static final String NAME 			= "NAME";
    public static final String NUMBER 			= "NUMBER";
    public static final String AVATAR 			= "AVATAR";
    public static final String STATUS 			= "STATUS";
    public static final String ADDRESS 			= "ADDRESS";
    public static final String DOB 				= "DOB";
    public static final String GENDER 			= "GENDER";
    /**
     * Screen density, height and width are keyed here next to the profile fields.
     */
    public static final String DENSITY 			= "DENSITY";
    public static final String HEIGHT 			= "HEIGHT";
    public static final String WIDTH 			= "WIDTH";

    public static final String EMAIL 			= "EMAIL";
    public static final String WORK 			= "WORK";
    public static final String RELATIONSHIP_STATUS = "RELATIONSHIP_STATUS";

    public static final String ABOUT 			= "ABOUT";
}
