/*
 * Maps a project record onto a requery entity so it can be stored, loaded and queried. Each public
 * getter and setter goes through one EntityProxy per instance. The proxy in turn uses the static
 * attribute descriptors, which read and write the inherited fields directly and keep a
 * PropertyState per property. Two many-to-one links point to Contact and Customer, and
 * ProjectImage rows hang off a project as a one-to-many list. The static $TYPE gathers every
 * descriptor and tells the store how to build a Project and reach its proxy.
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
import io.requery.proxy.Property;
import io.requery.proxy.PropertyState;
import io.requery.util.function.Function;
import io.requery.util.function.Supplier;

import java.util.Date;
import java.util.List;

public class Project extends AbstractProject implements Persistable {

    /**
     * Single gateway for all persistent state of this instance. Every accessor, equals, hashCode
     * and $TYPE's proxy provider use this one object, so the store and the caller see the same
     * values and change tracking. It is transient so Java serialization skips it. Referencing the
     * static $TYPE here is fine because class initialization finishes before any instance field
     * initializer runs.
     */
    private final transient EntityProxy<Project> $proxy = new EntityProxy<Project>(this, $TYPE);

    /**
     * Reads through the proxy with the CONTACT descriptor rather than the raw field. This lets the
     * proxy resolve the value according to its recorded state. The result may be null, since the
     * attribute is nullable.
     */
    public Contact getContact() {
        return $proxy.get(Project.CONTACT);
    }

    /**
     * Writing through the proxy, not the field, lets it record that this property changed. A
     * direct field write would leave the proxy unaware of the new value.
     */
    public void setContact(Contact value) {
        $proxy.set(Project.CONTACT, value);
    }

    public Customer getCustomer() {
        return $proxy.get(Project.CUSTOMER);
    }

    public void setCustomer(Customer value) {
        $proxy.set(Project.CUSTOMER, value);
    }

    /**
     * There is no setter. The list is filled from ProjectImage rows whose PROJECT link points back
     * at this project, so images are added from the ProjectImage side.
     */
    public List<ProjectImage> getProjectImageList() {
        return $proxy.get(PROJECT_IMAGE_LIST);
    }

    /**
     * ID is the key column and is not generated. The caller must assign a String id before the
     * entity is inserted.
     */
    public String getId() {
        return $proxy.get(ID);
    }

    public void setId(String value) {
        $proxy.set(ID, value);
    }

    public String getType() {
        return $proxy.get(TYPE);
    }

    public void setType(String value) {
        $proxy.set(TYPE, value);
    }

    /**
     * A plain nullable Long column, not a foreign key. No link to another entity is declared for
     * it here.
     */
    public Long getOrganizationId() {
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

    public String getDescription() {
        return $proxy.get(DESCRIPTION);
    }

    public void setDescription(String value) {
        $proxy.set(DESCRIPTION, value);
    }

    /**
     * Start date stored as a java.util.Date column. It may be null, like every other column here.
     */
    public Date getStartDate() {
        return $proxy.get(START_DATE);
    }

    public void setStartDate(Date value) {
        $proxy.set(START_DATE, value);
    }

    public String getSteelGrade() {
        return $proxy.get(STEEL_GRADE);
    }

    public void setSteelGrade(String value) {
        $proxy.set(STEEL_GRADE, value);
    }

    @Override
    public boolean equals(Object obj) {
        // Equality is delegated to the proxies, so two Projects compare as their proxies do. The
        // instanceof check makes null or any non-Project argument return false without a cast
        // error.
        return obj instanceof Project && ((Project)obj).$proxy.equals(this.$proxy);
    }

    @Override
    public int hashCode() {
        // Uses the same proxy that equals compares, so equal Projects always produce equal hash
        // codes.
        return $proxy.hashCode();
    }

    /**
     * The Contact attribute property.
     */
    public static final QueryAttribute<Project, Contact> CONTACT = new AttributeBuilder<Project, Contact>("contact", Contact.class)
            .setProperty(new Property<Project, Contact>() {
                // The descriptor's getter and setter touch the inherited field directly. The proxy
                // calls them itself, so routing them through getContact or setContact would
                // recurse back into the proxy without end.
                @Override
                public Contact get(Project instance) {
                    return instance.contact;
                }

                @Override
                public void set(Project instance, Contact value) {
                    instance.contact = value;
                }
            })
            .setPropertyName("contact")
            .setPropertyState(new Property<Project, PropertyState>() {
                @Override
                public PropertyState get(Project instance) {
                    // Holds the proxy's bookkeeping for the contact property in its own
                    // per-instance field, separate from the value.
                    return instance.$contact_state;
                }

                @Override
                public void set(Project instance, PropertyState value) {
                    instance.$contact_state = value;
                }
            })
            .setGenerated(false)
            .setLazy(false)
            .setNullable(true)
            .setUnique(false)
            .setForeignKey(true)
            .setReferencedClass(Contact.class)
            .setReferencedAttribute(new Supplier<Attribute>() {
                @Override
                public Attribute get() {
                    // The target key is wrapped in a Supplier, so Contact's static fields are read
                    // only when the mapping is resolved. Contact in turn names Project through
                    // PROJECT_LIST, and the deferral keeps the two classes' static initializers
                    // from depending on each other's order.
                    return Contact.ID;
                }
            })
            .setDeleteAction(ReferentialAction.CASCADE)
            .setUpdateAction(ReferentialAction.CASCADE)
            .setCascadeAction(CascadeAction.NONE)
            .setCardinality(Cardinality.MANY_TO_ONE)
            .setMappedAttribute(new Supplier<Attribute>() {
                @Override
                public Attribute get() {
                    // Contact.PROJECT_LIST is the inverse side of this many-to-one link. Delete
                    // and update are declared as CASCADE on the foreign key itself.
                    // CascadeAction.NONE means saving or deleting a Project through the store does
                    // not also save or delete its Contact.
                    return Contact.PROJECT_LIST;
                }
            })
            .build();

    /**
     * The Customer attribute property.
     */
    public static final QueryAttribute<Project, Customer> CUSTOMER = new AttributeBuilder<Project, Customer>("customer", Customer.class)
            .setProperty(new Property<Project, Customer>() {
                @Override
                public Customer get(Project instance) {
                    // Same direct field access as CONTACT, for the same reason: the proxy is the
                    // caller here.
                    return instance.customer;
                }

                @Override
                public void set(Project instance, Customer value) {
                    instance.customer = value;
                }
            })
            .setPropertyName("customer")
            .setPropertyState(new Property<Project, PropertyState>() {
                @Override
                public PropertyState get(Project instance) {
                    return instance.$customer_state;
                }

                @Override
                public void set(Project instance, PropertyState value) {
                    instance.$customer_state = value;
                }
            })
            .setGenerated(false)
            .setLazy(false)
            .setNullable(true)
            .setUnique(false)
            .setForeignKey(true)
            .setReferencedClass(Customer.class)
            .setReferencedAttribute(new Supplier<Attribute>() {
                @Override
                public Attribute get() {
                    // Customer.ID is supplied lazily for the same static-initialization reason as
                    // the contact link.
                    return Customer.ID;
                }
            })
            .setDeleteAction(ReferentialAction.CASCADE)
            .setUpdateAction(ReferentialAction.CASCADE)
            .setCascadeAction(CascadeAction.NONE)
            .setCardinality(Cardinality.MANY_TO_ONE)
            .setMappedAttribute(new Supplier<Attribute>() {
                @Override
                public Attribute get() {
                    // Customer.PROJECT_LIST is the inverse side of this link. The same CASCADE
                    // foreign-key actions and the same lack of entity-level cascading apply here
                    // as for the contact.
                    return Customer.PROJECT_LIST;
                }
            })
            .build();

    /**
     * The ProjectImageList attribute property.
     */
    public static final Attribute<Project, List<ProjectImage>> PROJECT_IMAGE_LIST = new ListAttributeBuilder<Project, List<ProjectImage>, ProjectImage>("projectImageList", List.class, ProjectImage.class)
            .setProperty(new Property<Project, List<ProjectImage>>() {
                // One-to-many with no column on Project: the rows are found through
                // ProjectImage.PROJECT.
                @Override
                public List<ProjectImage> get(Project instance) {
                    return instance.projectImageList;
                }

                @Override
                public void set(Project instance, List<ProjectImage> value) {
                    // Called by the proxy when it assigns the loaded list. Caller code has no
                    // public setter for it.
                    instance.projectImageList = value;
                }
            })
            .setPropertyName("projectImageList")
            .setPropertyState(new Property<Project, PropertyState>() {
                @Override
                public PropertyState get(Project instance) {
                    // State for the image list is kept apart from the list itself, so the list's
                    // content and whether it has been loaded are tracked independently.
                    return instance.$projectImageList_state;
                }

                @Override
                public void set(Project instance, PropertyState value) {
                    instance.$projectImageList_state = value;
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
                    // The owning side is ProjectImage.PROJECT. Project declares no referenced
                    // attribute or foreign-key column for this list.
                    return ProjectImage.PROJECT;
                }
            })
            .build();

    /**
     * The Id attribute property.
     */
    public static final QueryAttribute<Project, String> ID = new AttributeBuilder<Project, String>("id", String.class)
            .setProperty(new Property<Project, String>() {
                @Override
                public String get(Project instance) {
                    // The key value read by the proxy. Proxy equality and the Customer and Contact
                    // links all rely on this being set.
                    return instance.id;
                }

                @Override
                public void set(Project instance, String value) {
                    instance.id = value;
                }
            })
            .setPropertyName("id")
            .setPropertyState(new Property<Project, PropertyState>() {
                @Override
                public PropertyState get(Project instance) {
                    return instance.$id_state;
                }

                @Override
                public void set(Project instance, PropertyState value) {
                    // ID is flagged as the key but also declared nullable. Any id rule beyond
                    // non-generation must come from the caller.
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
    public static final QueryAttribute<Project, String> TYPE = new AttributeBuilder<Project, String>("type", String.class)
            .setProperty(new Property<Project, String>() {
                @Override
                public String get(Project instance) {
                    // This TYPE descriptor is the string column named "type". It is unrelated to
                    // $TYPE, which describes the whole entity.
                    return instance.type;
                }

                @Override
                public void set(Project instance, String value) {
                    instance.type = value;
                }
            })
            .setPropertyName("type")
            .setPropertyState(new Property<Project, PropertyState>() {
                @Override
                public PropertyState get(Project instance) {
                    return instance.$type_state;
                }

                @Override
                public void set(Project instance, PropertyState value) {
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
    public static final QueryAttribute<Project, Long> ORGANIZATION_ID = new AttributeBuilder<Project, Long>("organizationId", Long.class)
            .setProperty(new Property<Project, Long>() {
                @Override
                public Long get(Project instance) {
                    // Stored as a boxed Long, so an unset organization reads as null rather than
                    // zero.
                    return instance.organizationId;
                }

                @Override
                public void set(Project instance, Long value) {
                    instance.organizationId = value;
                }
            })
            .setPropertyName("organizationId")
            .setPropertyState(new Property<Project, PropertyState>() {
                @Override
                public PropertyState get(Project instance) {
                    return instance.$organizationId_state;
                }

                @Override
                public void set(Project instance, PropertyState value) {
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
    public static final QueryAttribute<Project, String> STATUS = new AttributeBuilder<Project, String>("status", String.class)
            .setProperty(new Property<Project, String>() {
                @Override
                public String get(Project instance) {
                    // Status is a free String column. No set of allowed values is enforced here.
                    return instance.status;
                }

                @Override
                public void set(Project instance, String value) {
                    instance.status = value;
                }
            })
            .setPropertyName("status")
            .setPropertyState(new Property<Project, PropertyState>() {
                @Override
                public PropertyState get(Project instance) {
                    return instance.$status_state;
                }

                @Override
                public void set(Project instance, PropertyState value) {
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
    public static final QueryAttribute<Project, String> NAME = new AttributeBuilder<Project, String>("name", String.class)
            .setProperty(new Property<Project, String>() {
                @Override
                public String get(Project instance) {
                    // Name column, read directly from the inherited field.
                    return instance.name;
                }

                @Override
                public void set(Project instance, String value) {
                    instance.name = value;
                }
            })
            .setPropertyName("name")
            .setPropertyState(new Property<Project, PropertyState>() {
                @Override
                public PropertyState get(Project instance) {
                    return instance.$name_state;
                }

                @Override
                public void set(Project instance, PropertyState value) {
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
    public static final QueryAttribute<Project, String> IMAGE_URL = new AttributeBuilder<Project, String>("imageURL", String.class)
            .setProperty(new Property<Project, String>() {
                @Override
                public String get(Project instance) {
                    // The property name keeps the capitalised "URL", so queries and the store use
                    // "imageURL" as given here.
                    return instance.imageURL;
                }

                @Override
                public void set(Project instance, String value) {
                    instance.imageURL = value;
                }
            })
            .setPropertyName("imageURL")
            .setPropertyState(new Property<Project, PropertyState>() {
                @Override
                public PropertyState get(Project instance) {
                    return instance.$imageURL_state;
                }

                @Override
                public void set(Project instance, PropertyState value) {
                    instance.$imageURL_state = value;
                }
            })
            .setGenerated(false)
            .setLazy(false)
            .setNullable(true)
            .setUnique(false)
            .build();

    /**
     * The Description attribute property.
     */
    public static final QueryAttribute<Project, String> DESCRIPTION = new AttributeBuilder<Project, String>("description", String.class)
            .setProperty(new Property<Project, String>() {
                @Override
                public String get(Project instance) {
                    // Description column, nullable and not unique, handled like the other plain
                    // String columns.
                    return instance.description;
                }

                @Override
                public void set(Project instance, String value) {
                    instance.description = value;
                }
            })
            .setPropertyName("description")
            .setPropertyState(new Property<Project, PropertyState>() {
                @Override
                public PropertyState get(Project instance) {
                    return instance.$description_state;
                }

                @Override
                public void set(Project instance, PropertyState value) {
                    instance.$description_state = value;
                }
            })
            .setGenerated(false)
            .setLazy(false)
            .setNullable(true)
            .setUnique(false)
            .build();

    /**
     * The StartDate attribute property.
     */
    public static final QueryAttribute<Project, Date> START_DATE = new AttributeBuilder<Project, Date>("startDate", Date.class)
            .setProperty(new Property<Project, Date>() {
                @Override
                public Date get(Project instance) {
                    // The Date object is returned as held in the field. Whether it is copied is
                    // decided by the store and the proxy, not here.
                    return instance.startDate;
                }

                @Override
                public void set(Project instance, Date value) {
                    instance.startDate = value;
                }
            })
            .setPropertyName("startDate")
            .setPropertyState(new Property<Project, PropertyState>() {
                @Override
                public PropertyState get(Project instance) {
                    return instance.$startDate_state;
                }

                @Override
                public void set(Project instance, PropertyState value) {
                    instance.$startDate_state = value;
                }
            })
            .setGenerated(false)
            .setLazy(false)
            .setNullable(true)
            .setUnique(false)
            .build();

    /**
     * The SteelGrade attribute property.
     */
    public static final QueryAttribute<Project, String> STEEL_GRADE = new AttributeBuilder<Project, String>("steelGrade", String.class)
            .setProperty(new Property<Project, String>() {
                @Override
                public String get(Project instance) {
                    // Steel grade column, handled like the other plain String columns.
                    return instance.steelGrade;
                }

                @Override
                public void set(Project instance, String value) {
                    instance.steelGrade = value;
                }
            })
            .setPropertyName("steelGrade")
            .setPropertyState(new Property<Project, PropertyState>() {
                @Override
                public PropertyState get(Project instance) {
                    return instance.$steelGrade_state;
                }

                @Override
                public void set(Project instance, PropertyState value) {
                    instance.$steelGrade_state = value;
                }
            })
            .setGenerated(false)
            .setLazy(false)
            .setNullable(true)
            .setUnique(false)
            .build();

    /**
     * The CustomerId attribute property.
     */
    public static final QueryExpression<String> CUSTOMER_ID = new AttributeBuilder<>("customer", String.class)
            .setGenerated(false)
            .setLazy(false)
            .setNullable(true)
            .setUnique(false)
            .setForeignKey(true)
            .setReferencedClass(Customer.class)
            .setReferencedAttribute(new Supplier<Attribute>() {
                // CUSTOMER_ID describes the same "customer" column as CUSTOMER, but as a bare
                // String with no property accessors. It is registered with addExpression, so
                // queries can compare the raw foreign key without loading a Customer.
                @Override
                public Attribute get() {
                    return Customer.ID;
                }
            })
            .setDeleteAction(ReferentialAction.CASCADE)
            .setUpdateAction(ReferentialAction.CASCADE)
            .setCascadeAction(CascadeAction.NONE)
            .setMappedAttribute(new Supplier<Attribute>() {
                @Override
                public Attribute get() {
                    // Mirrors CUSTOMER's mapping, so both descriptors of the one column agree on
                    // target, inverse side and referential actions.
                    return Customer.PROJECT_LIST;
                }
            })
            .build();

    /**
     * The ContactId attribute property.
     */
    public static final QueryExpression<String> CONTACT_ID = new AttributeBuilder<>("contact", String.class)
            .setGenerated(false)
            .setLazy(false)
            .setNullable(true)
            .setUnique(false)
            .setForeignKey(true)
            .setReferencedClass(Contact.class)
            .setReferencedAttribute(new Supplier<Attribute>() {
                // CONTACT_ID does for the "contact" column what CUSTOMER_ID does for the customer
                // column. It gives a String-typed foreign-key expression that needs no Contact
                // instance.
                @Override
                public Attribute get() {
                    return Contact.ID;
                }
            })
            .setDeleteAction(ReferentialAction.CASCADE)
            .setUpdateAction(ReferentialAction.CASCADE)
            .setCascadeAction(CascadeAction.NONE)
            .setMappedAttribute(new Supplier<Attribute>() {
                @Override
                public Attribute get() {
                    // Keeps the same inverse side, Contact.PROJECT_LIST, as the CONTACT attribute,
                    // so the two descriptions of the column stay consistent.
                    return Contact.PROJECT_LIST;
                }
            })
            .build();

    /** The attribute for the 'Contact' property state. */
    private PropertyState $contact_state;

    /** The attribute for the 'Customer' property state. */
    private PropertyState $customer_state;

    /** The attribute for the 'ProjectImageList' property state. */
    private PropertyState $projectImageList_state;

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

    /** The attribute for the 'Description' property state. */
    private PropertyState $description_state;

    /** The attribute for the 'StartDate' property state. */
    private PropertyState $startDate_state;

    /** The attribute for the 'SteelGrade' property state. */
    private PropertyState $steelGrade_state;

    /**
     * Static fields initialize in textual order, and every descriptor passed to addAttribute and
     * addExpression is declared above this line. Moving $TYPE higher would register null
     * descriptors. It is marked cacheable and mutable, and AbstractProject is recorded as the base
     * type.
     */
    public static final Type<Project> $TYPE = new TypeBuilder<>(Project.class, "Project")
            .setBaseType(AbstractProject.class)
            .setCacheable(true)
            .setImmutable(false)
            .setReadOnly(false)
            .setStateless(false)
            .setFactory(new Supplier<Project>() {
                @Override
                public Project get() {
                    // The store creates empty instances through the public no-arg constructor and
                    // then fills them through the descriptors' setters.
                    return new Project();
                }
            })
            .setProxyProvider(new Function<Project, EntityProxy<Project>>() {
                @Override
                public EntityProxy<Project> apply(Project entity) {
                    // Hands the store the entity's own proxy instead of a new one. Store
                    // operations and the getters and setters therefore share one set of values and
                    // states.
                    return entity.$proxy;
                }
            })
            .addAttribute(CONTACT)
            .addAttribute(STATUS)
            .addAttribute(DESCRIPTION)
            .addAttribute(STEEL_GRADE)
            .addAttribute(CUSTOMER)
            .addAttribute(START_DATE)
            .addAttribute(ID)
            .addAttribute(PROJECT_IMAGE_LIST)
            .addAttribute(TYPE)
            .addAttribute(ORGANIZATION_ID)
            .addAttribute(NAME)
            .addAttribute(IMAGE_URL)
            .addExpression(CUSTOMER_ID)
            .addExpression(CONTACT_ID)
            .build();

    /**
     * Required by the factory in $TYPE, which builds blank entities before populating them.
     */
    public Project() {
        super();
    }

    /**
     * Java runs this class's field initializers, including $proxy, only after super(in) returns.
     * The proxy therefore does not exist yet while the base constructor runs.
     */
    protected Project(Parcel in) {
        super(in);
    }
}
