/*
 * Maps a test record onto the requery persistence library. Each column or relation has a static
 * attribute that records its type, nullability, key and foreign-key rules, plus Property objects
 * that read and write the backing field and its PropertyState on a given instance. The $TYPE
 * descriptor gathers these attributes together with a factory and a proxy provider, and each
 * instance owns an EntityProxy built from $TYPE. The public getters and setters go through that
 * proxy instead of the fields, so reads and writes pass through the attribute's Property. A test
 * points many-to-one at a ProjectImage and one-to-many at its Measure rows.
 */
package com.talvezo.surfox.database.model;

import android.os.Parcel;

import com.talvezo.surfox.objects.Item;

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

import java.util.Date;
import java.util.List;

/**
 * Concrete entity over AbstractTest. The value fields reached below as model.projectImage,
 * model.pinX and so on are not declared here, so they come from the base class; this class adds
 * the mapping metadata, the proxy and one PropertyState slot per mapped field.
 */
public class Test extends AbstractTest implements Persistable {

    public ProjectImage getProjectImage() {
        // Reads through the proxy, which uses PROJECT_IMAGE's Property to pull the value out of
        // this object. PROJECT_IMAGE has lazy set to false, so the attribute itself does not mark
        // this reference as deferred.
        return $proxy.get(PROJECT_IMAGE);
    }

    public void setProjectImage(ProjectImage projectImage) {
        // Writes through the proxy rather than the field, so the proxy sees the change and can
        // update $projectImage_state along with the value. Assigning the base field directly would
        // skip that step.
        $proxy.set(PROJECT_IMAGE, projectImage);
    }

    public List<Measure> getMeasures() {
        // There is no setter for this list here. The relation's mapped attribute is Measure.TEST,
        // so the foreign key lives on the Measure side, not on a column of Test.
        return $proxy.get(MEASURES);
    }

    public String getId() {
        // ID is the key attribute and is not generated, so the store does not create this value;
        // it comes from setId or from other code that writes the field.
        return $proxy.get(ID);
    }

    public void setId(String id) {
        $proxy.set(ID, id);
    }

    public String getType() {
        return $proxy.get(TYPE);
    }

    public void setType(String type) {
        $proxy.set(TYPE, type);
    }

    public Long getOrganizationId() {
        // The boxed Long lets this column hold null; the int pin columns below cannot.
        return $proxy.get(ORGANIZATION_ID);
    }

    public void setOrganizationId(Long organizationId) {
        $proxy.set(ORGANIZATION_ID, organizationId);
    }

    public String getStatus() {
        return $proxy.get(STATUS);
    }

    public void setStatus(String status) {
        $proxy.set(STATUS, status);
    }

    public String getName() {
        return $proxy.get(NAME);
    }

    public void setName(String name) {
        $proxy.set(NAME, name);
    }

    public String getImageURL() {
        return $proxy.get(IMAGE_URL);
    }

    public void setImageURL(String imageURL) {
        $proxy.set(IMAGE_URL, imageURL);
    }

    public String getDescription() {
        return $proxy.get(DESCRIPTION);
    }

    public void setDescription(String description) {
        $proxy.set(DESCRIPTION, description);
    }

    public String getComments() {
        return $proxy.get(COMMENTS);
    }

    public void setComments(String comments) {
        $proxy.set(COMMENTS, comments);
    }

    public int getPinX() {
        // The proxy returns an Integer, which is unboxed here. PIN_X is declared non-nullable, and
        // a null value at this point would throw a NullPointerException.
        return $proxy.get(PIN_X);
    }

    public void setPinX(int pinX) {
        $proxy.set(PIN_X, pinX);
    }

    public int getPinY() {
        // Same unboxing as getPinX, backed by PIN_Y.
        return $proxy.get(PIN_Y);
    }

    public void setPinY(int pinY) {
        $proxy.set(PIN_Y, pinY);
    }

    public Date getLastMeasureDate() {
        // Nullable date column, read through LAST_MEASURE_DATE's Property.
        return $proxy.get(LAST_MEASURE_DATE);
    }

