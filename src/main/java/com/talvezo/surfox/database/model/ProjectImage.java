/*
 * Maps the project image record onto requery. Each static attribute pairs direct field access with
 * a field holding that attribute's PropertyState, and $TYPE gathers them with a factory and a way
 * to reach each instance's proxy. The public getters and setters never touch the fields
 * themselves: they pass the attribute to $proxy, which reads or writes through that attribute's
 * Property and keeps its state. PROJECT and its column twin PROJECT_ID carry the many-to-one link
 * to Project, and TEST_LIST is the inverse of Test.PROJECT_IMAGE. The remaining attributes are
 * plain columns, of which only width and height are primitive.
 */
package com.talvezo.surfox.database.model;

import android.os.Parcel;

import io.requery.CascadeAction;
import io.requery.Persistable;
import io.requery.ReferentialAction;
import io.requery.meta.Attribute;
import io.requery.meta.AttributeBuilder;
import io.requery.meta.Cardinality;
import io.requery.meta.ListAttributeBuilder;
import io.requery.meta.QueryAttribute;
import io.requery.meta.QueryExpression;
import io.requery.meta.Type;
import io.requery.meta.TypeBuilder;
import io.requery.proxy.EntityProxy;
import io.requery.proxy.IntProperty;
import io.requery.proxy.Property;
import io.requery.proxy.PropertyState;
import io.requery.util.function.Function;
import io.requery.util.function.Supplier;

import java.util.List;

/**
 * Adds the persistence mapping on top of AbstractProjectImage, whose fields the Property objects
 * below read and write directly; Persistable lets a requery entity store accept it.
 */
public class ProjectImage extends AbstractProjectImage implements Persistable {

    /**
     * Every accessor in this class goes through this proxy, which records per-attribute state in
     * the $..._state fields. It is assigned only after the superclass constructor returns.
     */
    private final transient EntityProxy<ProjectImage> $proxy = new EntityProxy<ProjectImage>(this, $TYPE);

    public Project getProject() {
        // Routes the read through the proxy rather than the field, so the state kept for PROJECT
        // is honoured.
        return $proxy.get(ProjectImage.PROJECT);
    }

    public void setProject(Project value) {
        // Going through the proxy records the change in $project_state, which a later update
        // relies on to know the column must be written.
        $proxy.set(ProjectImage.PROJECT, value);
    }

    /**
     * There is no setter here; the list is filled from Test.PROJECT_IMAGE by the proxy and only
     * exposed through this getter.
     */
    public List<Test> getTestList() {
        return $proxy.get(TEST_LIST);
    }

    public String getId() {
        // Returns the key, which stays null on a new image until setId is called.
        return $proxy.get(ID);
    }

    public void setId(String value) {
        // Every change of the key goes through the proxy, like the other setters, so it is tracked
        // in $id_state.
        $proxy.set(ID, value);
    }

    public String getType() {
        // Type, status, name and image URL are free strings here; the mapping places no limit on
        // their values.
        return $proxy.get(TYPE);
    }

    public void setType(String value) {
        $proxy.set(TYPE, value);
    }

    public Long getOrganizationId() {
        // Boxed Long, so null is a possible result here, unlike getWidth and getHeight.
        return $proxy.get(ORGANIZATION_ID);
    }

    public void setOrganizationId(Long value) {
        $proxy.set(ORGANIZATION_ID, value);
    }

    public String getStatus() {
        return $proxy.get(STATUS);
    }

    public void setStatus(String value) {
        $proxy.set(STATUS, value);
    }

    public String getName() {
        return $proxy.get(NAME);
    }

    public void setName(String value) {
        $proxy.set(NAME, value);
    }

    public String getImageURL() {
        return $proxy.get(IMAGE_URL);
    }

    public void setImageURL(String value) {
        $proxy.set(IMAGE_URL, value);
    }

    /**
     * The proxy returns an Integer that is unboxed here. This relies on WIDTH being non-nullable.
     */
    public int getWidth() {
        return $proxy.get(WIDTH);
    }

    public void setWidth(int value) {
        // Passed to the generic proxy call as an Integer; the value reaches the int field through
        // WIDTH's IntProperty.
        $proxy.set(WIDTH, value);
    }

    public int getHeight() {
        // Same unboxing as getWidth, backed by HEIGHT being non-nullable.
        return $proxy.get(HEIGHT);
    }

