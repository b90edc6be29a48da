/*
 * Shows a web page in a WebView with JavaScript and DOM storage turned on. The address comes from
 * the starting intent's "URL" string extra.
 */
package com.elbebex.webapplication.controllers;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.elbebex.webapplication.R;

public class Privacy extends AppCompatActivity {


        private WebView viewer;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_privacy);

            viewer = findViewById(R.id.privacy_web);
            final WebSettings settings = viewer.getSettings();

            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);

            viewer.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            viewer.setBackgroundColor(Color.TRANSPARENT);

            // getExtras() is null when the intent has no extras, so the caller must always pass
            // "URL".
            viewer.loadUrl(getIntent().getExtras().getString("URL"));


        }
    }
