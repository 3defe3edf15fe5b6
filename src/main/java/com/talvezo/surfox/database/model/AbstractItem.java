/*
 * Shared base for each entity shown here: a string key, the "@entity" type tag, organization id,
 * status, name and image path, exposed to Gson and persisted by requery as a superclass. It
 * implements Item for list display, giving the id, name, first letter and image request path, and
 * receiving the downloaded bitmap. Its Parcel constructor and writeToParcel define the leading
 * part of every subclass parcel, which subclasses extend by calling super first.
 */
package com.talvezo.surfox.database.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.talvezo.surfox.objects.Item;

import io.requery.Key;
import io.requery.Persistable;
import io.requery.Superclass;

@Superclass
public class AbstractItem implements Persistable, Parcelable, Item {

    @Expose @Key
    protected String id;

    @Expose @SerializedName("@entity")
    String type;

    @Expose
    Long organizationId;

    @Expose
    String status;

    @Expose
    String name;

    @Expose
    String imageURL;

    /** The image ItemImageRequest downloaded; kept in memory only. */
    transient Bitmap bitmap;

    public AbstractItem() {}

    /**
     * Empty by default; subclasses return the key of the label for their child count.
     */
    public String getCountResource() {
        return "";
    }

    public String getCountAsString() {
        return "";
    }

    public String getItemId() {
        return id;
    }

    public String getItemName() {
        return name;
    }

    @NonNull
    public String getFirstLetter(){
        // Takes the first character of the trimmed name; a null, empty or all-space name gives "".
        // For example, " Pump" gives "P".
        String res;

        if(name == null){
            res = "";
        }
        else{
            res = name.trim();
            res = (res.length() > 0) ? res.substring(0, 1) : "";
        }

        return res;
    }

    @Override
    public String getImageRequestURL() {
        // The portal serves images under /rest/, e.g. "images/pi-1" at "/rest/images/pi-1".
        return "/rest/" + imageURL;
    }

    @Override
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public String toString() {
        return "[" + id + " - " + type + " - " + name + "]";
    }

    /**
     * Reference to another entity as Gson sees it: just its type tag and id, read and written in
     * place of the full linked object.
     */
    protected class EntityGson{

        @Expose @SerializedName("@entity")
        String type;

        @Expose @SerializedName("id")
        String entityID;
    }

    //region Parcelable stuff

    public static final Creator<AbstractItem> CREATOR = new Creator<AbstractItem>() {
        @Override
        public AbstractItem createFromParcel(Parcel in) {
            return new AbstractItem(in);
        }

        @Override
        public AbstractItem[] newArray(int size) {
            return new AbstractItem[size];
        }
    };

    protected AbstractItem(Parcel in) {
        id = in.readString();
        type = in.readString();
        // A flag byte marks whether a long follows, since Parcel has no nullable long: 0 means
        // null, 1 means the id comes next.
        organizationId = in.readByte() == 0x00 ? null : in.readLong();
        status = in.readString();
        name = in.readString();
        imageURL = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(type);
        if (organizationId == null) {
            dest.writeByte((byte) 0x00);
        } else {
            dest.writeByte((byte) 0x01);
            dest.writeLong(organizationId);
        }
        dest.writeString(status);
        dest.writeString(name);
        dest.writeString(imageURL);
    }

    //endregion
}
