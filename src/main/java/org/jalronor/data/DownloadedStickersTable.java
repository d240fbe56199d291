/*
 * ORMDroid entity holding one sticker set id per row.
 */
package org.jalronor.data;

import com.roscopeco.ormdroid.Column;
import com.roscopeco.ormdroid.Entity;

public class DownloadedStickersTable extends Entity{

	@Column(name = "_id", primaryKey = true)
	int id;
	public String setId;
}
