/*
 * A tester device identified by its Bluetooth id, with registration and last calibration dates and
 * a one-to-many list of its calibration records. getCalibrated treats the tester as calibrated
 * only when the last calibration lies within one day of the current time. Parcel copies add the
 * Bluetooth id and both dates, with -1 standing for a null date.
 */
package com.talvezo.surfox.database.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateUtils;

import com.google.gson.annotations.Expose;

import io.requery.CascadeAction;
import io.requery.Entity;
import io.requery.OneToMany;

import java.util.Date;
import java.util.List;

@Entity
public class AbstractTester extends AbstractItem implements Parcelable {

    @Expose
    String bluetoothId;

    @Expose
    Date registeredDate;

    @Expose
    Date lastCalibrationDate;

    @OneToMany(cascade = CascadeAction.NONE)
    protected List<CalibrationHistory> calibrationsList;

    public AbstractTester() {}

    public static final long MILLIS_PER_DAY = DateUtils.DAY_IN_MILLIS;
    /**
     * Compares with the device clock on each call, so the result can change over time. For
     * example, a calibration 23 hours ago gives a gap of 82,800,000 ms, under 86,400,000, so true;
     * 25 hours ago gives false. Math.abs makes a date up to a day ahead count as calibrated too; a
     * null date gives false.
     */
    public boolean getCalibrated(){
        boolean res = false;

        if(this.lastCalibrationDate != null){
            Date current = new Date();
            long diff = current.getTime() - lastCalibrationDate.getTime();
            res = Math.abs(diff) < MILLIS_PER_DAY;
        }

        return res;
    }

    public static final Creator<AbstractTester> CREATOR = new Creator<AbstractTester>() {
        @Override
        public AbstractTester createFromParcel(Parcel in) {
            return new AbstractTester(in);
        }

        @Override
        public AbstractTester[] newArray(int size) {
            return new AbstractTester[size];
        }
    };

    protected AbstractTester(Parcel in) {
        super(in);
        bluetoothId = in.readString();
        long tmpRegisteredDate = in.readLong();
        registeredDate = tmpRegisteredDate != -1 ? new Date(tmpRegisteredDate) : null;
        long tmpLastCalibrationDate = in.readLong();
        lastCalibrationDate = tmpLastCalibrationDate != -1 ? new Date(tmpLastCalibrationDate) : null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(bluetoothId);
        dest.writeLong(registeredDate != null ? registeredDate.getTime() : -1L);
        dest.writeLong(lastCalibrationDate != null ? lastCalibrationDate.getTime() : -1L);
    }
}