    public void setHeight(int value) {
        $proxy.set(HEIGHT, value);
    }

    @Override
    public boolean equals(Object obj) {
        // Equality is decided entirely by the proxies, as for the other entities. Any change here
        // has to be matched in hashCode.
        return obj instanceof ProjectImage && ((ProjectImage)obj).$proxy.equals(this.$proxy);
    }

    @Override
    public int hashCode() {
        // Uses the same proxy as equals, so two images that compare equal there also hash alike.
        return $proxy.hashCode();
    }

    /**
     * The Project attribute property. Project.PROJECT_IMAGE_LIST is the inverse side of this
     * many-to-one link. With CASCADE referential actions, deleting or rekeying a project carries
     * through to its images in the database; CascadeAction.NONE means saving or deleting an image
     * does not save or delete its Project.
     */
    public static final QueryAttribute<ProjectImage, Project> PROJECT = new AttributeBuilder<ProjectImage, Project>("project", Project.class)
            .setProperty(new Property<ProjectImage, Project>() {
                @Override
                public Project get(ProjectImage instance) {
                    // Reads the raw field; calling getProject here would send the proxy back into
                    // itself.
                    return instance.project;
                }

                @Override
                public void set(ProjectImage instance, Project value) {
                    // Writes only the field; the state is kept separately through the state
                    // property below, which the proxy sets on its own.
                    instance.project = value;
                }
            })
            .setPropertyName("project")
            .setPropertyState(new Property<ProjectImage, PropertyState>() {
                @Override
                public PropertyState get(ProjectImage instance) {
                    // Null until the proxy first records a state for this attribute, since the
                    // field has no initializer.
                    return instance.$project_state;
                }

                @Override
                public void set(ProjectImage instance, PropertyState value) {
                    instance.$project_state = value;
                }
            })
            .setGenerated(false)
            .setLazy(false)
            .setNullable(true)
            .setUnique(false)
            .setForeignKey(true)
            .setReferencedClass(Project.class)
            .setReferencedAttribute(new Supplier<Attribute>() {
                // Supplied lazily because Project's metadata refers back to ProjectImage.
                @Override
                public Attribute get() {
                    // The foreign key targets Project's key column, the same column PROJECT_ID
                    // exposes as a String.
                    return Project.ID;
                }
            })
            .setDeleteAction(ReferentialAction.CASCADE)
            .setUpdateAction(ReferentialAction.CASCADE)
            .setCascadeAction(CascadeAction.NONE)
            .setCardinality(Cardinality.MANY_TO_ONE)
            .setMappedAttribute(new Supplier<Attribute>() {
                @Override
                public Attribute get() {
                    // Names the inverse list on Project, so requery treats the two ends as one
                    // relationship rather than two unrelated ones.
                    return Project.PROJECT_IMAGE_LIST;
                }
            })
            .build();

    /**
     * The TestList attribute property. One-to-many with no column on ProjectImage: the rows are
     * found through Test.PROJECT_IMAGE.
     */
    public static final Attribute<ProjectImage, List<Test>> TEST_LIST = new ListAttributeBuilder<ProjectImage, List<Test>, Test>("testList", List.class, Test.class)
            .setProperty(new Property<ProjectImage, List<Test>>() {
                @Override
                public List<Test> get(ProjectImage instance) {
                    // Direct field read for the proxy; application code goes through getTestList
                    // instead.
                    return instance.testList;
                }

                @Override
                public void set(ProjectImage instance, List<Test> value) {
                    // Replaces the whole list object, not its contents; only the proxy calls this,
                    // since the class offers no public setter for it.
                    instance.testList = value;
                }
            })
            .setPropertyName("testList")
            .setPropertyState(new Property<ProjectImage, PropertyState>() {
                @Override
                public PropertyState get(ProjectImage instance) {
                    // State for the list as a whole, not for each Test in it.
                    return instance.$testList_state;
                }

                @Override
                public void set(ProjectImage instance, PropertyState value) {
                    instance.$testList_state = value;
                }
            })
            .setGenerated(false)
            .setLazy(false)
            .setNullable(true)
            .setUnique(false)
            .setCascadeAction(CascadeAction.NONE)
            .setCardinality(Cardinality.ONE_TO_MANY)
            .setMappedAttribute(new Supplier<Attribute>() {
                @Override
                public Attribute get() {
                    // Ties this list to the many-to-one on Test; renaming or removing
                    // Test.PROJECT_IMAGE breaks the link here.
                    return Test.PROJECT_IMAGE;
                }
            })
            .build();

