/*
 * Exchanges a Google access token for an account. It posts the token, a fixed version field and
 * any stored invite code to /acc/google_login, then saves the user, token and session when the
 * reply has a username. The error-message Toast and the session writes run on the calling thread.
 * The connection message is posted through runOnUiThread, which requires the context to be a
 * WelcomeActivity.
 */
package com.britefen.app.async;

import android.content.Context;
import android.widget.Toast;

import com.google.gson.Gson;
import com.britefen.app.WelcomeActivity;
import com.britefen.app.http.ClientResponse;
import com.britefen.app.http.XHttpClient;
import com.britefen.app.http.YellowResponseHandler;
import com.britefen.app.security.UserSessionManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;

public class GoogleSignUpTask {
	
	public void signUp(final String accessToken, final Context context){
		ClientResponse clientResponse = new ClientResponse();
		Gson g = new Gson();
		Map<String,String> map = new HashMap<String,String>();
		map.put("accessToken", accessToken);
		// The version field is sent in every request as "v3".
		map.put("version", "v3");
		String inviteCode = UserSessionManager.getInstance(context).getInviteCode();
		if(inviteCode!=null){
			map.put("inviteCode",inviteCode);
		}
		String jsonInput=g.toJson(map);
		
		// The request sits outside the try, so any exception it raises goes to the caller and not
		// to the catch below.
		HttpResponse httpResponse = XHttpClient.getInstance(context).executeHttpPostRequest("/acc/google_login",jsonInput,null);
	     	clientResponse.setHttpResponse(httpResponse);
	     	try{
		    	// Both a 200 and a 422 body are parsed. A null response or any other status falls
		    	// through to the connection message.
		    	if(httpResponse != null && ((httpResponse.getStatusLine().getStatusCode()== 200)
						|| (httpResponse.getStatusLine().getStatusCode()== 422))){
		    		 ResponseHandler<String> handler = new YellowResponseHandler();
					 String responseBody = handler.handleResponse(httpResponse);
					 Map<String,Object> result = g.fromJson(responseBody, HashMap.class);
					 clientResponse.setResult(result);
					 // A username in the reply marks success. Otherwise the first entry of the
					 // errors list supplies the message, if it has one.
					 if(result.get("username") != null){
						 clientResponse.setSuccess(true);
						 UserSessionManager session = UserSessionManager.getInstance(context);
						 session.saveUser((String)result.get("username"), (String)result.get("xmppPassword"), (String)result.get("name"), (String)result.get("email"), "");
						 session.updateToken((String)result.get("username"), (String)result.get("token"));
						 session.createUserLoginSession((String)result.get("name"),(String)result.get("username"), (String)result.get("xmppPassword"), (String)result.get("token"));
		     		}
					 else{
						String message="Error while creating your account please check the fields and try again";
						if(clientResponse.getResult().containsKey("errors")){
			                try{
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
		    	else{
		    		((WelcomeActivity)context).runOnUiThread(new Runnable() {
		    			  public void run() {
		    				  Toast.makeText(context, "Please check the connection", Toast.LENGTH_LONG).show();
		    			  }
		    			});
		    	}
	     	}catch (Exception e) {
	     		// Any failure while parsing or saving ends in the connection message, posted
	     		// through the same WelcomeActivity cast.
	     		e.printStackTrace();
				((WelcomeActivity)context).runOnUiThread(new Runnable() {
	    			  public void run() {
	    				  Toast.makeText(context, "Please check the connection", Toast.LENGTH_LONG).show();
	    			  }
	    			});
			}
	}

}
