/*
 * One measured value taken with a tester for a test, with the tester's Bluetooth id, registration
 * and last calibration dates, and a passivation result. Both links, to Tester and to Test, are
 * kept as requery relations and, for JSON, as type-and-id references named "tester" and "test".
 * Parcel copies hold the scalar fields after the base item fields; neither link is written, so a
 * copy read from a parcel has empty tester and test ids.
 */
package com.talvezo.surfox.database.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.requery.CascadeAction;
import io.requery.Entity;
import io.requery.ManyToOne;

import java.util.Date;

@Entity
public class AbstractMeasure extends AbstractItem {

    @ManyToOne(cascade = CascadeAction.NONE)
    Tester tester;

    @ManyToOne(cascade = CascadeAction.NONE)
    Test test;

    @Expose
    String bluetoothId;

    @Expose
    Date registeredDate;

    @Expose
    Date lastCalibrationDate;

    @Expose @SerializedName("value")
    Double measureValue;

    @Expose
    String passivationResult;

    @Expose @SerializedName("tester")
    private EntityGson gsonTester;

    @Expose @SerializedName("test")
    private EntityGson gsonTest;

    public AbstractMeasure() {}

    public String getTesterID() {
        return gsonTester != null ? gsonTester.entityID : "";
    }

    public String getTestID() {
        return gsonTest != null ? gsonTest.entityID : "";
    }

    /**
     * tester must be non-null; set this before serializing so the JSON carries the tester's id and
     * type.
     */
    public void setGsonTester(Tester tester){
        gsonTester = new EntityGson();
        gsonTester.entityID = tester.getId();
        gsonTester.type = tester.getType();
    }

    public void setGsonTest(Test test){
        gsonTest = new EntityGson();
        gsonTest.entityID = test.getId();
        gsonTest.type = test.getType();
    }

    @Override
    public String toString() {
        // Shows the measured value in place of the name.
        return "[" + id + " - " + type + " - " + measureValue + "]";
    }

    public static final Creator<AbstractMeasure> CREATOR = new Creator<AbstractMeasure>() {
        @Override
        public AbstractMeasure createFromParcel(Parcel in) {
            return new AbstractMeasure(in);
        }

        @Override
        public AbstractMeasure[] newArray(int size) {
            return new AbstractMeasure[size];
        }
    };

    protected AbstractMeasure(Parcel in) {
        super(in);
        bluetoothId = in.readString();
        // Each date is read as a long, where -1 stands for null.
        long tmpRegisteredDate = in.readLong();
        registeredDate = tmpRegisteredDate != -1 ? new Date(tmpRegisteredDate) : null;
        long tmpLastCalibrationDate = in.readLong();
        lastCalibrationDate = tmpLastCalibrationDate != -1 ? new Date(tmpLastCalibrationDate) : null;
        // Flag byte, then the double, mirroring writeToParcel: 0 means no value.
        measureValue = in.readByte() == 0x00 ? null : in.readDouble();
        passivationResult = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(bluetoothId);
        // Field order here must match the Parcel constructor exactly, since Parcel values carry no
        // names.
        dest.writeLong(registeredDate != null ? registeredDate.getTime() : -1L);
        dest.writeLong(lastCalibrationDate != null ? lastCalibrationDate.getTime() : -1L);
        if (measureValue == null) {
            dest.writeByte((byte) 0x00);
        } else {
            dest.writeByte((byte) 0x01);
            dest.writeDouble(measureValue);
        }
        dest.writeString(passivationResult);
    }
}
