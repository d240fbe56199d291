/*
 * ORMDroid entity for profile details; gender, relationshipStatus and dob are the columns
 * MainDataHelper adds to existing databases with ALTER TABLE.
 */
package org.jalronor.data;

import com.roscopeco.ormdroid.Column;
import com.roscopeco.ormdroid.Entity;

public class Profile extends Entity {

	@Column(name = "_id", primaryKey = true)
	int id;
	public String name;
	public String status;
	public String aboutme;
	public String avatar;
	public String email;
	public String number;
	public String address;
	public String work;
	public String gender;
	public String relationshipStatus;
	public String dob;
	 
}
