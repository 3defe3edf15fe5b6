/*
 * Checks that the main activity gets its credentials from the account stored under the app's
 * account type and fills its item list from the local database. The interceptor it builds from
 * those credentials must be accepted by the portal's login request. The second test checks that
 * the activity finishes and opens the login activity in two cases: when no account exists, and
 * when the second bottom button is tapped.
 */
package com.talvezo.surfox.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.talvezo.surfox.AppTestBase;
import com.talvezo.surfox.R;
import com.talvezo.surfox.database.DBManager;
import com.talvezo.surfox.database.model.Customer;
import com.talvezo.surfox.requests.LoginRequest;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 7: the main screen takes the account's credentials from the app's authenticator. */
public class MainScreenTest extends AppTestBase {

    /**
     * Stores the demo/demo123 account that the portal also accepts. A null user-data bundle means
     * no extra data is stored with the account.
     */
    private void addAccount() {
        AccountManager.get(app).addAccountExplicitly(new Account("demo", app.getString(R.string.account_type)), "demo123", null);
    }

    private static void assertReturnsToLogin(MainActivity activity) {
        assertTrue(activity.isFinishing());
        // getNextStartedActivity removes the intent it returns from the shadow's queue, so each
        // call checks exactly one activity start.
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void authenticatorAnswersWithAccountCredentialsAndCustomersRefresh() throws Exception {
        addAccount();
        Customer customer = new Customer();
        customer.setId("c1");
        customer.setName("Acme");
        DBManager.getInstance(app).getData().insert(customer);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.item_list);
        // Polls until the activity has built its auth interceptor and the list shows exactly the
        // one customer inserted above.
        waitFor(() -> activity.getAuth() != null && list.getAdapter().getItemCount() == 1);
        assertFalse(activity.isFinishing());
        // The interceptor built from the authenticator's answer is accepted by the portal.
        assertEquals("OK", new LoginRequest(activity.getAuth()).loadDataFromNetwork());
    }

    @Test
    public void noAccountOrLogoutReturnsToLogin() {
        // With no account in the account manager, the activity finishes during setup and hands
        // over to login.
        assertReturnsToLogin(Robolectric.buildActivity(MainActivity.class).setup().get());

        addAccount();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Once an account exists, the same launch stays open. The click on the second child of
        // bottom_buttons that follows is the logout.
        assertFalse(activity.isFinishing());
        ((ViewGroup) activity.findViewById(R.id.bottom_buttons)).getChildAt(1).performClick();
        assertReturnsToLogin(activity);
    }
}
