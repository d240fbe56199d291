/*
 * Turns a latitude and longitude into a short "route neighborhood" address by calling the Google
 * Geocoding web service over HTTP on an AsyncTask, and writes the result into the matching
 * AttachLocationTable row. getAddress starts the task and returns null at once. getAddressHandler
 * waits for the task and returns its result. The row is looked up on the calling thread and kept
 * in a field that the background task reads.
 */
package org.jalronor.network;

import android.os.AsyncTask;

import com.roscopeco.ormdroid.Entity;
import com.roscopeco.ormdroid.Query;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.jalronor.data.AttachLocationTable;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class GeoCoderAddress {
	String loc = null;
	AddressTask task;
	AttachLocationTable location;

	/**
	 * Returns null immediately; the address reaches only the database row, which is written when
	 * the task finishes.
	 */
	public String getAddress(int id,double latitude, double longitude) {
		location = Entity.query(AttachLocationTable.class).where(Query.eql("_id", id)).execute();
		try {
			task = new AddressTask(id,latitude, longitude);
			task.execute();
		}catch(Exception e){e.printStackTrace();}
		
		return null;
	}
	
	public String getAddressHandler(int id,double latitude, double longitude) {
		// With id -1 the lookup is skipped, so a row looked up by an earlier call on this instance
		// is reused, or none on a fresh instance.
		if(id!=-1)
		location = Entity.query(AttachLocationTable.class).where(Query.eql("_id", id)).execute();
		try {
			task = new AddressTask(id,latitude, longitude);

			AsyncTask<String, Integer, String> t = task.execute();
		// get blocks the calling thread until the request ends. Any exception leaves loc at its
		// previous value, null on a fresh instance.
		loc = t.get();
		}catch(Exception e){e.printStackTrace();}
		return loc;
	}
	
	class AddressTask extends AsyncTask<String, Integer, String> {
		
		/**
		 * -1 marks a missing coordinate. A real coordinate of exactly -1 also makes getRoadName
		 * return null without sending a request.
		 */
		double latitude = -1;
		double longitude = -1;
		
		String address = null;
		String route = null;
		String neighborhood = null;
		String long_name = null;
		int id = -1; 
	
		public AddressTask(int id,double lat,double lng){
			latitude = lat;
			longitude = lng;
			this.id=id;
		}

			@Override
			protected String doInBackground(String...params) {
				address = getRoadName(""+latitude,""+longitude);
				if(address!=null){
					
					// The row is written from the background thread only when both the address and
					// the row exist.
					if(location!=null){
					location.address = address;
					location.save();
					}
				}
				return address;
			}
			
	

		private String getRoadName(String lat, String lng) {

			if(latitude==-1||longitude==-1){
				return null;
			}
			else {
		    String url="http://maps.googleapis.com/maps/api/geocode/json?latlng=__LAT__,__LNG__&sensor=false";
		    
		    // The doubles go in as their string forms, e.g. "12.5" and "-0.1".
		    url=url.replaceAll("__LAT__",lat);
		    url=url.replaceAll("__LNG__",lng);
		    DefaultHttpClient httpclient = new DefaultHttpClient(new BasicHttpParams());
		    
		    HttpGet httpget = new HttpGet(url);
		    HttpResponse response;
		    InputStream is = null;
		    try {
		        response = httpclient.execute(httpget);
		        HttpEntity entity = response.getEntity();
		        is = entity.getContent();
		        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
		        StringBuilder sb = new StringBuilder();
		        String line = null;
		        while ((line = reader.readLine()) != null) {
		            sb.append(line + "\n");
		        }
		        String resultString = sb.toString();
		        JSONObject results = new JSONObject(resultString);
		        
                // Only the first result is used. An empty results array throws, and the method
                // then returns null.
                JSONObject json_location = results.getJSONArray("results").getJSONObject(0);
                JSONArray address_components = json_location.getJSONArray("address_components");
                
                for(int i=0; i<address_components.length();i++){
                	
                	// names and toJSONArray give keys and values in the same order, so index j
                	// pairs each key with its value.
                	JSONArray namearray = address_components.getJSONObject(i).names();
                    JSONArray valarray  =address_components.getJSONObject(i).toJSONArray(namearray);
                	
                	for(int j = 0 ; j < valarray.length();j++){
                		
                		try{
                			long_name = address_components.getJSONObject(i).getString("long_name");
                		}catch(Exception e){
                			
                		}
                		if(namearray.getString(j).equals("types")){
                			
                		JSONArray arrayn = valarray.getJSONArray(j);
                			
                		// For components "Main Rd" with type route, then "Old Town" with types
                		// neighborhood and political, the first sets route and the second sets
                		// neighborhood; a later match never replaces the first.
                		for(int k = 0 ; k < arrayn.length(); k++){
                			if(arrayn.getString(k).equalsIgnoreCase("neighborhood")){
                				if(neighborhood == null)
                				neighborhood = long_name;
                				break;
                			}
                			if(arrayn.getString(k).equalsIgnoreCase("route")){
                				if(route == null)
                				route = long_name;
                				break;
                			}
                		}
                		}
                		
                	}
                	// Scanning stops once both parts are found.
                	if(route != null&&neighborhood != null)
                		break;
                }
                // Route comes first and neighborhood second, e.g. "Main Rd" and "Old Town" give
                // "Main Rd Old Town"; without a route the neighborhood stands alone.
                if(route != null)
                	{address = route;}
            	
            	if(neighborhood!=null)
            	{
            		address = (address != null) ? address+" "+neighborhood : neighborhood;
            	}
		        return address;
		    } catch(Exception e) {
		        
		    } finally {
		        try{
		            if(is!=null){
		                is.close();
		        }
		        } catch(Exception e ) {
		            
		        }
		    }
		   }
			return address;
		}
	}
	 
}
