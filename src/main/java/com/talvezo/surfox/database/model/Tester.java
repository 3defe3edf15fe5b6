/*
 * Maps the tester record onto requery in the same way as the other entities. Static attributes
 * pair field access with per-attribute PropertyState fields, and $TYPE gathers them and gives
 * requery a factory and the instance's proxy. Every public accessor delegates to $proxy with the
 * matching attribute. The one relationship is CALIBRATIONS_LIST, the inverse of
 * CalibrationHistory.TESTER, and Tester holds no foreign key of its own. All other attributes are
 * nullable columns, including two Date fields and the string ID used as the key.
 */
package com.talvezo.surfox.database.model;

import android.os.Parcel;

import io.requery.CascadeAction;
import io.requery.Persistable;
import io.requery.meta.Attribute;
import io.requery.meta.AttributeBuilder;
import io.requery.meta.Cardinality;
import io.requery.meta.ListAttributeBuilder;
import io.requery.meta.QueryAttribute;
import io.requery.meta.Type;
import io.requery.meta.TypeBuilder;
import io.requery.proxy.EntityProxy;
import io.requery.proxy.Property;
import io.requery.proxy.PropertyState;
import io.requery.util.function.Function;
import io.requery.util.function.Supplier;

import java.util.Date;
import java.util.List;

/**
 * Supplies the persistence mapping for AbstractTester's fields, which the Property objects below
 * reach directly; Persistable lets a requery entity store accept it.
 */
public class Tester extends AbstractTester implements Persistable {

    /**
     * Every accessor in this class goes through this proxy, which records per-attribute state in
     * the $..._state fields. It is assigned only after the superclass constructor returns.
     */
    private final transient EntityProxy<Tester> $proxy = new EntityProxy<Tester>(this, $TYPE);

    /**
     * There is no setter here; the list is filled from CalibrationHistory.TESTER by the proxy and
     * only exposed through this getter.
     */
    public List<CalibrationHistory> getCalibrationsList() {
        return $proxy.get(CALIBRATIONS_LIST);
    }

    public String getId() {
        // Returns the key, null on a new tester until setId runs.
        return $proxy.get(ID);
    }

    public void setId(String value) {
        // The proxy records this as a change of ID in $id_state.
        $proxy.set(ID, value);
    }

    public String getType() {
        // Reads go through the proxy, so the state kept for TYPE is honoured rather than the bare
        // field.
        return $proxy.get(TYPE);
    }

    public void setType(String value) {
        $proxy.set(TYPE, value);
    }

    public Long getOrganizationId() {
        // Boxed, so it can be null when no organization was stored.
        return $proxy.get(ORGANIZATION_ID);
    }

    public void setOrganizationId(Long value) {
        $proxy.set(ORGANIZATION_ID, value);
    }

    public String getStatus() {
        // Status is a free string; the mapping does not restrict its values.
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
        // Returns the stored URL string only; nothing in this class downloads it.
        return $proxy.get(IMAGE_URL);
    }

    public void setImageURL(String value) {
        $proxy.set(IMAGE_URL, value);
    }

    public String getBluetoothId() {
        // Plain string column; the mapping declares no uniqueness, so two testers with the same
        // value are not rejected here.
        return $proxy.get(BLUETOOTH_ID);
    }

    public void setBluetoothId(String value) {
        // Tracked through the proxy like every other setter, so an update writes the new value.
        $proxy.set(BLUETOOTH_ID, value);
    }

    public Date getRegisteredDate() {
        // Null until set, since the attribute is nullable and nothing here supplies a default.
        return $proxy.get(REGISTERED_DATE);
    }

    public void setRegisteredDate(Date value) {
        $proxy.set(REGISTERED_DATE, value);
    }

    public Date getLastCalibrationDate() {
        // Null for a tester whose last calibration date was never stored.
        return $proxy.get(LAST_CALIBRATION_DATE);
    }

