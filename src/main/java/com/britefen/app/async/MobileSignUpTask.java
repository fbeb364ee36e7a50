/*
 * Signs up with a verified phone number. It sends the two verification header values from
 * authDetails, the first name and any stored invite code to /acc/mobile_login. When the reply has
 * a username, it saves the user, token and login session, then writes the name and mobile to the
 * analytics profile for that username. Other replies show the server's first error message or a
 * connection Toast. Everything runs on the calling thread.
 */
package com.britefen.app.async;

import android.content.Context;
import android.widget.Toast;

import com.google.gson.Gson;
import com.britefen.app.analytics.Analytics;
import com.britefen.app.http.ClientResponse;
import com.britefen.app.http.XHttpClient;
import com.britefen.app.http.YellowResponseHandler;
import com.britefen.app.security.UserSessionManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;

public class MobileSignUpTask {
	
	public void signUp(final Map<String,String> authDetails, final String name,final Context context){
		ClientResponse clientResponse = new ClientResponse();
		Gson g = new Gson();
		Map<String,String> map = new HashMap<String,String>();
		// The authorization and provider fields are taken from the header values with those names
		// in authDetails.
		map.put("authorization", authDetails.get("X-Verify-Credentials-Authorization"));
		map.put("authProvider", authDetails.get("X-Auth-Service-Provider"));map.put("firstName", name);
		String inviteCode = UserSessionManager.getInstance(context).getInviteCode();
		if(inviteCode!=null){
			map.put("inviteCode",inviteCode);
		}
		String jsonInput=g.toJson(map);
		
		// The request is made outside the try, so any exception it raises reaches the caller
		// rather than the catch below.
		HttpResponse httpResponse = XHttpClient.getInstance(context).executeHttpPostRequest("/acc/mobile_login",jsonInput,null);
	     clientResponse.setHttpResponse(httpResponse);
	     	try{
		    	if(httpResponse != null && ((httpResponse.getStatusLine().getStatusCode()== 200)
						|| (httpResponse.getStatusLine().getStatusCode()== 422))){
		    		 ResponseHandler<String> handler = new YellowResponseHandler();
					 String responseBody = handler.handleResponse(httpResponse);
					 Map<String,Object> result = g.fromJson(responseBody, HashMap.class);
					 clientResponse.setResult(result);
					 // The username is the success signal. The session writes happen before the
					 // analytics profile, so a failing analytics call still leaves the user logged
					 // in.
					 if(result.get("username") != null){
						 clientResponse.setSuccess(true);
						 UserSessionManager session = UserSessionManager.getInstance(context);
						 session.saveUser((String)result.get("username"), (String)result.get("xmppPassword"), (String)result.get("name"), (String)result.get("email"), "");
						 session.updateToken((String)result.get("username"), (String)result.get("token"));
						 session.createUserLoginSession((String)result.get("name"),(String)result.get("username"), (String)result.get("xmppPassword"), (String)result.get("token"));
						 
						 HashMap<String, String> profile = new HashMap<String, String>();
						 profile.put("name", (String)result.get("name"));
						 profile.put("mobile", (String)result.get("mobile"));
						 // Analytics.setProfile identifies the people profile by username, then
						 // sets the name and mobile on it.
						 Analytics.getInstance(context).setProfile((String)result.get("username"), profile);
		     		}
					 else{
						String message="Error while creating your account please check the fields and try again";
						if(clientResponse.getResult().containsKey("errors")){
							try{
			                    // Only the first error's message is used. An empty list or a
			                    // different shape throws and is caught, which keeps the default
			                    // text.
			                    List<Map<String,String>> errors = (List<Map<String,String>>) clientResponse.getResult().get("errors");
			                    if(errors.get(0).containsKey("message")){
			                        message = errors.get(0).get("message");
			                    }
							}catch(Exception e){
								e.printStackTrace();
							}
						}
			            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
					}
			      }
		    	else
		  			Toast.makeText(context, "Please check the connection", Toast.LENGTH_LONG).show();
	     	}catch (Exception e) {
	     		e.printStackTrace();
	   			// Parsing or session failures show the same connection message as a null or
	   			// unexpected response.
	   			Toast.makeText(context, "Please check the connection", Toast.LENGTH_LONG).show();
			}
	}
}
