/*
 * Plain holder of a jid, display name and avatar bitmap, set by the constructor.
 */
package org.jalronor.data;

import android.graphics.Bitmap;

public class Results {
	public String jid;
	public Bitmap avatar;
	public String name;
	public Results (String jid, String name, Bitmap b){
		this.jid = jid;
		this.name = name;
		this.avatar = b;
	}
}