    public void setLastMeasureDate(Date lastMeasureDate) {
        $proxy.set(LAST_MEASURE_DATE, lastMeasureDate);
    }

    public Item.PASSIVATION_RESULT getPassivationResult() {
        // The type is nested in Item; the proxy returns whatever value the passivationResult field
        // holds, including null, since the attribute is nullable.
        return $proxy.get(PASSIVATION_RESULT);
    }

    public void setPassivationResult(Item.PASSIVATION_RESULT passivationResult) {
        $proxy.set(PASSIVATION_RESULT, passivationResult);
    }

    @Override
    public boolean equals(Object obj) {
        // Equality is delegated to the two proxies, so two tests are equal exactly when their
        // proxies are. A null or non-Test argument fails the instanceof check and gives false
        // without touching either proxy.
        return obj instanceof Test && ((Test) obj).$proxy.equals(this.$proxy);
    }

    @Override
    public int hashCode() {
        // Hashes the same proxy that equals compares, which keeps equal objects on equal hash
        // codes.
        return $proxy.hashCode();
    }

    /**
     * Many-to-one link to ProjectImage, stored as a foreign key column named projectImage that
     * refers to ProjectImage.ID. At the database level, deleting or updating the referenced row
     * cascades to this row. CascadeAction.NONE means that saving or deleting a Test does not carry
     * over to its ProjectImage.
     */
    public static final QueryAttribute<Test, ProjectImage> PROJECT_IMAGE = new AttributeBuilder<Test, ProjectImage>("projectImage", ProjectImage.class)
            .setProperty(new Property<Test, ProjectImage>() {
                @Override
                public ProjectImage get(Test model) {
                    // Reads the base-class field directly. This is the path the proxy takes, so it
                    // must not call getProjectImage, or each read would loop back into the proxy.
                    return model.projectImage;
                }

                @Override
                public void set(Test model, ProjectImage value) {
                    // Plain field assignment with no bookkeeping; the proxy handles state around
                    // calls like this one.
                    model.projectImage = value;
                }
            })
            .setPropertyName("projectImage")
            .setPropertyState(new Property<Test, PropertyState>() {
                @Override
                public PropertyState get(Test model) {
                    // The proxy reads and writes this slot to track the attribute's loading or
                    // change state. It starts out null until the proxy sets it.
                    return model.$projectImage_state;
                }

                @Override
                public void set(Test model, PropertyState value) {
                    model.$projectImage_state = value;
                }
            })
            .setGenerated(false)
            .setLazy(false)
            .setNullable(true)
            .setUnique(false)
            .setForeignKey(true)
            .setReferencedClass(ProjectImage.class)
            .setReferencedAttribute(new Supplier<Attribute>() {
                @Override
                public Attribute get() {
                    // Returned from a Supplier rather than read while Test's statics are built.
                    // This way Test's static setup does not need ProjectImage's static fields to
                    // be ready yet, even if the two classes refer to each other.
                    return ProjectImage.ID;
                }
            })
            .setDeleteAction(ReferentialAction.CASCADE)
            .setUpdateAction(ReferentialAction.CASCADE)
            .setCascadeAction(CascadeAction.NONE)
            .setCardinality(Cardinality.MANY_TO_ONE)
            .setMappedAttribute(new Supplier<Attribute>() {
                @Override
                public Attribute get() {
                    // ProjectImage.TEST_LIST is the other side of this relation, so the two
                    // attributes describe one link seen from both ends.
                    return ProjectImage.TEST_LIST;
                }
            })
            .build();

