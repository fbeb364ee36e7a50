/*
 * Logs in with a username and password in the background. onPreExecute shows the dialog and
 * fetches the session. doInBackground posts the credentials to /api/login and, on a 200, fetches
 * user details only if no local user is saved, then stores the token and login session.
 * onPostExecute dismisses the dialog, shows a Toast for each failure kind, and calls the callback
 * only on success. Execute it with two strings: username first, then password.
 */
package com.britefen.app.async;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.google.gson.Gson;
import com.britefen.app.events.LoginEvent;
import com.britefen.app.http.ClientResponse;
import com.britefen.app.http.XHttpClient;
import com.britefen.app.model.User;
import com.britefen.app.security.UserSessionManager;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.impl.client.BasicResponseHandler;
import org.greenrobot.eventbus.EventBus;

public class LoginAsyncTask extends AsyncTask <String, Void, ClientResponse >  {
	
	ProgressDialog dialog;
	Context applicationContext;
	TaskCallback taskCallback;
	UserSessionManager session;
	String username;
	String password;
	
	public LoginAsyncTask(ProgressDialog dialog, Context applicationContext,
			TaskCallback taskCallback) {
		super();
		this.dialog = dialog;
		this.taskCallback = taskCallback;
		this.applicationContext = applicationContext;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		session = UserSessionManager.getInstance(this.applicationContext);
		dialog.show();
	}

	@Override
	protected ClientResponse doInBackground(String... inputs) {
		ClientResponse clientResponse = new ClientResponse();
		// inputs must hold at least two strings. Both are trimmed before use and before being
		// sent.
		this.username=inputs[0].trim();
        this.password = inputs[1].trim();
        Gson gson = new Gson();
        Map<String,String> postParams = new HashMap<String,String>();
        postParams.put("username", inputs[0].trim());
        postParams.put("password", inputs[1].trim());
        String json = gson.toJson(postParams);
        
        // No token is sent for the login call itself.
        HttpResponse httpResponse = XHttpClient.getInstance(this.applicationContext).executeHttpPostRequest("/api/login",json,null);
        clientResponse.setHttpResponse(httpResponse);
        if(httpResponse!=null){
        	try{
				// A status other than 200 leaves success false without an exception, which
				// onPostExecute reports as bad credentials.
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					ResponseHandler<String> handler = new BasicResponseHandler();
					String responseBody = handler.handleResponse(httpResponse);
					Map<String, String> result = gson.fromJson(responseBody,
							HashMap.class);
					User user = session.getUser(username);

					if(user == null){
						// The same credential JSON is sent again, this time authorized with the
						// access_token returned by the login.
						HttpResponse userDetailsHttpResponse = XHttpClient.getInstance(this.applicationContext).executeHttpPostRequest("/api/userDetails",json,result.get("access_token"));
						if(userDetailsHttpResponse != null && userDetailsHttpResponse.getStatusLine().getStatusCode() == 200){
							ResponseHandler<String> userDetailsHandler = new BasicResponseHandler();
							String userResponse = userDetailsHandler.handleResponse(userDetailsHttpResponse);
							Map<String, String> userMap = gson.fromJson(userResponse,
									HashMap.class);
							session.saveUser(this.username, this.password, userMap.get("name"), userMap.get("email"), userMap.get("mobile"));
						}
						else{
							// Throwing routes a failed details fetch to the catch, so the
							// exception is recorded and the user sees the connection message.
							throw new Exception();
						}
					}
					// The LoginEvent is posted before the token and session are saved below.
					EventBus.getDefault().post(new LoginEvent());
					clientResponse.setSuccess(true);
					
					session.updateToken(username, result.get("access_token"));
					// The username is passed as both the name and the username of the session.
					session.createUserLoginSession(username, username, this.password, result.get("access_token"));
			}
        	}catch(Exception e){
        		e.printStackTrace();
        		clientResponse.setException(e);
        	}
        }
		return clientResponse;
	}

	@Override
	protected void onPostExecute(ClientResponse clientResponse){
		dialog.dismiss();
		boolean success = true;
		// The checks run in order: no response, then an exception, then no success. For example, a
		// 401 reply has a response and no exception but success is false, so it shows the
		// bad-credentials message and skips the callback.
		if(clientResponse.getHttpResponse() == null){
			Toast.makeText(this.applicationContext,
				"Please check the connection",
				Toast.LENGTH_LONG).show();
			success = false;
		}
		else if(clientResponse.getException() != null){
			Toast.makeText(this.applicationContext,
					"Please check the connection",
					Toast.LENGTH_LONG).show();
				success = false;
		}
		else if(!clientResponse.getSuccess()){
			Toast.makeText(this.applicationContext,
					"Username/Password is incorrect",
					Toast.LENGTH_LONG).show();
				success = false;
		}
		
		if(success){
			taskCallback.onComplete();
		}
	}
	
}
