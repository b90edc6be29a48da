/*
 * Checks Login against the test server: a known account opens Dashboard and saves the session, bad
 * form input is refused before any post, and a refused or unreachable login shows its message.
 */
package com.elbebex.webapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.elbebex.webapplication.controllers.Dashboard;
import com.elbebex.webapplication.models.WebServices;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;

public class LoginTest extends AppTest {

    @Test
    public void knownAccountLogsInAndOpensDashboard() throws Exception {
        register("luis@mail.example", "secreta");
        String token = FirebaseInstanceId.getInstance().getToken();

        Activity login = logIn("luis@mail.example", "secreta");
        Activity dashboard = open(nextStarted(login));

        assertTrue(dashboard instanceof Dashboard);
        String url = prefs().getString("url", "");
        assertTrue(url, url.startsWith("https://localhost:18443/dashboard/"));
        assertTrue(prefs().getBoolean("session", false));
        assertEquals(token, prefs().getString("uuid", ""));
        assertEquals("luis@mail.example", prefs().getString("email", ""));
        // Logging in also posted this install's token as the account's device.
        assertEquals(token, server.devices.get("luis@mail.example"));
        // Waits for that post's thread so that @After does not quit its looper mid-request.
        waitFor(AppTest::requestThreadsEnded);
    }

    @Test
    public void badInputIsRefusedBeforePosting() throws Exception {
        int posts = server.posts.size();

        logIn("", "secreta");
        assertEquals("Los campos no pueden estar vacíos", errorShown());

        logIn("luis.mail.example", "secreta");
        assertEquals("El correo electrónico no es válido", errorShown());

        // An unchanged count shows that both refusals came from the form, not from the server.
        assertEquals(posts, server.posts.size());
    }

    @Test
    public void refusalAndUnreachableServerShowTheirMessage() throws Exception {
        register("marta@mail.example", "secreta");

        logIn("marta@mail.example", "otra");
        assertEquals("Correo electrónico o contraseña incorrectos", errorShown());
        assertFalse(prefs().getBoolean("session", false));

        String login = WebServices.LOGIN;
        // Port 1 on this machine has no listener, so the connection is refused; the static field
        // is put back in finally because later tests share it.
        WebServices.LOGIN = "https://localhost:1/login";
        try {
            logIn("marta@mail.example", "secreta");
            assertTrue(errorShown().contains("Connection refused"));
            waitFor(AppTest::requestThreadsEnded);
        } finally {
            WebServices.LOGIN = login;
        }
    }
}
