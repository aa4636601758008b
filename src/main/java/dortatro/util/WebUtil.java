/*
 * Sends form-encoded POST requests to server scripts and turns the text reply into a string, a
 * JSON array, its first row, or the first value of that row as int, double or string. Each public
 * builder starts from the shared defPostParms list, adds positional p_N fields, and passes the
 * list to getResposeToString, which gets the body stream from getInputStream and joins its lines.
 * setDefPostParms must run before any builder, since addAll on a null list throws
 * NullPointerException. Network and parse failures are logged or printed and end as null or 0, not
 * as exceptions.
 */
package dortatro.util;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import dortatro.wyne.WnHttpStuff;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebUtil {

	/**
	 * Base form fields copied into every request; the reference is stored as given, so later edits
	 * to the caller's list show up in later requests.
	 */
	private static ArrayList<NameValuePair> defPostParms;
	public static void setDefPostParms(ArrayList<NameValuePair> postParms) {
		defPostParms = postParms;
	}

	// php단 파라메터는
	// 0부터 p_0, p_1, ... 로 지정	
	public static String getStringExecute(String sql) {
		ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
		postParameters.addAll(defPostParms);
		postParameters.add(new BasicNameValuePair("p_0", sql));
		return getResposeToString("https://was.posvendor.example/android1/sql_exec.php", postParameters);
	}	
	/**
	 * Returns null when no stream was obtained or reading fails; an empty body gives "". Lines are
	 * rejoined with "\n", so a trailing newline is dropped: "a\nb\n" becomes "a\nb".
	 */
	public static String getResposeToString(String url, ArrayList<NameValuePair> nameValuePairs) {
		String res = null;
		InputStream is = getInputStream(url, nameValuePairs);
		if (is != null) {
			try {
				// The reply is decoded as EUC-KR, while getInputStream encodes the form as UTF-8.
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "EUC-KR"), 8);
				StringBuilder sb = new StringBuilder();
				String line = reader.readLine();
				if (line != null) sb.append(line);
				
				while ((line = reader.readLine()) != null) 
					sb.append("\n" + line);
	            
	            is.close();
	            res = sb.toString();
			} catch(Exception e) {
				Log.e("pos_web_util", e.toString());
			}
		}
		
		return res;
	}
	/**
	 * Returns null if the form can't be encoded, the request throws, or the entity is missing,
	 * since getContent on a null entity throws and is caught.
	 */
	private static InputStream getInputStream(String url, ArrayList<NameValuePair> nameValuePairs) {
		InputStream is = null;
		
		// A null list still sends a POST, with an empty form body.
		if(nameValuePairs == null) nameValuePairs = new ArrayList<NameValuePair>();
		HttpPost httppost = new HttpPost(url);		
		try {
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
		} catch (Exception e) {
			Log.e("mjpos_web_util", e.toString());
			return is;
		}			
		
		HttpClient httpclient;		
		// The test is case-sensitive, so only lowercase "https" URLs get the client from
		// WnHttpStuff; all others use a new DefaultHttpClient.
		if (url.startsWith("https")) {
			httpclient = WnHttpStuff.getHttpClient();
		}
		else
			httpclient = new DefaultHttpClient();
		
		HttpResponse response = null;
		try {
			response = httpclient.execute(httppost);
		} catch (Exception e) {
			Log.e("mjpos_web_util", e.toString());
			return is;
		}
		
		try {
			HttpEntity entity = response.getEntity();
			is = entity.getContent();
		} catch (Exception e) {
			Log.e("mjpos_web_util", e.toString());
		}

		return is;
	}	
	
	public static int getIntSql(String sql, String... params) {
		int res = 0;
		JSONArray jar = getJSONArraySql(sql, params);
		if (jar != null) {
			try { 
				JSONObject jsonData = jar.getJSONObject(0);
				// Reads whichever key names() lists first in row 0; an empty array or no rows
				// throws JSONException, leaving 0.
				res = jsonData.getInt(jsonData.names().getString(0));
			} catch (JSONException e) {
				e.printStackTrace();
			}	
		}
		return res;
	}
	public static double getDoubleSql(String sql, String... params) {
		double res = 0;
		JSONArray jar = getJSONArraySql(sql, params);
		if (jar != null) {
			try { 
				JSONObject jsonData = jar.getJSONObject(0);
				res = jsonData.getDouble(jsonData.names().getString(0));
			} catch (JSONException e) {
				e.printStackTrace();
			}	
		}
		return res;
	}
	/**
	 * Takes no bind values, so only p_0 is sent.
	 */
	public static String getStringSql(String sql) { 
		String res = null;
		JSONArray jar = getJSONArraySql(sql);
		if (jar != null) {
			try { 
				JSONObject jsonData = jar.getJSONObject(0);				
				res = jsonData.getString(jsonData.names().getString(0));
			} catch (JSONException e) {
				e.printStackTrace();
			}	
		}
		return res;
	}
	public static JSONObject getJSONObjectSql(String sql, String... params) {
		JSONObject res = null;
		JSONArray jar = getJSONArraySql(sql, params);
		if (jar != null) {
			try { 
				res = jar.getJSONObject(0);							
			} catch (JSONException e) {
				e.printStackTrace();
			}	
		}
		return res;
	}
	public static JSONArray getJSONArraySql(String sql, String... params) {
		// POST 방식
		// php단 파라메터는
		// 0부터 p_0, p_1, ... 로 지정, p_1부터는 sql 의 ? 에 차례로 바인딩되는 값
		ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
		postParameters.addAll(defPostParms);
		postParameters.add(new BasicNameValuePair("p_0", sql));
		// Bind values are shifted by one after the statement: params ("A","B") become p_1=A and
		// p_2=B.
		for (int i=0;i < params.length;i++)
			postParameters.add(new BasicNameValuePair("p_" + String.valueOf(i + 1), params[i]));
		return getJSONArray("https://was.posvendor.example/android1/sql_rows.php", postParameters);
	}
	public static String getStringUrl(String url, String[] params) {
		// php단 파라메터는
		// 0부터 p_0, p_1, ... 로 지정	
		ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
		postParameters.addAll(defPostParms);
		// Unlike the SQL helpers, numbering starts at p_0: {"x","y"} becomes p_0=x, p_1=y.
		for (int i=0;i < params.length;i++) {
			postParameters.add(new BasicNameValuePair("p_" + String.valueOf(i), params[i]));
		}
		return getResposeToString(url, postParameters);		
	}
	private static JSONArray getJSONArray(String url, ArrayList<NameValuePair> nameValuePairs) {
		String resString = getResposeToString(url, nameValuePairs);
		
		JSONArray ja = null;
		// Null or empty text gives null; text that isn't a JSON array is logged with the reply and
		// also gives null.
		if (TextUtils.isEmpty(resString)) {
			// 응답이 없으면 null 반환
		}
		else {
			try { 
				ja = new JSONArray(resString);
			} catch (Exception e) {
				Log.e("pos_web_util", resString + " : " + e.toString());
			}			
		}
		
		return ja;
	}
}
