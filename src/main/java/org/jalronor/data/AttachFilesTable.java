/*
 * ORMDroid entity for a file attached to a message, referenced from Messages.file.
 */
package org.jalronor.data;

import com.roscopeco.ormdroid.Column;
import com.roscopeco.ormdroid.Entity;

public class AttachFilesTable extends Entity{

	@Column(name = "_id", primaryKey = true)
	int id;
	public String filetype;
	public String path;
	public int status;
	
	
}
