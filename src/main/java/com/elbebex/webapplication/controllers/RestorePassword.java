/*
 * Password-recovery screen. It checks the email locally, then sends a recover request on a worker
 * thread that owns a Looper. A RECOVER_OK reply replaces this screen with GenericMessage, saying a
 * recovery mail was sent. Any other code shows the server's message in an error dialog. The
 * progress dialog is cancelled in every callback. The thread delivering the reply has its looper
 * quit here on success, or by the error dialog's dismiss listener otherwise.
 */
package com.elbebex.webapplication.controllers;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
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

public class RestorePassword extends AppCompatActivity implements HttpConnectionListener {

    private EditText correoTxt;
    private Button recoverBtn;
    private ProgressDialog espereDialog;
    private HttpConnection connection;
    private AlertDialog.Builder alertDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_restore_password);

        recoverBtn = findViewById(R.id.doRestoreBtn);
        correoTxt = findViewById(R.id.restoreEmail);

        alertDialog =  new AlertDialog.Builder(this,R.style.AlertDialogTheme);

        // One connection serves every recover attempt made from this screen.
        connection = new HttpConnection(this);

        recoverBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String result = validar();

                if(result.length()>0){
                    showError(result);
                }
                else{
                    // This is the only assignment of espereDialog. The callbacks cancel it,
                    // assuming a request was started here.
                    espereDialog =  ProgressDialog.show(RestorePassword.this, "", "Espere...", true);

                    // The request runs off the UI thread. The thread gets a Looper and stays in
                    // loop() after the call until the message screen opens or the error dialog
                    // closes.
                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            Looper.prepare();
                            // The email goes into the shared ApplicationProvider.usuario, the same
                            // object Login fills.
                            ApplicationProvider.usuario.setEmail(correoTxt.getText().toString());
                            connection.recover(ApplicationProvider.usuario);
                            Looper.loop();
                        }
                    };

                    thread.start();

                }

            }
        });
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

    @Override
    public void success(int code, String response) {
        // Cancelled first for every code, so neither branch leaves the spinner showing.
        espereDialog.cancel();

        String msg = "";

        // If the body has no c.message, the error dialog shows the parse failure's message.
        try {
            JSONObject jsonResponse = new JSONObject(response);
            msg = jsonResponse.getJSONObject("c").getString("message");
        }
        catch (Exception e) {
            msg = e.getMessage();
        }


        // finish comes before startActivity, so Back from the message screen skips this form.
        if(code == WebServices.RECOVER_OK){
            Intent in = new Intent(this,GenericMessage.class);
            in.putExtra("title","");
            in.putExtra("message",
                    "Te hemos enviado un correo para que continues con el proceso de recuperación de contraseña");
            in.putExtra("title_btn","¡De acuerdo!");
            finish();
            startActivity(in);
            // Ends the looper of the thread delivering this reply, letting its loop() return.
            Looper.myLooper().quitSafely();
        }
        else{
            // Here the error dialog's dismiss listener quits the worker looper instead.
            showError(msg);
        }
    }

    /**
     * Same rules as Login's check, for one field. Returns "" when the address is valid.
     */
    private String validar(){

        String msg = "";

        if(correoTxt.getText().toString().equals(""))
            msg = "Introduzca un correo electrónico";
        else{
            if (!android.util.Patterns.EMAIL_ADDRESS.matcher(correoTxt.getText().toString()).matches()) {
                msg = "El correo electrónico no es válido";
            }
        }

        return msg;

    }

    /**
     * The reused builder gets a new title, message and listeners on each call.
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
                // Only a worker looper is quit. Quitting the main looper would throw.
                if (Looper.myLooper() != Looper.getMainLooper())
                    Looper.myLooper().quitSafely();
            }
        });

        AlertDialog alert = alertDialog.create();
        alert.show();
    }
}
