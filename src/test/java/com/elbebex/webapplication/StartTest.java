/*
 * Checks what launching the app shows: with no saved session, the Login form; with a saved session
 * and url, a Dashboard that loads that url.
 */
package com.elbebex.webapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import com.elbebex.webapplication.controllers.Dashboard;
import com.elbebex.webapplication.controllers.Login;

import org.junit.Test;

public class StartTest extends AppTest {

    @Test
    public void withoutSessionShowsLoginForm() throws Exception {
        Activity login = launch();

        assertTrue(login instanceof Login);
        assertEquals(View.VISIBLE, login.findViewById(R.id.loginBtn).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.restoreBtn).getVisibility());
    }

    @Test
    public void savedSessionGoesStraightToDashboard() throws Exception {
        // commit() writes before launch, so Login reads these values when it starts.
        prefs().edit().putBoolean("session", true).putString("url", "https://localhost:18443/dashboard/7").commit();

        Activity login = launch();
        assertTrue(login.isFinishing());
        Dashboard dashboard = open(nextStarted(login));

        WebView web = dashboard.findViewById(R.id.dashboard_web);
        // Dashboard loads ApplicationProvider.usuario's url, so this shows that the saved url was
        // put there on the way.
        assertEquals("https://localhost:18443/dashboard/7", shadowOf(web).getLastLoadedUrl());
    }
}
