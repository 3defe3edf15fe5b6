/*
 * Runs the measurement screen against a tester set up by tester(serial, value) from
 * TesterTestBase. It covers a quick check started from the login screen and a measurement reached
 * from the main screen's test view. openMeasurement() opens that screen and keeps the MainActivity
 * in a field for later lookups. Each test waits, with long limits, for the start button to enable
 * and for a result. It then checks the shown voltage, the stored Measure rows, the calibrate
 * dialog, the unknown-serial error and the one-day calibration rule of Tester.
 */
package com.talvezo.surfox.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.TextView;

import com.talvezo.surfox.R;
import com.talvezo.surfox.activities.LoginActivity;
import com.talvezo.surfox.activities.MainActivity;
import com.talvezo.surfox.database.DBManager;
import com.talvezo.surfox.database.model.Measure;
import com.talvezo.surfox.stubs.SurfoxDeviceStub;
import com.talvezo.surfox.database.model.Tester;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Jobs 6 (quick check) and 15 (measurement of a test) with the tester stand-in. */
public class MeasurementTest extends TesterTestBase {

    /**
     * Set by openMeasurement(); the calibrated test reads the test list through it after the
     * measurement screen has closed.
     */
    private MainActivity activity;

    /** Signed in, the test view of test-1 (as a tap in its project page opens it), then its new-measure button. */
    private MeasurementFragment openMeasurement(com.talvezo.surfox.database.model.Test test) {
        activity = startMain();
        activity.startTestFragment(test, "image-1", null);
        idleFor(0);
        // The test view must have laid out its new-measure button. The click puts
        // MeasurementFragment into main_container, which is read back on return.
        activity.findViewById(R.id.new_measure_button).performClick();
        idleFor(0);
        return (MeasurementFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    @Test
    public void quickCheckShowsAverageOfFiveSecondsAndSavesNothing() throws Exception {
        // Marks the EULA as accepted in the app's private preferences, keyed by the package name,
        // before LoginActivity is built.
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit().putBoolean("EULA_AGREEMENT", true).apply();
        tester(12345, 4f);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.fast_checking).performClick();
        idleFor(0);
        Fragment fragment = login.getSupportFragmentManager().findFragmentById(R.id.login_container);
        assertTrue(fragment instanceof MeasurementFragment);
        Button start = fragment.getView().findViewById(R.id.button_start);

        // The 20 s limit lets the connection to the tester take its time before start is tapped.
        waitFor(start::isEnabled, 20000);
        start.performClick();
        TextView voltage = fragment.getView().findViewById(R.id.surfoxVoltage);
        // The five-second average of a tester set to 4 must read "4 mV"; the 15 s limit covers
        // that window.
        waitFor(() -> voltage.getText().toString().equals("4 mV"), 15000);
        // A quick check writes no Measure row, so the count stays 0.
        assertEquals(0, DBManager.getInstance(app).getData().count(Measure.class).get().value().intValue());
    }

    @Test
    public void calibratedTesterMeasuresAndStoresNewMeasureForTheTest() throws Exception {
        SurfoxDeviceStub device = tester(12345, 5f);
        // storeTesterAndTest(true) is used where the tester counts as calibrated; false below
        // leads to the calibrate dialog instead.
        MeasurementFragment fragment = openMeasurement(storeTesterAndTest(true));
        Button start = fragment.getView().findViewById(R.id.button_start);

        waitFor(start::isEnabled, 20000);
        // The main screen keeps the link it is opening to the paired tester.
        assertEquals(1, device.connections());
        start.performClick();
        // The screen removes itself after storing the measure, so the wait ends once it is no
        // longer added.
        waitFor(() -> !fragment.isAdded(), 15000);
        RecyclerView list = activity.findViewById(R.id.test_list);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        List<Measure> measures = DBManager.getInstance(app).getData().select(Measure.class).get().toList();
        assertEquals(1, measures.size());
        Measure measure = measures.get(0);
        // The tester set to 5 gives a stored 0.005, that is 5 / 1000. It is compared within 1e-9
        // because it is a double.
        assertEquals(0.005, measure.getMeasureValue(), 1e-9);
        assertEquals("NEW", measure.getStatus());
        assertEquals("tester-1", measure.getTester().getId());
        assertEquals("test-1", measure.getTest().getId());
        // The Bluetooth id is the serial 12345, passed to tester() and stored as text.
        assertEquals("12345", measure.getBluetoothId());
        assertNotNull(measure.getRegisteredDate());
    }

    @Test
    public void uncalibratedTesterGetsCalibrateDialogThatOpensValidation() throws Exception {
        tester(12345, 5f);
        MeasurementFragment fragment = openMeasurement(storeTesterAndTest(false));
        // With an uncalibrated tester the dialog appears in the fragment's own manager under the
        // tag NoticeDialogFragment, while start stays disabled.
        waitFor(() -> fragment.getFragmentManager().findFragmentByTag("NoticeDialogFragment") != null, 20000);
        DialogFragment dialog = (DialogFragment) fragment.getFragmentManager().findFragmentByTag("NoticeDialogFragment");
        assertFalse(fragment.getView().findViewById(R.id.button_start).isEnabled());

        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(0);
        assertTrue(fragment.getActivity().getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof ValidationFragment);
    }

    @Test
    public void unknownSerialShowsNoTesterError() throws Exception {
        // Serial 999 finds no stored tester, and the expected message is formatted with that
        // serial.
        tester(999, 5f);
        MeasurementFragment fragment = openMeasurement(storeTesterAndTest(true));
        // This error is a framework android.app.DialogFragment, so it is found through the
        // activity's framework FragmentManager, not the support one that holds the calibrate
        // dialog.
        waitFor(() -> fragment.getActivity().getFragmentManager().findFragmentByTag("Error") != null, 20000);
        android.app.DialogFragment error = (android.app.DialogFragment) fragment.getActivity().getFragmentManager().findFragmentByTag("Error");
        assertEquals(app.getString(R.string.error_no_tester_found, "999"), error.getArguments().getString("message"));
    }

    @Test
    public void testerIsCalibratedOnlyWithinADayOfItsLastCalibration() {
        Tester tester = new Tester();
        // With no last calibration date set, a new Tester counts as uncalibrated.
        assertFalse(tester.getCalibrated());
        tester.setLastCalibrationDate(new Date(System.currentTimeMillis() - 23 * 3600000L));
        assertTrue(tester.getCalibrated());
        // 23 h ago passes and 25 h ago fails, so the limit lies between them; a date 23 h ahead
        // also passes.
        tester.setLastCalibrationDate(new Date(System.currentTimeMillis() - 25 * 3600000L));
        assertFalse(tester.getCalibrated());
        tester.setLastCalibrationDate(new Date(System.currentTimeMillis() + 23 * 3600000L));
        assertTrue(tester.getCalibrated());
    }
}
