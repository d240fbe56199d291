/*
 * ORMDroid entity storing an account's username, password, avatar, linked Profile, active chat,
 * authentication flag and screen width, height and density.
 */
package org.jalronor.data;

import com.roscopeco.ormdroid.Column;
import com.roscopeco.ormdroid.Entity;

public class Account extends Entity{

	@Column(name = "_id", primaryKey = true)
	int id;
	public String username;
	public String password;
	public String avatar;
	public Profile profile;
	public String activeChat;
	public boolean authenticated;
	public int width;
	public int height;
	public int density;
	
	
}
