/*
 * Login screen with a two-step sign-in. If the stored "session" flag is set, it skips the form and
 * opens Dashboard with the saved url. Otherwise it validates the form, then runs login on a worker
 * thread that has its own Looper. A LOGIN_OK reply starts a second thread that sends the Firebase
 * token, or the stored uuid, via refreshToken. Only a REFRESH_OK reply saves session, url, uuid
 * and email and opens Dashboard. Both replies arrive in success(int, String), told apart by code,
 * and share the url and UUID fields.
 */
package com.elbebex.webapplication.controllers;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.firebase.iid.FirebaseInstanceId;
import com.elbebex.webapplication.R;
import com.elbebex.webapplication.models.WebServices;
import com.elbebex.webapplication.provider.ApplicationProvider;
import com.elbebex.webapplication.utils.Log;
import com.elbebex.webapplication.webservices.HttpConnection;
import com.elbebex.webapplication.webservices.HttpConnectionListener;

import org.json.JSONObject;

public class Login extends AppCompatActivity implements HttpConnectionListener {

    private EditText correoTxt;
    private EditText passwordTxt;
    private Button loginBtn;
    private Button registrarBtn;
    private Button recuperarBtn;
    private HttpConnection connection;
    private AlertDialog.Builder alertDialog;

    private ProgressDialog espereDialog;
    /**
     * Device id sent with login and refresh. It starts as the stored "uuid" (default "12345") and
     * is replaced by the Firebase token before the refresh when one exists.
     */
    private String UUID = "";
    /**
     * Set from c.obj.url of the login reply and read when REFRESH_OK arrives, so it must persist
     * between the two callbacks.
     */
    private String url = "";
    /**
     * Read in a field initializer, so ApplicationProvider's context must exist before this
     * activity is built. parseBoolean yields true only for "true", ignoring case.
     */
    private boolean hasRecover = Boolean.parseBoolean(ApplicationProvider.getContext().getResources().getString(R.string.has_recover));

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ApplicationProvider.getContext());

        boolean session = sharedPref.getBoolean("session", false);

        if(session){
            Log.d("PUSH","OKAS " + sharedPref.getString("uuid",WebServices.LOGIN));
            // Falls back to WebServices.LOGIN when no url was saved.
            ApplicationProvider.usuario.setUrl(sharedPref.getString("url",WebServices.LOGIN));
            Intent in = new Intent(this, Dashboard.class);
            // Finishing first keeps Login out of the back stack behind Dashboard.
            finish();
            startActivity(in);
        }
        else{
            UUID = sharedPref.getString("uuid","12345");

            Log.d("UUID",UUID);

            ApplicationProvider.usuario.setUuid(UUID);

            alertDialog =  new AlertDialog.Builder(this,R.style.AlertDialogTheme);

            loginBtn = findViewById(R.id.loginBtn);
            registrarBtn = findViewById(R.id.signupBtn);
            recuperarBtn = findViewById(R.id.restoreBtn);

            correoTxt = findViewById(R.id.correoTxt);
            passwordTxt = findViewById(R.id.contrasenaTxt);

            // Any resource value other than "true" hides the recover button.
            if(!hasRecover)
                recuperarBtn.setVisibility(View.GONE);

            connection = new HttpConnection(this);

            registrarBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent in = new Intent(Login.this, Signup.class);
                    startActivity(in);
                }
            });

            recuperarBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent in = new Intent(Login.this, RestorePassword.class);
                    startActivity(in);
                }
            });

            loginBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // validar returns "" for valid input. Any other text is shown as the error and
                    // no request is sent.
                    String result = validar();

                    if(result.length()>0){
                        showError(result);
                    }
                    else{
                        // This is the only place espereDialog is assigned. Every callback cancels
                        // it, assuming a request was started here.
                        espereDialog =  ProgressDialog.show(Login.this, "", "Espere...", true);

                        // The request runs off the UI thread. The thread gets its own Looper and
                        // stays in loop() after the call until its step is done or its error
                        // dialog closes.
                        Thread thread = new Thread() {
                            @Override
                            public void run() {
                                Looper.prepare();
                                ApplicationProvider.usuario.setEmail(correoTxt.getText().toString());
                                ApplicationProvider.usuario.setPassword(passwordTxt.getText().toString());
                                connection.login(ApplicationProvider.usuario);
                                Looper.loop();
                            }
                        };

                        thread.start();
                    }
                }
            });
        }
    }

    @Override
    public void errorMessage(String message) {
        espereDialog.cancel();
        showError(message);
    }

    @Override
    public void success() {
        espereDialog.cancel();
    }

    @Override
    public void success(String response) {
        espereDialog.cancel();
    }

    /**
     * Handles both the login reply and the later refresh reply.
     */
    @Override
    public void success(int code, String response) {

        Log.i("RESPONSE", response);

        String msg = "";

        // c.message is read before c.obj.url, so a reply with a message but no url still sets msg.
        // If parsing fails, url keeps its previous value.
        try {
            JSONObject jsonResponse = new JSONObject(response);
            msg = jsonResponse.getJSONObject("c").getString("message");
            url = jsonResponse.getJSONObject("c").getJSONObject("obj").getString("url");

            Log.d("URL",url);

        }
        catch (Exception e) {

        }

        // LOGIN_OK is not final: the dialog stays up while the token is sent.
        if(code == WebServices.LOGIN_OK){

            Thread thread = new Thread() {
                @Override
                public void run() {
                    Looper.prepare();

                    // The Firebase token wins. If it is null, the uuid read in onCreate is sent.
                    if(FirebaseInstanceId.getInstance().getToken()!=null)
                        UUID = FirebaseInstanceId.getInstance().getToken();

                    ApplicationProvider.usuario.setUuid(UUID);

                    connection.refreshToken(ApplicationProvider.usuario);
                    Looper.loop();
                }
            };

            thread.start();
            // Quits the looper of the thread delivering this reply so its loop() returns. The
            // refresh thread carries on with its own looper.
            Looper.myLooper().quitSafely();
        }
        else{
            // The session is recorded only here, after both server calls succeeded.
            if(code == WebServices.REFRESH_OK){

                espereDialog.cancel();

                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ApplicationProvider.getContext());
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean("session",true);
                editor.putString("url",url);
                // Saves the id actually sent in the refresh, so the next login reuses it.
                editor.putString("uuid",UUID);
                editor.putString("email",ApplicationProvider.usuario.getEmail());
                editor.commit();

                ApplicationProvider.usuario.setUrl(url);
                Intent in = new Intent(this, Dashboard.class);
                finish();
                startActivity(in);
                Looper.myLooper().quitSafely();
            }
            else{
                // Any other code, including a failed refresh after a good login, shows c.message.
                // msg is "" when that field was missing.
                espereDialog.cancel();
                showError(msg);
            }
        }
    }

    /**
     * Checks for empty fields first, then the email pattern. An empty email with a typed password
     * gets the empty-fields message.
     */
    private String validar(){

        String msg = "";

        if(correoTxt.getText().toString().equals("") || passwordTxt.getText().toString().equals(""))
            msg = "Los campos no pueden estar vacíos";
        else{
            if (!android.util.Patterns.EMAIL_ADDRESS.matcher(correoTxt.getText().toString()).matches()) {
                msg = "El correo electrónico no es válido";
            }
        }

        return msg;

    }

    /**
     * The same builder is reused, so each call overwrites the title, message and listeners before
     * create().
     */
    private void showError(String msg){
        alertDialog.setTitle("Error");
        alertDialog.setMessage(msg);
        alertDialog.setCancelable(true);
        alertDialog.setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_alert));
        alertDialog.setPositiveButton( "Aceptar",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        // A request thread's error dialog runs on that thread's looper, which ends once it closes.
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                // Quitting the main looper throws, so only a worker thread's looper is ended here.
                if (Looper.myLooper() != Looper.getMainLooper())
                    Looper.myLooper().quitSafely();
            }
        });

        AlertDialog alert = alertDialog.create();
        alert.show();
    }
}
