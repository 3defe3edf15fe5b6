/*
 * Maps calibration history records to a database table through the requery ORM. Each record pairs
 * a many-to-one link to a Tester with scalar columns for identity, type, organization, status,
 * name, image URL, three float measurements and a calibration date. Every public accessor goes
 * through a per-instance EntityProxy rather than touching the inherited fields directly, so
 * requery can record each property's state in the matching PropertyState field. The static
 * attribute descriptors tie each column name to accessors over one inherited field and its state
 * field. The $TYPE descriptor then gathers them into the entity model used by both the proxy and
 * queries.
 */
package com.talvezo.surfox.database.model;

import android.os.Parcel;

import io.requery.CascadeAction;
import io.requery.Persistable;
import io.requery.ReferentialAction;
import io.requery.meta.Attribute;
import io.requery.meta.AttributeBuilder;
import io.requery.meta.Cardinality;
import io.requery.meta.QueryAttribute;
import io.requery.meta.QueryExpression;
import io.requery.meta.Type;
import io.requery.meta.TypeBuilder;
import io.requery.proxy.EntityProxy;
import io.requery.proxy.FloatProperty;
import io.requery.proxy.Property;
import io.requery.proxy.PropertyState;
import io.requery.util.function.Function;
import io.requery.util.function.Supplier;

import java.util.Date;

/**
 * Implements Persistable so requery treats instances as entities. The data fields are inherited
 * from AbstractCalibrationHistory and are reached here only through the attribute descriptors
 * below.
 */
public class CalibrationHistory extends AbstractCalibrationHistory implements Persistable {

    /* Construtor padrão
    */
    public CalibrationHistory() { }

    /**
     * Rebuilds an instance from an Android Parcel by delegating to the superclass. The proxy field
     * initializer runs after super(in) returns, so parceled instances get a proxy too.
     */
    protected CalibrationHistory(Parcel in) {
        super(in);
    }

    /**
     * Holds one PropertyState per persisted attribute. Requery reads and writes each of these only
     * through the owning descriptor's setPropertyState accessor, to record whether that property
     * has been fetched, loaded or modified.
     */
    private PropertyState calibrationDateState;

    private PropertyState idState;

    private PropertyState imageURLState;

    private PropertyState nameState;

    private PropertyState negativeMeasureState;

    private PropertyState organizationIdState;

    private PropertyState positiveMeasureState;

    private PropertyState statusState;

    private PropertyState testerState;

    private PropertyState typeState;

    private PropertyState voltValueState;

    /**
     * Created per instance from the static $TYPE, which is already built because class
     * initialization finishes before any constructor runs. Being transient keeps it out of Java
     * serialization. Being final ties each entity to exactly one proxy, the same one that $TYPE's
     * proxy provider hands back to requery.
     */
    private transient final EntityProxy<CalibrationHistory> proxy = new EntityProxy<>(this, CalibrationHistory.$TYPE);



    /* Relações atribuídas
     */
    public Tester getTester() {
        // Reads through the proxy instead of the inherited field, so the access follows requery's
        // state tracking for the relation.
        return proxy.get(TESTER);
    }

    public void setTester(Tester tester) {
        // Setting through the proxy, not the field, lets requery mark the tester as modified so
        // its foreign key column is written on the next update.
        proxy.set(TESTER, tester);
    }

    public String getId() {
        return proxy.get(ID);
    }

    public void setId(String id) {
        // The id is the key attribute and is not generated, so the application must assign it
        // before the entity is inserted.
        proxy.set(ID, id);
    }

    public String getType() {
        return proxy.get(TYPE);
    }

    public void setType(String type) {
        proxy.set(TYPE, type);
    }

    public Long getOrganizationId() {
        // Organization id is a boxed Long, so an unset value comes back as null rather than zero.
        return proxy.get(ORGANIZATION_ID);
    }

    public void setOrganizationId(Long organizationId) {
        proxy.set(ORGANIZATION_ID, organizationId);
    }

    public String getStatus() {
        return proxy.get(STATUS);
    }

    public void setStatus(String status) {
        proxy.set(STATUS, status);
    }

    public String getName() {
        return proxy.get(NAME);
    }

    public void setName(String name) {
        proxy.set(NAME, name);
    }

    public String getImageURL() { return proxy.get(IMAGE_URL); }

    public void setImageURL(String imageURL) { proxy.set(IMAGE_URL, imageURL); }

