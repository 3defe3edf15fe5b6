/*
 * Guides a two-step probe check against a connected Bluetooth tester and saves the result as a
 * calibration record. The user first confirms the humidity and pen checks, which reveals the
 * calibration panel. Each press of start runs a five-second collection, during which Bluetooth
 * measurements are gathered into readingList while startedCalibration is true. The first run must
 * average below zero and the second above zero; only then, and only once a tester serial has
 * arrived, does calibrationOK enable the send item. Sending looks up the Tester by that serial,
 * stores a CalibrationHistory with the averaged battery voltage and both averages, and leaves the
 * screen.
 */
package com.talvezo.surfox.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.talvezo.surfox.R;
import com.talvezo.surfox.SurfoxApp;
import com.talvezo.surfox.database.DBManager;
import com.talvezo.surfox.database.model.CalibrationHistory;
import com.talvezo.surfox.database.model.Tester;
import com.talvezo.surfox.helpers.ReadingHelper;
import com.talvezo.surfox.helpers.SurfoxHandler;
import com.talvezo.surfox.interfaces.FragmentListener;
import com.talvezo.surfox.interfaces.ReceiveDataListener;
import com.talvezo.surfox.managers.BluetoothManager;
import com.talvezo.surfox.views.CircularSeekBar;

import io.requery.Persistable;
import io.requery.sql.EntityDataStore;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Acts as the activity's Bluetooth delegate from onResume to onStop, receiving connection, serial,
 * battery and measurement events. Each callback moves UI changes onto the main thread with post or
 * runOnUiThread. The lists it fills are CopyOnWriteArrayLists, so they can be appended while being
 * averaged.
 */
public class ValidationFragment extends Fragment implements ReceiveDataListener {

    /**
     * Lowest accepted battery average, in the raw units of the battery readings; the label divides
     * by 1000, so 3500 shows as 3.5 V.
     */
    private static final long BATTERY_TRESHOLD = 3500;
    @BindView(R.id.connect)
    TextView mConnectInfoView;
    @BindView(R.id.battery)
    TextView mBatteryTextView;
    @BindView(R.id.donut_progress)
    CircularSeekBar mDonutProgress;
    @BindView(R.id.calibrationLayout)
    View mCalibrationView;
    @BindView(R.id.humidity)
    CheckedTextView mHumidityCheck;
    @BindView(R.id.pen)
    CheckedTextView mPenCheck;
    @BindView(R.id.surfoxVoltage)
    TextView mSurfoxVoltageTextView;
    @BindView(R.id.tester_id)
    TextView mTesterIDTextView;
    @BindView(R.id.image_positive)
    ImageView mPositiveMeasureImageView;
    @BindView(R.id.image_negative)
    ImageView mNegativeMeasureImageView;
    @BindView(R.id.calibrateButton)
    Button mStartButton;
    @BindView(R.id.tester_info_container)
    LinearLayout mInfoContainer;
    /**
     * Length of one collection run; progress ticks start at 1000 ms and repeat every 40 ms, so
     * about 100 ticks land before this end.
     */
    final long calibrationPeriod = 5000; //millis
    private static final String TAG = ValidationFragment.class.getSimpleName();
    /**
     * Holds the readings of the current run only; a fresh list is made at each start, so one run's
     * values never mix into the next average.
     */
    CopyOnWriteArrayList<Float> readingList;
    /**
     * Set only after a valid positive run with a known tester; it enables send and stops connect
     * and near-zero events from re-enabling start.
     */
    boolean calibrationOK;
    /**
     * One Timer per run carries both the progress task and the end task, so a single cancel stops
     * both.
     */
    private Timer mTimer;
    /**
     * Every battery reading since the view was created; its average drives both the label and the
     * saved voltage.
     */
    CopyOnWriteArrayList<Float> mBatteryList;
    /**
     * Null until onSerialReceived; calibrationOK cannot become true while it is null.
     */
    Long testerId;
    /**
     * True only while a run is collecting; onMeasureReceived adds to readingList only in that
     * window.
     */
    boolean startedCalibration = false;
    private float positiveCalibration;
    private float negativeCalibration;
    /**
     * Selects which step the next run checks: true until a run averages below zero, then false for
     * the positive step. Disconnecting does not reset it, so a finished negative step carries
     * over.
     */
    boolean negativeMeasurement = true; //as begin -> negative get
    public ValidationFragment() {
    }

