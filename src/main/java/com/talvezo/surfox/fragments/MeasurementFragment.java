/*
 * Runs one timed voltage measurement from a Bluetooth tester and, outside fast-check mode, stores
 * its average as a Measure row. The host activity pushes serials, readings and connection changes
 * through the ReceiveDataListener callbacks once onResume registers this fragment as its delegate;
 * onStop unregisters it. A received serial is matched to a Tester and its latest calibration. In
 * normal mode the start button is enabled only by a calibration under a day old plus a reading
 * strictly between -10 and 10. start() then collects readings for calibrationPeriod while a
 * progress ring advances, shows the average and, in normal mode, calls saveMeasurement(), which
 * inserts the row off the main thread and pops back on success.
 */
package com.talvezo.surfox.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.talvezo.surfox.R;
import com.talvezo.surfox.SurfoxApp;
import com.talvezo.surfox.database.DBManager;
import com.talvezo.surfox.database.model.CalibrationHistory;
import com.talvezo.surfox.database.model.Measure;
import com.talvezo.surfox.database.model.Test;
import com.talvezo.surfox.database.model.Tester;
import com.talvezo.surfox.helpers.ReadingHelper;
import com.talvezo.surfox.helpers.SurfoxHandler;
import com.talvezo.surfox.interfaces.FragmentListener;
import com.talvezo.surfox.interfaces.ReceiveDataListener;
import com.talvezo.surfox.managers.BluetoothManager;
import com.talvezo.surfox.views.CircularSeekBar;