    /**
     * The proxy returns a boxed Float that is unboxed to the primitive return type. The column is
     * declared non-nullable in VOLT_VALUE to match.
     */
    public float getVoltValue() { return proxy.get(VOLT_VALUE); }

    /**
     * The float is boxed on the way into proxy.set, which routes it to the FloatProperty setter
     * declared on VOLT_VALUE.
     */
    public void setVoltValue(float voltValue) { proxy.set(VOLT_VALUE, voltValue); }

    public float getPositiveMeasure() { return proxy.get(POSITIVE_MEASURE); }

    public void setPositiveMeasure(float positiveMeasure) { proxy.set(POSITIVE_MEASURE, positiveMeasure); }

    public float getNegativeMeasure() { return proxy.get(NEGATIVE_MEASURE); }

    public void setNegativeMeasure(float negativeMeasure) {
        proxy.set(NEGATIVE_MEASURE, negativeMeasure);
    }

    /**
     * The date column is nullable, so unlike the float getters this can return null.
     */
    public Date getCalibrationDate() { return proxy.get(CALIBRATION_DATE); }

    public void setCalibrationDate(Date calibrationDate) {
        proxy.set(CALIBRATION_DATE, calibrationDate);
    }

    @Override
    public boolean equals(Object obj) {
        // Equality is delegated to the two proxies, so the result depends on how EntityProxy
        // compares entities rather than on any field comparison here. Anything that is not a
        // CalibrationHistory, including null, fails the instanceof test and is unequal.
        return obj instanceof  CalibrationHistory && ((CalibrationHistory) obj).proxy.equals(proxy);
    }

    @Override
    public int hashCode() {
        // Hashes the same proxy that equals compares, which keeps hashCode consistent with equals.
        return proxy.hashCode();
    }

    /* Attributes
     */

    public static final QueryExpression<String> TESTER_ID = new AttributeBuilder<CalibrationHistory, String>("tester", String.class)
            .setGenerated(false)
            .setLazy(false)
            .setNullable(true)
            .setUnique(false)
            .setForeignKey(true)
            .setReferencedAttribute(new Supplier<Attribute>() {
                // The referenced column is supplied lazily, so Tester.ID is read only when requery
                // asks for it, not while this class's static fields are still being initialized.
                // This expression names the same "tester" column as TESTER, but typed as the raw
                // String key, so queries can filter on a tester id without a Tester object.
                @Override
                public Attribute get() {
                    return Tester.ID;
                }
            })
            .setReferencedClass(Tester.class)
            .setDeleteAction(ReferentialAction.CASCADE)
            .setUpdateAction(ReferentialAction.CASCADE)
            .setCascadeAction(CascadeAction.NONE)
            .setMappedAttribute(new Supplier<Attribute>() {
                // Names the collection on Tester that holds the reverse side of this relation,
                // also deferred through a Supplier.
                @Override
                public Attribute get() {
                    return Tester.CALIBRATIONS_LIST;
                }
            })
            .build();

    /**
     * Many-to-one link to Tester stored in the "tester" column. In the database, deleting or
     * updating the referenced tester row cascades to these rows. CascadeAction.NONE means saving
     * or deleting this entity through requery does not cascade to its tester.
     */
    public static final QueryAttribute<CalibrationHistory, Tester> TESTER = new AttributeBuilder<CalibrationHistory, Tester>("tester", Tester.class)
            .setProperty(new Property<CalibrationHistory, Tester>() {
                @Override
                public Tester get(CalibrationHistory entity) {
                    // Raw field access used by requery itself. Other code should go through
                    // getTester and setTester so testerState stays in step with the value.
                    return entity.tester;
                }

                @Override
                public void set(CalibrationHistory entity, Tester value) {
                    entity.tester = value;
                }
            })
            .setPropertyName("tester")
            .setPropertyState(new Property<CalibrationHistory, PropertyState>() {
                // Gives requery read and write access to testerState. Every attribute below
                // repeats this pairing with its own state field, so adding a column needs both a
                // field accessor and a state accessor.
                @Override
                public PropertyState get(CalibrationHistory entity) {
                    return entity.testerState;
                }

                @Override
                public void set(CalibrationHistory entity, PropertyState value) {
                    entity.testerState = value;
                }
            })
            .setGenerated(false)
            .setLazy(false)
            .setNullable(true)
            .setUnique(false)
            .setForeignKey(true)
            .setReferencedClass(Tester.class)
            .setReferencedAttribute(new Supplier<Attribute>() {
                @Override
                public Attribute get() {
                    return Tester.ID;
                }
            })
            .setDeleteAction(ReferentialAction.CASCADE)
            .setUpdateAction(ReferentialAction.CASCADE)
            .setCascadeAction(CascadeAction.NONE)
            .setMappedAttribute(new Supplier<Attribute>() {
                @Override
                public Attribute get() {
                    return Tester.CALIBRATIONS_LIST;
                }
            })
            .setCardinality(Cardinality.MANY_TO_ONE)
            .build();

