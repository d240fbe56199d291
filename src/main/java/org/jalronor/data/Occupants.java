/*
 * ORMDroid entity pairing a player with a room, one row per pair.
 */
package org.jalronor.data;

import com.roscopeco.ormdroid.Column;
import com.roscopeco.ormdroid.Entity;

public class Occupants extends Entity{
	
	@Column(name = "_id", primaryKey = true)
	int id;
	public String player;
	public String room;
}