    /**
     * A second view of the same projectImage column, typed as the raw String key and without any
     * Property. It lets queries filter on the stored key value without handling ProjectImage
     * objects. It is registered with addExpression, not addAttribute, so it is not mapped to a
     * field.
     */
    public static final QueryExpression<String> PROJECT_IMAGE_ID = new AttributeBuilder<>("projectImage", String.class)
            .setGenerated(false)
            .setLazy(false)
            .setNullable(true)
            .setUnique(false)
            .setForeignKey(true)
            .setReferencedClass(ProjectImage.class)
            .setReferencedAttribute(new Supplier<Attribute>() {
                @Override
                public Attribute get() {
                    return ProjectImage.ID;
                }
            })
            .setDeleteAction(ReferentialAction.CASCADE)
            .setUpdateAction(ReferentialAction.CASCADE)
            .setCascadeAction(CascadeAction.NONE)
            .setMappedAttribute(new Supplier<Attribute>() {
                @Override
                public Attribute get() {
                    return ProjectImage.TEST_LIST;
                }
            })
            .build();

    /**
     * One-to-many list of Measure rows held in the measures field. It has no foreign-key settings
     * of its own because the link is stored by the Measure side. CascadeAction.NONE means that
     * saving or deleting a Test does not save or delete its measures.
     */
    public static final Attribute<Test, List<Measure>> MEASURES = new ListAttributeBuilder<Test, List<Measure>, Measure>("measures", List.class, Measure.class)
            .setProperty(new Property<Test, List<Measure>>() {
                @Override
                public List<Measure> get(Test model) {
                    return model.measures;
                }

                @Override
                public void set(Test model, List<Measure> value) {
                    model.measures = value;
                }
            })
            .setPropertyName("measures")
            .setPropertyState(new Property<Test, PropertyState>() {
                @Override
                public PropertyState get(Test model) {
                    return model.$measures_state;
                }

                @Override
                public void set(Test model, PropertyState value) {
                    model.$measures_state = value;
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
                    // Measure.TEST is the owning attribute that this list mirrors. Measures appear
                    // here according to what their TEST reference points at.
                    return Measure.TEST;
                }
            })
            .build();

    /**
     * The primary key. It is marked nullable and not generated, so no value is supplied by the
     * store.
     */
    public static final QueryAttribute<Test, String> ID = new AttributeBuilder<Test, String>("id", String.class)
            .setProperty(new Property<Test, String>() {
                @Override
                public String get(Test model) {
                    return model.id;
                }

                @Override
                public void set(Test model, String value) {
                    model.id = value;
                }
            })
            .setPropertyName("id")
            .setPropertyState(new Property<Test, PropertyState>() {
                @Override
                public PropertyState get(Test model) {
                    return model.$id_state;
                }

                @Override
                public void set(Test model, PropertyState value) {
                    model.$id_state = value;
                }
            })
            .setKey(true)
            .setGenerated(false)
            .setLazy(false)
            .setNullable(true)
            .setUnique(false)
            .build();

    /**
     * Plain nullable string column with no key, uniqueness or lazy settings. STATUS, NAME,
     * IMAGE_URL, DESCRIPTION and COMMENTS below follow the same pattern and differ only in name
     * and backing field.
     */
    public static final QueryAttribute<Test, String> TYPE = new AttributeBuilder<Test, String>("type", String.class)
            .setProperty(new Property<Test, String>() {
                @Override
                public String get(Test model) {
                    return model.type;
                }

                @Override
                public void set(Test model, String value) {
                    model.type = value;
                }
            })
            .setPropertyName("type")
            .setPropertyState(new Property<Test, PropertyState>() {
                @Override
                public PropertyState get(Test model) {
                    return model.$type_state;
                }

                @Override
                public void set(Test model, PropertyState value) {
                    model.$type_state = value;
                }
            })
            .setGenerated(false)
            .setLazy(false)
            .setNullable(true)
            .setUnique(false)
            .build();