    /**
     * Primary key mapped to the "id" column. setKey(true) with setGenerated(false) means the value
     * comes from the application, not from the database.
     */
    public static final QueryAttribute<CalibrationHistory, String> ID = new AttributeBuilder<CalibrationHistory, String>("id", String.class)
            .setProperty(new Property<CalibrationHistory, String>() {
                @Override
                public String get(CalibrationHistory entity) {
                    return entity.id;
                }

                @Override
                public void set(CalibrationHistory entity, String value) {
                    entity.id = value;
                }
            })
            .setPropertyName("id")
            .setPropertyState(new Property<CalibrationHistory, PropertyState>() {
                @Override
                public PropertyState get(CalibrationHistory entity) {
                    return entity.idState;
                }

                @Override
                public void set(CalibrationHistory entity, PropertyState value) {
                    entity.idState = value;
                }
            })
            .setKey(true)
            .setGenerated(false)
            .setLazy(false)
            .setNullable(true)
            .setUnique(false)
            .build();

    /**
     * Free-text type column. It is nullable and not unique, so many records may share a type or
     * leave it empty.
     */
    public static final QueryAttribute<CalibrationHistory, String> TYPE = new AttributeBuilder<CalibrationHistory, String>("type", String.class)
            .setProperty(new Property<CalibrationHistory, String>() {
                @Override
                public String get(CalibrationHistory entity) {
                    return entity.type;
                }

                @Override
                public void set(CalibrationHistory entity, String value) {
                    entity.type = value;
                }
            })
            .setPropertyName("type")
            .setPropertyState(new Property<CalibrationHistory, PropertyState>() {
                @Override
                public PropertyState get(CalibrationHistory entity) {
                    return entity.typeState;
                }

                @Override
                public void set(CalibrationHistory entity, PropertyState value) {
                    entity.typeState = value;
                }
            })
            .setGenerated(false)
            .setLazy(false)
            .setNullable(true)
            .setUnique(false)
            .build();

    /**
     * Stored as a nullable Long column. This matches the boxed getter, which can therefore hand
     * back null.
     */
    public static final QueryAttribute<CalibrationHistory, Long> ORGANIZATION_ID = new AttributeBuilder<CalibrationHistory, Long>("organizationId", Long.class)
            .setProperty(new Property<CalibrationHistory, Long>() {
                @Override
                public Long get(CalibrationHistory entity) {
                    return entity.organizationId;
                }

                @Override
                public void set(CalibrationHistory entity, Long value) {
                    entity.organizationId = value;
                }
            })
            .setPropertyName("organizationId")
            .setPropertyState(new Property<CalibrationHistory, PropertyState>() {
                @Override
                public PropertyState get(CalibrationHistory entity) {
                    return entity.organizationIdState;
                }

                @Override
                public void set(CalibrationHistory entity, PropertyState value) {
                    entity.organizationIdState = value;
                }
            })
            .setGenerated(false)
            .setLazy(false)
            .setNullable(true)
            .setUnique(false)
            .build();

    /**
     * Status is kept as an unconstrained nullable String, so the column itself does not limit
     * which values are allowed.
     */
    public static final QueryAttribute<CalibrationHistory, String> STATUS = new AttributeBuilder<CalibrationHistory, String>("status", String.class)
            .setProperty(new Property<CalibrationHistory, String>() {
                @Override
                public String get(CalibrationHistory entity) {
                    return entity.status;
                }

                @Override
                public void set(CalibrationHistory entity, String value) {
                    entity.status = value;
                }
            })
            .setPropertyName("status")
            .setPropertyState(new Property<CalibrationHistory, PropertyState>() {
                @Override
                public PropertyState get(CalibrationHistory entity) {
                    return entity.statusState;
                }

                @Override
                public void set(CalibrationHistory entity, PropertyState value) {
                    entity.statusState = value;
                }
            })
            .setGenerated(false)
            .setLazy(false)
            .setNullable(true)
            .setUnique(false)
            .build();

