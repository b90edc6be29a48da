/*
 * Drives Dashboard's web client by hand: Robolectric's WebView records loaded urls but fetches
 * nothing, so the tests call the client's callbacks themselves. They check the loading dialog,
 * where links go and what logout clears.
 */
package com.elbebex.webapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elbebex.webapplication.controllers.Login;
import com.elbebex.webapplication.models.WebServices;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import server.AccountServer;

public class DashboardTest extends AppTest {

    private Activity dashboard;
    private WebView web;
    private WebViewClient client;

    /**
     * Registers and logs in a new account, then opens the Dashboard that Login started; each test
     * passes its own email because the server keeps accounts between tests.
     */
    private void openDashboard(String email) throws Exception {
        register(email, "clave1");
        dashboard = open(nextStarted(logIn(email, "clave1")));
        web = dashboard.findViewById(R.id.dashboard_web);
        client = shadowOf(web).getWebViewClient();
    }

    @Test
    public void loadingDialogAndLinks() throws Exception {
        openDashboard("nora@mail.example");
        String page = prefs().getString("url", "");

        client.onPageStarted(web, page, null);
        // The dialog that the client showed for the first page; the same object is shown again for
        // the next page, so the client reuses it.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        client.onPageFinished(web, page);
        assertFalse(loading.isShowing());
        client.onPageStarted(web, "https://localhost:18443/perfil", null);
        assertTrue(loading.isShowing());
        client.onPageFinished(web, "https://localhost:18443/perfil");
        // Starting the logout address does not bring the dialog back.
        client.onPageStarted(web, WebServices.LOGOUT, null);
        assertFalse(loading.isShowing());

        // true means the client handled the link itself: the perfil page on the test server loads
        // in the same WebView, while the outside help address goes out as an ACTION_VIEW intent
        // and leaves the WebView where it was.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://localhost:18443/perfil"));
        assertEquals("https://localhost:18443/perfil", shadowOf(web).getLastLoadedUrl());
        assertTrue(client.shouldOverrideUrlLoading(web, "https://ayuda.example.org/"));
        Intent outside = nextStarted(dashboard);
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://ayuda.example.org/", outside.getDataString());
        assertEquals("https://localhost:18443/perfil", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void logoutEndsTheSessionAndClearsTheToken() throws Exception {
        openDashboard("omar@mail.example");
        String uuid = prefs().getString("uuid", "");
        // Drops any device that an earlier test posted under the public email, so the wait below
        // only passes on a post made by this logout.
        server.devices.remove(AccountServer.PUBLIC_EMAIL);

        client.shouldOverrideUrlLoading(web, WebServices.LOGOUT2);

        assertFalse(prefs().contains("session") || prefs().contains("url") || prefs().contains("email"));
        assertEquals(uuid, prefs().getString("uuid", ""));
        assertTrue(dashboard.isFinishing());
        Activity login = open(nextStarted(dashboard));
        assertTrue(login instanceof Login);
        assertEquals(View.VISIBLE, login.findViewById(R.id.loginBtn).getVisibility());
        String token = FirebaseInstanceId.getInstance().getToken();
        // Logout posts this install's token under the public email; the token is fixed for the
        // process, so it can be compared.
        waitFor(() -> token.equals(server.devices.get(AccountServer.PUBLIC_EMAIL)));
        waitFor(AppTest::requestThreadsEnded);
    }
}
