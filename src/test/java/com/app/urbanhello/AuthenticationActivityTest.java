/*
 * Drives the login and sign-up screen through Robolectric against the local backend. Each test
 * seeds users over the REST helper, types into the form fields, clicks the shared login button and
 * then waits on the main looper for the outcome. Results are read from three places: the next
 * activity the screen started, the Parse current user, and the session token the app stores
 * through HelperMethods. The same button submits both login and sign-up, depending on the sign-up
 * link, and it also shows failures as its label. tearDown resets everything after each test so
 * that users, activities and singletons do not carry over.
 */
package com.app.urbanhello;

import static com.app.urbanhello.Backend.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.app.urbanhello.activities.AuthenticationActivity;
import com.app.urbanhello.activities.main.MainActivity;
import com.app.urbanhello.utils.HelperMethods;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AuthenticationActivityTest {

    @After
    public void tearDown() {
        // Closes every activity opened through open(), resets the Parse SDK, and clears the app's
        // singletons and the default EventBus, so the next test starts with no current user.
        Backend.reset();
    }

    private static AuthenticationActivity open() {
        // A null intent starts the screen as a plain launch; Backend.launch records the controller
        // so tearDown can destroy it.
        return Backend.launch(AuthenticationActivity.class, null);
    }

    private static void type(AuthenticationActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Peeks rather than pops, so waitUntil can poll it repeatedly; gives null when nothing was
     * started or the intent names no explicit component.
     */
    private static String startedActivity(AuthenticationActivity activity) {
        Intent next = shadowOf(activity).peekNextStartedActivity();
        return next == null || next.getComponent() == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void logInStoresTheSessionAndOpensTheMainScreen() {
        String email = Backend.newEmail();
        Backend.createUser(email, "secret1", null);
        AuthenticationActivity activity = open();
        // Typing the address in upper case while the assertion below expects the lower-case
        // username checks that login does not depend on the typed case.
        type(activity, R.id.et_username, email.toUpperCase());
        type(activity, R.id.et_password, "secret1");
        activity.findViewById(R.id.btn_login).performClick();

        // Login finishes in the background, so waitUntil idles the main looper until the
        // MainActivity intent appears or 10 s pass.
        waitUntil("MainActivity started", () -> MainActivity.class.getName().equals(startedActivity(activity)));
        assertEquals(email, ParseUser.getCurrentUser().getUsername());
        assertEquals(ParseUser.getCurrentUser().getSessionToken(), HelperMethods.getToken(activity));
    }

    @Test
    public void wrongPasswordShowsTheFailureOnTheButton() {
        String email = Backend.newEmail();
        Backend.createUser(email, "secret1", null);
        AuthenticationActivity activity = open();
        type(activity, R.id.et_username, email);
        type(activity, R.id.et_password, "wrong-password");
        activity.findViewById(R.id.btn_login).performClick();

        TextView button = activity.findViewById(R.id.btn_login);
        // A failed login keeps the screen open and replaces the button's label with the failure
        // text, so the wait polls that label.
        waitUntil("failure shown", () -> activity.getString(R.string.login_failed).equals(button.getText().toString()));
        assertNull(startedActivity(activity));
        // The assertion expects getToken to give an empty string, not null, when no session was
        // stored.
        assertEquals("", HelperMethods.getToken(activity));
    }

    @Test
    public void signUpCreatesTheUserAndLogsInAndTheSamePasswordLogsInAgain() throws Exception {
        String email = Backend.newEmail();
        AuthenticationActivity activity = open();
        // Switches the form to sign-up, so the same btn_login click below creates an account
        // instead of logging in.
        activity.findViewById(R.id.tv_go_to_signup).performClick();
        type(activity, R.id.et_firstname, "anne-marie-louise");
        type(activity, R.id.et_lastname, "Martin");
        type(activity, R.id.et_username, email);
        type(activity, R.id.et_password, "Lune bleue 42");
        type(activity, R.id.et_confirm_password, "Lune bleue 42");
        activity.findViewById(R.id.btn_login).performClick();

        waitUntil("MainActivity started", () -> MainActivity.class.getName().equals(startedActivity(activity)));
        // Reads the user back with the master key to see what the server stored, not what the SDK
        // holds locally.
        JSONObject user = Backend.rest("GET", "users/" + ParseUser.getCurrentUser().getObjectId(), null);
        assertEquals(email, user.getString("username"));
        // The expected value shows the rule sign-up applies to the first name: the first part
        // stays as typed and each part after a hyphen gets an upper-case initial.
        assertEquals("anne-Marie-Louise", user.getString("firstName"));
        assertEquals("Martin", user.getString("lastName"));
        assertEquals(ParseUser.getCurrentUser().getSessionToken(), HelperMethods.getToken(activity));

        // Started-activity intents are queued across activities, so this pops the first
        // MainActivity intent; otherwise the second wait would pass before the second login
        // finishes.
        shadowOf(activity).getNextStartedActivity();
        ParseUser.logOut();
        AuthenticationActivity login = open();
        type(login, R.id.et_username, email);
        type(login, R.id.et_password, "Lune bleue 42");
        login.findViewById(R.id.btn_login).performClick();
        waitUntil("logged in again", () -> MainActivity.class.getName().equals(startedActivity(login)));
        // The same objectId shows that the second login reached the account created by sign-up,
        // with the spaced password accepted unchanged.
        assertEquals(user.getString("objectId"), ParseUser.getCurrentUser().getObjectId());
    }

    @Test
    public void signUpRefusesAnInvalidEmail() {
        AuthenticationActivity activity = open();
        activity.findViewById(R.id.tv_go_to_signup).performClick();
        type(activity, R.id.et_firstname, "Anne");
        type(activity, R.id.et_lastname, "Martin");
        type(activity, R.id.et_username, "not-an-email");
        type(activity, R.id.et_password, "secret1");
        type(activity, R.id.et_confirm_password, "secret1");
        activity.findViewById(R.id.btn_login).performClick();
        // A single idle is enough, because the test expects the e-mail check to reject the address
        // before any network call.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(activity.getString(R.string.login_wrong_email), ((TextView) activity.findViewById(R.id.btn_login)).getText().toString());
        // No current user means nothing was signed up or logged in.
        assertNull(ParseUser.getCurrentUser());
    }

    @Test
    public void passwordResetRequestIsAcceptedByTheServer() {
        String email = Backend.newEmail();
        Backend.createUser(email, "secret1", null);
        AuthenticationActivity activity = open();
        type(activity, R.id.et_username, email);
        activity.findViewById(R.id.btn_password_forgotten).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        MaterialDialog input = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The reset dialog's input is pre-filled with the address already typed in the username
        // field.
        assertEquals(email, input.getInputEditText().getText().toString());
        input.getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        MaterialDialog info = (MaterialDialog) ShadowDialog.getLatestDialog();
        // A second, different dialog that is showing, with the e-mail-sent text, is how the
        // accepted request is detected.
        assertTrue(info != input && info.isShowing());
        assertEquals(activity.getString(R.string.email_sent_reset_pwd), info.getContentView().getText().toString());
    }
}
