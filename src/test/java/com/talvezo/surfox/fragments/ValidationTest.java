/*
 * Robolectric tests of the tester's validation screen, driven through a stub tester whose measure
 * and battery each test sets. openValidation must run first, because it stores the activity and
 * the fragment's view that read, ok and send rely on. Each test stores tester 12345, opens
 * validation and takes a negative and then a positive reading. It then sends, checking either the
 * stored CalibrationHistory or the error dialog shown.
 */
package com.talvezo.surfox.fragments;

import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvezo.surfox.R;
import com.talvezo.surfox.activities.MainActivity;
import com.talvezo.surfox.database.DBManager;
import com.talvezo.surfox.database.model.CalibrationHistory;
import com.talvezo.surfox.database.model.Tester;
import com.talvezo.surfox.stubs.SurfoxDeviceStub;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 16: validation (calibration) of the tester from the bottom bar. */
public class ValidationTest extends TesterTestBase {

    /**
     * Set by openValidation and shared by the helper methods.
     */
    private MainActivity activity;
    private View view;

    /** Opens validation from the bottom bar and confirms humidity and pen. */
    private ValidationFragment openValidation() {
        activity = startMain();
        ((ViewGroup) activity.findViewById(R.id.bottom_buttons)).getChildAt(0).performClick();
        idleFor(0);
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
        view = fragment.getView();
        // Both confirmations, humidity and then pen, must be given before the calibration layout
        // is shown.
        view.findViewById(R.id.humidity).performClick();
        idleFor(0);
        view.findViewById(R.id.pen).performClick();
        idleFor(0);
        assertEquals(View.VISIBLE, view.findViewById(R.id.calibrationLayout).getVisibility());
        return (ValidationFragment) fragment;
    }

    /** Starts a 5 s reading and waits for its end. */
    private void read(SurfoxDeviceStub device, float millivolts) throws Exception {
        device.setMeasure(millivolts);
        // Sleeps for three of the stub's periods so that readings at the new value have been sent
        // before the reading starts.
        Thread.sleep(3 * SurfoxDeviceStub.PERIOD);
        // Allows up to 20 s for the calibrate button to become enabled, then up to 10 s for the
        // average text that marks the end of the reading.
        waitFor(() -> view.findViewById(R.id.calibrateButton).isEnabled(), 20000);
        view.findViewById(R.id.calibrateButton).performClick();
        idleFor(0);
        TextView average = view.findViewById(R.id.surfoxVoltage);
        waitFor(() -> average.getText().length() > 0, 10000);
    }

    private boolean ok(int image) {
        // True when the image's drawable was created from the ic_ok resource.
        return shadowOf(((ImageView) view.findViewById(image)).getDrawable()).getCreatedFromResId() == R.drawable.ic_ok;
    }

    /** The toolbar's send action, enabled once both readings are accepted. */
    private void send() {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // Asserts the action is enabled first, so a send that is not yet allowed fails here.
        assertTrue(menu.findItem(R.id.action_send).isEnabled());
        menu.performIdentifierAction(R.id.action_send, 0);
        idleFor(0);
    }

    @Test
    public void negativeThenPositiveReadingSendsNewCalibration() throws Exception {
        storeTesterAndTest(false);
        SurfoxDeviceStub device = tester(12345, 0f);
        // Battery 3870 is expected to be stored below as a volt value of 3.8.
        device.setBattery(3870);
        ValidationFragment fragment = openValidation();

        // Negative reading first, then positive; each accepted reading shows ic_ok on its image.
        read(device, -5f);
        assertTrue(ok(R.id.image_negative));
        read(device, 5f);
        assertTrue(ok(R.id.image_positive));
        send();
        // Sending closes the screen. Afterwards one NEW calibration is stored for tester-1 with
        // both measures, and the tester is marked calibrated.
        waitFor(() -> !fragment.isAdded());
        List<CalibrationHistory> calibrations = DBManager.getInstance(app).getData().select(CalibrationHistory.class).get().toList();
        assertEquals(1, calibrations.size());
        CalibrationHistory calibration = calibrations.get(0);
        assertEquals("NEW", calibration.getStatus());
        assertEquals(3.8f, calibration.getVoltValue(), 1e-6);
        assertEquals(-5f, calibration.getNegativeMeasure(), 1e-6);
        assertEquals(5f, calibration.getPositiveMeasure(), 1e-6);
        assertEquals("tester-1", calibration.getTester().getId());
        assertTrue(DBManager.getInstance(app).getData().findByKey(Tester.class, "tester-1").getCalibrated());
    }

    @Test
    public void lowBatteryAndWrongSignAreShownAsErrors() throws Exception {
        storeTesterAndTest(false);
        SurfoxDeviceStub device = tester(12345, 0f);
        // 3300 is low enough to trigger the battery error, which is shown in a framework
        // DialogFragment tagged Error.
        device.setBattery(3300);
        openValidation();
        waitFor(() -> activity.getFragmentManager().findFragmentByTag("Error") != null, 20000);
        android.app.DialogFragment error = (android.app.DialogFragment) activity.getFragmentManager().findFragmentByTag("Error");
        assertEquals(app.getString(R.string.error_battery), error.getArguments().getString("message"));

        // A positive reading when the negative one is due brings up MeasureErrorDialog in the
        // support fragment manager and leaves the negative image empty.
        read(device, 5f);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("MeasureErrorDialog"));
        assertNull(((ImageView) view.findViewById(R.id.image_negative)).getDrawable());
    }

    @Test
    public void unknownSerialShowsNoTesterErrorOnSend() throws Exception {
        storeTesterAndTest(false);
        // Serial 999 matches no stored tester, because the stored tester has 12345 as its
        // Bluetooth id.
        SurfoxDeviceStub device = tester(999, 0f);
        device.setBattery(3870);
        openValidation();
        read(device, -5f);
        read(device, 5f);

        // Both readings pass, so sending is allowed. The unknown serial is only reported at that
        // point, with 999 in the message, and no calibration is stored.
        send();
        waitFor(() -> activity.getFragmentManager().findFragmentByTag("Error") != null, 20000);
        android.app.DialogFragment error = (android.app.DialogFragment) activity.getFragmentManager().findFragmentByTag("Error");
        assertEquals(app.getString(R.string.error_no_tester_found, "999"), error.getArguments().getString("message"));
        assertEquals(0, DBManager.getInstance(app).getData().count(CalibrationHistory.class).get().value().intValue());
    }
}