    /**
     * Nullable, non-unique name column, so duplicate names across records are accepted.
     */
    public static final QueryAttribute<CalibrationHistory, String> NAME = new AttributeBuilder<CalibrationHistory, String>("name", String.class)
            .setProperty(new Property<CalibrationHistory, String>() {
                @Override
                public String get(CalibrationHistory entity) {
                    return entity.name;
                }

                @Override
                public void set(CalibrationHistory entity, String value) {
                    entity.name = value;
                }
            })
            .setPropertyName("name")
            .setPropertyState(new Property<CalibrationHistory, PropertyState>() {
                @Override
                public PropertyState get(CalibrationHistory entity) {
                    return entity.nameState;
                }

                @Override
                public void set(CalibrationHistory entity, PropertyState value) {
                    entity.nameState = value;
                }
            })
            .setGenerated(false)
            .setLazy(false)
            .setNullable(true)
            .setUnique(false)
            .build();

    /**
     * Holds the image URL as a plain nullable String, with no format check at this layer.
     */
    public static final QueryAttribute<CalibrationHistory, String> IMAGE_URL = new AttributeBuilder<CalibrationHistory, String>("imageURL", String.class)
            .setProperty(new Property<CalibrationHistory, String>() {
                @Override
                public String get(CalibrationHistory entity) {
                    return entity.imageURL;
                }

                @Override
                public void set(CalibrationHistory entity, String value) {
                    entity.imageURL = value;
                }
            })
            .setPropertyName("imageURL")
            .setPropertyState(new Property<CalibrationHistory, PropertyState>() {
                @Override
                public PropertyState get(CalibrationHistory entity) {
                    return entity.imageURLState;
                }

                @Override
                public void set(CalibrationHistory entity, PropertyState value) {
                    entity.imageURLState = value;
                }
            })
            .setGenerated(false)
            .setLazy(false)
            .setNullable(true)
            .setUnique(false)
            .build();

    /**
     * Float.TYPE is the primitive float class, and setNullable(false) keeps the column from
     * holding null. That matches the primitive getter and setter above.
     */
    public static final QueryAttribute<CalibrationHistory, Float> VOLT_VALUE = new AttributeBuilder<CalibrationHistory, Float>("voltValue", Float.TYPE)
            .setProperty(new FloatProperty<CalibrationHistory>() {
                @Override
                public Float get(CalibrationHistory entity) {
                    return entity.voltValue;
                }

                @Override
                public void set(CalibrationHistory entity, Float value) {
                    entity.voltValue = value;
                }

                // The getFloat and setFloat pair lets requery move the value without boxing, while
                // get and set serve generic callers. Both pairs must read and write the same
                // field, or the two paths would disagree.
                @Override
                public float getFloat(CalibrationHistory entity) {
                    return entity.voltValue;
                }

                @Override
                public void setFloat(CalibrationHistory entity, float value) {
                    entity.voltValue = value;
                }
            })
            .setPropertyName("voltValue")
            .setPropertyState(new Property<CalibrationHistory, PropertyState>() {
                @Override
                public PropertyState get(CalibrationHistory entity) {
                    return entity.voltValueState;
                }

                @Override
                public void set(CalibrationHistory entity, PropertyState value) {
                    entity.voltValueState = value;
                }
            })
            .setGenerated(false)
            .setLazy(false)
            .setNullable(false)
            .setUnique(false)
            .build();

    /**
     * Built the same way as VOLT_VALUE: a non-nullable primitive float with boxed and unboxed
     * accessors over one field.
     */
    public static final QueryAttribute<CalibrationHistory, Float> POSITIVE_MEASURE = new AttributeBuilder<CalibrationHistory, Float>("positiveMeasure", Float.TYPE)
            .setProperty(new FloatProperty<CalibrationHistory>() {
                @Override
                public Float get(CalibrationHistory entity) {
                    return entity.positiveMeasure;
                }

                @Override
                public void set(CalibrationHistory entity, Float value) {
                    entity.positiveMeasure = value;
                }

                @Override
                public float getFloat(CalibrationHistory entity) {
                    return entity.positiveMeasure;
                }

                @Override
                public void setFloat(CalibrationHistory entity, float value) {
                    entity.positiveMeasure = value;
                }
            })
            .setPropertyName("positiveMeasure")
            .setPropertyState(new Property<CalibrationHistory, PropertyState>() {
                @Override
                public PropertyState get(CalibrationHistory entity) {
                    return entity.positiveMeasureState;
                }

                @Override
                public void set(CalibrationHistory entity, PropertyState value) {
                    entity.positiveMeasureState = value;
                }
            })
            .setGenerated(false)
            .setLazy(false)
            .setNullable(false)
            .setUnique(false)
            .build();

