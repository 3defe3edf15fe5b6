/*
 * Records one tester calibration: the voltage used, the positive and negative readings and the
 * calibration date, linked to a Tester entity. The tester link is held twice: as a requery
 * many-to-one relation for the local database, and as a small type-and-id reference that Gson
 * reads and writes under "tester". Parcel copies carry the base item fields first, then the three
 * floats and the date, in that fixed order.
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
public class AbstractCalibrationHistory extends AbstractItem {

    @Expose @SerializedName("tester")
    private EntityGson gsonTester;

    @ManyToOne(cascade = CascadeAction.NONE)
    protected Tester tester;

    @Expose @SerializedName("volt")
    float voltValue;

    @Expose @SerializedName("measurementValue")
    float positiveMeasure;

    @Expose @SerializedName("negativeMeasurementValue")
    float negativeMeasure;

    @Expose
    Date calibrationDate;

    public AbstractCalibrationHistory() {}

    public String getTesterID() {
        // Reads the id from the Gson reference, not from the relation, so it is "" until a JSON
        // read or setGsonTester fills it.
        return gsonTester != null ? gsonTester.entityID : "";
    }

    public void setGsonTester(Tester tester){
        // tester must be non-null; only its type and id are copied, which is all the JSON
        // reference holds.
        gsonTester = new EntityGson();
        gsonTester.type = tester.getType();
        gsonTester.entityID = tester.getId();
    }

    public static final Creator<AbstractCalibrationHistory> CREATOR = new Creator<AbstractCalibrationHistory>() {
        @Override
        public AbstractCalibrationHistory createFromParcel(Parcel in) {
            return new AbstractCalibrationHistory(in);
        }

        @Override
        public AbstractCalibrationHistory[] newArray(int size) {
            return new AbstractCalibrationHistory[size];
        }
    };

    protected AbstractCalibrationHistory(Parcel in) {
        super(in);
        voltValue = in.readFloat();
        positiveMeasure = in.readFloat();
        negativeMeasure = in.readFloat();
        // A null date is written as -1 and read back as null; these reads must keep the order used
        // by writeToParcel.
        long tmpCalibrationDate = in.readLong();
        calibrationDate = tmpCalibrationDate != -1 ? new Date(tmpCalibrationDate) : null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeFloat(voltValue);
        dest.writeFloat(positiveMeasure);
        dest.writeFloat(negativeMeasure);
        dest.writeLong(calibrationDate != null ? calibrationDate.getTime() : -1L);
    }
}