    /**
     * The Id attribute property. The key is not generated, so the value has to come from setId
     * before an insert.
     */
    public static final QueryAttribute<ProjectImage, String> ID = new AttributeBuilder<ProjectImage, String>("id", String.class)
            .setProperty(new Property<ProjectImage, String>() {
                @Override
                public String get(ProjectImage instance) {
                    // Direct field access for the key column, bypassing the proxy and its state
                    // tracking.
                    return instance.id;
                }

                @Override
                public void set(ProjectImage instance, String value) {
                    instance.id = value;
                }
            })
            .setPropertyName("id")
            .setPropertyState(new Property<ProjectImage, PropertyState>() {
                @Override
                public PropertyState get(ProjectImage instance) {
                    // The proxy consults this state for the key as for any other column.
                    return instance.$id_state;
                }

                @Override
                public void set(ProjectImage instance, PropertyState value) {
                    instance.$id_state = value;
                }
            })
            .setKey(true)
            .setGenerated(false)
            .setLazy(false)
            .setNullable(true)
            .setUnique(false)
            .build();

    /**
     * The Type attribute property.
     */
    public static final QueryAttribute<ProjectImage, String> TYPE = new AttributeBuilder<ProjectImage, String>("type", String.class)
            .setProperty(new Property<ProjectImage, String>() {
                @Override
                public String get(ProjectImage instance) {
                    // Raw field read for the type column.
                    return instance.type;
                }

                @Override
                public void set(ProjectImage instance, String value) {
                    instance.type = value;
                }
            })
            .setPropertyName("type")
            .setPropertyState(new Property<ProjectImage, PropertyState>() {
                @Override
                public PropertyState get(ProjectImage instance) {
                    return instance.$type_state;
                }

                @Override
                public void set(ProjectImage instance, PropertyState value) {
                    instance.$type_state = value;
                }
            })
            .setGenerated(false)
            .setLazy(false)
            .setNullable(true)
            .setUnique(false)
            .build();

    /**
     * The OrganizationId attribute property.
     */
    public static final QueryAttribute<ProjectImage, Long> ORGANIZATION_ID = new AttributeBuilder<ProjectImage, Long>("organizationId", Long.class)
            .setProperty(new Property<ProjectImage, Long>() {
                @Override
                public Long get(ProjectImage instance) {
                    // May return null, since the field is a boxed Long and the attribute is
                    // nullable.
                    return instance.organizationId;
                }

                @Override
                public void set(ProjectImage instance, Long value) {
                    // Accepts null, which the nullable column stores as an empty value rather than
                    // failing.
                    instance.organizationId = value;
                }
            })
            .setPropertyName("organizationId")
            .setPropertyState(new Property<ProjectImage, PropertyState>() {
                @Override
                public PropertyState get(ProjectImage instance) {
                    return instance.$organizationId_state;
                }

                @Override
                public void set(ProjectImage instance, PropertyState value) {
                    instance.$organizationId_state = value;
                }
            })
            .setGenerated(false)
            .setLazy(false)
            .setNullable(true)
            .setUnique(false)
            .build();

    /**
     * The Status attribute property.
     */
    public static final QueryAttribute<ProjectImage, String> STATUS = new AttributeBuilder<ProjectImage, String>("status", String.class)
            .setProperty(new Property<ProjectImage, String>() {
                @Override
                public String get(ProjectImage instance) {
                    // Raw field read for the status column.
                    return instance.status;
                }

                @Override
                public void set(ProjectImage instance, String value) {
                    instance.status = value;
                }
            })
            .setPropertyName("status")
            .setPropertyState(new Property<ProjectImage, PropertyState>() {
                @Override
                public PropertyState get(ProjectImage instance) {
                    return instance.$status_state;
                }

                @Override
                public void set(ProjectImage instance, PropertyState value) {
                    instance.$status_state = value;
                }
            })
            .setGenerated(false)
            .setLazy(false)
            .setNullable(true)
            .setUnique(false)
            .build();