    /**
     * Mirrors POSITIVE_MEASURE for the negative reading, with the same non-nullable primitive
     * float mapping.
     */
    public static final QueryAttribute<CalibrationHistory, Float> NEGATIVE_MEASURE = new AttributeBuilder<CalibrationHistory, Float>("negativeMeasure", Float.TYPE)
            .setProperty(new FloatProperty<CalibrationHistory>() {
                @Override
                public Float get(CalibrationHistory entity) {
                    return entity.negativeMeasure;
                }

                @Override
                public void set(CalibrationHistory entity, Float value) {
                    entity.negativeMeasure = value;
                }

                @Override
                public float getFloat(CalibrationHistory entity) {
                    return entity.negativeMeasure;
                }

                @Override
                public void setFloat(CalibrationHistory entity, float value) {
                    entity.negativeMeasure = value;
                }
            })
            .setPropertyName("negativeMeasure")
            .setPropertyState(new Property<CalibrationHistory, PropertyState>() {
                @Override
                public PropertyState get(CalibrationHistory entity) {
                    return entity.negativeMeasureState;
                }

                @Override
                public void set(CalibrationHistory entity, PropertyState value) {
                    entity.negativeMeasureState = value;
                }
            })
            .setGenerated(false)
            .setLazy(false)
            .setNullable(false)
            .setUnique(false)
            .build();

    /**
     * Nullable java.util.Date column. It is the only temporal value on the entity.
     */
    public static final QueryAttribute<CalibrationHistory, Date> CALIBRATION_DATE = new AttributeBuilder<CalibrationHistory, Date>("calibrationDate", Date.class)
            .setProperty(new Property<CalibrationHistory, Date>() {
                @Override
                public Date get(CalibrationHistory entity) {
                    return entity.calibrationDate;
                }

                @Override
                public void set(CalibrationHistory entity, Date value) {
                    entity.calibrationDate = value;
                }
            })
            .setPropertyName("calibrationDate")
            .setPropertyState(new Property<CalibrationHistory, PropertyState>() {
                @Override
                public PropertyState get(CalibrationHistory entity) {
                    return entity.calibrationDateState;
                }

                @Override
                public void set(CalibrationHistory entity, PropertyState value) {
                    entity.calibrationDateState = value;
                }
            })
            .setGenerated(false)
            .setLazy(false)
            .setNullable(true)
            .setUnique(false)
            .build();

    /**
     * Entity model built from all the attributes above. It must stay declared after them, because
     * static fields initialize in textual order and an attribute read before its own initializer
     * would still be null. setCacheable(true) lets requery keep loaded instances in its entity
     * cache.
     */
    public static final Type<CalibrationHistory> $TYPE = new TypeBuilder<>(CalibrationHistory.class, "CalibrationHistory")
            .setBaseType(AbstractCalibrationHistory.class)
            .setCacheable(true)
            .setImmutable(false)
            .setReadOnly(false)
            .setStateless(false)
            .setFactory(new Supplier<CalibrationHistory>() {
                // Requery creates new instances through this factory when it materializes rows, so
                // the public no-argument constructor must remain.
                @Override
                public CalibrationHistory get() {
                    return new CalibrationHistory();
                }
            })
            .setProxyProvider(new Function<CalibrationHistory, EntityProxy<CalibrationHistory>>() {
                // Hands requery the instance's own proxy, the same one used by the getters,
                // setters, equals and hashCode.
                @Override
                public EntityProxy<CalibrationHistory> apply(CalibrationHistory entity) {
                    return entity.proxy;
                }
            })
            .addAttribute(POSITIVE_MEASURE)
            .addAttribute(NEGATIVE_MEASURE)
            .addAttribute(STATUS)
            .addAttribute(TESTER)
            .addAttribute(VOLT_VALUE)
            .addAttribute(CALIBRATION_DATE)
            .addAttribute(ID)
            .addAttribute(TYPE)
            .addAttribute(ORGANIZATION_ID)
            .addAttribute(NAME)
            .addAttribute(IMAGE_URL)
            .addExpression(TESTER_ID)
            .build();
}
