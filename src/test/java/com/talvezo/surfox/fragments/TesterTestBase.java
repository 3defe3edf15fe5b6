/*
 * Base class for the tester-screen tests. It installs the SurfoxDevice shadow and gives two
 * fixtures: a bonded stub tester with a set serial and measure, and a stored tester with an
 * optional calibration plus a stored test.
 */
package com.talvezo.surfox.fragments;


import com.talvezo.surfox.AppTestBase;
import com.talvezo.surfox.database.DBManager;
import com.talvezo.surfox.database.model.CalibrationHistory;
import com.talvezo.surfox.database.model.Tester;
import com.talvezo.surfox.stubs.SurfoxDeviceStub;

import io.requery.Persistable;
import io.requery.sql.EntityDataStore;

import org.robolectric.annotation.Config;

import java.util.Date;


/**
 * Host setup of the tester screens: the tester stand-in's sockets, and a stored tester with serial
 * 12345 and a test.
 */
@Config(shadows = SurfoxDeviceStub.ShadowSurfoxDevice.class)
public abstract class TesterTestBase extends AppTestBase {

    protected SurfoxDeviceStub tester(long serial, float millivolts) {
        // Bonds the stub before returning it, so callers get a paired tester; the battery value is
        // left for the caller to set.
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
        // The Bluetooth id is the serial written as text, so a stub made with tester(12345, ...)
        // matches this stored tester.
        tester.setBluetoothId("12345");
        data.insert(tester);
        if (calibrated) {
            CalibrationHistory calibration = new CalibrationHistory();
            calibration.setId("calibration-1");
            calibration.setType("calibrationHistory");
            calibration.setTester(tester);
            // Dated now, so the tester counts as calibrated from the moment of the call.
            calibration.setCalibrationDate(new Date());
            data.insert(calibration);
        }
        // The stored test is not linked to the tester in this data.
        com.talvezo.surfox.database.model.Test test = new com.talvezo.surfox.database.model.Test();
        test.setId("test-1");
        test.setType("test");
        test.setName("Weld 1");
        data.insert(test);
        return test;
    }
}