    /**
     * Nullable Long column; see the boxed getter above.
     */
    public static final QueryAttribute<Test, Long> ORGANIZATION_ID = new AttributeBuilder<Test, Long>("organizationId", Long.class)
            .setProperty(new Property<Test, Long>() {
                @Override
                public Long get(Test model) {
                    return model.organizationId;
                }

                @Override
                public void set(Test model, Long value) {
                    model.organizationId = value;
                }
            })
            .setPropertyName("organizationId")
            .setPropertyState(new Property<Test, PropertyState>() {
                @Override
                public PropertyState get(Test model) {
                    return model.$organizationId_state;
                }

                @Override
                public void set(Test model, PropertyState value) {
                    model.$organizationId_state = value;
                }
            })
            .setGenerated(false)
            .setLazy(false)
            .setNullable(true)
            .setUnique(false)
            .build();

    public static final QueryAttribute<Test, String> STATUS = new AttributeBuilder<Test, String>("status", String.class)
            .setProperty(new Property<Test, String>() {
                @Override
                public String get(Test model) {
                    return model.status;
                }

                @Override
                public void set(Test model, String value) {
                    model.status = value;
                }
            })
            .setPropertyName("status")
            .setPropertyState(new Property<Test, PropertyState>() {
                @Override
                public PropertyState get(Test model) {
                    return model.$status_state;
                }

                @Override
                public void set(Test model, PropertyState value) {
                    model.$status_state = value;
                }
            })
            .setGenerated(false)
            .setLazy(false)
            .setNullable(true)
            .setUnique(false)
            .build();

    public static final QueryAttribute<Test, String> NAME = new AttributeBuilder<Test, String>("name", String.class)
            .setProperty(new Property<Test, String>() {
                @Override
                public String get(Test model) {
                    return model.name;
                }

                @Override
                public void set(Test model, String value) {
                    model.name = value;
                }
            })
            .setPropertyName("name")
            .setPropertyState(new Property<Test, PropertyState>() {
                @Override
                public PropertyState get(Test model) {
                    return model.$name_state;
                }

                @Override
                public void set(Test model, PropertyState value) {
                    model.$name_state = value;
                }
            })
            .setGenerated(false)
            .setLazy(false)
            .setNullable(true)
            .setUnique(false)
            .build();

    public static final QueryAttribute<Test, String> IMAGE_URL = new AttributeBuilder<Test, String>("imageURL", String.class)
            .setProperty(new Property<Test, String>() {
                @Override
                public String get(Test model) {
                    return model.imageURL;
                }

                @Override
                public void set(Test model, String value) {
                    model.imageURL = value;
                }
            })
            .setPropertyName("imageURL")
            .setPropertyState(new Property<Test, PropertyState>() {
                @Override
                public PropertyState get(Test model) {
                    return model.$imageURL_state;
                }

                @Override
                public void set(Test model, PropertyState value) {
                    model.$imageURL_state = value;
                }
            })
            .setGenerated(false)
            .setLazy(false)
            .setNullable(true)
            .setUnique(false)
            .build();

    public static final QueryAttribute<Test, String> DESCRIPTION = new AttributeBuilder<Test, String>("description", String.class)
            .setProperty(new Property<Test, String>() {
                @Override
                public String get(Test model) {
                    return model.description;
                }

                @Override
                public void set(Test model, String value) {
                    model.description = value;
                }
            })
            .setPropertyName("description")
            .setPropertyState(new Property<Test, PropertyState>() {
                @Override
                public PropertyState get(Test model) {
                    return model.$description_state;
                }

                @Override
                public void set(Test model, PropertyState value) {
                    model.$description_state = value;
                }
            })
            .setGenerated(false)
            .setLazy(false)
            .setNullable(true)
            .setUnique(false)
            .build();

    public static final QueryAttribute<Test, String> COMMENTS = new AttributeBuilder<Test, String>("comments", String.class)
            .setProperty(new Property<Test, String>() {
                @Override
                public String get(Test model) {
                    return model.comments;
                }

                @Override
                public void set(Test model, String value) {
                    model.comments = value;
                }
            })
            .setPropertyName("comments")
            .setPropertyState(new Property<Test, PropertyState>() {
                @Override
                public PropertyState get(Test model) {
                    return model.$comments_state;
                }

                @Override
                public void set(Test model, PropertyState value) {
                    model.$comments_state = value;
                }
            })
            .setGenerated(false)
            .setLazy(false)
            .setNullable(true)
            .setUnique(false)
            .build();