    /**
     * The Name attribute property.
     */
    public static final QueryAttribute<ProjectImage, String> NAME = new AttributeBuilder<ProjectImage, String>("name", String.class)
            .setProperty(new Property<ProjectImage, String>() {
                @Override
                public String get(ProjectImage instance) {
                    // Raw field read for the name column.
                    return instance.name;
                }

                @Override
                public void set(ProjectImage instance, String value) {
                    instance.name = value;
                }
            })
            .setPropertyName("name")
            .setPropertyState(new Property<ProjectImage, PropertyState>() {
                @Override
                public PropertyState get(ProjectImage instance) {
                    return instance.$name_state;
                }

                @Override
                public void set(ProjectImage instance, PropertyState value) {
                    instance.$name_state = value;
                }
            })
            .setGenerated(false)
            .setLazy(false)
            .setNullable(true)
            .setUnique(false)
            .build();

    /**
     * The ImageURL attribute property.
     */
    public static final QueryAttribute<ProjectImage, String> IMAGE_URL = new AttributeBuilder<ProjectImage, String>("imageURL", String.class)
            .setProperty(new Property<ProjectImage, String>() {
                @Override
                public String get(ProjectImage instance) {
                    // Raw field read for the image URL column; this mapping only stores the string
                    // and never fetches it.
                    return instance.imageURL;
                }

                @Override
                public void set(ProjectImage instance, String value) {
                    instance.imageURL = value;
                }
            })
            .setPropertyName("imageURL")
            .setPropertyState(new Property<ProjectImage, PropertyState>() {
                @Override
                public PropertyState get(ProjectImage instance) {
                    return instance.$imageURL_state;
                }

                @Override
                public void set(ProjectImage instance, PropertyState value) {
                    instance.$imageURL_state = value;
                }
            })
            .setGenerated(false)
            .setLazy(false)
            .setNullable(true)
            .setUnique(false)
            .build();

    /**
     * The Width attribute property. Non-nullable and backed by an int, so set(Integer) with null
     * throws on unboxing.
     */
    public static final QueryAttribute<ProjectImage, Integer> WIDTH = new AttributeBuilder<ProjectImage, Integer>("width", int.class)
            .setProperty(new IntProperty<ProjectImage>() {
                @Override
                public int getInt(ProjectImage instance) {
                    // Primitive read that requery can use for int columns, avoiding the boxing
                    // done by get.
                    return instance.width;
                }

                @Override
                public void setInt(ProjectImage instance, int value) {
                    // Primitive write counterpart of getInt.
                    instance.width = value;
                }

                @Override
                public Integer get(ProjectImage instance) {
                    // Boxes the int field, so this never returns null; a width that was never set
                    // reads as 0.
                    return instance.width;
                }

                @Override
                public void set(ProjectImage instance, Integer value) {
                    instance.width = value;
                }
            })
            .setPropertyName("width")
            .setPropertyState(new Property<ProjectImage, PropertyState>() {
                @Override
                public PropertyState get(ProjectImage instance) {
                    // State for width, kept apart from the value so an unset width can be told
                    // from a stored 0.
                    return instance.$width_state;
                }

                @Override
                public void set(ProjectImage instance, PropertyState value) {
                    instance.$width_state = value;
                }
            })
            .setGenerated(false)
            .setLazy(false)
            .setNullable(false)
            .setUnique(false)
            .build();

    /**
     * The Height attribute property, with the same rules as WIDTH.
     */
    public static final QueryAttribute<ProjectImage, Integer> HEIGHT = new AttributeBuilder<ProjectImage, Integer>("height", int.class)
            .setProperty(new IntProperty<ProjectImage>() {
                @Override
                public int getInt(ProjectImage instance) {
                    // Same primitive path as WIDTH's getInt.
                    return instance.height;
                }

                @Override
                public void setInt(ProjectImage instance, int value) {
                    instance.height = value;
                }

                @Override
                public Integer get(ProjectImage instance) {
                    // An unset height reads as 0 here, not null.
                    return instance.height;
                }

                @Override
                public void set(ProjectImage instance, Integer value) {
                    // Unboxes value before assigning it, exactly as WIDTH's set does.
                    instance.height = value;
                }
            })
            .setPropertyName("height")
            .setPropertyState(new Property<ProjectImage, PropertyState>() {
                @Override
                public PropertyState get(ProjectImage instance) {
                    return instance.$height_state;
                }

                @Override
                public void set(ProjectImage instance, PropertyState value) {
                    instance.$height_state = value;
                }
            })
            .setGenerated(false)
            .setLazy(false)
            .setNullable(false)
            .setUnique(false)
            .build();

