/*
 * Runs the account sign-up screen: it checks the form locally, then sends the sign-up request on a
 * new thread through HttpConnection, with this activity as the listener. Before the request, the
 * form values are copied into the shared ApplicationProvider.usuario, which HttpConnection also
 * reads for the device id. The request runs synchronously on that thread, so the listener methods
 * run there too and open dialogs and screens from it. A looper set up for that thread keeps it
 * alive until the thanks screen opens or the error dialog closes. The privacy and terms buttons
 * are hidden, or opened in a browser or in the Privacy screen, according to boolean resources.
 */
package com.elbebex.webapplication.controllers;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.elbebex.webapplication.R;
import com.elbebex.webapplication.models.WebServices;
import com.elbebex.webapplication.provider.ApplicationProvider;
import com.elbebex.webapplication.webservices.HttpConnection;
import com.elbebex.webapplication.webservices.HttpConnectionListener;

import org.json.JSONObject;

public class Signup extends AppCompatActivity implements HttpConnectionListener {

    private EditText firstName, lastName, email, pass1, pass2;
    private Button signupBtn;
    private Button privacidadBtn;
    private Button terminosBtn;

    /**
     * Boolean.parseBoolean gives true only for "true" in any letter case, so any other resource
     * text, such as "yes", makes the flag false.
     */
    private boolean hasPrivacy;
    private boolean hasTerms;
    private boolean hasPrivacyURL;
    private boolean hasTermsURL;


    /**
     * Shown just before the request thread starts and cancelled by whichever listener method the
     * response triggers.
     */
    private ProgressDialog espereDialog;
    private AlertDialog.Builder alertDialog;
    private HttpConnection connection;

    /**
     * The flags are read through the application context, so ApplicationProvider.onCreate must
     * already have stored it; Android runs that before any activity is created.
     */
    public Signup() {
        hasPrivacy = Boolean.parseBoolean(ApplicationProvider.getContext().getResources().getString(R.string.has_privacy));
        hasTerms  = Boolean.parseBoolean(ApplicationProvider.getContext().getResources().getString(R.string.has_terms));
        hasPrivacyURL = Boolean.parseBoolean(ApplicationProvider.getContext().getResources().getString(R.string.has_privacy_url));
        hasTermsURL =  Boolean.parseBoolean(ApplicationProvider.getContext().getResources().getString(R.string.has_terms_url));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);


        firstName = findViewById(R.id.regName);
        lastName = findViewById(R.id.regLastName);
        email = findViewById(R.id.regEmailTxt);
        pass1 = findViewById(R.id.regPassword1);
        pass2 = findViewById(R.id.regPassword2);

        signupBtn = findViewById(R.id.doSignupBtn);
        privacidadBtn = findViewById(R.id.ver_privacidad);
        terminosBtn = findViewById(R.id.ver_terminos);

        // One builder is kept and reconfigured by every showError call.
        alertDialog = new AlertDialog.Builder(this,R.style.AlertDialogTheme);

        // GONE also frees the button's layout space, unlike INVISIBLE.
        if(!hasPrivacy){
            privacidadBtn.setVisibility(View.GONE);
        }

        if(!hasTerms){
            terminosBtn.setVisibility(View.GONE);
        }

        connection = new HttpConnection(this);

        privacidadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With the URL flag set, the page opens in whatever app handles the link;
                // otherwise the Privacy screen loads a page bundled in the app's assets, passed in
                // the "URL" extra.
                if(hasPrivacyURL){
                    String url = ApplicationProvider.getContext().getResources().getString(R.string.privacy_url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                }else{
                    Intent in = new Intent(Signup.this,Privacy.class);
                    in.putExtra("URL","file:///android_asset/privacidad.html");
                    startActivity(in);
                }
            }
        });

        terminosBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same choice as the privacy button; the bundled terms page also opens in the
                // Privacy screen.
                if(hasTermsURL){
                    String url = ApplicationProvider.getContext().getResources().getString(R.string.terms_url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                }else {
                    Intent in = new Intent(Signup.this, Privacy.class);
                    in.putExtra("URL", "file:///android_asset/terminos.html");
                    startActivity(in);
                }
            }
        });

        signupBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // An empty result means every check passed; otherwise it holds the message to
                // show.
                String result = validar();
                if(result.length()>0){
                    showError(result);
                }else{
                    espereDialog = ProgressDialog.show(Signup.this, "", "Espere...", true);

                    new Thread() {
                        public void run() {
                            // Gives this thread a message queue, so listener callbacks that run
                            // here can build dialogs. Looper.loop then blocks the thread while it
                            // serves that queue, until the thanks screen opens or the error dialog
                            // closes.
                            Looper.prepare();
                            // The field text is read on the worker thread and stored in the shared
                            // user, whose uuid also feeds the device id and token.
                            ApplicationProvider.usuario.setEmail(email.getText().toString());
                            ApplicationProvider.usuario.setPassword(pass1.getText().toString());
                            ApplicationProvider.usuario.setFirstName(firstName.getText().toString());
                            ApplicationProvider.usuario.setLastName(lastName.getText().toString());
                            // Blocks until doPost has finished and called back into this activity
                            // on this same thread.
                            connection.signup(ApplicationProvider.usuario);
                            Looper.loop();
                        }
                    }.start();
                }

            }
        });


    }

    @Override
    public void errorMessage(String message) {
        // Reached for a non-200 status or any exception in doPost; the error dialog opens on this
        // thread's looper, and closing it ends the loop.
        espereDialog.cancel();
        showError(message);
    }

    /**
     * doPost never calls this overload or success(String); both only close the wait dialog.
     */
    @Override
    public void success() {
        espereDialog.cancel();

    }

    @Override
    public void success(String response) {
        espereDialog.cancel();

    }

    /**
     * The code comes from doPost, which reads it from the body's "m.code". The message shown on
     * failure is read from "c.message". If the body has none, the parse failure's message is
     * shown instead.
     */
    @Override
    public void success(int code,String response) {
        espereDialog.cancel();
        com.elbebex.webapplication.utils.Log.i("RESPONSE",response);
        String msg = "";
        String url= "";
        try {
            JSONObject json = new JSONObject(response);
            json = json.getJSONObject("c");
            msg = json.getString("message");
            com.elbebex.webapplication.utils.Log.d("URL",url);
        }catch (Exception e){
            msg = e.getMessage();
        }
        // The code parsed from "m.code" is compared with the resource value SIGNUP_OK; any other
        // code shows the server's message or the parse error.
        if(code==WebServices.SIGNUP_OK) {
            Intent in = new Intent(this, GenericMessage.class);
            in.putExtra("title","¡Gracias!");
            in.putExtra("message","Te hemos enviado un correo para que procedas a activar tu cuenta");
            in.putExtra("title_btn","Ir a login");
            // Finishing first takes this screen off the back stack, so going back from the thanks
            // screen does not return to the form.
            finish();
            startActivity(in);
            // Ends this request thread's loop so run returns and the thread exits; the error
            // branch leaves that to the dialog's dismiss listener instead.
            Looper.myLooper().quitSafely();
        }else{
            espereDialog.cancel();
            showError(msg);
        }
    }

    /**
     * Checks run in order and the first failure wins: with an empty last name and mismatched
     * passwords, only the empty-fields message is returned. Text is compared as typed, so a field
     * of only spaces passes the empty check, and an email with a trailing space fails the address
     * pattern.
     */
    private String validar(){
        if(firstName.getText().toString().equals("") || lastName.getText().toString().equals("") || email.getText().toString().equals("") || pass1.getText().toString().equals("") || pass2.getText().toString().equals("")){
            return "Los campos no pueden estar vacíos";
        }else if (!pass1.getText().toString().equals(pass2.getText().toString())){
            return "Las contraseñas no coinciden";
        }else if(!Patterns.EMAIL_ADDRESS.matcher(email.getText().toString()).matches()){
            return "El correo electrónico no es válido";
        }else{
            return "";
        }
    }

    /**
     * Called from the main thread after a failed form check or from a request thread after a
     * failed response; each call rebuilds the dialog from the shared builder.
     */
    private void showError(String msg){
        alertDialog.setTitle("Error");
        alertDialog.setMessage(msg);
        alertDialog.setCancelable(true);
        alertDialog.setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_alert));
        alertDialog.setPositiveButton("Aceptar",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Cancelling also dismisses the dialog, so the dismiss listener below still runs.
                dialog.cancel();

            }});
        // A request thread's error dialog runs on that thread's looper, which ends once it closes.
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (Looper.myLooper() != Looper.getMainLooper())
                    Looper.myLooper().quitSafely();
            }});

        AlertDialog alert = alertDialog.create();
        alert.show();
    }
}
