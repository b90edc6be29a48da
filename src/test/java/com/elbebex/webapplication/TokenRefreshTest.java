/*
 * Checks what a refreshed token does. With a session, it is posted for the saved email and stored
 * only after the server takes it. Without one, it is stored for the next login to send as
 * device_id.
 */
package com.elbebex.webapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TokenRefreshTest extends AppTest {

    private final String token = FirebaseInstanceId.getInstance().getToken();

    /**
     * The service runs onTokenRefresh on a new thread, so callers must wait for its effect.
     */
    private static void refreshToken() {
        Robolectric.buildService(FCMInstanceIdService.class).create().startCommand(0, 1);
    }

    @Test
    public void withSessionTheTokenIsSavedOnlyOnceTheServerTakesIt() throws Exception {
        register("ines@mail.example", "clave1");
        prefs().edit().putBoolean("session", true).putString("email", "nadie@mail.example").putString("uuid", "viejo").commit();
        int posts = server.posts.size();

        refreshToken();
        waitFor(() -> server.posts.size() > posts);
        // The post arrived but was refused, since that email has no account; the pause lets any
        // write made after the answer land before uuid is checked.
        Thread.sleep(500);
        assertEquals("viejo", prefs().getString("uuid", ""));

        prefs().edit().putString("email", "ines@mail.example").commit();
        refreshToken();
        waitFor(() -> token.equals(prefs().getString("uuid", "")));
        assertEquals(token, server.devices.get("ines@mail.example"));
    }

    @Test
    public void withoutSessionTheTokenIsSavedForTheNextLogin() throws Exception {
        refreshToken();
        waitFor(() -> token.equals(prefs().getString("uuid", "")));

        register("ivan@mail.example", "clave1");
        nextStarted(logIn("ivan@mail.example", "clave1"));
        assertTrue(server.posts.stream().anyMatch(post -> post.startsWith("/login ")
                && post.contains("email=ivan@mail.example") && post.contains("device_id=" + token)));
    }
}