    public void setLastCalibrationDate(Date value) {
        // Stored independently of the calibrations list; the mapping does not keep the two in
        // step.
        $proxy.set(LAST_CALIBRATION_DATE, value);
    }

    @Override
    public boolean equals(Object obj) {
        // Equality is decided entirely by the proxies, as for the other entities. Any change here
        // has to be matched in hashCode.
        return obj instanceof Tester && ((Tester)obj).$proxy.equals(this.$proxy);
    }

    @Override
    public int hashCode() {
        // Uses the same proxy as equals, so testers that compare equal there also hash alike.
        return $proxy.hashCode();
    }

    /**
     * The CalibrationsList attribute property. One-to-many with no column on Tester: the rows are
     * found through CalibrationHistory.TESTER. Measure.TESTER names no inverse, so no measure list
     * is kept here.
     */
    public static final Attribute<Tester, List<CalibrationHistory>> CALIBRATIONS_LIST = new ListAttributeBuilder<Tester, List<CalibrationHistory>, CalibrationHistory>("calibrationsList", List.class, CalibrationHistory.class)
            .setProperty(new Property<Tester, List<CalibrationHistory>>() {
                @Override
                public List<CalibrationHistory> get(Tester instance) {
                    // Direct field read for the proxy; callers use getCalibrationsList instead.
                    return instance.calibrationsList;
                }

                @Override
                public void set(Tester instance, List<CalibrationHistory> value) {
                    // Replaces the whole list object; no public setter calls this, only the proxy.
                    instance.calibrationsList = value;
                }
            })
            .setPropertyName("calibrationsList")
            .setPropertyState(new Property<Tester, PropertyState>() {
                @Override
                public PropertyState get(Tester instance) {
                    // State for the list as a whole, not for each calibration in it.
                    return instance.$calibrationsList_state;
                }

                @Override
                public void set(Tester instance, PropertyState value) {
                    instance.$calibrationsList_state = value;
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
                    // The many-to-one on CalibrationHistory that this list mirrors; removing or
                    // renaming that attribute breaks the link here.
                    return CalibrationHistory.TESTER;
                }
            })
            .build();

