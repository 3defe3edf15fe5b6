/*
 * A customer entity: an email on top of the shared item fields, with requery one-to-many lists of
 * its projects and contacts. Cascade NONE means saving or deleting a customer is not carried over
 * to those lists. Parcel copies hold only the base fields and the email, so both lists are left
 * out.
 */
package com.talvezo.surfox.database.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import io.requery.CascadeAction;
import io.requery.Entity;
import io.requery.OneToMany;

import java.util.List;

@Entity
public class AbstractCustomer extends AbstractItem {

    @Expose
    protected String email;

    @OneToMany(cascade = CascadeAction.NONE)
    protected List<Project> projectList;

    @OneToMany(cascade = CascadeAction.NONE)
    protected List<Contact> contactsList;

    @Override
    public String getCountResource() {
        // Key for the count label; customers are counted by projects, as contacts are.
        return "x_projects";
    }

    public AbstractCustomer() {}

    public static final Creator<AbstractCustomer> CREATOR = new Creator<AbstractCustomer>() {
        @Override
        public AbstractCustomer createFromParcel(Parcel in) {
            return new AbstractCustomer(in);
        }

        @Override
        public AbstractCustomer[] newArray(int size) {
            return new AbstractCustomer[size];
        }
    };

    protected AbstractCustomer(Parcel in) {
        super(in);
        email = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(email);
    }
}