    /**
     * The ProjectId attribute property. It reuses the column name "project" typed as String, so
     * queries can compare the stored Project key without loading a Project. It has no property or
     * state and is registered with addExpression.
     */
    public static final QueryExpression<String> PROJECT_ID = new AttributeBuilder<ProjectImage, String>("project", String.class)
            .setGenerated(false)
            .setLazy(false)
            .setNullable(true)
            .setUnique(false)
            .setForeignKey(true)
            .setReferencedClass(Project.class)
            .setReferencedAttribute(new Supplier<Attribute>() {
                @Override
                public Attribute get() {
                    // Same target as PROJECT, so both descriptors describe one column.
                    return Project.ID;
                }
            })
            .setDeleteAction(ReferentialAction.CASCADE)
            .setUpdateAction(ReferentialAction.CASCADE)
            .setCascadeAction(CascadeAction.NONE)
            .setMappedAttribute(new Supplier<Attribute>() {
                @Override
                public Attribute get() {
                    // Shares PROJECT's inverse; PROJECT_ID has no Property, so it can appear in
                    // query expressions but never carries a value on an instance.
                    return Project.PROJECT_IMAGE_LIST;
                }
            })
            .build();

    /** The attribute for the 'Project' property state. */
    private PropertyState $project_state;

    /** The attribute for the 'TestList' property state. */
    private PropertyState $testList_state;

    /** The attribute for the 'Id' property state. */
    private PropertyState $id_state;

    /** The attribute for the 'Type' property state. */
    private PropertyState $type_state;

    /** The attribute for the 'OrganizationId' property state. */
    private PropertyState $organizationId_state;

    /** The attribute for the 'Status' property state. */
    private PropertyState $status_state;

    /** The attribute for the 'Name' property state. */
    private PropertyState $name_state;

    /** The attribute for the 'ImageURL' property state. */
    private PropertyState $imageURL_state;

    /** The attribute for the 'Width' property state. */
    private PropertyState $width_state;

    /** The attribute for the 'Height' property state. */
    private PropertyState $height_state;

    /**
     * Static fields initialize in textual order, so $TYPE stays below every attribute it adds.
     */
    public static final Type<ProjectImage> $TYPE = new TypeBuilder<>(ProjectImage.class, "ProjectImage")
            .setBaseType(AbstractProjectImage.class)
            .setCacheable(true)
            .setImmutable(false)
            .setReadOnly(false)
            .setStateless(false)
            .setFactory(new Supplier<ProjectImage>() {
                @Override
                public ProjectImage get() {
                    // requery builds instances through here when turning rows into entities; the
                    // field-initialized $proxy is ready before any attribute is set.
                    return new ProjectImage();
                }
            })
            .setProxyProvider(new Function<ProjectImage, EntityProxy<ProjectImage>>() {
                @Override
                public EntityProxy<ProjectImage> apply(ProjectImage entity) {
                    // Hands requery the instance's own proxy, the same one the accessors use, so
                    // state written by either side is shared.
                    return entity.$proxy;
                }
            })
            .addAttribute(PROJECT)
            .addAttribute(STATUS)
            .addAttribute(HEIGHT)
            .addAttribute(WIDTH)
            .addAttribute(ID)
            .addAttribute(TEST_LIST)
            .addAttribute(TYPE)
            .addAttribute(ORGANIZATION_ID)
            .addAttribute(NAME)
            .addAttribute(IMAGE_URL)
            .addExpression(PROJECT_ID)
            .build();

    /**
     * The factory in $TYPE calls this constructor, so it must stay public and take no arguments.
     */
    public ProjectImage() {
        // Runs AbstractProjectImage's no-argument constructor; $proxy is assigned right after it
        // returns.
        super();
    }

    /**
     * AbstractProjectImage(Parcel) runs before $proxy is assigned, so no proxied accessor may be
     * reached from it.
     */
    protected ProjectImage(Parcel in) {
        // Restores the fields from a Parcel through the superclass; the private state fields stay
        // null, as only the state properties in this class write them.
        super(in);
    }
}