    /**
     * The Id attribute property. The key is not generated, so the value has to come from setId
     * before an insert.
     */
    public static final QueryAttribute<Tester, String> ID = new AttributeBuilder<Tester, String>("id", String.class)
            .setProperty(new Property<Tester, String>() {
                @Override
                public String get(Tester instance) {
                    // Direct field access for the key column, bypassing the proxy and its state
                    // tracking.
                    return instance.id;
                }

                @Override
                public void set(Tester instance, String value) {
                    instance.id = value;
                }
            })
            .setPropertyName("id")
            .setPropertyState(new Property<Tester, PropertyState>() {
                @Override
                public PropertyState get(Tester instance) {
                    // The proxy consults this state for the key just as for any other column.
                    return instance.$id_state;
                }

                @Override
                public void set(Tester instance, PropertyState value) {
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
    public static final QueryAttribute<Tester, String> TYPE = new AttributeBuilder<Tester, String>("type", String.class)
            .setProperty(new Property<Tester, String>() {
                @Override
                public String get(Tester instance) {
                    // Raw field read for the type column.
                    return instance.type;
                }

                @Override
                public void set(Tester instance, String value) {
                    instance.type = value;
                }
            })
            .setPropertyName("type")
            .setPropertyState(new Property<Tester, PropertyState>() {
                @Override
                public PropertyState get(Tester instance) {
                    return instance.$type_state;
                }

                @Override
                public void set(Tester instance, PropertyState value) {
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
    public static final QueryAttribute<Tester, Long> ORGANIZATION_ID = new AttributeBuilder<Tester, Long>("organizationId", Long.class)
            .setProperty(new Property<Tester, Long>() {
                @Override
                public Long get(Tester instance) {
                    // May return null, since the field is a boxed Long and the attribute is
                    // nullable.
                    return instance.organizationId;
                }

                @Override
                public void set(Tester instance, Long value) {
                    instance.organizationId = value;
                }
            })
            .setPropertyName("organizationId")
            .setPropertyState(new Property<Tester, PropertyState>() {
                @Override
                public PropertyState get(Tester instance) {
                    return instance.$organizationId_state;
                }

                @Override
                public void set(Tester instance, PropertyState value) {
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
    public static final QueryAttribute<Tester, String> STATUS = new AttributeBuilder<Tester, String>("status", String.class)
            .setProperty(new Property<Tester, String>() {
                @Override
                public String get(Tester instance) {
                    // Raw field read for the status column.
                    return instance.status;
                }

                @Override
                public void set(Tester instance, String value) {
                    instance.status = value;
                }
            })
            .setPropertyName("status")
            .setPropertyState(new Property<Tester, PropertyState>() {
                @Override
                public PropertyState get(Tester instance) {
                    return instance.$status_state;
                }

                @Override
                public void set(Tester instance, PropertyState value) {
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
    public static final QueryAttribute<Tester, String> NAME = new AttributeBuilder<Tester, String>("name", String.class)
            .setProperty(new Property<Tester, String>() {
                @Override
                public String get(Tester instance) {
                    // Raw field read for the name column.
                    return instance.name;
                }

                @Override
                public void set(Tester instance, String value) {
                    instance.name = value;
                }
            })
            .setPropertyName("name")
            .setPropertyState(new Property<Tester, PropertyState>() {
                @Override
                public PropertyState get(Tester instance) {
                    return instance.$name_state;
                }

                @Override
                public void set(Tester instance, PropertyState value) {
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
    public static final QueryAttribute<Tester, String> IMAGE_URL = new AttributeBuilder<Tester, String>("imageURL", String.class)
            .setProperty(new Property<Tester, String>() {
                @Override
                public String get(Tester instance) {
                    // Raw field read for the image URL column.
                    return instance.imageURL;
                }

                @Override
                public void set(Tester instance, String value) {
                    instance.imageURL = value;
                }
            })
            .setPropertyName("imageURL")
            .setPropertyState(new Property<Tester, PropertyState>() {
                @Override
                public PropertyState get(Tester instance) {
                    return instance.$imageURL_state;
                }

                @Override
                public void set(Tester instance, PropertyState value) {
                    instance.$imageURL_state = value;
                }
            })
            .setGenerated(false)
            .setLazy(false)
            .setNullable(true)
            .setUnique(false)
            .build();

    /**
     * The BluetoothId attribute property. Testers are looked up by this column with the decimal
     * string of the serial the device reports.
     */
    public static final QueryAttribute<Tester, String> BLUETOOTH_ID = new AttributeBuilder<Tester, String>("bluetoothId", String.class)
            .setProperty(new Property<Tester, String>() {
                @Override
                public String get(Tester instance) {
                    // Raw field read for the bluetooth id column.
                    return instance.bluetoothId;
                }

                @Override
                public void set(Tester instance, String value) {
                    // Writes the string as given; no formatting or trimming happens on the way in.
                    instance.bluetoothId = value;
                }
            })
            .setPropertyName("bluetoothId")
            .setPropertyState(new Property<Tester, PropertyState>() {
                @Override
                public PropertyState get(Tester instance) {
                    return instance.$bluetoothId_state;
                }

                @Override
                public void set(Tester instance, PropertyState value) {
                    instance.$bluetoothId_state = value;
                }
            })
            .setGenerated(false)
            .setLazy(false)
            .setNullable(true)
            .setUnique(false)
            .build();

    /**
     * The RegisteredDate attribute property.
     */
    public static final QueryAttribute<Tester, Date> REGISTERED_DATE = new AttributeBuilder<Tester, Date>("registeredDate", Date.class)
            .setProperty(new Property<Tester, Date>() {
                @Override
                public Date get(Tester instance) {
                    // Field read of the registration date; the proxy handles the conversion to and
                    // from the stored column.
                    return instance.registeredDate;
                }

                @Override
                public void set(Tester instance, Date value) {
                    instance.registeredDate = value;
                }
            })
            .setPropertyName("registeredDate")
            .setPropertyState(new Property<Tester, PropertyState>() {
                @Override
                public PropertyState get(Tester instance) {
                    return instance.$registeredDate_state;
                }

                @Override
                public void set(Tester instance, PropertyState value) {
                    instance.$registeredDate_state = value;
                }
            })
            .setGenerated(false)
            .setLazy(false)
            .setNullable(true)
            .setUnique(false)
            .build();

    /**
     * The LastCalibrationDate attribute property.
     */
    public static final QueryAttribute<Tester, Date> LAST_CALIBRATION_DATE = new AttributeBuilder<Tester, Date>("lastCalibrationDate", Date.class)
            .setProperty(new Property<Tester, Date>() {
                @Override
                public Date get(Tester instance) {
                    // Field read of the last calibration date, with the same conversion as the
                    // registration date.
                    return instance.lastCalibrationDate;
                }

                @Override
                public void set(Tester instance, Date value) {
                    instance.lastCalibrationDate = value;
                }
            })
            .setPropertyName("lastCalibrationDate")
            .setPropertyState(new Property<Tester, PropertyState>() {
                @Override
                public PropertyState get(Tester instance) {
                    // Null until the proxy records a state, since the field has no initializer.
                    return instance.$lastCalibrationDate_state;
                }

                @Override
                public void set(Tester instance, PropertyState value) {
                    instance.$lastCalibrationDate_state = value;
                }
            })
            .setGenerated(false)
            .setLazy(false)
            .setNullable(true)
            .setUnique(false)
            .build();

    /** The attribute for the 'CalibrationsList' property state. */
    private PropertyState $calibrationsList_state;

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

    /** The attribute for the 'BluetoothId' property state. */
    private PropertyState $bluetoothId_state;

    /** The attribute for the 'RegisteredDate' property state. */
    private PropertyState $registeredDate_state;

    /** The attribute for the 'LastCalibrationDate' property state. */
    private PropertyState $lastCalibrationDate_state;

    /**
     * Static fields initialize in textual order, so $TYPE stays below every attribute it adds.
     */
    public static final Type<Tester> $TYPE = new TypeBuilder<>(Tester.class, "Tester")
            .setBaseType(AbstractTester.class)
            .setCacheable(true)
            .setImmutable(false)
            .setReadOnly(false)
            .setStateless(false)
            .setFactory(new Supplier<Tester>() {
                @Override
                public Tester get() {
                    // requery builds instances through here when turning rows into entities;
                    // $proxy is assigned during this construction.
                    return new Tester();
                }
            })
            .setProxyProvider(new Function<Tester, EntityProxy<Tester>>() {
                @Override
                public EntityProxy<Tester> apply(Tester entity) {
                    // Hands requery the instance's own proxy, the one the accessors use, so state
                    // written by either side is shared.
                    return entity.$proxy;
                }
            })
            .addAttribute(LAST_CALIBRATION_DATE)
            .addAttribute(STATUS)
            .addAttribute(BLUETOOTH_ID)
            .addAttribute(REGISTERED_DATE)
            .addAttribute(ID)
            .addAttribute(CALIBRATIONS_LIST)
            .addAttribute(TYPE)
            .addAttribute(ORGANIZATION_ID)
            .addAttribute(NAME)
            .addAttribute(IMAGE_URL)
            .build();

    /**
     * The factory in $TYPE calls this constructor, so it must stay public and take no arguments.
     */
    public Tester() {
        // Runs AbstractTester's no-argument constructor; $proxy is assigned right after it
        // returns.
        super();
    }

    /**
     * AbstractTester(Parcel) runs before $proxy is assigned, so no proxied accessor may be reached
     * from it.
     */
    protected Tester(Parcel in) {
        // Restores the fields from a Parcel through the superclass; the private state fields stay
        // null, as only the state properties in this class write them.
        super(in);
    }
}
