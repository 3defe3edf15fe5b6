package com.talvezo.surfox.fragments;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.SyncStatusObserver;

import com.talvezo.surfox.AppTestBase;
import com.talvezo.surfox.R;
import com.talvezo.surfox.activities.MainActivity;
import com.talvezo.surfox.database.DBManager;
import com.talvezo.surfox.database.model.CalibrationHistory;
import com.talvezo.surfox.database.model.Tester;
import com.talvezo.surfox.stubs.SurfoxDeviceStub;

import io.requery.Persistable;
import io.requery.sql.EntityDataStore;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.Date;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Host setup of the tester screens: the tester stand-in's sockets, the sync status listeners that
 * MainActivity registers (Robolectric has no sync manager behind them), a signed-in MainActivity
 * and a stored tester with serial 12345 and a test; and a longer wait for readings that take real
 * seconds (the screens time them with java.util.Timer).
 */
@Config(shadows = SurfoxDeviceStub.ShadowSurfoxDevice.class)
public abstract class TesterTestBase extends AppTestBase {



    protected SurfoxDeviceStub tester(long serial, float millivolts) {
        SurfoxDeviceStub device = new SurfoxDeviceStub();
        device.bond();
        device.setSerial(serial);
        device.setMeasure(millivolts);
        return device;
    }


    /** Stores tester 12345 (with a calibration from now when asked) and returns the stored test-1. */
    protected com.talvezo.surfox.database.model.Test storeTesterAndTest(boolean calibrated) {
        EntityDataStore<Persistable> data = DBManager.getInstance(app).getData();
        Tester tester = new Tester();
        tester.setId("tester-1");
        tester.setType("tester");
        tester.setBluetoothId("12345");
        data.insert(tester);
        if (calibrated) {
            CalibrationHistory calibration = new CalibrationHistory();
            calibration.setId("calibration-1");
            calibration.setType("calibrationHistory");
            calibration.setTester(tester);
            calibration.setCalibrationDate(new Date());
            data.insert(calibration);
        }
        com.talvezo.surfox.database.model.Test test = new com.talvezo.surfox.database.model.Test();
        test.setId("test-1");
        test.setType("test");
        test.setName("Weld 1");
        data.insert(test);
        return test;
    }
}
