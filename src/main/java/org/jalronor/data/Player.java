/*
 * ORMDroid entity for a chat partner or group; ContactsDataHelper and MainDataHelper query its
 * table directly through player_name, player_name_contact, isGroup and lastmessage.
 */
package org.jalronor.data;

import com.roscopeco.ormdroid.Column;
import com.roscopeco.ormdroid.Entity;

public class Player extends Entity {

	@Column(name = "_id", primaryKey = true)
	int id;
	public String player_name;
	public String player_name_contact;
	public String avatar;
	public String presence;
	public boolean isGroup;
	public Profile profile;
	public Messages lastmessage;
	public boolean isSelected;
	public boolean isAnonymous;
	public int width;
	public int height;
	public int density;
	
}
