/*
 * Base for the app's Robolectric tests: it keeps one account server for the whole run, starts the
 * app from its launcher intent and drives screens by typing into fields and clicking views. The
 * waiting helpers (waitFor, nextStarted, errorShown) poll while idling the main looper, so results
 * that worker threads post back are handled on the test thread. The class also implements
 * HttpConnectionListener so that register() can create accounts with the app's own HttpConnection;
 * any error that reaches this listener throws.
 */
package com.elbebex.webapplication;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elbebex.webapplication.models.User;
import com.elbebex.webapplication.provider.ApplicationProvider;
import com.elbebex.webapplication.webservices.HttpConnection;
import com.elbebex.webapplication.webservices.HttpConnectionListener;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import server.AccountServer;

/**
 * Runs the app as Robolectric starts it from the manifest, with the account server stand-in up on
 * the port that the url_* strings name. The app's requests end on worker threads, so the main
 * looper is idled while waiting. Token refreshes stay in Looper.loop(); loopers left are quit after
 * each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest implements HttpConnectionListener {

    /**
     * Static, so one server and one port serve every test in the JVM; its accounts outlive each
     * test, which is why each test uses its own email.
     */
    protected static AccountServer server;

    /**
     * Started inside a test, not in @BeforeClass: Robolectric installs Conscrypt for each test, and
     * a server whose TLS came from the JDK before that fails its handshakes once Conscrypt is in.
     */
    @Before
    public void startServer() throws Exception {
        if (server == null)
            server = new AccountServer(AccountServer.PORT);
    }

    @After
    public void quitWorkerLoopers() throws InterruptedException {
        // Quitting and joining the worker loopers keeps requestThreadsEnded, and the next test,
        // from seeing threads left by this one; each join waits at most five seconds.
        for (Looper looper : ShadowLooper.getAllLoopers())
            if (looper != Looper.getMainLooper()) {
                looper.quit();
                looper.getThread().join(5000);
            }
    }

    protected static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Creates the activity that the intent names, as Android would for a started intent. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T open(Intent intent) throws Exception {
        // The intent must name an explicit component, or getComponent() gives null and this
        // throws; a wrong T only fails at the caller's assignment.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // its views can be found and clicked at once.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static Activity launch() throws Exception {
        Intent main = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return open(main);
    }

    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        boolean met = false;
        // Up to 300 checks 50 ms apart, about 15 seconds in all; met keeps the last result, so a
        // condition that is true at once costs no sleep.
        for (int i = 0; i < 300 && !(met = condition.getAsBoolean()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // One more idle runs whatever was posted by the time the condition held, before the caller
        // goes on.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", met);
    }

    /** The next activity that the screen, or the app's own context, started. */
    protected static Intent nextStarted(Activity from) throws InterruptedException {
        // A one-slot array, because the lambda can only capture effectively final locals.
        Intent[] next = new Intent[1];
        // getNextStartedActivity takes the intent off Robolectric's queue, so each call yields a
        // later start; starts made through the application context are found too.
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null
                || (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Whether the request threads that the app started, each with its own looper, have all ended. */
    protected static boolean requestThreadsEnded() {
        for (Looper looper : ShadowLooper.getAllLoopers())
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive())
                return false;
        return true;
    }

    /** Message of the "Error" dialog once one shows; the dialog is then closed, as by "Aceptar". */
    protected static String errorShown() throws InterruptedException {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Reset so that the next errorShown waits for a new dialog instead of finding this one
        // again.
        ShadowDialog.reset();
        dialog.cancel();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        View button = activity.findViewById(id);
        assertNotNull(button);
        button.performClick();
    }

    /** Fills Login's form and taps its button. */
    protected static Activity logIn(String email, String password) throws Exception {
        Activity login = launch();
        type(login, R.id.correoTxt, email);
        type(login, R.id.contrasenaTxt, password);
        click(login, R.id.loginBtn);
        return login;
    }

    /** Creates an account on the server through the app's own HttpConnection. */
    protected void register(String email, String password) {
        // Writes into the shared user that the app's screens also fill, so these values stay there
        // after the call.
        User user = ApplicationProvider.usuario;
        user.setUuid("12345");
        user.setEmail(email);
        user.setPassword(password);
        user.setFirstName("Ana");
        user.setLastName("Ruiz");
        new HttpConnection(this).signup(user);
    }

    @Override public void errorMessage(String message) { throw new AssertionError(message); }
    /**
     * Success callbacks do nothing; the tests check the server's maps or the preferences instead.
     */
    @Override public void success() { }
    @Override public void success(String response) { }
    @Override public void success(int code, String response) { }
}