    public static ValidationFragment newInstance() {
        return new ValidationFragment();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_send, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the send item is handled here; every other item goes to the default handling.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.action_send:
                handleSend();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Looks up the Tester whose Bluetooth id equals testerId as text, then on the main thread
     * inserts a new CalibrationHistory, updates the tester's last calibration date and pops this
     * screen.
     */
    private void handleSend(){
        // Same conversion as the battery label: the integer average is divided by 100 in integer
        // arithmetic, then by 10 as a float. An average of 3742 gives 37, then 3.7 V, so tenths
        // are kept and hundredths dropped.
        final float batteryVolts = (float)Math.round(ReadingHelper.getReadingAverage(mBatteryList)/100) / 10;
        final EntityDataStore<Persistable> data = DBManager.getInstance(getActivity()).getData();
        // first() turns an empty result into a NoSuchElementException rather than a silent
        // completion, which is what routes a missing tester to the error dialog.
        final Observable<Tester> foundTester = Observable.from(data.select(Tester.class)
                .where(Tester.BLUETOOTH_ID.eq(String.valueOf(testerId)))
                .get()).first();
        // Subscription runs on the computation scheduler, but results arrive on the main thread,
        // so the dialog, the database writes and the back-stack pop all run there.
        foundTester
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(new Action1<Throwable>() {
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
                        }else {
                            CalibrationHistory newCalibration = new CalibrationHistory();
                            newCalibration.setId(UUID.randomUUID().toString());
                            newCalibration.setType("calibrationHistory");
                            newCalibration.setTester(tester);
                            newCalibration.setCalibrationDate(new Date());
                            newCalibration.setVoltValue(batteryVolts);
                            newCalibration.setStatus(SurfoxHandler.EntityStatus.NEW.toString());
                            newCalibration.setPositiveMeasure(positiveCalibration);
                            newCalibration.setNegativeMeasure(negativeCalibration);
                            tester.setLastCalibrationDate(new Date());
                            // batteryVolts was fixed when send was pressed, while the two averages
                            // are read from the fields at this point.
                            data.insert(newCalibration);
                            data.update(tester);
                            // Leaves the screen right after saving; this line is not reached when
                            // no tester was found.
                            getFragmentManager().popBackStackImmediate();
                        }
                    }
                });
    }

    private void displayNoTesterError() {
        // isAdded guards getString and getActivity in this asynchronous callback. The tag check
        // allows only one "Error" dialog at a time, and that tag is shared with the battery warning.
        if (isAdded() && getActivity().getFragmentManager().findFragmentByTag("Error") == null) {
            String displayError = getString(R.string.error_no_tester_found, String.valueOf(testerId));
            ErrorFragment error = ErrorFragment.newInstance(displayError);
            error.show(getActivity().getFragmentManager(), "Error");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the host to be an AppCompatActivity; the up arrow is shown only when it has a
        // support action bar.
        final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu are not called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }


    /**
     * Clears the delegate set in onResume, so this fragment stops being registered once it is not
     * visible; the host must implement BluetoothManager.BluetoothDelegate.
     */
    @Override
    public void onStop() {
        super.onStop();
        ((BluetoothManager.BluetoothDelegate) getActivity()).setBluetoothDelegate(null);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cancelling drops both the progress ticks and the end-of-run evaluation of any run in
        // progress; the run ends, so readings stop collecting and start can begin a new one.
        if (mTimer != null) {
            mTimer.cancel();
        }
        startedCalibration = false;
    }

    /**
     * Registers as delegate before calling start, so any event that follows start finds this
     * fragment already registered.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((BluetoothManager.BluetoothDelegate) getActivity()).setBluetoothDelegate(this);
        getActivity().setTitle(R.string.title_validation);
        ((BluetoothManager.BluetoothDelegate) getActivity()).start();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Treats the first menu item as send; it stays disabled until handleMeasurement sets
        // calibrationOK and calls invalidateOptionsMenu.
        menu.getItem(0).setEnabled(calibrationOK);
    }

    /**
     * Hides the host's bottom bar while this screen exists, and onDetach shows it again; the host
     * must implement FragmentListener.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ((FragmentListener) getActivity()).setBottomBarVisibility(View.GONE);
        View rootView = inflater.inflate(R.layout.fragment_validation, container, false);
        ButterKnife.bind(this, rootView);
        // A new battery list is made for each view, so the average restarts when the view is
        // recreated.
        mBatteryList = new CopyOnWriteArrayList<>();
        return rootView;
    }

    /**
     * Each check is one-way: confirming disables it, and the panel appears once both are checked,
     * whichever is tapped last. Only onDeviceDisconnected reverts them.
     */
    @OnClick(R.id.humidity)
    public void onClickHumidity() {
        mHumidityCheck.setText(R.string.label_confirmed);
        mHumidityCheck.setChecked(true);
        mHumidityCheck.setEnabled(false);
        if (mPenCheck.isChecked()) {
            mCalibrationView.setVisibility(View.VISIBLE);
        }
    }

    @OnClick(R.id.pen)
    public void onClickPen() {
        mPenCheck.setText(R.string.label_confirmed);
        mPenCheck.setChecked(true);
        mPenCheck.setEnabled(false);
        if (mHumidityCheck.isChecked()) {
            mCalibrationView.setVisibility(View.VISIBLE);
        }
    }

    @OnClick(R.id.calibrateButton)
    public void onClickStartCalibrate() {
        startCalibration();
    }

    /**
     * Starts one collection run: it resets the ring and voltage text, replaces any earlier timer,
     * and schedules progress ticks plus an end task on the same Timer.
     */
    private void startCalibration() {
        mDonutProgress.setProgress(0);
        mSurfoxVoltageTextView.setText("");
        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimer = new Timer();
        // After a 1000 ms delay the ring advances by one every 40 ms; with the 5000 ms end,
        // roughly 100 ticks run, taking the ring from 0 to about 100.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Timer tasks run on the timer's own thread, so the ring update is posted to the
                // UI thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mDonutProgress.setProgress(mDonutProgress.getProgress() + 1);
                    }
                });

            }
        }, 1000, 40);
        // The list is replaced before startedCalibration turns on, so onMeasureReceived never adds
        // to an earlier run's list.
        readingList = new CopyOnWriteArrayList<>();
        // Start stays disabled after the run; it is re-enabled only by a near-zero idle
        // measurement or a new connection while calibrationOK is false.
        mStartButton.setEnabled(false);
        startedCalibration = true;
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Cancelling the Timer stops the progress ticks; clearing startedCalibration
                // before evaluating keeps late readings out of the averaged list.
                mTimer.cancel();
                startedCalibration = false;
                handleMeasurement();
            }
        }, calibrationPeriod);
    }

    /**
     * Judges the finished run on the UI thread. Example: in the negative step, an average of -850
     * is stored as negativeCalibration and moves on to the positive step; 0 or above shows
     * MeasureErrorDialog and the step must be repeated. The positive step accepts only an average
     * above 0.
     */
    private void handleMeasurement() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSurfoxVoltageTextView.setText(ReadingHelper.getReadingAverage(readingList) + " mV");
                int average = ReadingHelper.getReadingAverage(readingList);
                if (negativeMeasurement) {
                    if (average < 0){
                        negativeMeasurement = false;
                        negativeCalibration = ReadingHelper.getReadingAverage(readingList);
                        mNegativeMeasureImageView.setImageResource(R.drawable.ic_ok);
                    }else {
                        MeasureErrorDialog errorDialog = new MeasureErrorDialog();
                        errorDialog.show(getFragmentManager(), "MeasureErrorDialog");
                    }
                }else {
                    if (average > 0) {
                        positiveCalibration = ReadingHelper.getReadingAverage(readingList);
                        mPositiveMeasureImageView.setImageResource(R.drawable.ic_ok);
                        // Without a serial there is no tester to save against, so the positive
                        // mark is shown but send stays disabled.
                        if (testerId != null) {
                            calibrationOK = true;
                        }
                        // Makes onPrepareOptionsMenu run again, so the send item picks up the new
                        // calibrationOK.
                        getActivity().invalidateOptionsMenu();
                    }else {
                        MeasureErrorDialog errorDialog = new MeasureErrorDialog();
                        errorDialog.show(getFragmentManager(), "MeasureErrorDialog");
                    }
                }
            }
        });
    }

    @Override
    public void onDetach() {
        super.onDetach();
        ((FragmentListener) getActivity()).setBottomBarVisibility(View.VISIBLE);
    }

    /**
     * Ignored once calibration has succeeded, so a reconnect does not offer another run.
     */
    @Override
    public void onDeviceConnected() {
        if (!calibrationOK) {
            mStartButton.post(new Runnable() {
                @Override
                public void run() {
                    mConnectInfoView.setText(R.string.connected_label);
                    mStartButton.setEnabled(true);
                }
            });
        }
    }

    @Override
    public void onDeviceDisconnected() {
        // Ends any run in progress as onPause does, then resets both checks and hides the panel,
        // so after reconnecting they must be confirmed again. The stored averages and the current
        // step are kept.
        if (mTimer != null) {
            mTimer.cancel();
        }
        startedCalibration = false;
        mStartButton.post(new Runnable() {
            @Override
            public void run() {
                mStartButton.setEnabled(false);
            }
        });
        mConnectInfoView.post(new Runnable() {
            @Override
            public void run() {
                mConnectInfoView.setText(R.string.disconnected_label);
                mHumidityCheck.setText(R.string.label_humidity);
                mHumidityCheck.setChecked(false);
                mHumidityCheck.setEnabled(true);
                mPenCheck.setText(R.string.label_pen);
                mPenCheck.setChecked(false);
                mPenCheck.setEnabled(true);
                mCalibrationView.setVisibility(View.GONE);
            }
        });

    }

    @Override
    public void onSerialReceived(Long serialID) {
        mInfoContainer.post(new Runnable() {
            @Override
            public void run() {
                mInfoContainer.setVisibility(View.VISIBLE);
            }
        });
        // Only the first serial is kept; later ones are ignored, and the label shows the kept
        // value rather than the one just received.
        if (testerId == null) {
            testerId = serialID;
        }
        mTesterIDTextView.post(new Runnable() {
            @Override
            public void run() {
                mTesterIDTextView.setText(testerId + "");
            }
        });
    }

    @Override
    public void onBatteryInfoReceived(Float batteryLevel) {
        mInfoContainer.post(new Runnable() {
            @Override
            public void run() {
                mInfoContainer.setVisibility(View.VISIBLE);
            }
        });
        mBatteryList.add(batteryLevel);
        mBatteryTextView.post(new Runnable() {
            @Override
            public void run() {
                mBatteryTextView.setText((float)Math.round(ReadingHelper.getReadingAverage(mBatteryList)/100) / 10 + " V");
            }
        });
        // Another warning is shown only while no fragment tagged Error exists, so low readings
        // raise one warning at a time. Example: averages of 3600, then 3400, show 3.6 V and 3.4 V
        // and raise the warning only on the second.
        if (ReadingHelper.getReadingAverage(mBatteryList) < BATTERY_TRESHOLD &&
                getActivity().getFragmentManager().findFragmentByTag("Error") == null) {
            ErrorFragment error = ErrorFragment.newInstance(getResources().getString(R.string.error_battery));
            error.show(getActivity().getFragmentManager(), "Error");
        }
    }

    /**
     * Outside a run, a reading strictly between -10 and 10 re-enables start unless calibration
     * already succeeded. This offers the next run after the negative step once the reading returns
     * near zero. During a run, readings are only collected.
     */
    @Override
    public void onMeasureReceived(Float measure) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mConnectInfoView.setText(R.string.receiving_label);
            }
        });
        if (startedCalibration){
            readingList.add(measure);
        }else {
            if (measure > -10 && measure < 10 && !calibrationOK && !mStartButton.isEnabled()) {
                mStartButton.post(new Runnable() {
                    @Override
                    public void run() {
                        mStartButton.setEnabled(true);
                    }
                });
            }
        }
    }

    /**
     * Asks the system to turn Bluetooth on when it is off; the result returns to this fragment
     * under REQUEST_ENABLE_BT.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (!SurfoxApp.getInstance().getBluetoothManager().bluetoothEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, BluetoothManager.REQUEST_ENABLE_BT);
        }
    }

    /**
     * Public and static so the framework can re-create it after a configuration change; it only
     * reports an invalid measurement, and OK just closes it.
     */
    public static class MeasureErrorDialog extends DialogFragment {
        @Override
        public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.error))
                    .setMessage(getString(R.string.measure_not_valid))
                    .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // User cancelled the dialog
                        }
                    });
            return builder.create();
        }

    }
}