    /**
     * Declared with int.class and as non-nullable, and backed by an IntProperty. This lets the
     * proxy read and write the primitive through getInt and setInt without boxing, while get and
     * set stay available for generic code.
     */
    public static final QueryAttribute<Test, Integer> PIN_X = new AttributeBuilder<Test, Integer>("pinX", int.class)
            .setProperty(new IntProperty<Test>() {
                // Primitive read used when the proxy works with int values directly.
                @Override
                public int getInt(Test model) {
                    return model.pinX;
                }

                @Override
                public void setInt(Test model, int value) {
                    model.pinX = value;
                }

                // Boxed read: the int field is autoboxed, so this never returns null.
                @Override
                public Integer get(Test model) {
                    return model.pinX;
                }

                @Override
                public void set(Test model, Integer value) {
                    // Auto-unboxing: passing a null Integer here throws a NullPointerException,
                    // consistent with the attribute being non-nullable.
                    model.pinX = value;
                }
            })
            .setPropertyName("pinX")
            .setPropertyState(new Property<Test, PropertyState>() {
                @Override
                public PropertyState get(Test model) {
                    return model.$pinX_state;
                }

                @Override
                public void set(Test model, PropertyState value) {
                    model.$pinX_state = value;
                }
            })
            .setGenerated(false)
            .setLazy(false)
            .setNullable(false)
            .setUnique(false)
            .build();

    /**
     * Same shape as PIN_X: a primitive, non-nullable int column reached through an IntProperty.
     */
    public static final QueryAttribute<Test, Integer> PIN_Y = new AttributeBuilder<Test, Integer>("pinY", int.class)
            .setProperty(new IntProperty<Test>() {
                @Override
                public int getInt(Test model) {
                    return model.pinY;
                }

                @Override
                public void setInt(Test model, int value) {
                    model.pinY = value;
                }

                @Override
                public Integer get(Test model) {
                    return model.pinY;
                }

                @Override
                public void set(Test model, Integer value) {
                    // Unboxes as in PIN_X's set, so a null value throws instead of being stored.
                    model.pinY = value;
                }
            })
            .setPropertyName("pinY")
            .setPropertyState(new Property<Test, PropertyState>() {
                @Override
                public PropertyState get(Test model) {
                    return model.$pinY_state;
                }

                @Override
                public void set(Test model, PropertyState value) {
                    model.$pinY_state = value;
                }
            })
            .setGenerated(false)
            .setLazy(false)
            .setNullable(false)
            .setUnique(false)
            .build();

    /**
     * Nullable date column holding the base class's lastMeasureDate field.
     */
    public static final QueryAttribute<Test, Date> LAST_MEASURE_DATE = new AttributeBuilder<Test, Date>("lastMeasureDate", Date.class)
            .setProperty(new Property<Test, Date>() {
                @Override
                public Date get(Test model) {
                    return model.lastMeasureDate;
                }

                @Override
                public void set(Test model, Date value) {
                    model.lastMeasureDate = value;
                }
            })
            .setPropertyName("lastMeasureDate")
            .setPropertyState(new Property<Test, PropertyState>() {
                @Override
                public PropertyState get(Test model) {
                    return model.$lastMeasureDate_state;
                }

                @Override
                public void set(Test model, PropertyState value) {
                    model.$lastMeasureDate_state = value;
                }
            })
            .setGenerated(false)
            .setLazy(false)
            .setNullable(true)
            .setUnique(false)
            .build();

