/*
 * A test point pinned on a project image, with description, comments, pin coordinates, the date of
 * its last measure, a passivation result and a one-to-many list of its measures. The image link is
 * kept as a requery relation and as a Gson type-and-id reference named "projectImage". Parcel
 * copies append these scalar fields and the result after the base fields.
 */
package com.talvezo.surfox.database.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.talvezo.surfox.objects.Item;

import io.requery.CascadeAction;
import io.requery.Entity;
import io.requery.ManyToOne;
import io.requery.OneToMany;

import java.util.Date;
import java.util.List;

@Entity
public class AbstractTest extends AbstractItem {

    @Expose String description;
    @Expose String comments;
    /**
     * Where the test sits on its image; plain ints, 0 when unset.
     */
    @Expose int pinX;
    @Expose int pinY;

    @Expose
    Date lastMeasureDate;

    @Expose
    Item.PASSIVATION_RESULT passivationResult;

    @ManyToOne(cascade = CascadeAction.NONE)
    ProjectImage projectImage;

    @OneToMany(cascade = CascadeAction.NONE)
    List<Measure> measures;

    @Expose @SerializedName("projectImage")
    private EntityGson gsonProjectImage;

    public AbstractTest() {}

    public String getProjectImageID() {
        return gsonProjectImage != null ? gsonProjectImage.entityID : "";
    }

    public void setGsonProjectImage(ProjectImage image){
        // image must be non-null; only its id and type are kept.
        gsonProjectImage = new EntityGson();
        gsonProjectImage.entityID = image.getId();
        gsonProjectImage.type = image.getType();
    }

    @Override
    public String getCountResource() {
        // Key for the count label; tests are counted by measurements.
        return "x_measurements";
    }

    public static final Creator<AbstractTest> CREATOR = new Creator<AbstractTest>() {
        @Override
        public AbstractTest createFromParcel(Parcel in) {
            return new AbstractTest(in);
        }

        @Override
        public AbstractTest[] newArray(int size) {
            return new AbstractTest[size];
        }
    };

    protected AbstractTest(Parcel in) {
        super(in);
        description = in.readString();
        comments = in.readString();
        pinX = in.readInt();
        pinY = in.readInt();
        long tmpLastMeasureDate = in.readLong();
        lastMeasureDate = tmpLastMeasureDate != -1 ? new Date(tmpLastMeasureDate) : null;
        // readValue returns what writeValue stored, null included, so an unset result survives the
        // round trip; the class loader lets it resolve the enum type.
        passivationResult = (Item.PASSIVATION_RESULT) in.readValue(Item.PASSIVATION_RESULT.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(description);
        dest.writeString(comments);
        dest.writeInt(pinX);
        dest.writeInt(pinY);
        dest.writeLong(lastMeasureDate != null ? lastMeasureDate.getTime() : -1L);
        dest.writeValue(passivationResult);
    }
}
