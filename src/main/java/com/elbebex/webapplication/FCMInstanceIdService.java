/*
 * Handles a new Firebase instance ID token. If the stored "session" flag is false, it only saves
 * the token as "uuid". Otherwise it sends the token and the stored email through refreshToken. The
 * token is saved only when success(int, String) receives the REFRESH_OK code. It is kept in a
 * field so that callback can still reach it after the request returns.
 */
package com.elbebex.webapplication;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.elbebex.webapplication.models.WebServices;
import com.elbebex.webapplication.provider.ApplicationProvider;
import com.elbebex.webapplication.utils.Log;
import com.elbebex.webapplication.webservices.HttpConnection;
import com.elbebex.webapplication.webservices.HttpConnectionListener;

import org.json.JSONObject;

public class FCMInstanceIdService extends FirebaseInstanceIdService implements HttpConnectionListener{

    /**
     * Token read in onTokenRefresh. success(int, String) writes this field, not the method
     * parameter, to preferences.
     */
    private String refreshedToken;

    @Override
    public void onTokenRefresh() {

        // Get updated InstanceID token.
        refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d("PUSH", "Refreshed token: " + refreshedToken);

        sendRegistrationToServer(refreshedToken);
    }

    public void sendRegistrationToServer(String refreshedToken){

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ApplicationProvider.getContext());

        boolean session = sharedPref.getBoolean("session", false);

        if(session) {
            HttpConnection connection = new HttpConnection(this);
            // prepare gives the thread a Looper, and loop() below blocks this method until that
            // looper is quit.
            Looper.prepare();
            // The token and email go into the shared ApplicationProvider.usuario object, which
            // refreshToken receives.
            ApplicationProvider.usuario.setUuid(refreshedToken);
            ApplicationProvider.usuario.setEmail(sharedPref.getString("email", ""));
            connection.refreshToken(ApplicationProvider.usuario);
            Looper.loop();
        }
        else{
            // With no session, the token is only cached. Login reads "uuid" on its next start and
            // sends it as the device id.
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("uuid",refreshedToken);
            editor.commit();
        }


    }

    @Override
    public void errorMessage(String message) {

    }

    @Override
    public void success() {

    }

    @Override
    public void success(String response) {

    }

    @Override
    public void success(int code, String response) {

        Log.i("RESPONSE", response);

        String msg = "";

        // A body that is not JSON or has no c.message is ignored. Only the status code decides
        // what happens next.
        try {
            JSONObject jsonResponse = new JSONObject(response);
            msg = jsonResponse.getJSONObject("c").getString("message");
        }
        catch (Exception e) {

        }

        // Only REFRESH_OK stores the new token, so a failed refresh leaves the previously saved
        // "uuid" as it was.
        if (code == WebServices.REFRESH_OK){
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ApplicationProvider.getContext());
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("uuid",refreshedToken);
            editor.commit();

        }
        else{
            Log.d("ERROR_SERVICE","ERROR");
        }
    }

}
