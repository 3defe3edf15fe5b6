/*
 * A contact person for a customer: first and last name, email, phone and cell, tied to one
 * customer and listing its projects. The customer link is held both as a requery relation and as a
 * Gson type-and-id reference named "customer", whose id getCustomerID reports. The name methods
 * build display text for lists: an initial that falls back from the first name to the last name,
 * and the joined full name. Parcel copies append the five strings after the base item fields.
 */
package com.talvezo.surfox.database.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.requery.CascadeAction;
import io.requery.Entity;
import io.requery.ManyToOne;
import io.requery.OneToMany;

import java.util.List;

@Entity
public class AbstractContact extends AbstractItem {

    @ManyToOne(cascade = CascadeAction.NONE)
    Customer customer;

    @Expose @SerializedName("customer")
    private EntityGson gsonCustomer;

    @Expose
    String firstName;

    @Expose
    String lastName;

    @Expose
    String email;

    @Expose
    String phone;

    @Expose
    String cell;

    @OneToMany(cascade = CascadeAction.NONE)
    protected List<Project> projectList;

    public AbstractContact() {}

    @Override
    @NonNull
    public String getFirstLetter() {
        // Tries the trimmed first name, then the trimmed last name, then gives "". For example,
        // first "  ann" gives "a"; first "   " with last "Lee" gives "L"; both null gives "". The
        // trimmed-length check skips names made only of spaces.
        String res = null;

        if(!TextUtils.isEmpty(firstName) && firstName.trim().length() > 0){
            res = firstName.trim().substring(0, 1);
        }
        if(res == null){
            if(!TextUtils.isEmpty(lastName) && lastName.trim().length() > 0){
                res = lastName.trim().substring(0, 1);
            }
        }

        if(res == null){
            res = "";
        }

        return res;
    }

    public String getCustomerID() {
        // Comes from the Gson reference, so it is "" until a JSON read sets it, whatever the
        // relation holds.
        return gsonCustomer != null ? gsonCustomer.entityID : "";
    }

    @Override
    public String getCountResource() {
        return "x_projects";
    }

    @Override
    public String toString() {
        // Shows the first name in place of the base class's name field.
        return "[" + id + " - " + type + " - " + firstName + "]";
    }

    public String getFormattedName() {
        // A missing part counts as empty, and the trim drops the joining space. For example, "Ann"
        // and null give "Ann".
        return ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
    }

    public static final Creator<AbstractContact> CREATOR = new Creator<AbstractContact>() {
        @Override
        public AbstractContact createFromParcel(Parcel in) {
            return new AbstractContact(in);
        }

        @Override
        public AbstractContact[] newArray(int size) {
            return new AbstractContact[size];
        }
    };

    protected AbstractContact(Parcel in) {
        super(in);
        firstName = in.readString();
        lastName = in.readString();
        email = in.readString();
        phone = in.readString();
        cell = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(email);
        dest.writeString(phone);
        dest.writeString(cell);
    }
}
