/*
 * Checks password recovery from Login's restore button: a registered email gets the confirmation
 * screen, while an empty, malformed or unknown email gets its own error.
 */
package com.elbebex.webapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;

public class RestorePasswordTest extends AppTest {

    private Activity restore;

    /**
     * Each call launches a fresh Login and keeps the restore screen it opened in restore, so
     * nextStarted can look for what that screen starts.
     */
    private void recover(String email) throws Exception {
        Activity login = launch();
        click(login, R.id.restoreBtn);
        restore = open(nextStarted(login));
        type(restore, R.id.restoreEmail, email);
        click(restore, R.id.doRestoreBtn);
    }

    @Test
    public void knownEmailGetsTheRecoveryMessage() throws Exception {
        register("rosa@mail.example", "clave1");
        recover("rosa@mail.example");
        Activity message = open(nextStarted(restore));
        waitFor(AppTest::requestThreadsEnded);

        assertEquals("Te hemos enviado un correo para que continues con el proceso de recuperación de contraseña",
                ((TextView) message.findViewById(R.id.messageText)).getText().toString());
        assertEquals("¡De acuerdo!", ((TextView) message.findViewById(R.id.messageBtn)).getText().toString());
        click(message, R.id.messageBtn);
        assertTrue(message.isFinishing());
    }

    @Test
    public void badAndUnknownEmailsAreRefused() throws Exception {
        int posts = server.posts.size();
        recover("");
        assertEquals("Introduzca un correo electrónico", errorShown());
        recover("rosa.mail.example");
        assertEquals("El correo electrónico no es válido", errorShown());
        // Checked before the last case, which does reach the server.
        assertEquals(posts, server.posts.size());

        // No test registers this address.
        recover("nadie@mail.example");
        assertEquals("No existe una cuenta con ese correo electrónico", errorShown());
        waitFor(AppTest::requestThreadsEnded);
    }
}
