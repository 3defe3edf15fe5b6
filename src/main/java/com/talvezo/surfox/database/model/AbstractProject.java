/*
 * A project for a customer, with a description, start date, steel grade, one contact and a list of
 * project images. The customer and contact links each exist as a requery relation and as a Gson
 * type-and-id reference named "customer" and "contact", filled by the setGson methods and read
 * back by the ID getters. Parcel copies carry only the description, start date and steel grade
 * after the base fields.
 */
package com.talvezo.surfox.database.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.requery.CascadeAction;
import io.requery.Entity;
import io.requery.ManyToOne;
import io.requery.OneToMany;

import java.util.Date;
import java.util.List;

@Entity
public class AbstractProject extends AbstractItem {

    @ManyToOne(cascade = CascadeAction.NONE)
    protected Customer customer;

    @Expose @SerializedName("customer")
    private EntityGson gsonCustomer;

    @Expose
    String description;

    @Expose
    Date startDate;

    @Expose
    String steelGrade;

    @ManyToOne(cascade = CascadeAction.NONE)
    protected Contact contact;

    @Expose @SerializedName("contact")
    private EntityGson gsonContact;

    @OneToMany(cascade = CascadeAction.NONE)
    protected List<ProjectImage> projectImageList;

    public AbstractProject() {}

    public String getCustomerID() {
        // Both ID getters read the Gson references and give "" while those are unset, whatever the
        // relations hold.
        return gsonCustomer != null ? gsonCustomer.entityID : "";
    }

    public String getContactID() {
        return gsonContact != null ? gsonContact.entityID : "";
    }

    public void setGsonContact(Contact contact){
        // contact must be non-null; each call replaces the reference with a new one rather than
        // updating it.
        gsonContact = new EntityGson();
        gsonContact.type = contact.getType();
        gsonContact.entityID = contact.getId();
    }

    public void setGsonCustomer(Customer customer){
        gsonCustomer = new EntityGson();
        gsonCustomer.type = customer.getType();
        gsonCustomer.entityID = customer.getId();
    }

    @Override
    public String getCountResource() {
        // Key for the count label; projects are counted by tests.
        return "x_tests";
    }

    public static final Creator<AbstractProject> CREATOR = new Creator<AbstractProject>() {
        @Override
        public AbstractProject createFromParcel(Parcel in) {
            return new AbstractProject(in);
        }

        @Override
        public AbstractProject[] newArray(int size) {
            return new AbstractProject[size];
        }
    };

    protected AbstractProject(Parcel in) {
        super(in);
        description = in.readString();
        // -1 marks a missing start date, as written by writeToParcel.
        long tmpStartDate = in.readLong();
        startDate = tmpStartDate != -1 ? new Date(tmpStartDate) : null;
        steelGrade = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(description);
        dest.writeLong(startDate != null ? startDate.getTime() : -1L);
        dest.writeString(steelGrade);
    }
}