    /**
     * Nullable column typed by Item's nested PASSIVATION_RESULT type, with the usual field and
     * state Property pair.
     */
    public static final QueryAttribute<Test, Item.PASSIVATION_RESULT> PASSIVATION_RESULT = new AttributeBuilder<Test, Item.PASSIVATION_RESULT>("passivationResult", Item.PASSIVATION_RESULT.class)
            .setProperty(new Property<Test, Item.PASSIVATION_RESULT>() {
                @Override
                public Item.PASSIVATION_RESULT get(Test model) {
                    return model.passivationResult;
                }

                @Override
                public void set(Test model, Item.PASSIVATION_RESULT value) {
                    model.passivationResult = value;
                }
            })
            .setPropertyName("passivationResult")
            .setPropertyState(new Property<Test, PropertyState>() {
                @Override
                public PropertyState get(Test model) {
                    return model.$passivationResult_state;
                }

                @Override
                public void set(Test model, PropertyState value) {
                    model.$passivationResult_state = value;
                }
            })
            .setGenerated(false)
            .setLazy(false)
            .setNullable(true)
            .setUnique(false)
            .build();

    /**
     * Type descriptor for the whole entity. It names AbstractTest as the base type, marks the
     * entity as cacheable and writable, and supplies a factory and a proxy provider. Each mapped
     * attribute is added once, and PROJECT_IMAGE_ID is added as a separate query expression.
     * Because the instance field $proxy is built from $TYPE, this static must be fully initialized
     * before any Test is constructed, which Java's static-before-instance order ensures.
     */
    public static final Type<Test> $TYPE = new TypeBuilder<>(Test.class, "Test")
            .setBaseType(AbstractTest.class)
            .setCacheable(true)
            .setImmutable(false)
            .setReadOnly(false)
            .setStateless(false)
            .setFactory(new Supplier<Test>() {
                @Override
                public Test get() {
                    // Factory the store can call to create empty instances before filling their
                    // fields from a row. It uses the no-argument constructor, not the Parcel one.
                    return new Test();
                }
            })
            .setProxyProvider(new Function<Test, EntityProxy<Test>>() {
                @Override
                public EntityProxy<Test> apply(Test entity) {
                    // Gives the store each entity's own proxy, the same one that the getters,
                    // setters, equals and hashCode use.
                    return entity.$proxy;
                }
            })
            .addAttribute(PIN_Y)
            .addAttribute(PIN_X)
            .addAttribute(COMMENTS)
            .addAttribute(PROJECT_IMAGE)
            .addAttribute(ORGANIZATION_ID)
            .addAttribute(NAME)
            .addAttribute(PASSIVATION_RESULT)
            .addAttribute(STATUS)
            .addAttribute(DESCRIPTION)
            .addAttribute(MEASURES)
            .addAttribute(ID)
            .addAttribute(LAST_MEASURE_DATE)
            .addAttribute(TYPE)
            .addAttribute(IMAGE_URL)
            .addExpression(PROJECT_IMAGE_ID)
            .build();

    /**
     * One proxy per instance, bound to this object and $TYPE. It is transient, so Java
     * serialization skips it. It is created after the superclass constructor returns, so code
     * running inside AbstractTest's constructor sees it as null.
     */
    private final transient EntityProxy<Test> $proxy = new EntityProxy<>(this, $TYPE);
    /**
     * Per-attribute state slots, one for each mapped field, read and written only through the
     * state Property of the matching attribute. Each one starts as null.
     */
    private PropertyState $projectImage_state;
    private PropertyState $measures_state;
    private PropertyState $id_state;
    private PropertyState $type_state;
    private PropertyState $organizationId_state;
    private PropertyState $status_state;
    private PropertyState $name_state;
    private PropertyState $imageURL_state;
    private PropertyState $description_state;
    private PropertyState $comments_state;
    private PropertyState $pinX_state;
    private PropertyState $pinY_state;
    private PropertyState $lastMeasureDate_state;
    private PropertyState $passivationResult_state;
    /**
     * Used by the $TYPE factory; the $proxy initializer runs after super(), so the new object has
     * its proxy before it is returned.
     */
    public Test(){
        super();
    }

    /**
     * Builds the object from an Android Parcel by delegating the reading to AbstractTest. As with
     * the other constructor, $proxy is attached only after super(in) completes.
     */
    protected  Test(Parcel in){
        super(in);
    }
}
