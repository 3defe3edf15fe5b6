/*
 * Drives sign-in through LoginActivity against the test portal. A valid login adds the account or
 * updates its password and opens MainActivity. Signing in as a different user replaces the account
 * and wipes the local customer data and the sync timestamp. A refused login shows either a
 * credentials-error dialog or an update dialog. When offline, sign-in succeeds only with the
 * password stored in the account manager. Choosing a server in the popup menu stores its index in
 * preferences, switches MainActivity.baseURL and clears local data. The last two tests call
 * LoginRequest and AuthorizationInterceptor directly to check how refusals map to exceptions and
 * which headers are set.
 */
package com.talvezo.surfox.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.inputmethod.EditorInfo;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.talvezo.surfox.AppTestBase;
import com.talvezo.surfox.R;
import com.talvezo.surfox.database.DBManager;
import com.talvezo.surfox.database.model.Customer;
import com.talvezo.surfox.interceptors.AuthorizationInterceptor;
import com.talvezo.surfox.requests.CredentialsException;
import com.talvezo.surfox.requests.LoginRequest;
import com.talvezo.surfox.requests.VersionException;
import com.talvezo.surfox.services.SurfoxSyncAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPopupMenu;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpRequest;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.ResourceAccessException;

import java.net.URI;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 3, 4 and 5: sign in against the portal stand-in, offline sign in, server choice. */
public class SignInTest extends AppTestBase {

    /**
     * The EULA must be accepted before sign-in can proceed. Once the flag is stored, later starts
     * in the same test find no "EULA" fragment, so the press is skipped.
     */
    private LoginActivity start() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        DialogFragment eula = (DialogFragment) activity.getFragmentManager().findFragmentByTag("EULA");
        // If the EULA fragment exists, its dialog is assumed to be an AlertDialog, and the
        // positive button is pressed to accept it.
        if (eula != null) ((AlertDialog) eula.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(0);
        return activity;
    }

    private static void signIn(LoginActivity activity, String user, String password) {
        ((TextView) activity.findViewById(R.id.email)).setText(user);
        ((TextView) activity.findViewById(R.id.password)).setText(password);
        // Sign-in runs on a background thread. Callers wait for its outcome with assertOpensMain
        // or with the dialog loop in signInDialog.
        activity.findViewById(R.id.email_sign_in_button).performClick();
        idleFor(0); // lets ButterKnife's click debouncer take clicks again
    }

