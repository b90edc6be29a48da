/*
 * Checks the sign-up screen opened from Login. A valid form creates an account that can then log
 * in, and bad forms are refused without a post. A taken email comes back refused from the server,
 * and the privacy and terms buttons open bundled pages.
 */
package com.elbebex.webapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.TextView;

import com.elbebex.webapplication.controllers.Dashboard;
import com.elbebex.webapplication.controllers.GenericMessage;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SignupTest extends AppTest {

    private Activity signup;

    private static Activity openSignup() throws Exception {
        Activity login = launch();
        click(login, R.id.signupBtn);
        return open(nextStarted(login));
    }

    /**
     * Opens a fresh sign-up screen each time; the last name is always Ruiz, and the two passwords
     * go to the two password fields.
     */
    private void fill(String name, String email, String pass1, String pass2) throws Exception {
        signup = openSignup();
        type(signup, R.id.regName, name);
        type(signup, R.id.regLastName, "Ruiz");
        type(signup, R.id.regEmailTxt, email);
        type(signup, R.id.regPassword1, pass1);
        type(signup, R.id.regPassword2, pass2);
        click(signup, R.id.doSignupBtn);
    }

    @Test
    public void newAccountIsThankedAndCanLogIn() throws Exception {
        fill("Eva", "eva@mail.example", "clave1", "clave1");
        Activity message = open(nextStarted(signup));
        waitFor(AppTest::requestThreadsEnded);

        assertTrue(message instanceof GenericMessage);
        assertEquals("¡Gracias!", ((TextView) message.findViewById(R.id.messageTitle)).getText().toString());
        assertEquals("Te hemos enviado un correo para que procedas a activar tu cuenta",
                ((TextView) message.findViewById(R.id.messageText)).getText().toString());
        assertEquals("Ir a login", ((TextView) message.findViewById(R.id.messageBtn)).getText().toString());
        click(message, R.id.messageBtn);
        assertTrue(message.isFinishing());

        // Logging in with the new account shows that the server stored the form's email and
        // password.
        Activity login = logIn("eva@mail.example", "clave1");
        assertTrue(open(nextStarted(login)) instanceof Dashboard);
    }

    @Test
    public void badFormsAndTakenEmailAreRefused() throws Exception {
        int posts = server.posts.size();
        fill("", "pablo@mail.example", "clave1", "clave1");
        assertEquals("Los campos no pueden estar vacíos", errorShown());
        fill("Pablo", "pablo@mail.example", "clave1", "clave2");
        assertEquals("Las contraseñas no coinciden", errorShown());
        fill("Pablo", "pablo.mail.example", "clave1", "clave1");
        assertEquals("El correo electrónico no es válido", errorShown());
        assertEquals(posts, server.posts.size());

        // Registered through the helper, not the form, so that only the form's attempt meets the
        // taken email.
        register("pablo@mail.example", "clave1");
        fill("Pablo", "pablo@mail.example", "clave1", "clave1");
        assertEquals("El correo electrónico ya está registrado", errorShown());
        waitFor(AppTest::requestThreadsEnded);
    }

    @Test
    public void privacyAndTermsShowTheBundledPages() throws Exception {
        Activity signup = openSignup();
        int[] buttons = {R.id.ver_privacidad, R.id.ver_terminos};
        String[] pages = {"privacidad.html", "terminos.html"};
        // buttons[i] pairs with pages[i]; each click opens a new screen whose WebView should load
        // that page from the app's assets.
        for (int i = 0; i < 2; i++) {
            click(signup, buttons[i]);
            WebView web = open(nextStarted(signup)).findViewById(R.id.privacy_web);
            assertEquals("file:///android_asset/" + pages[i], shadowOf(web).getLastLoadedUrl());
            // Opening the asset throws IOException when the file is not bundled, which the url
            // check alone would not show.
            RuntimeEnvironment.getApplication().getAssets().open(pages[i]).close();
        }
    }
}
