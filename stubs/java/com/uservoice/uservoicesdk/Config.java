package com.uservoice.uservoicesdk;

/**
 * Stand-in for UserVoice's Config (not served by any registry), written from this project's calls:
 * the site and the forum to open.
 */
public class Config {

	final String site;
	int forumId;

	public Config(String site) {
		this.site = site;
	}

	public void setForumId(int forumId) {
		this.forumId = forumId;
	}
}
