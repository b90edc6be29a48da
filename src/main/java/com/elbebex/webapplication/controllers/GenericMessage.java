/*
 * Activity that shows a title, a text and a button label, all taken from string extras of the
 * intent that started it; its button only finishes this screen.
 */
package com.elbebex.webapplication.controllers;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elbebex.webapplication.R;

/**
 * Shows the extras "title" and "message"; the "title_btn" button returns to Login, which stays
 * under this screen.
 */
public class GenericMessage extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generic_message);

        // Callers must send extras: if the screen is started with none, getExtras() gives null and
        // onCreate throws. A missing key just shows empty text.
        Bundle extras = getIntent().getExtras();
        ((TextView) findViewById(R.id.messageTitle)).setText(extras.getString("title"));
        ((TextView) findViewById(R.id.messageText)).setText(extras.getString("message"));

        Button button = findViewById(R.id.messageBtn);
        button.setText(extras.getString("title_btn"));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing new is started here, so the screen below this one in the back stack
                // shows again.
                finish();
            }
        });
    }
}
