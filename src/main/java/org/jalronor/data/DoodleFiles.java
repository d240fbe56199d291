/*
 * ORMDroid entity for a file placed on a doodle canvas, linked from DoodleTable.files; position
 * and size are stored as strings.
 */
package org.jalronor.data;

import com.roscopeco.ormdroid.Column;
import com.roscopeco.ormdroid.Entity;

public class DoodleFiles extends Entity{
	@Column(name = "_id", primaryKey = true)
	public int id;
	public String canvasid;
	public String left;
	public String top;
	public String player;
	public String time;
	public String width;
	public String height;
	public String path;
	public String type;
	
}
