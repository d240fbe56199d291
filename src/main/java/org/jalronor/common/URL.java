/*
 * Remote server addresses, each formed at compile time by appending a path to domain_url. Being
 * constant expressions, they are inlined into callers, so a changed domain_url needs those callers
 * rebuilt.
 */
package org.jalronor.common;

/**
 * All the remote server urls are kept here
 * 
 *
 */
public class URL {

	public final static String domain_url = "http://server.example";
	
	public final static String upload_URL = domain_url + "/tapurtupur_fileserver/filemanager/upload";
	
	/**
	 * this url is used to download market icons
	 */
	public final static String market_content_icon_ext = domain_url + "/market/icon/";
	
	/**
	 * These market and banner addresses end in a slash, unlike the upload and subscription ones,
	 * so anything appended becomes a new path segment.
	 */
	public final static String market_content_download_ext = domain_url + "/market/downloadcontent/";
	
	public final static String market_content_preview_image_ext = domain_url + "/market/preview/";
	
	public final static String market_individual_content_details = domain_url + "/market/listindividualcontent/";
	
	public final static String subscription_URL = domain_url + "/getsubscriptionstatus";
	
	public final static String subscribe_URL = domain_url + "/mobilesubscribe";
	
	public final static String unsubscribe_URL = domain_url + "/mobileunsubscribe";
	
	public final static String market_banner_url = domain_url + "/getbanner/";
	
}