import io.requery.Persistable;
import io.requery.query.Result;
import io.requery.sql.EntityDataStore;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class MeasurementFragment extends Fragment implements ReceiveDataListener {

    @BindView(R.id.status_text) TextView mStatusTextView;
    @BindView(R.id.donut_progress) CircularSeekBar mDonutProgress;
    @BindView(R.id.surfoxVoltage) TextView mSurfoxVoltageTextView;
    @BindView(R.id.button_start) Button mStartButton;

    /**
     * Length of one measurement in milliseconds; the progress task ticks every 50 ms, so about 100
     * steps fit in this window.
     */
    final long calibrationPeriod = 5000;
    private static final String FAST_CHECKING = "fast_checking";
    private static final String TEST_ID = "test_id";

    private boolean isFastChecking;
    /**
     * True only between start() and the end of the collection window or a disconnect;
     * onMeasureReceived stores readings only while it is set and leaves the start button alone.
     */
    private boolean mStartedMeasure = false;
    /**
     * Set only after a matching Tester with a calibration under a day old is found, and reset on
     * disconnect; while true, further serials skip the database lookup.
     */
    private boolean mIsCalibrated = false;

    /**
     * Appended from the measure callback and averaged from the timer thread; the copy-on-write
     * list lets both touch it without locking. It is replaced, not cleared, before each run and
     * after a disconnect.
     */
    CopyOnWriteArrayList<Float> readingList;
    private Timer mTimer;

    String testId;
    Long serial;
    /**
     * Assigned only by a successful serial lookup; saveMeasurement reads it, and in normal mode a
     * run can only start once mIsCalibrated is true, which is set right after this field.
     */
    private Tester mTester;

    /**
     * Bound so taps on the layout are handled here and do nothing.
     */
    @OnClick(R.id.measurement_layout)
    public void onClickMeasurementLayout() {
    }

    @OnClick(R.id.button_start)
    public void onClickButtonStart() {
        start();
    }

    public MeasurementFragment() {
    }

    /**
     * Arguments go into a Bundle rather than fields so the framework can hand them back in
     * onCreate after the fragment is recreated.
     */
    public static MeasurementFragment newInstance(boolean isFastChecking, String testId) {

        MeasurementFragment fragment = new MeasurementFragment();

        Bundle args = new Bundle();
        args.putBoolean(FAST_CHECKING, isFastChecking);
        args.putString(TEST_ID, testId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            isFastChecking = getArguments().getBoolean(FAST_CHECKING);
            testId = getArguments().getString(TEST_ID);
        }
        setHasOptionsMenu(true);
        // The host must be an AppCompatActivity with a support action bar; this cast and the later
        // casts to FragmentListener and BluetoothManager.BluetoothDelegate throw if the activity
        // is not one of these.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        readingList = new CopyOnWriteArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_measurement, container, false);
        ButterKnife.bind(this, rootView);
        mDonutProgress.setClickable(false);
        return rootView;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Cancelling the timer stops both the progress task and the end-of-window task; clearing
        // the delegate stops callbacks reaching a stopped fragment until onResume sets it again.
        if (mTimer != null)
            mTimer.cancel();
        ((BluetoothManager.BluetoothDelegate) getActivity()).setBluetoothDelegate(null);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onStart() {
        super.onStart();
        // If Bluetooth is off, the system enable prompt is launched; its result comes back under
        // REQUEST_ENABLE_BT.
        if (!SurfoxApp.getInstance().getBluetoothManager().bluetoothEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, BluetoothManager.REQUEST_ENABLE_BT);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Fast checking keeps the bottom bar and uses its own title; normal mode hides the bar.
        // The delegate is set before the manager is started, so callbacks from that start already
        // reach this fragment.
        if (isFastChecking) {
            getActivity().setTitle(R.string.fast_checking);
        } else {
            ((FragmentListener) getActivity()).setBottomBarVisibility(View.GONE);
            getActivity().setTitle(R.string.label_measurement);
        }

        ((BluetoothManager.BluetoothDelegate)getActivity()).setBluetoothDelegate(this);
        ((BluetoothManager.BluetoothDelegate)getActivity()).start();
    }

    /**
     * Resets the ring and the shown value, then schedules two tasks on a fresh Timer: one adds 1
     * to the progress every 50 ms on the UI thread, the other fires after calibrationPeriod.
     * Starting from 0, roughly 100 ticks occur before the 5000 ms task stops them.
     */
    private void start() {
        mDonutProgress.setProgress(0);
        mSurfoxVoltageTextView.setText("");

        // An earlier timer is cancelled so two progress tasks never run at once.
        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mDonutProgress.setProgress(mDonutProgress.getProgress()+1);
                    }
                });
            }
        }, 0, 50);

        // A new list keeps readings from an earlier run out of this average; mStartedMeasure is
        // set after it, so onMeasureReceived writes into this list.
        readingList = new CopyOnWriteArrayList<>();
        mStartedMeasure = true;
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Cancelling from inside the task also ends the 50 ms progress task on the same
                // timer.
                mTimer.cancel();
                mSurfoxVoltageTextView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Display the measure
                        mSurfoxVoltageTextView.setText(ReadingHelper.getReadingAverage(readingList) + " mV");
                    }
                });
                // Once cleared on the timer thread, readings are no longer stored. The button is
                // then disabled, and onMeasureReceived may enable it again on the next reading.
                mStartedMeasure = false;

                mStartButton.post(new Runnable() {
                    @Override
                    public void run() {
                        mStartButton.setEnabled(false);
                    }
                });

                // Fast checking only displays the average; nothing is written.
                if (!isFastChecking) {
                    saveMeasurement();
                }
            }
        }, calibrationPeriod);
    }

    private void saveMeasurement() {
        // defer runs the body at subscription time, so with subscribeOn the lookup and insert
        // happen on the computation scheduler rather than the main thread.
        Observable.defer(new Func0<Observable<Measure>>() {
            @Override
            public Observable<Measure> call() {
                EntityDataStore<Persistable> datastore = DBManager.getInstance(getActivity()).getData();

                // Create a new measure
                Measure newMeasure = new Measure();
                // A random UUID string is the primary key, so each save gets a new key.
                newMeasure.setId(UUID.randomUUID().toString());
                newMeasure.setType("measure");
                newMeasure.setStatus(SurfoxHandler.EntityStatus.NEW.toString());
                newMeasure.setTester(mTester);
                // Links the new row to both the current tester and the Test whose key is testId.
                newMeasure.setTest(datastore.findByKey(Test.class, testId));
                newMeasure.setBluetoothId(mTester.getBluetoothId());
                newMeasure.setRegisteredDate(new Date());
                // The displayed average is in mV and is stored divided by 1000, so 250 mV on
                // screen becomes 0.25.
                newMeasure.setMeasureValue(ReadingHelper.getReadingAverage(readingList)/1000.0);

                // Save it
                datastore.insert(newMeasure);
                try {
                    // The emission is held back two seconds on the computation thread before the
                    // screen closes.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return Observable.just(newMeasure);
            }
        }).onErrorReturn(new Func1<Throwable, Measure>() {
            @Override
            public Measure call(Throwable throwable) {
                // Any failure in the lookup or insert becomes null, which the subscriber turns
                // into an error toast instead of an error reaching subscribe.
                return null;
            }
        })
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Measure>() {
                    @Override
                    public void call(Measure created) {
                        // Runs on the main thread through observeOn; on success this fragment is
                        // popped off the back stack at once.
                        if (created == null)
                            Toast.makeText(getActivity(), R.string.sending_measure_error, Toast.LENGTH_SHORT).show();
                        else {
                            // Return to the previous screen
                            getFragmentManager().popBackStackImmediate();
                        }
                    }
                });
    }

    private void displayNoTesterError() {
        // A missing serial is shown as "null".
        // The tag keeps at most one error dialog open, and isAdded guards against callbacks
        // arriving after detach.
        if (isAdded() && getActivity().getFragmentManager().findFragmentByTag("Error") == null) {
            String displayError = getString(R.string.error_no_tester_found, String.valueOf(serial));
            ErrorFragment error = ErrorFragment.newInstance(displayError);
            error.show(getActivity().getFragmentManager(), "Error");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Fast checking restores the app title and hides the up arrow that onCreate enabled;
        // normal mode leaves them as they are.
        if (isFastChecking) {
            getActivity().setTitle(R.string.app_name);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
    }

    @Override
    public void onSerialReceived(final Long serialID) {

        // Stored before any check so the error dialog quotes the most recent serial.
        serial = serialID;

        // Check if there is a tester for this ID
        if (!isFastChecking && !mIsCalibrated && getFragmentManager().findFragmentByTag("NoticeDialogFragment") == null) {
            // The enclosing check lets this lookup run only in normal mode, before calibration is
            // confirmed, and while no calibrate dialog is showing, so repeated serials do not
            // stack queries or dialogs.
            Log.i("MEASURE", "Serial REQUEST for:" + serial);
            final EntityDataStore<Persistable> data = DBManager.getInstance(getActivity()).getData();
            // Bluetooth ids are stored as text, so the Long serial is compared as its decimal
            // string; 1234 matches "1234".
            Result<Tester> result = data
                    .select(Tester.class)
                    .where(Tester.BLUETOOTH_ID.eq(String.valueOf(serial)))
                    .get();
            // An empty result fails in first() and shows the error
            Observable.from(result)
                    .first()
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnError(new Action1<Throwable>() {
                        // onErrorResumeNext below turns the failure into an empty completion, so
                        // the subscriber gets no call and no error reaches subscribe.
                        @Override
                        public void call(Throwable throwable) {
                            displayNoTesterError();
                        }
                    })
                    .onErrorResumeNext(Observable.<Tester>empty())
                    .subscribe(new Action1<Tester>() {
                        @Override
                        public void call(Tester tester) {
                            if (tester == null) {
                                displayNoTesterError();
                            } else {
                                // The tester is reloaded from the database before its calibration
                                // list is checked.
                                data.refresh(tester);
                                mTester = tester;
                                // A missing or stale calibration leaves mIsCalibrated false and
                                // offers the calibrate dialog; the tag check keeps at most one
                                // open.
                                mIsCalibrated = checkCalibration(tester);
                                // Check if there is a calibration for this tester
                                if (!mIsCalibrated && getFragmentManager().findFragmentByTag("NoticeDialogFragment") == null) {
                                    MeasurementFragment.CalibrateDialog calibrateDialog = new MeasurementFragment.CalibrateDialog();
                                    calibrateDialog.show(getFragmentManager(), "NoticeDialogFragment");
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Returns true only if the tester's calibration list is non-null and its newest
     * CalibrationHistory by date lies within one day of now on either side, since the difference
     * is absolute. Example: 23 h ago gives true, 25 h ago gives false.
     */
    private boolean checkCalibration(Tester tester) {
        boolean result = false;
        // Check if the tester has a recent calibration
        if (tester.getCalibrationsList() != null) {
            EntityDataStore<Persistable> data = DBManager.getInstance(getActivity()).getData();
            // Get last calibration
            CalibrationHistory calib = data
                    .select(CalibrationHistory.class)
                    .where(CalibrationHistory.TESTER.eq(tester))
                    .orderBy(CalibrationHistory.CALIBRATION_DATE.desc())
                    .get().firstOrNull();

            // Check the date
            if (calib != null) {
                Date current = new Date();
                // if less than 24h max
                result = Math.abs(calib.getCalibrationDate().getTime() - current.getTime()) < DateUtils.DAY_IN_MILLIS;
            }
        }

        return result;
    }

    @Override
    public void onBatteryInfoReceived(Float batteryInfo) {
    }

    @Override
    public void onMeasureReceived(Float measure) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mStatusTextView.setText(R.string.receiving_label);
            }
        });
        // The button is only re-evaluated while it is disabled and no run is active, so once
        // enabled it stays enabled until a run ends or the device disconnects. Both modes need a
        // reading strictly between -10 and 10, so 9.5 enables and 10 does not; normal mode also
        // needs mIsCalibrated.
        if (isFastChecking && !mStartButton.isEnabled() && !mStartedMeasure) {
            final boolean enableStart = measure > -10 && measure < 10;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mStartButton.setEnabled(enableStart);
                }
            });
        } else if (!isFastChecking && !mStartButton.isEnabled() & !mStartedMeasure) {
            final boolean enableStart = !mStartedMeasure && measure > -10 && measure < 10 && mIsCalibrated;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mStartButton.setEnabled(enableStart);
                }
            });
        }

        // If a measure is starting
        if (mStartedMeasure) {
            // Store read values
            readingList.add(measure);
        }
    }

    @Override
    public void onDeviceConnected() {
        // post queues the label change on the view's UI thread, since this callback can come from
        // another thread.
        mStatusTextView.post(new Runnable() {
            @Override
            public void run() {
                mStatusTextView.setText(R.string.connected_label);
            }
        });
    }

    @Override
    public void onDeviceDisconnected() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mStatusTextView.setText(R.string.disconnected_label);
                mStartButton.setEnabled(false);
                // Clearing calibration makes the next serial trigger a fresh lookup, since
                // onSerialReceived checks this flag.
                mIsCalibrated = false;
                if (mStartedMeasure) {
                    // An interrupted run cancels both timer tasks, so the end task never shows or
                    // saves partial data, and the fresh list drops what was collected.
                    mTimer.cancel();
                    mDonutProgress.setProgress(0);
                    mStartedMeasure = false;
                    // Don't save values
                    readingList = new CopyOnWriteArrayList<>();
                    Toast.makeText(getActivity(), R.string.error_disconnect, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Shown when the tester has no calibration under a day old. Its positive button replaces
     * main_container with ValidationFragment and adds the change to the back stack, so Back
     * returns here; the negative button only closes the dialog.
     */
    public static class CalibrateDialog extends DialogFragment {


        @Override
        @NonNull
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.error))
                    .setMessage(getString(R.string.too_long))
                    .setPositiveButton(R.string.goto_validation, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Fragment fr = ValidationFragment.newInstance();
                            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                            fragmentTransaction.setCustomAnimations(R.anim.enter_from_bottom,
                                    R.anim.exit_to_bottom);
                            fragmentTransaction.replace(R.id.main_container, fr);
                            fragmentTransaction.addToBackStack(null);
                            fragmentTransaction.commit();
                        }
                    })
                    .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });

            return builder.create();
        }
    }
}
