/*
 * WebViewClient for the dashboard WebView. It shows one shared "Cargando..." progress dialog while
 * pages load. Links go into the WebView or to an external app, depending on the available_links
 * resource. The two logout URLs are intercepted: logout clears the saved session preferences,
 * sends clearToken with the current Firebase token on a background thread, and replaces the
 * dashboard with Login. loggingOut is set by onPageStarted and never reset, so an existing dialog
 * stays hidden after that.
 */
package com.elbebex.webapplication.controllers;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.iid.FirebaseInstanceId;
import com.elbebex.webapplication.R;
import com.elbebex.webapplication.models.WebServices;
import com.elbebex.webapplication.provider.ApplicationProvider;
import com.elbebex.webapplication.utils.Log;
import com.elbebex.webapplication.webservices.HttpConnection;
import com.elbebex.webapplication.webservices.HttpConnectionListener;

import java.util.Locale;

public class DashboardWebClient extends WebViewClient implements HttpConnectionListener {

    private ProgressDialog progressDialog =  null;
    private HttpConnection connection;
    private Dashboard activity;
    NotificationManager notificationManager;
    /**
     * Once true, onPageStarted no longer re-shows an existing progress dialog for this client.
     */
    private boolean loggingOut = false;
    /**
     * Sent as the user's uuid on logout. It stays empty when Firebase has no token.
     */
    private String UUID = "";

    public DashboardWebClient(Dashboard _activity, NotificationManager _notificationManager){
        activity = _activity;
        notificationManager = _notificationManager;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        Log.d("URLLOG", url);
        // Logout pages get no progress dialog, and onPageFinished skips them as well.
        if (url.equals(WebServices.LOGOUT) || url.equals(WebServices.LOGOUT2)) {
            loggingOut = true;
        }
        else{
            // The dialog is created once and reused. Later pages show it again.
            if (progressDialog == null) {
                progressDialog = ProgressDialog.show(activity, null,"Cargando...");
            }
            else{
                if (!progressDialog.isShowing() && !loggingOut) {
                    progressDialog.show();
                }
            }
        }
        super.onPageStarted(view, url, favicon);
    }



    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        // cancelAll removes every notification this app has posted, on any link click.
        notificationManager.cancelAll();
        Log.d("URLLOG",url);

        // Logout is detected by exact string equality. The same URL with a trailing slash or extra
        // query takes the normal branch.
        if(url.equals(WebServices.LOGOUT) || url.equals(WebServices.LOGOUT2)) {

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ApplicationProvider.getContext());
            SharedPreferences.Editor editor = sharedPref.edit();
            // Without "session", Login shows the form instead of jumping to the dashboard. "uuid"
            // is kept for the next login.
            editor.remove("session");
            editor.remove("url");
            editor.remove("email");
            editor.commit();

            connection = new HttpConnection(this);
            Thread thread = new Thread() {
                @Override
                public void run() {
                    Looper.prepare();

                    if(FirebaseInstanceId.getInstance().getToken()!=null)
                        UUID = FirebaseInstanceId.getInstance().getToken();

                    ApplicationProvider.usuario.setUuid(UUID);

                    // clearToken runs on this thread and uses the uuid set just above.
                    connection.clearToken();
                    // The listener methods here do nothing, so the thread ends once the call is done.
                    Looper.myLooper().quitSafely();
                    Looper.loop();
                }
            };

            thread.start();

            Intent in = new Intent(activity, Login.class);
            // NEW_TASK is needed because the intent is started from the application context, not
            // from an activity.
            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Finishing the dashboard keeps it out of the back stack, so Back from Login does not
            // return to it.
            activity.finish();
            ApplicationProvider.getContext().startActivity(in);
        }
        else{
            if(shouldOpenInNewWindow(url)){
                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                activity.startActivity(myIntent);
            }else {
                view.loadUrl(url);
            }
            // Handled here, so the WebView does not load the link itself as well.
            return true;
        }
        // Returning false lets the WebView load the logout URL itself.
        return false;

    }

    private boolean shouldOpenInNewWindow(String url){
        boolean openNewWindow = true;

        String[] available_links = activity.getString(R.string.available_links).split(",");

        Uri uri = Uri.parse(url);

        for (String _url: available_links)
            if(isAvailableLink(uri, _url)) {
                openNewWindow = false;
                break;
        }

        return openNewWindow;

    }

    /**
     * Matches when the URL host equals the entry host or is a subdomain of it, ignoring case. If
     * the entry has a path, the URL path must also start with it.
     */
    private static boolean isAvailableLink(Uri uri, String link) {
        link = link.trim();
        if (link.isEmpty())
            return false;
        Uri linkUri = Uri.parse(link.contains("://") ? link : "http://" + link);
        String host = uri.getHost();
        String linkHost = linkUri.getHost();
        if (host == null || linkHost == null || linkHost.isEmpty())
            return false;
        host = host.toLowerCase(Locale.ROOT);
        linkHost = linkHost.toLowerCase(Locale.ROOT);
        // The "." prefix stops "notexample.com" from matching the entry "example.com".
        if (!host.equals(linkHost) && !host.endsWith("." + linkHost))
            return false;
        String linkPath = linkUri.getPath();
        if (linkPath == null || linkPath.isEmpty() || linkPath.equals("/"))
            return true;
        String path = uri.getPath();
        // The prefix test is on plain strings, so the entry path "/app" also matches "/apple".
        return path != null && path.startsWith(linkPath);
    }


    @Override
    public void onPageFinished(WebView view, String url) {
        // progressDialog is still null if no non-logout page has started. dismiss() then throws
        // NullPointerException, which is a RuntimeException and is caught here.
        if (!url.equals(WebServices.LOGOUT) && !url.equals(WebServices.LOGOUT2)) {
            try {
                progressDialog.dismiss();
            } catch (RuntimeException ex) {
                System.out.println("awdawdawdawdawdawd");
                System.out.println(ex);
            }
        }
    }

    /**
     * All four listener callbacks are empty. Nothing here reacts to the clearToken result.
     */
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

    }
}
