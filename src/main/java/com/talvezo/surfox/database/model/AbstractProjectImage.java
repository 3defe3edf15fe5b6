/*
 * An image belonging to a project, with its pixel width and height and the tests placed on it. The
 * project link is kept as a requery relation and, for JSON, as a type-and-id reference named
 * "project". Parcel copies add width and height to the base fields; the project reference is not
 * written, so getProjectID on such a copy gives "".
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

import java.util.List;

@Entity
public class AbstractProjectImage extends AbstractItem {

    @ManyToOne(cascade = CascadeAction.NONE)
    Project project;

    @OneToMany(cascade = CascadeAction.NONE)
    protected List<Test> testList;

    @Expose @SerializedName("project")
    private EntityGson gsonProject;

    public AbstractProjectImage() {}

    public String getProjectID() {
        // Gives "" until setGsonProject or a JSON read fills the reference.
        return gsonProject != null ? gsonProject.entityID : "";
    }

    /**
     * project must be non-null. Only its id and type are stored.
     */
    public void setGsonProject(Project project){
        gsonProject = new EntityGson();
        gsonProject.entityID = project.getId();
        gsonProject.type = project.getType();
    }

    /**
     * Both sizes stay 0 when JSON omits them, since they are primitive ints.
     */
    @Expose
    protected int width;

    @Expose
    protected int height;


    public static final Creator<AbstractProjectImage> CREATOR = new Creator<AbstractProjectImage>() {
        @Override
        public AbstractProjectImage createFromParcel(Parcel in) {
            return new AbstractProjectImage(in);
        }

        @Override
        public AbstractProjectImage[] newArray(int size) {
            return new AbstractProjectImage[size];
        }
    };

    protected AbstractProjectImage(Parcel in) {
        super(in);
        width = in.readInt();
        height = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(width);
        dest.writeInt(height);
    }
}
