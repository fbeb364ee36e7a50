/*
 * Creates a new account. onPreExecute shows a progress dialog and picks up the session.
 * doInBackground posts the sign-up fields as JSON to "/acc/" and decides success from the reply,
 * saving the credentials to the session when it succeeds. onPostExecute reports any failure with a
 * toast, dismisses the dialog and calls the TaskCallback only on success, by which time the user
 * is already stored.
 */
package com.britefen.app.async;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.google.gson.Gson;
import com.britefen.app.http.ClientResponse;
import com.britefen.app.http.XHttpClient;
import com.britefen.app.http.YellowResponseHandler;
import com.britefen.app.security.UserSessionManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;

public class SignUpAsyncTask extends AsyncTask<String, Void, ClientResponse> {

    /**
     * This context hosts the progress dialog, while toasts and the session use applicationContext
     * instead.
     */
    Context dialogContext;
    Context applicationContext;
    String dialogBody;
    String dialogTitle;

    ProgressDialog dialog;
    UserSessionManager session;
    TaskCallback taskCallback;

    String username;
    String password;
    String name;
    String email;
    String mobile;

    public SignUpAsyncTask(final String dialogTitle, final String dialogBody, final Context dialogContext, final Context applicationContext,
                           final String username, final String password, final String name,
                           final String email, final String mobile, TaskCallback taskCallback) {
        this.dialogTitle = dialogTitle;
        this.dialogBody = dialogBody;
        this.dialogContext = dialogContext;
        this.taskCallback = taskCallback;
        this.applicationContext = applicationContext;
        this.username = username;
        this.name = name;
        this.email = email;
        this.password = password;
        this.mobile = mobile;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // The session is set here rather than in the constructor; doInBackground relies on it, and
        // AsyncTask runs onPreExecute before doInBackground.
        session = UserSessionManager.getInstance(applicationContext);
        dialog = new ProgressDialog(dialogContext);

        dialog.setTitle(dialogTitle);
        dialog.setMessage(dialogBody);
        dialog.show();
    }

    @Override
    protected ClientResponse doInBackground(String... params) {

        ClientResponse clientResponse = new ClientResponse();
        Gson gson = new Gson();
        Map<String, String> keyMap = new HashMap<String, String>();

        keyMap.put("username", username);
        // The single name field is sent as the server's firstName.
        keyMap.put("firstName", name);
        keyMap.put("email", email);
        keyMap.put("password", password);
        keyMap.put("mobile", mobile);

        String json = gson.toJson(keyMap);
        // No token is passed because the account does not exist yet.
        HttpResponse httpResponse = XHttpClient.getInstance(applicationContext).executeHttpPostRequest("/acc/", json, null);
        clientResponse.setHttpResponse(httpResponse);

        if (httpResponse != null) {
            try {

                // Only 200 and 422 replies are parsed; any other status leaves the result null and
                // success never set by this code.
                if (httpResponse.getStatusLine().getStatusCode() == 200 || httpResponse.getStatusLine().getStatusCode() == 422) {
                    ResponseHandler<String> handler = new YellowResponseHandler();
                    String response = handler.handleResponse(httpResponse);
                    Map<String, Object> result = gson.fromJson(response, HashMap.class);
                    clientResponse.setResult(result);

                    // Success is judged by a "username" key in the reply body, not by the status
                    // code.
                    if (result.get("username") != null) {
                        clientResponse.setSuccess(true);
                        session.saveUser(username, password, name, email, mobile);
                    } else {
                        clientResponse.setSuccess(false);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                // Parsing failures are kept so that onPostExecute reports them as a connection
                // problem.
                clientResponse.setException(e);
            }
        }
        return clientResponse;
    }

    @Override
    protected void onPostExecute(ClientResponse clientResponse) {

        boolean success = true;

        // The checks run in order: no response at all, then an exception, then an unsuccessful
        // reply; each of them sets success to false.
        if(clientResponse.getHttpResponse() == null) {
            success = false;
            Toast.makeText(applicationContext, "Please check the connection", Toast.LENGTH_LONG).show();

        } else if(clientResponse.getException() != null) {
            success = false;
            Toast.makeText(applicationContext, "Please check the connection", Toast.LENGTH_LONG).show();

        } else if(!clientResponse.getSuccess()) {

            String message = "Error while creating your account please check the fields and try again";
            success = false;

            if ( clientResponse.getResult() != null && clientResponse.getResult().containsKey("errors") ) {
                try {
                    // For a reply like {"errors":[{"message":"Email in use"}]} the toast shows
                    // "Email in use"; if the shape differs, the cast fails, the exception is
                    // swallowed and the generic text stays.
                    Map<String,String> errorResponse = (Map<String,String>)((List)clientResponse.getResult().get("errors")).get(0);

                    if(errorResponse.containsKey("message")) {
                        message = errorResponse.get("message");
                    }

                } catch(Exception e) {
                }
            }

            Toast.makeText(applicationContext, message, Toast.LENGTH_LONG).show();
        }

        // The dialog is dismissed on every path before the callback runs.
        dialog.dismiss();

        if(success) {
            taskCallback.onComplete();
        }
    }
}
