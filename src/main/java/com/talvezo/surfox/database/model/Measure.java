/*
 * Maps one stored measure record onto requery. Each public getter and setter passes its value
 * through an EntityProxy. The proxy reads or writes the matching field inherited from
 * AbstractMeasure using the static attribute's Property object, and records that field's load and
 * change state in one of the private $..._state fields. The static attributes describe every
 * column, including many-to-one links to Test and Tester, and all are gathered into $TYPE, which
 * Models registers. Static fields initialize in textual order, so the attributes must precede
 * $TYPE, and $TYPE must exist before any instance builds its proxy.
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
import io.requery.proxy.Property;
import io.requery.proxy.PropertyState;
import io.requery.util.function.Function;
import io.requery.util.function.Supplier;

import java.util.Date;

/**
 * Persistable marks this as a requery entity. The data fields used below (test, id, name and so
 * on) are not declared here, so they come from AbstractMeasure; this class adds only the
 * proxy-backed accessors and the column metadata.
 */
public class Measure extends AbstractMeasure implements Persistable {

    /**
     * $TYPE's factory calls this constructor to get an empty instance. The $proxy field is still
     * created here, because it is an instance field initializer that runs for every constructor.
     */
    public Measure(){

    }

    /**
     * AbstractMeasure restores the inherited fields from the Parcel. The $..._state fields are
     * private to this class, so super(in) cannot restore them and they start unset, along with a
     * freshly built proxy.
     */
    protected Measure(Parcel in) {
        super(in);
    }

    /**
     * Goes through the proxy rather than the field, so requery's state tracking for the relation
     * applies. It can be null, since TEST is declared nullable.
     */
    public Test getTest() {
        return $proxy.get(TEST);
    }

    /**
     * Through the proxy this updates the inherited test field and the attribute's state. The
     * column value written for it is the referenced Test's ID.
     */
    public void setTest(Test test) {
        $proxy.set(TEST, test);
    }

    /**
     * Same proxy path as getTest, for the nullable many-to-one link to Tester.
     */
    public Tester getTester() {
        return $proxy.get(TESTER);
    }

    public void setTester(Tester tester) {
        $proxy.set(TESTER, tester);
    }

    /**
     * This is the entity key. ID is declared not generated, so it holds whatever setId last stored
     * and is null before that.
     */
    public String getId() {
        return $proxy.get(ID);
    }

    /**
     * No shown code generates the key, so this setter is how a Measure gets its identifier.
     */
    public void setId(String id) {
        $proxy.set(ID, id);
    }

    public String getType() {
        return $proxy.get(TYPE);
    }

    public void setType(String type) {
        $proxy.set(TYPE, type);
    }

