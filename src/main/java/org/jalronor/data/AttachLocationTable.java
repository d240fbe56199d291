/*
 * ORMDroid entity for an attached location, referenced from Messages.location; coordinates are
 * kept as strings.
 */
package org.jalronor.data;

import com.roscopeco.ormdroid.Column;
import com.roscopeco.ormdroid.Entity;

public class AttachLocationTable extends Entity{

	@Column(name = "_id", primaryKey = true)
	public int id;
	public String address;
	public String latitude;
	public String longitude;
	
}
