/*
 * Activity that opens the signed-in account's page. It takes the url from the shared
 * ApplicationProvider.usuario, so that field must be filled before this screen starts. It then
 * loads the page into a WebView with JavaScript and DOM storage on.
 */
package com.elbebex.webapplication.controllers;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.elbebex.webapplication.R;
import com.elbebex.webapplication.provider.ApplicationProvider;

/**
 * Shows the session's url in a WebView; DashboardWebClient handles loading, links and logout.
 */
public class Dashboard extends AppCompatActivity {

    private WebView viewer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);

        viewer = findViewById(R.id.dashboard_web);
        final WebSettings settings = viewer.getSettings();

        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        // The client is set before loadUrl so that the first page's start and finish callbacks
        // already reach it, including its loading dialog.
        viewer.setWebViewClient(new DashboardWebClient(this, (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)));
        viewer.loadUrl(ApplicationProvider.usuario.getUrl());
    }
}