    /**
     * A boxed Long, so a missing organization reads as null rather than 0.
     */
    public Long getOrganizationId() {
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

    public String getBluetoothId() {
        return $proxy.get(BLUETOOTH_ID);
    }

    public void setBluetoothId(String bluetoothId) {
        $proxy.set(BLUETOOTH_ID, bluetoothId);
    }

    /**
     * A java.util.Date value read through the proxy; it is null until it is set or loaded.
     */
    public Date getRegisteredDate() {
        return $proxy.get(REGISTERED_DATE);
    }

    public void setRegisteredDate(Date registeredDate) {
        $proxy.set(REGISTERED_DATE, registeredDate);
    }

    /**
     * Same nullable Date handling as getRegisteredDate.
     */
    public Date getLastCalibrationDate() {
        return $proxy.get(LAST_CALIBRATION_DATE);
    }

    public void setLastCalibrationDate(Date lastCalibrationDate) {
        $proxy.set(LAST_CALIBRATION_DATE, lastCalibrationDate);
    }

    /**
     * A boxed Double, so a measure that has no value yet reads as null rather than 0.0.
     */
    public Double getMeasureValue() {
        return $proxy.get(MEASURE_VALUE);
    }

    public void setMeasureValue(Double measureValue) {
        $proxy.set(MEASURE_VALUE, measureValue);
    }

    public String getPassivationResult() {
        return $proxy.get(PASSIVATION_RESULT);
    }

    public void setPassivationResult(String passivationResult) {
        $proxy.set(PASSIVATION_RESULT, passivationResult);
    }

    /**
     * Equality is decided by the two proxies, not by object identity or direct field reads.
     * Because instanceof is false for null, a null argument or a non-Measure always gives false.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof Measure && ((Measure)obj).$proxy.equals($proxy);
    }

    /**
     * Uses the same proxy as equals, so that any two entities equals accepts also share a hash
     * code.
     */
    @Override
    public int hashCode() {
        return $proxy.hashCode();
    }

    /**
     * Built once per instance from $TYPE, which must already be initialized. The $TYPE proxy
     * provider hands this same object back to requery. Being transient keeps it out of Java
     * serialization.
     */
    private transient final EntityProxy<Measure> $proxy = new EntityProxy<>(this, $TYPE);
    /**
     * The raw foreign-key column named test, holding the referenced Test's String id. It has no
     * Property, so it serves only in query expressions, such as filtering measures by a test id
     * without loading the Test. $TYPE adds it with addExpression rather than addAttribute.
     */
    public static final QueryExpression<String> TEST_ID = new AttributeBuilder<>("test", String.class)
            .setGenerated(false)
            .setLazy(false)
            .setNullable(true)
            .setUnique(false)
            .setForeignKey(true)
            .setReferencedClass(Test.class)
            .setReferencedAttribute(new Supplier<Attribute>() {
                // The Supplier delays reading Test.ID until requery asks for it, so Measure's
                // static initialization does not depend on Test's having finished first.
                @Override
                public Attribute get() {
                    return Test.ID;
                }
            })
            .setDeleteAction(ReferentialAction.CASCADE)
            .setUpdateAction(ReferentialAction.CASCADE)
            .setCascadeAction(CascadeAction.NONE)
            .setMappedAttribute(new Supplier<Attribute>() {
                // Test.MEASURES is the other side of this link: the collection on Test that pairs
                // with this many-to-one column.
                @Override
                public Attribute get() {
                    return Test.MEASURES;
                }
            }).build();
    /**
     * The object view of the same test column; loading a Measure gives a Test reference here. The
     * delete and update CASCADE settings are database referential actions, so deleting or
     * re-keying a Test row removes or updates its measures. CascadeAction.NONE means saving or
     * deleting a Measure through requery does not save or delete its Test.
     */
    public static final QueryAttribute<Measure, Test> TEST = new AttributeBuilder<Measure, Test>("test", Test.class)
            .setProperty(new Property<Measure, Test>() {
                // Property accessors touch the inherited field directly. The public getTest and
                // setTest go through the proxy, which calls these and keeps the state in step.
                @Override
                public Test get(Measure instance) {
                    return instance.test;
                }

                @Override
                public void set(Measure instance, Test value) {
                    instance.test = value;
                }
            })
            .setPropertyName("test")
            .setPropertyState(new Property<Measure, PropertyState>() {
                // The proxy reads and writes this per-attribute state to decide whether the test
                // value is loaded or has changed since the last sync.
                @Override
                public PropertyState get(Measure instance) {
                    return instance.$test_state;
                }

                @Override
                public void set(Measure instance, PropertyState value) {
                        instance.$test_state = value;
                    }
            })
            .setGenerated(false)
            .setLazy(false)
            .setNullable(true)
            .setUnique(false)
            .setForeignKey(true)
            .setReferencedClass(Test.class)
            .setReferencedAttribute(new Supplier<Attribute>() {
                @Override
                public Attribute get() {
                    return Test.ID;
                }
            })
            .setDeleteAction(ReferentialAction.CASCADE)
            .setUpdateAction(ReferentialAction.CASCADE)
            .setCascadeAction(CascadeAction.NONE)
            .setCardinality(Cardinality.MANY_TO_ONE)
            .setMappedAttribute(new Supplier<Attribute>() {
                // Same inverse mapping as on TEST_ID, so the expression and the attribute describe
                // one bidirectional relation.
                @Override
                public Attribute get() {
                    return Test.MEASURES;
                }
            }).build();
    /**
     * The foreign-key expression for the tester column, shaped like TEST_ID. Unlike TEST_ID it
     * sets no mapped attribute, so no inverse collection on Tester is named for it.
     */
    public static final QueryExpression<String> TESTER_ID = new AttributeBuilder<>("tester", String.class)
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
            .setCascadeAction(CascadeAction.NONE).build();
    /**
     * A many-to-one link to Tester with database-level cascade on delete and update, and no
     * requery save or delete cascade. With no mapped attribute, this relation is declared only
     * from the Measure side.
     */
    public static final QueryAttribute<Measure, Tester> TESTER = new AttributeBuilder<Measure, Tester>("tester", Tester.class)
            .setProperty(new Property<Measure, Tester>() {
                @Override
                public Tester get(Measure instance) {
                    return instance.tester;
                }

                @Override
                public void set(Measure instance, Tester value) {
                    instance.tester = value;
                }
            })
            .setPropertyName("tester")
            .setPropertyState(new Property<Measure, PropertyState>() {
                @Override
                public PropertyState get(Measure instance) {
                    return instance.$tester_state;
                }

                @Override
                public void set(Measure instance, PropertyState value) {
                    instance.$tester_state = value;
                }
            })
            .setGenerated(false)
            .setLazy(false)
            .setNullable(true)
            .setUnique(false)
            .setForeignKey(true)
            .setReferencedClass(Tester.class)
            .setReferencedAttribute(new Supplier<Attribute>() {
                // Deferred for the same static-initialization reason as the Test.ID supplier.
                @Override
                public Attribute get() {
                    return Tester.ID;
                }
            })
            .setDeleteAction(ReferentialAction.CASCADE)
            .setUpdateAction(ReferentialAction.CASCADE)
            .setCascadeAction(CascadeAction.NONE)
            .setCardinality(Cardinality.MANY_TO_ONE).build();
    /**
     * The only attribute with setKey(true), so requery uses it as the row key and for entity
     * identity. It is not generated, so the String value comes from setId or from a loaded row.
     */
    public static final QueryAttribute<Measure, String> ID = new AttributeBuilder<Measure, String>("id", String.class)
            .setProperty(new Property<Measure, String>() {
                @Override
                public String get(Measure instance) {
                    return instance.id;
                }

                @Override
                public void set(Measure instance, String value) {
                    instance.id = value;
                }
            })
            .setPropertyName("id")
            .setPropertyState(new Property<Measure, PropertyState>() {
                @Override
                public PropertyState get(Measure instance) {
                    return instance.$id_state;
                }

                @Override
                public void set(Measure instance, PropertyState value) {
                        instance.$id_state = value;
                    }
            })
            .setKey(true)
            .setGenerated(false)
            .setLazy(false)
            .setNullable(true)
            .setUnique(false).build();
    /**
     * A free-form String column named type; nothing here limits the values it may hold.
     */
    public static final QueryAttribute<Measure, String> TYPE = new AttributeBuilder<Measure, String>("type", String.class)
            .setProperty(new Property<Measure, String>() {
                @Override
                public String get(Measure instance) {
                    return instance.type;
                }

                @Override
                public void set(Measure instance, String value) {
                    instance.type = value;
                }
            })
            .setPropertyName("type")
            .setPropertyState(new Property<Measure, PropertyState>() {
                @Override
                public PropertyState get(Measure instance) {
                    return instance.$type_state;
                }

                @Override
                public void set(Measure instance, PropertyState value) {
                        instance.$type_state = value;
                    }
            })
            .setGenerated(false)
            .setLazy(false)
            .setNullable(true)
            .setUnique(false).build();
    /**
     * A plain Long column, not a foreign key, so no referential action or relation applies to it.
     */
    public static final QueryAttribute<Measure, Long> ORGANIZATION_ID = new AttributeBuilder<Measure, Long>("organizationId", Long.class)
            .setProperty(new Property<Measure, Long>() {
                @Override
                public Long get(Measure instance) {
                    return instance.organizationId;
                }

                @Override
                public void set(Measure instance, Long value) {
                    instance.organizationId = value;
                }
            })
            .setPropertyName("organizationId")
            .setPropertyState(new Property<Measure, PropertyState>() {
                @Override
                public PropertyState get(Measure instance) {
                    return instance.$organizationId_state;
                }

                @Override
                public void set(Measure instance, PropertyState value) {
                        instance.$organizationId_state = value;
                    }
            })
            .setGenerated(false)
            .setLazy(false)
            .setNullable(true)
            .setUnique(false).build();
    /**
     * A String column; this class places no set of allowed status values on it.
     */
    public static final QueryAttribute<Measure, String> STATUS = new AttributeBuilder<Measure, String>("status", String.class)
            .setProperty(new Property<Measure, String>() {
                @Override
                public String get(Measure instance) {
                    return instance.status;
                }

                @Override
                public void set(Measure instance, String value) {
                    instance.status = value;
                }
            })
            .setPropertyName("status")
            .setPropertyState(new Property<Measure, PropertyState>() {
                @Override
                public PropertyState get(Measure instance) {
                    return instance.$status_state;
                }

                @Override
                public void set(Measure instance, PropertyState value) {
                    instance.$status_state = value;
                }
            })
            .setGenerated(false)
            .setLazy(false)
            .setNullable(true)
            .setUnique(false).build();
    /**
     * A nullable, non-unique String column, so two measures may share a name.
     */
    public static final QueryAttribute<Measure, String> NAME = new AttributeBuilder<Measure, String>("name", String.class)
            .setProperty(new Property<Measure, String>() {
        @Override
        public String get(Measure instance) {
                return instance.name;
                }

        @Override
        public void set(Measure instance, String value) {
                    instance.name = value;
                }
    })
    .setPropertyName("name")
    .setPropertyState(new Property<Measure, PropertyState>() {
        @Override
        public PropertyState get(Measure instance) {
                    return instance.$name_state;
                }

        @Override
        public void set(Measure instance, PropertyState value) {
                        instance.$name_state = value;
                    }
                })
                .setGenerated(false)
                .setLazy(false)
                .setNullable(true)
                .setUnique(false).build();
    /**
     * Stores the image location as an ordinary String; nothing here checks its format.
     */
    public static final QueryAttribute<Measure, String> IMAGE_URL = new AttributeBuilder<Measure, String>("imageURL", String.class)
            .setProperty(new Property<Measure, String>() {
                @Override
                public String get(Measure instance) {
                    return instance.imageURL;
                }

                @Override
                public void set(Measure instance, String value) {
                    instance.imageURL = value;
                }
            })
            .setPropertyName("imageURL")
            .setPropertyState(new Property<Measure, PropertyState>() {
                @Override
                public PropertyState get(Measure instance) {
                    return instance.$imageURL_state;
                }

                @Override
                public void set(Measure instance, PropertyState value) {
                        instance.$imageURL_state = value;
                    }
            })
            .setGenerated(false)
            .setLazy(false)
            .setNullable(true)
            .setUnique(false).build();
    /**
     * A nullable, non-unique String column, so several measures may carry the same bluetoothId.
     */
    public static final QueryAttribute<Measure, String> BLUETOOTH_ID = new AttributeBuilder<Measure, String>("bluetoothId", String.class)
            .setProperty(new Property<Measure, String>() {
                @Override
                public String get(Measure instance) {
                    return instance.bluetoothId;
                }

                @Override
                public void set(Measure instance, String value) {
                    instance.bluetoothId = value;
                }
            })
            .setPropertyName("bluetoothId")
            .setPropertyState(new Property<Measure, PropertyState>() {
                @Override
                public PropertyState get(Measure instance) {
                    return instance.$bluetoothId_state;
                }

                @Override
                public void set(Measure instance, PropertyState value) {
                        instance.$bluetoothId_state = value;
                    }
            })
                .setGenerated(false)
                .setLazy(false)
                .setNullable(true)
                .setUnique(false).build();
    /**
     * A Date column; its storage form is left to requery's default mapping for java.util.Date.
     */
    public static final QueryAttribute<Measure, Date> REGISTERED_DATE = new AttributeBuilder<Measure, Date>("registeredDate", Date.class)
            .setProperty(new Property<Measure, Date>() {
                @Override
                public Date get(Measure instance) {
                    return instance.registeredDate;
                }

                @Override
                public void set(Measure instance, Date value) {
                    instance.registeredDate = value;
                }
            })
            .setPropertyName("registeredDate")
            .setPropertyState(new Property<Measure, PropertyState>() {
                @Override
                public PropertyState get(Measure instance) {
                    return instance.$registeredDate_state;
                }

                @Override
                public void set(Measure instance, PropertyState value) {
                        instance.$registeredDate_state = value;
                    }
            })
            .setGenerated(false)
            .setLazy(false)
            .setNullable(true)
            .setUnique(false).build();
    /**
     * A second Date column, declared the same way as REGISTERED_DATE.
     */
    public static final QueryAttribute<Measure, Date> LAST_CALIBRATION_DATE = new AttributeBuilder<Measure, Date>("lastCalibrationDate", Date.class)
            .setProperty(new Property<Measure, Date>() {
        @Override
        public Date get(Measure instance) {
                return instance.lastCalibrationDate;
                }

        @Override
        public void set(Measure instance, Date value) {
                    instance.lastCalibrationDate = value;
                }
    })
    .setPropertyName("lastCalibrationDate")
    .setPropertyState(new Property<Measure, PropertyState>() {
        @Override
        public PropertyState get(Measure instance) {
            return instance.$lastCalibrationDate_state;
        }

        @Override
        public void set(Measure instance, PropertyState value) {
            instance.$lastCalibrationDate_state = value;
        }
    })
    .setGenerated(false)
    .setLazy(false)
    .setNullable(true)
    .setUnique(false).build();
    /**
     * A Double column; being boxed and nullable lets a missing reading be stored as null.
     */
    public static final QueryAttribute<Measure, Double> MEASURE_VALUE = new AttributeBuilder<Measure, Double>("measureValue", Double.class)
            .setProperty(new Property<Measure, Double>() {
                @Override
                public Double get(Measure instance) {
                    return instance.measureValue;
                }

                @Override
                public void set(Measure instance, Double value) {
                    instance.measureValue = value;
                }
            })
            .setPropertyName("measureValue")
            .setPropertyState(new Property<Measure, PropertyState>() {
                @Override
                public PropertyState get(Measure instance) {
                    return instance.$measureValue_state;
                }

                @Override
                public void set(Measure instance, PropertyState value) {
                        instance.$measureValue_state = value;
                    }
            })
                .setGenerated(false)
                .setLazy(false)
                .setNullable(true)
                .setUnique(false).build();
    /**
     * A nullable String column holding the passivation result as given; it is not checked here.
     */
    public static final QueryAttribute<Measure, String> PASSIVATION_RESULT = new AttributeBuilder<Measure, String>("passivationResult", String.class)
            .setProperty(new Property<Measure, String>() {
        @Override
        public String get(Measure instance) {
            return instance.passivationResult;
                }

        @Override
        public void set(Measure instance, String value) {
                    instance.passivationResult = value;
                }
    })
            .setPropertyName("passivationResult")
            .setPropertyState(new Property<Measure, PropertyState>() {
        @Override
        public PropertyState get(Measure instance) {
                    return instance.$passivationResult_state;
                }

        @Override
        public void set(Measure instance, PropertyState value) {
                        instance.$passivationResult_state = value;
                    }
                })
                .setGenerated(false)
                .setLazy(false)
                .setNullable(true)
                .setUnique(false).build();
    
    /**
     * Thirteen state slots, one per attribute passed to addAttribute. A new attribute needs its
     * own slot here plus a setPropertyState accessor pair that points at it.
     */
    private PropertyState $imageURL_state;
    private PropertyState $test_state;
    private PropertyState $bluetoothId_state;
    private PropertyState $passivationResult_state;
    private PropertyState $status_state;
    private PropertyState $lastCalibrationDate_state;
    private PropertyState $name_state;
    private PropertyState $organizationId_state;
    private PropertyState $tester_state;
    private PropertyState $registeredDate_state;
    private PropertyState $id_state;
    private PropertyState $type_state;
    private PropertyState $measureValue_state;

    /**
     * This must stay below every attribute: static fields initialize in textual order, so moving
     * it up would pass null to addAttribute. Cacheable lets requery keep loaded instances in its
     * entity cache. Stateless false means the proxies track per-attribute state. The two
     * expressions register the raw foreign-key columns next to the attributes.
     */
    public static final Type<Measure> $TYPE =
            new TypeBuilder<>(Measure.class, "Measure")
                    .setBaseType(AbstractMeasure.class)
                    .setCacheable(true)
                    .setImmutable(false)
                    .setReadOnly(false)
                    .setStateless(false)
                    .setFactory(new Supplier<Measure>() {
                        // Requery calls this to create an empty instance before filling it, which
                        // is why the public no-argument constructor exists.
                        @Override
                        public Measure get() {
                            return new Measure();
                        }
                    })
                    .setProxyProvider(new Function<Measure, EntityProxy<Measure>>() {
                        // Returns the instance's own proxy, so requery and the accessors share one
                        // state record per entity.
                        @Override
                        public EntityProxy<Measure> apply(Measure entity) {
                            return entity.$proxy;
                        }
                    })
            .addAttribute(BLUETOOTH_ID)
            .addAttribute(ORGANIZATION_ID)
            .addAttribute(NAME)
            .addAttribute(PASSIVATION_RESULT)
            .addAttribute(LAST_CALIBRATION_DATE)
            .addAttribute(STATUS)
            .addAttribute(TEST)
            .addAttribute(TESTER)
            .addAttribute(MEASURE_VALUE)
            .addAttribute(REGISTERED_DATE)
            .addAttribute(ID)
            .addAttribute(TYPE)
            .addAttribute(IMAGE_URL)
            .addExpression(TEST_ID)
            .addExpression(TESTER_ID)
            .build();

}
