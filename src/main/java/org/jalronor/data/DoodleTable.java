/*
 * ORMDroid entity for one doodle row with canvas id, player, type, event string and a linked
 * DoodleFiles row.
 */
package org.jalronor.data;

import com.roscopeco.ormdroid.Column;
import com.roscopeco.ormdroid.Entity;

public class DoodleTable extends Entity{
	@Column(name = "_id", primaryKey = true)
	public int id;
	public int canvas_id;
	public String player;
	public String type;
	public String event;
	public DoodleFiles files;
}
