/*
 * Runs market network work on a background thread and applies the outcome on the UI thread,
 * choosing the work by the dataFetchType string. A list fetch posts a category and fills the
 * ListView with items. An info fetch merges an item's details and opens StickerDownloadActivity. A
 * file fetch saves the item's file to external storage, then unzips and encrypts it or hands an
 * APK to the installer. doInBackground calls fetchItemList or downloadMISet, which leave their
 * result in serverResponse for onPostExecute to read, so the constructor used must fill the fields
 * that the chosen branch reads.
 */
package org.jalronor.market;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jalronor.model.DownloadedMarketItemsModel;
import org.jalronor.tapurtupur.MainActivity;
import org.jalronor.tapurtupur.R;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncMarketApiCall extends AsyncTask<Void, Void, Void>{
	
	/**
	 * Applied as the connect timeout in fetchItemList only; downloadMISet sets no timeout.
	 */
	public static final int CONNECTION_TIMEOUT_MILLISEC = 5000;
	
	/**
	 * Built by the no-argument constructor, so it holds no context, preferences or fetch type.
	 */
	private static AsyncMarketApiCall instance;
	Context context;
	private SharedPreferences mPrefs;
	private String marketURL="http://192.168.1.128/AT3_Market/index.php/marketapi/";
	private String downloadBaseURL="http://192.168.1.128/AT3_Market/market_downloads/";
	private String bKashURL="http://www.bkashcluster.com:9080/dreamwave/merchant/trxcheck/sendmsg";
	private String bKashURLDummy="http://192.168.1.128/AT3_Market/index.php/marketapi/dummyxml";
	/**
	 * Assigned only by the first constructor, which gives it the same value as token_ext.
	 */
	private String base_url;
	private String category;
	private Handler mHandler;
	private TextView tv;
	private String trxId;
	private MarketItem mi;
	ProgressBar pb;
	ListView lv;
	private ProgressDialog pd;
	/**
	 * Built from two string resources; it is the request URL for list fetches and for postData.
	 */
	String content_list_fetch_url;
	private String dataFetchType;
	private String userPhoneNo;
	private String gcmId;
	/**
	 * Written by fetchItemList or downloadMISet and read in onPostExecute; while it is null,
	 * onPostExecute does nothing.
	 */
	private String serverResponse;
	private String packageName;

	/**
	 * Values compared against dataFetchType. Any value other than file or trxStatus reaches
	 * fetchItemList, where only list and info choose a URL. Otherwise the failure is caught there
	 * and serverResponse ends as an empty string, which no branch of onPostExecute acts on.
	 */
	public static final String FETCH_ITEM_LIST = "list";
	public static final String FETCH_ITEM_INFO = "info";
	public static final String FETCH_ITEM_FILE = "file";
	public static final String FETCH_TRX_STATUS = "trxStatus";
	public static final String FETCH_ITEM_ICON="icon";
	public static final String FETCH_ITEM_PREV_IMG="prev_img";
	private final String ITEM_DL_FILE_NAME="files";
	private final String ITEM_DL_ICON_NAME="icon";
	private final String ITEM_DL_PREV_IMG_NAME="preview_img";
	String token_ext;
	/**
	 * Folder under external storage that both downloadMISet and onPostExecute use, so the saved
	 * file and the unzip step agree on one path.
	 */
	public static String stickerDirectory="at3_market";
	
	
	private final String LOG_TAG="AsyncMarketApiCall";
	
	/**
	 * Sets up list display only: dataFetchType and pd stay null, and the token comes from
	 * MainActivity.getToken() rather than from preferences.
	 */
	public AsyncMarketApiCall(Context context, ProgressBar pb, ListView lv, String category){
		this.context=context;
		this.mPrefs = this.context.getSharedPreferences(context.getPackageName(), context.MODE_PRIVATE);
		this.pb=pb;
		this.lv=lv;
		this.category=category;
		Resources rsc =context.getResources();
		content_list_fetch_url = rsc.getString(R.string.market_base_url)+ rsc.getString(R.string.market_content_details_ext);
		base_url = token_ext = "?token="+MainActivity.getToken();
	}
	/**
	 * Makes its own ProgressDialog from the context. The token suffix is read from this app's
	 * private preferences, so mPrefs must be assigned before getToken runs.
	 */
	public AsyncMarketApiCall(Context context, ProgressBar pb, ListView lv, String dataLoadType, String gcmid,String pName, String phoneNo, String category){
		this.context=context;
		this.mPrefs = this.context.getSharedPreferences(context.getPackageName(), context.MODE_PRIVATE);
		this.pb=pb;
		this.lv=lv;
		this.dataFetchType=dataLoadType;
		this.category=category;
		this.gcmId=gcmid;
		this.userPhoneNo=phoneNo;
		this.packageName=pName;
		Resources rsc =context.getResources();
		content_list_fetch_url = rsc.getString(R.string.market_base_url)+ rsc.getString(R.string.market_content_details_ext);
		this.pd = new ProgressDialog(this.context);
		token_ext = "?token="+getToken();
		Log.d(LOG_TAG, "Received Category: "+ category);
	}
	/**
	 * Takes the caller's dialog and item, as the info and file branches need; category stays null.
	 */
	public AsyncMarketApiCall(Context context, MarketItem m, ProgressDialog pD, String dataLoadType, String gcmId, String pName){
		this.context=context;
		this.mPrefs = this.context.getSharedPreferences(context.getPackageName(), context.MODE_PRIVATE);
		this.dataFetchType=dataLoadType;
		this.gcmId=gcmId;
		this.packageName=pName;
		this.mi=m;
		this.pd=pD;
		Resources rsc =context.getResources();
		content_list_fetch_url = rsc.getString(R.string.market_base_url)+ rsc.getString(R.string.market_content_details_ext);
		token_ext = "?token="+getToken();
	}
	/**
	 * Reads the package name from the item, so mi must not be null here.
	 */
	public AsyncMarketApiCall(Context context, MarketItem mi, ProgressBar pb, ProgressDialog pd,  String gcm_id, String dataFetchType, String phoneNumber, String category){
		this.context=context;
		this.mPrefs = this.context.getSharedPreferences(context.getPackageName(), context.MODE_PRIVATE);
		this.dataFetchType=dataFetchType;
		this.gcmId=gcm_id;
		this.packageName=mi.getMarketItemPackageName();
		this.userPhoneNo=phoneNumber;
		this.mi=mi;
		this.pd=pd;
		this.pb=pb;
		this.category=category;
		Resources rsc =context.getResources();
		content_list_fetch_url = rsc.getString(R.string.market_base_url)+ rsc.getString(R.string.market_content_details_ext);
		token_ext = "?token="+getToken();
	}
	
	public AsyncMarketApiCall(){
		
	}
	public static AsyncMarketApiCall getInstance(){
		if(instance==null){
			instance = new AsyncMarketApiCall();
		}
		return instance;
	}
	/**
	 * Returns an empty string when no token is stored, which gives a suffix of just "?token=".
	 */
	private String getToken() {
		return mPrefs.getString("token","");
	}
	
	/**
	 * The file branch of onPostExecute reports through this handler, so it must be set before that
	 * branch runs.
	 */
	public void setHandler(Handler m){
		this.mHandler=m;
	}
	
	/**
	 * The category goes into the post map for every type except trxStatus. For trxStatus no
	 * request is made at all, so serverResponse keeps whatever it held before. An IOException
	 * raised while downloadMISet closes its streams is caught here.
	 */
	@Override
	protected Void doInBackground(Void... args) {

		HashMap<String, String> postParams=new HashMap<String, String>();
		if(!dataFetchType.contentEquals(FETCH_TRX_STATUS))
			postParams.put("category", this.category);
		try {
			if(dataFetchType.contentEquals(FETCH_ITEM_FILE))
				this.downloadMISet();
			else if(!dataFetchType.contentEquals((FETCH_TRX_STATUS)))
				this.fetchItemList(postParams);
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Runs on the UI thread, so the views, toasts and activity launches below are safe to use
	 * here.
	 */
	protected void onPostExecute(Void result) {
		List<MarketItem> listOfApps= new ArrayList<MarketItem>();
		Log.d(LOG_TAG, "Server Response+ "+serverResponse);
		if(serverResponse!=null){
			if(dataFetchType.contentEquals(FETCH_ITEM_LIST)){
				// Only a response starting with "[{" is parsed. An empty array or plain error text
				// leaves the progress bar visible and the list hidden.
				if(this.serverResponse.startsWith("[{")){
					try {
						JSONArray resultArray = new JSONArray(this.serverResponse);
						int arr_length=resultArray.length();
						MarketItem mi;
						for(int i=0; i<arr_length; i++){
							JSONObject j = resultArray.getJSONObject(i);
							// Fields left blank here are filled later by addDetailedInfo. The
							// price is parsed from a string, so "2.50" gives 2.5. A non-numeric
							// price throws NumberFormatException, which ends the loop before the
							// adapter is set.
							mi =new MarketItem(
									j.getString("id"),
									j.getString("name"),
									"",
									"",
									j.getString("type"),
									j.getString("is_paid"),
									j.getString("icon"),
									"",
									"",
									Double.parseDouble(j.getString("price")));  
							mi.setMarketItemSmallDesc(j.getString("short_description"));

							listOfApps.add(mi);
						}
						lv.setAdapter(new MarketAdapter(context, listOfApps));
						pb.setVisibility(View.GONE);
						lv.setVisibility(View.VISIBLE);
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (NumberFormatException e){
						e.printStackTrace();
					}
			    }
			}
			else if(dataFetchType.contentEquals(FETCH_ITEM_INFO)){
				Log.d(LOG_TAG, this.serverResponse);
				try {
					   JSONArray jArr=new JSONArray(this.serverResponse);
					   Log.d("serverResponse",serverResponse); 
					   // Each element is merged into the same item, and an activity is started
					   // once per element with the item as it stands at that point.
					   for (int jArr_index = 0; jArr_index < jArr.length(); jArr_index++) {
						   JSONObject jData= (JSONObject) jArr.get(jArr_index); 	
   						this.mi.addDetailedInfo(jData);
   						Intent i = new Intent(context, StickerDownloadActivity.class);
   						Bundle bStickerObj = new Bundle();
   						bStickerObj.putSerializable("StickerObj", this.mi);
   						i.putExtras(bStickerObj);
   						// The new-task flag lets startActivity work when context is not an
   						// Activity.
   						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
   	   					// Closing progress dialog
   						if(pd.isShowing())
   							pd.dismiss();
   	   					context.startActivity(i);
					   }
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(context, context.getString(R.string.market_list_failed), Toast.LENGTH_LONG).show();
				}
				
			}
			
			else if(dataFetchType.contentEquals(FETCH_ITEM_FILE)){
				// Only downloadMISet sets "ok", after it has copied the whole body. The 401 and
				// 402 cases store message text instead, which goes to the else branch below.
				if(this.serverResponse.contentEquals("ok")){
					String file_path_name=this.mi.getMarketItemFilePath();
					String fileSourceDestDir= Environment.getExternalStorageDirectory()+"/"+stickerDirectory;
					String fileName=fileSourceDestDir+"/"+file_path_name; 
					File miZippedFile=new File(fileName);
					if(!miZippedFile.exists())
						Toast.makeText(context, "File not found !", Toast.LENGTH_LONG).show();
					else{
						if(this.mi.getMarketItemFilePath().endsWith(".zip")){
							MarketFileOperationsHelper moh=new MarketFileOperationsHelper(context);
							try {
								moh.unzipFolder(fileName, fileSourceDestDir,"");
								miZippedFile.delete();
								EncryptDecryptHelper encD=new EncryptDecryptHelper(context);
								// Drops the four-character ".zip" suffix to name the folder the
								// archive is expected to unpack into, so "set1.zip" becomes
								// stickerDirectory/set1.
								String encryptionSourcePath=fileSourceDestDir+"/"+file_path_name.substring(0, file_path_name.length()-4);
								File encryptionFile=new File(encryptionSourcePath);
								if(encryptionFile.isDirectory()){
									File[] fList=encryptionFile.listFiles();
									// Each entry that does not end in ".zip" is encrypted by the
									// helper and then deleted, so only the encrypted form stays.
									for(int fListIndex=0; fListIndex<fList.length; fListIndex++){
										if(!fList[fListIndex].getAbsolutePath().endsWith(".zip")){
											encD.encryptImageFile(fList[fListIndex]);
											fList[fListIndex].delete();
										}
									}
								}
								DownloadedMarketItemsModel stickerDataSetHandler=new DownloadedMarketItemsModel(context);
								stickerDataSetHandler.insertSetId(this.mi.getMarketItemId());
								// What 10 means depends on the handler; 40 below carries the
								// server text under "server_response".
								mHandler.sendEmptyMessage(10);
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						else if(this.mi.getMarketItemFilePath().endsWith(".apk")){
							// ACTION_VIEW with the package-archive MIME type passes the saved file
							// to the system package installer.
							Intent i=new Intent(Intent.ACTION_VIEW);
							i.setDataAndType(Uri.fromFile(new File(fileName)), "application/vnd.android.package-archive");
							i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(i);
						}
					}
				}
				else{
					Log.d(LOG_TAG, this.serverResponse);
					Bundle b = new Bundle();
					b.putString("server_response", this.serverResponse);
					Message m = new Message();
					m.what=40;
					m.setData(b);
					mHandler.sendMessage(m);
				}
			}else if(dataFetchType.contentEquals((FETCH_TRX_STATUS))){
				Log.d(LOG_TAG, this.serverResponse);
			}
		}
		super.onPostExecute(result);
	}
	
	/**
	 * Picks the URL by fetch type, posts the form-encoded parameters as UTF-8, and concatenates
	 * the body lines. A status other than 200 throws inside the try and is caught here, leaving an
	 * empty response. It always returns null; the result reaches the caller only through
	 * serverResponse.
	 */
	private String fetchItemList(HashMap<String, String> postParameters) {    
		URL url = null;
		BufferedReader br = null;
		String response="";
		
		try {
			if(dataFetchType.contentEquals(FETCH_ITEM_LIST)){
				// The token suffix is added to the resource-built base URL.
				url = new URL(this.content_list_fetch_url+this.token_ext);
				Log.d("MarketApiUrl", url.toURI().toASCIIString());
			}
			else if(dataFetchType.contentEquals(FETCH_ITEM_INFO)){
				url=new URL("http://store-host.example/market/listindividualcontent/"+mi.getMarketItemId()+"?token="+MainActivity.getToken());
				Log.d("MarketApiUrl", url.toURI().toASCIIString());
			}
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(CONNECTION_TIMEOUT_MILLISEC);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            writer.write(getFormattedPostDataString(postParameters));
            writer.flush();
            writer.close();
            os.close();
            int responseCode=conn.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                String line;
                br=new BufferedReader(new InputStreamReader(conn.getInputStream()));
                while ((line=br.readLine()) != null) {
                    // Line breaks are dropped, which does not matter for the JSON text that
                    // onPostExecute parses.
                    response+=line;
                }
            }
            else {
                response="";
                throw new HttpException(""+responseCode);
            }

		} catch (Exception e) {
			e.printStackTrace();
		}
		this.serverResponse=response;
		return null;
	}
	
	
	
	/**
	 * Joins URL-encoded key=value pairs with "&" in HashMap iteration order. For example,
	 * {"category":"love songs"} becomes "category=love+songs". An encoding failure is only logged,
	 * leaving that pair partly written.
	 */
	private String getFormattedPostDataString(HashMap<String, String> postParameters) {
        StringBuilder result = new StringBuilder();
        boolean first = true;
		for(Map.Entry<String,String> entry : postParameters.entrySet()){
            if (first)
                first = false;
            else
                result.append("&");

            try {
                result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                result.append("=");
                result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return result.toString();
    }
	
	/**
	 * Makes sure the download folder exists, checks that the item's file path stays inside it,
	 * opens the destination file, then checks the status code before streaming the body to disk.
	 * Failures are caught here and only logged, so serverResponse is left unset and onPostExecute
	 * does nothing.
	 */
	private void downloadMISet() throws IOException {
		int responseCode = -1;
		FileInputStream fis = null;
		InputStream as = null;
		FileOutputStream fos = null;
		// The item id is URL-encoded here and written to the request body, while the request URL
		// also carries it in the query string.
		String urlParameters=URLEncoder.encode("id", "UTF-8")+"="+URLEncoder.encode(mi.getMarketItemId(), "UTF-8");
		try {
			URL url;
			HttpURLConnection conn;
			OutputStreamWriter wr;
			StringBuffer rd;

			url=new URL("http://store-host.example/market/downloadcontent/?id="+mi.getMarketItemId()+"&token="+MainActivity.getToken());
			File destinationFolderRoot = new File(Environment.getExternalStorageDirectory()+"/"+stickerDirectory);

            mi.getMarketItemFilePath();
            // Both File objects name the same folder. mkdir creates only the last path level, so
            // external storage itself must already exist.
            File desinationFolder = new File(Environment.getExternalStorageDirectory()+"/"+stickerDirectory);
			if (!destinationFolderRoot.exists()){
				destinationFolderRoot.mkdir();
			}
            if (!desinationFolder.exists()){
            	desinationFolder.mkdir();
            }
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestProperty("User-Agent", "Mozilla/5.0 ( compatible ) ");
            conn.setRequestProperty("Accept","*/*");
			conn.setRequestMethod("GET");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			wr = new OutputStreamWriter(conn.getOutputStream());
			wr.write(urlParameters);
			wr.flush();

			rd = new StringBuffer();

			File destinationFile = new File(desinationFolder+"/"+mi.getMarketItemFilePath());
			// Rejects item paths that resolve outside the download folder. The IOException is
			// caught below, so serverResponse keeps its earlier value.
			if (!isInsideDirectory(desinationFolder, destinationFile)){
				throw new IOException("Invalid file path: "+mi.getMarketItemFilePath());
			}
			fos = new FileOutputStream(destinationFile);
			Log.d(LOG_TAG, "Url DL Path"+url.toURI().toString());
			Log.d(LOG_TAG, ""+conn.getResponseCode());
			int ServerResponseCode = conn.getResponseCode();
			// Status 401 and 402 store user-facing text for onPostExecute to forward in message
			// 40. The destination file has already been created by then and is left empty.
			if (ServerResponseCode == 401){
				serverResponse="Please use your Banglalink number to download the sticker";
				return;
			}
			else if (ServerResponseCode == 402){
				serverResponse="Not enough balance. Please recharge and try again.";
				return;
			}
			as = conn.getInputStream();
			// Copies the body in blocks of up to 1024 bytes until read returns -1, writing only
			// the bytes actually read each time.
			byte[] data = new byte[1024];
            int read = 0;
            while ((read = as.read(data)) != -1) {
				Log.d(LOG_TAG, "Data: "+read);
                fos.write(data, 0, read);
            }
			this.serverResponse="ok";
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}finally {
			if(responseCode==200 && fis!=null)
				fis.close();
			if(as!=null)
				as.close();
			if(fos!=null)
				fos.close();
		}
    }
	
	
	/**
	 * Canonical paths resolve "." and ".." segments before the comparison. Requiring the base plus
	 * a separator as the prefix excludes the folder itself and sibling folders whose names start
	 * the same way. For example, with a base of /sdcard/at3_market, an item path of "../x.zip"
	 * resolves to /sdcard/x.zip and returns false.
	 */
	private static boolean isInsideDirectory(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		String target = file.getCanonicalPath();
		return target.startsWith(base + File.separator);
	}
	
	/**
	 * Posts the category with the Apache client, using a 10 s connect timeout and a 20 s read
	 * timeout. It returns the response body, or null when the request fails with an I/O error.
	 */
	private String postData() {    
		String res= null;
	    HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
		HttpConnectionParams.setSoTimeout(httpParams, 20000);
		HttpClient httpclient = new DefaultHttpClient(httpParams);
	    HttpPost httppost = new HttpPost(this.content_list_fetch_url+token_ext);
	    Log.d("at3_registration", this.content_list_fetch_url+token_ext);
	    try {
	        List<NameValuePair> nameValuePairs= new ArrayList<NameValuePair>();
	        nameValuePairs.add(new BasicNameValuePair("category", this.category));
	        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	        HttpResponse response = httpclient.execute(httppost);
	        res =EntityUtils.toString(response.getEntity());
	    } catch (ClientProtocolException e) {
	        e.printStackTrace();
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
		return res;

	}
}