    private void assertOpensMain(LoginActivity activity) throws InterruptedException {
        // The activity finishes itself after a successful sign-in, and then the started intent
        // must name MainActivity.
        waitFor(activity::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Signs in and waits for the dialog that follows; RoboSpice retries a failed request three times 2.5 s apart first. */
    private static String signInDialog(LoginActivity activity, String user, String password) throws InterruptedException {
        // The dialog shown before the sign-in is kept so that the loop waits for a new dialog
        // object, not just any dialog.
        Dialog before = ShadowAlertDialog.getLatestAlertDialog();
        signIn(activity, user, password);
        // The 20-second limit covers the three retries 2.5 s apart (7.5 s) plus the request times.
        long deadline = System.currentTimeMillis() + 20000;
        while (ShadowAlertDialog.getLatestAlertDialog() == before) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Each pass both runs the main looper and sleeps, so RoboSpice's background thread and
            // the main-thread callbacks can both make progress.
            idleFor(20);
            Thread.sleep(20);
        }
        return shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private Account[] accounts() {
        return AccountManager.get(app).getAccountsByType(app.getString(R.string.account_type));
    }

    private SharedPreferences preferences() {
        return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * Stores one customer and a sync timestamp of 42. These are what assertLocalDataCleared later
     * expects to be gone after a change of account or server.
     */
    private void storeLocalData() {
        Customer customer = new Customer();
        customer.setId("c1");
        customer.setName("Local");
        DBManager.getInstance(app).getData().insert(customer);
        preferences().edit().putLong(SurfoxSyncAdapter.LAST_SYNC_TIMESTAMP, 42).apply();
    }

    private void assertLocalDataCleared() {
        // requery's count query returns a scalar result, and zero customers means the whole table
        // was wiped.
        assertEquals(0, DBManager.getInstance(app).getData().count(Customer.class).get().value().intValue());
        assertFalse(preferences().contains(SurfoxSyncAdapter.LAST_SYNC_TIMESTAMP));
    }

    @Test
    public void signInAddsUpdatesOrReplacesTheAccountAndOpensMain() throws Exception {
        LoginActivity activity = start();
        // Both fields are empty, so validation sets errors on both views. The click never reaches
        // the network.
        signIn(activity, "", "");
        assertEquals(app.getString(R.string.error_field_required), ((TextView) activity.findViewById(R.id.email)).getError());
        assertEquals(app.getString(R.string.error_invalid_password), ((TextView) activity.findViewById(R.id.password)).getError());

        signIn(activity, "demo", "demo123");
        assertOpensMain(activity);
        assertEquals("demo", accounts()[0].name);
        assertEquals("demo123", AccountManager.get(app).getPassword(accounts()[0]));

        // Sets a new password for demo on the portal, so the next sign-in with it has to update
        // the stored account's password.
        portal.addUser("demo", "changed1");
        activity = start();
        // The relaunch pre-fills the email field with the stored account's name.
        assertEquals("demo", ((TextView) activity.findViewById(R.id.email)).getText().toString());
        ((TextView) activity.findViewById(R.id.password)).setText("changed1");
        ((TextView) activity.findViewById(R.id.password)).onEditorAction(EditorInfo.IME_ACTION_GO);
        assertOpensMain(activity);
        assertEquals("changed1", AccountManager.get(app).getPassword(accounts()[0]));

        // A new user signing in over the stored demo account leaves one account named ana. The
        // local data stored just before must also be cleared.
        portal.addUser("ana", "ana123");
        storeLocalData();
        activity = start();
        signIn(activity, "ana", "ana123");
        assertOpensMain(activity);
        assertEquals(1, accounts().length);
        assertEquals("ana", accounts()[0].name);
        assertLocalDataCleared();
    }

    @Test
    public void refusedSignInShowsCredentialsErrorOrUpdateDialog() throws Exception {
        LoginActivity activity = start();
        // A wrong password on the portal produces the error_credentials dialog, and the activity
        // stays open.
        assertEquals(app.getString(R.string.error_credentials), signInDialog(activity, "demo", "wrong"));
        assertFalse(activity.isFinishing());

        // With the portal reporting API version 3, even correct credentials produce the update
        // dialog, and no account is stored.
        portal.setApiVersion(3);
        activity = start();
        assertEquals(app.getString(R.string.update_dialog_message), signInDialog(activity, "demo", "demo123"));
        assertEquals(0, accounts().length);
    }

    @Test
    public void offlineSignInOpensOnlyWithTheStoredCredentials() throws Exception {
        AccountManager.get(app).addAccountExplicitly(new Account("demo", app.getString(R.string.account_type)), "demo123", null);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Every network the connectivity manager reports is marked disconnected. Together with the
        // portal being down, this forces the offline path.
        for (NetworkInfo network : connectivity.getAllNetworkInfo()) {
            shadowOf(connectivity).setNetworkInfo(network.getType(), ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.DISCONNECTED, network.getType(), 0, false, NetworkInfo.State.DISCONNECTED));
        }
        portal.setDown(true);

        LoginActivity activity = start();
        // Offline, the typed password is compared with the stored one. "wrong" does not match, so
        // the same credentials dialog appears as online.
        assertEquals(app.getString(R.string.error_credentials), signInDialog(activity, "demo", "wrong"));

        activity = start();
        signIn(activity, "demo", "demo123");
        assertOpensMain(activity);
    }

    @Test
    public void serverChoiceIsCheckedStoredAndClearsLocalData() {
        LoginActivity activity = start();
        storeLocalData();
        activity.findViewById(R.id.button_servers).performClick();
        idleFor(0);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // With no server choice stored, production is the checked item.
        assertTrue(popup.getMenu().findItem(R.id.server_item_production).isChecked());

        popup.getMenu().performIdentifierAction(R.id.server_item_test, 0);
        // Picking the test server stores index 0 under "Server" and points baseURL at the staging
        // host. Production later stores 1, and -1 is only the default for reading back an absent
        // key.
        assertEquals(0, preferences().getInt("Server", -1));
        assertTrue(MainActivity.baseURL.startsWith("https://staging."));
        assertLocalDataCleared();

        activity.findViewById(R.id.button_servers).performClick();
        idleFor(0);
        popup = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(popup.getMenu().findItem(R.id.server_item_test).isChecked());
        popup.getMenu().performIdentifierAction(R.id.server_item_production, 0);
        assertEquals(1, preferences().getInt("Server", -1));
        assertTrue(MainActivity.baseURL.startsWith("https://smart.production."));
    }

    /** LoginRequest turns 401 and 426 into the exceptions LoginActivity tells apart; others stay plain. */
    @Test
    public void loginRequestMapsRefusalsToTheirExceptions() throws Exception {
        // This call succeeds with a plain "OK", so the portal accepts these credentials.
        assertEquals("OK", new LoginRequest(new AuthorizationInterceptor("demo", "demo123")).loadDataFromNetwork());
        Exception refused = failure("demo", "wrong");
        // A 401 reaches the caller as a ResourceAccessException whose cause is a
        // CredentialsException.
        assertTrue(refused instanceof ResourceAccessException && refused.getCause() instanceof CredentialsException);
        portal.setApiVersion(3);
        refused = failure("demo", "demo123");
        // A 426 from a portal on API version 3 arrives the same way, with a VersionException as
        // its cause.
        assertTrue(refused instanceof ResourceAccessException && refused.getCause() instanceof VersionException);
        portal.setDown(true);
        // A down portal gives a plain HttpServerErrorException with no special cause.
        // LoginActivity uses this to tell the case apart from a refusal.
        assertTrue(failure("demo", "demo123") instanceof HttpServerErrorException);
    }

    /**
     * Returns null when the request succeeds, so any instanceof check on the result then fails the
     * test.
     */
    private static Exception failure(String user, String password) {
        try {
            new LoginRequest(new AuthorizationInterceptor(user, password)).loadDataFromNetwork();
            return null;
        } catch (Exception e) {
            return e;
        }
    }

    /** The interceptor sets Basic credentials and adds the API tag to the User-Agent, or makes it the agent. */
    @Test
    public void interceptorAddsBasicCredentialsAndApiTag() throws Exception {
        String[] agents = new String[2];
        // Pass 0 starts with an existing User-Agent and pass 1 with none. This covers both
        // branches of the agent handling.
        for (int i = 0; i < 2; i++) {
            final HttpHeaders headers = new HttpHeaders();
            if (i == 0) headers.setUserAgent("Agent/1");
            HttpRequest request = new HttpRequest() {
                public HttpHeaders getHeaders() { return headers; }
                public HttpMethod getMethod() { return HttpMethod.GET; }
                public URI getURI() { return URI.create(portal.getBaseUrl()); }
            };
            // The execution lambda returns null without sending, so only the header changes made
            // before execution are observed.
            new AuthorizationInterceptor("demo", "demo123").intercept(request, new byte[0], (r, body) -> null);
            assertEquals("Basic ZGVtbzpkZW1vMTIz", headers.getFirst("Authorization"));
            agents[i] = headers.getUserAgent();
        }
        // The API tag is appended after a space to an existing agent, and used alone when there is
        // none.
        assertArrayEquals(new String[] {"Agent/1 Surfox-API/2", "Surfox-API/2"}, agents);
    }
}
