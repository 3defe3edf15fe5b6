/*
 * Checks with Robolectric that the login activity builds its toolbar, email and password fields
 * and its three buttons. While the activity is in the foreground it must hold a receiver for
 * Bluetooth device-found broadcasts, and that receiver must be gone once the activity is paused
 * and stopped. A second test checks that the EULA dialog fragment keeps coming back until its
 * positive button is pressed, and that pressing it writes a flag to the app's private preferences.
 * Both tests run LoginActivity through setup(), which creates, starts and resumes it before any
 * check.
 */
package com.talvezo.surfox.activities;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.support.design.widget.TextInputEditText;
import android.support.v7.widget.Toolbar;

import com.talvezo.surfox.AppTestBase;
import com.talvezo.surfox.R;
import com.talvezo.surfox.SurfoxApp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 and 2: the launcher's login screen, the Bluetooth manager's foreground life, the EULA. */
public class LaunchTest extends AppTestBase {

    /**
     * Matches the receiver by its intent filter's ACTION_FOUND action, not by class, so any
     * registered receiver that listens for found devices counts. Returns false when no receiver
     * matches, including when none are registered.
     */
    private boolean bluetoothReceiverRegistered() {
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.intentFilter.hasAction(BluetoothDevice.ACTION_FOUND)) return true;
        }
        return false;
    }

    @Test
    public void launcherShowsLoginScreenAndTiesBluetoothToForeground() {
        assertTrue(app instanceof SurfoxApp);
        assertNotNull(SurfoxApp.getInstance().getBluetoothManager());

        // Because setup() has already resumed the activity, the Bluetooth receiver has to be
        // registered by the time the asserts below run.
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity activity = controller.get();
        assertTrue(activity.findViewById(R.id.toolbar) instanceof Toolbar);
        assertNotNull(activity.getSupportActionBar());
        assertTrue(activity.findViewById(R.id.email) instanceof TextInputEditText);
        assertTrue(activity.findViewById(R.id.password) instanceof TextInputEditText);
        assertNotNull(activity.findViewById(R.id.email_sign_in_button));
        assertNotNull(activity.findViewById(R.id.fast_checking));
        assertNotNull(activity.findViewById(R.id.button_servers));
        assertTrue(bluetoothReceiverRegistered());

        // Unregistering is checked only after the looper has idled for a second, so a teardown
        // that is posted with a delay of up to that long still passes.
        controller.pause().stop();
        idleFor(1000);
        assertFalse(bluetoothReceiverRegistered());
    }

    @Test
    public void eulaShowsUntilAcceptedAndAcceptStoresFlag() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // In a fresh test no agreement flag is stored yet, so the fragment tagged "EULA" is
        // expected to be present and showing at launch.
        DialogFragment eula = (DialogFragment) activity.getFragmentManager().findFragmentByTag("EULA");
        assertTrue(eula.getDialog().isShowing());
        eula.dismiss();
        // Running the pending transactions completes the dismissal now, so the "EULA" fragment
        // looked up after the click below is the newly shown one.
        activity.getFragmentManager().executePendingTransactions();

        // With the EULA still not accepted, a tap on fast checking shows the dialog again and
        // leaves login_container empty, so the fast-check screen never opens.
        activity.findViewById(R.id.fast_checking).performClick();
        activity.getFragmentManager().executePendingTransactions();
        eula = (DialogFragment) activity.getFragmentManager().findFragmentByTag("EULA");
        assertTrue(eula.getDialog().isShowing());
        assertEquals(null, activity.getSupportFragmentManager().findFragmentById(R.id.login_container));

        ((AlertDialog) eula.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the posted work that follows the button press, so the preference write has finished
        // before it is read back under "EULA_AGREEMENT".
        idleFor(0);
        assertTrue(app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).getBoolean("EULA_AGREEMENT", false));
    }
}
