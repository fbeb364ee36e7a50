/*
 * Exchanges a Facebook access token for an account. It posts the token, plus any stored invite
 * code, as JSON to /acc/facebook_login. When the reply carries a username, it saves the user,
 * token and login session through UserSessionManager. Otherwise it shows a Toast with the server's
 * first error message or a connection message. The work runs synchronously on the caller's thread
 * and calls Toast directly, so that thread needs a Looper.
 */
package com.britefen.app.async;

import android.content.Context;
import android.widget.Toast;

import com.google.gson.Gson;
import com.britefen.app.R;
import com.britefen.app.http.ClientResponse;
import com.britefen.app.http.XHttpClient;
import com.britefen.app.http.YellowResponseHandler;
import com.britefen.app.security.UserSessionManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;

public class FacebookSignUpTask {

	Context context;
	String accessToken;
	UserSessionManager session;

	public FacebookSignUpTask(String accessToken, Context ctx) {
		this.accessToken = accessToken;
		this.context = ctx;
		// The session is looked up once here and reused in signUp for the user, token and login
		// session writes.
		session = UserSessionManager.getInstance(this.context);
	}
	
	public void signUp() {
		ClientResponse clientResponse = new ClientResponse();
		Gson g = new Gson();
		Map<String,String> map = new HashMap<String,String>();
		map.put("accessToken", accessToken);
		String inviteCode = UserSessionManager.getInstance(this.context).getInviteCode();
		// The invite code is sent only when one is stored, so the JSON has either one or two
		// fields.
		if(inviteCode!=null){
			map.put("inviteCode",inviteCode);
		}
		String jsonInput = g.toJson(map);
		try {
			HttpResponse httpResponse = XHttpClient.getInstance(this.context).executeHttpPostRequest("/acc/facebook_login",jsonInput,null);
			clientResponse.setHttpResponse(httpResponse);
			if(httpResponse != null){
				 // A 422 reply is parsed too because its body can carry an errors list. Any other
				 // status shows the connection message.
				 if((httpResponse.getStatusLine().getStatusCode()== 200)
							|| (httpResponse.getStatusLine().getStatusCode()== 422)){
					 ResponseHandler<String> handler = new YellowResponseHandler();
					 String responseBody = handler.handleResponse(httpResponse);
					 // Gson maps JSON objects to maps and arrays to lists, which is why the string
					 // fields below are cast.
					 Map<String,Object> result = g.fromJson(responseBody, HashMap.class);
					 clientResponse.setResult(result);
					 // A username in the reply is the only success signal. Saving the user comes
					 // before updating the token and creating the login session.
					 if(result.get("username") != null){
						 clientResponse.setSuccess(true);
						 session.saveUser((String)result.get("username"), (String)result.get("xmppPassword"), (String)result.get("name"), (String)result.get("email"), "");
						 session.updateToken((String)result.get("username"), (String)result.get("token"));
						 session.createUserLoginSession((String)result.get("name"),(String)result.get("username"), (String)result.get("xmppPassword"), (String)result.get("token"));
					}
					else{
						String message="Error while creating your account please check the fields and try again";
						// The errors value is expected as a list of maps, and only the first
						// entry's message is used. An empty list or a different shape throws, the
						// exception is swallowed, and the default message is kept.
						if(clientResponse.getResult().containsKey("errors")){
			                try{
			                    List<Map<String,String>> errors = (List<Map<String,String>>) clientResponse.getResult().get("errors");
			                    if(errors.get(0).containsKey("message")){
			                        message = errors.get(0).get("message");
			                    }
			                }catch(Exception e){
			                    
			                }
			            }
			            Toast.makeText(this.context, message, Toast.LENGTH_LONG).show();
					}
			 }
				else{
						Toast.makeText(this.context, R.string.string_check_connection, Toast.LENGTH_LONG).show();
					}
			}
			else{
				Toast.makeText(this.context, R.string.string_check_connection, Toast.LENGTH_LONG).show();
			}
		} catch (Exception e1) {
			// Any failure, including a body that is not valid JSON, ends in the connection
			// message.
			e1.printStackTrace();
			Toast.makeText(this.context, R.string.string_check_connection, Toast.LENGTH_LONG).show();
		}
		
	}

}
