/*
 * ORMDroid entity for one chat message. read and delivered are int flags, time is a string the
 * data helpers order by, and each attachment kind links to one row.
 */
package org.jalronor.data;

import com.roscopeco.ormdroid.Column;
import com.roscopeco.ormdroid.Entity;

public class Messages extends Entity{

	@Column(name = "_id", primaryKey = true)
	public int id;
	public String sender;
	public String receiver;
	public String packetID;
	public String type;
	public int read;
	public int delivered;
	public String text;
	public String time;
	public String player;//"player column"
	public AttachLocationTable location;//locations foreign key
	public AttachFilesTable file;
	public AttachContactsTable contacts;
	
}
