/*
 * Checks the runtime-permission flow shared by the login and main activities. The required
 * permissions are requested on the first resume and not again on later resumes. A result that
 * denies permissions with no rationale available leads to a dialog whose OK opens the app's system
 * settings page, and returning from there triggers a fresh request. A result where some permission
 * has a rationale leads to a warning dialog whose OK requests only the permissions still missing.
 * Each test feeds onRequestPermissionsResult directly, with grant codes listed in the same order
 * as REQUIRED.
 */
package com.talvezo.surfox.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.provider.Settings;

import com.talvezo.surfox.AppTestBase;
import com.talvezo.surfox.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/** Job 22: missing permissions are asked for once, and a denial leads to the settings or rationale dialog. */
public class PermissionsTest extends AppTestBase {

    /**
     * This is the activity's own array, so the requested and expected arrays match index by index.
     * The tests index it up to 2, so it must have at least three entries.
     */
    private static final String[] REQUIRED = LoginActivity.REQUIRED_RUNTIME_PERMISSIONS;

    /** The request made on the first resume, after checking that the next resume makes none. */
    private static ShadowActivity.PermissionsRequest askedOnce(ActivityController<? extends Activity> controller) {
        // This request is the one made by setup()'s resume. Its requested permissions must equal
        // REQUIRED in content and order.
        ShadowActivity.PermissionsRequest asked = shadowOf(controller.get()).getLastRequestedPermission();
        assertArrayEquals(REQUIRED, asked.requestedPermissions);
        controller.pause().resume();
        // assertSame compares the request object by reference. A second pause/resume that asked
        // again would record a new object, and this check would fail.
        assertSame(asked, shadowOf(controller.get()).getLastRequestedPermission());
        return asked;
    }

    /** Checks the dialog's message and presses its OK button. */
    private void pressOk(int message) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog is the one the result handler just showed. Its message is compared
        // with the string resource so the test tells the settings dialog apart from the rationale
        // dialog.
        assertEquals(app.getString(message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the OK click posts, such as starting the settings activity or making a new
        // request, before the caller checks for it.
        idleFor(0);
    }

    @Test
    public void loginDenialWithoutRationaleLeadsToSettingsThenAsksAgain() {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity activity = controller.get();
        ShadowActivity.PermissionsRequest asked = askedOnce(controller);

        // All three permissions are denied and no rationale flag is set, so the activity takes the
        // settings path with the dialog_error_permissions message.
        activity.onRequestPermissionsResult(0, REQUIRED, new int[] {PERMISSION_DENIED, PERMISSION_DENIED, PERMISSION_DENIED});
        pressOk(R.string.dialog_error_permissions);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());

        // The activity receives a cancelled result from settings and is then resumed. The
        // permissions are still missing, so it asks again with a new request object, which
        // assertNotSame confirms.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        controller.pause().resume();
        assertNotSame(asked, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void mainDenialWithRationaleAsksForTheMissingOnes() {
        // MainActivity finishes without an account, so one is stored first to keep it open long
        // enough to ask for permissions.
        AccountManager.get(app).addAccountExplicitly(new Account("demo", app.getString(R.string.account_type)), "demo123", null);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        askedOnce(controller);

        // Worked case: index 0 is granted, index 1 has a rationale, and index 2 is denied without
        // one. The rationale on index 1 selects the warning dialog, and OK asks for indices 1 and
        // 2, every permission not yet granted.
        shadowOf(app).grantPermissions(REQUIRED[0]);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(REQUIRED[1], true);
        controller.get().onRequestPermissionsResult(0, REQUIRED, new int[] {PERMISSION_GRANTED, PERMISSION_DENIED, PERMISSION_DENIED});
        pressOk(R.string.dialog_warning_permissions);
        assertArrayEquals(new String[] {REQUIRED[1], REQUIRED[2]}, shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions);
    }
}
