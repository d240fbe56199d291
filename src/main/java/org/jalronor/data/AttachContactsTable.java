/*
 * ORMDroid entity for a contact attached to a message, referenced from Messages.contacts.
 */
package org.jalronor.data;

import com.roscopeco.ormdroid.Column;
import com.roscopeco.ormdroid.Entity;

public class AttachContactsTable extends Entity{

	@Column(name = "_id", primaryKey = true)
	int id;
	public String NAME;
	public String NUMBER;
	public String EMAIL;	
}
