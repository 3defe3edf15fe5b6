/*
 * Maps a customer record to a requery entity, with scalar columns, a key, and two one-to-many
 * lists of projects and contacts. Each column is described by a static attribute that pairs direct
 * field accessors with a per-field PropertyState accessor. Those attributes are gathered into the
 * $TYPE descriptor, which tells requery how to create a Customer and reach its proxy. Every
 * instance owns an EntityProxy bound to $TYPE, and all public getters, setters, equals and
 * hashCode go through that proxy rather than the fields. Static initialization must finish the
 * attributes before $TYPE, and $TYPE before any instance is created.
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

import java.util.List;

/**
 * Static fields initialize in textual order, so every attribute must stay above $TYPE; if one were
 * moved below it, addAttribute would receive null.
 */
public class Customer extends AbstractCustomer implements Persistable {

    /**
     * The $TYPE factory uses this constructor whenever requery needs a fresh instance, for example
     * to fill one from a query row.
     */
    public Customer() {
        super();
    }

    /**
     * Field initializers, $proxy among them, run only after super(in) returns, so the proxy does
     * not exist until this constructor's body is reached.
     */
    protected Customer(Parcel in) {
        super(in);
    }

    /**
     * Reads through the proxy so requery can apply its tracked state for the projectList field.
     * Because the attribute is nullable, callers should expect null as well as an empty list.
     */
    public List<Project> getProjectList(){
        return this.$proxy.get(PROJECT_LIST);
    }

    /**
     * Reads through the proxy in the same way as getProjectList. The attribute is nullable, so the
     * result can be null.
     */
    public List<Contact> getContactsList(){
        return this.$proxy.get(CONTACTS_LIST);
    }

    /**
     * Returns the key column. It is nullable and not generated, so the value is whatever was set
     * or loaded.
     */
    public String getId() {
        return $proxy.get(ID);
    }

    /**
     * Setting through the proxy lets requery record the change in $id_state. Assigning the
     * inherited field directly would bypass that tracking.
     */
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
     * Returns a boxed Long, so an unset organization comes back as null. Unboxing it into a long
     * would throw.
     */
    public Long getOrganizationId() {
        return $proxy.get(ORGANIZATION_ID);
    }

    /**
     * Like the other setters, this goes through the proxy so the change is recorded in
     * $organizationId_state.
     */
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

    public String getEmail() {
        return $proxy.get(EMAIL);
    }

    public void setEmail(String value) {
        $proxy.set(EMAIL, value);
    }

    /**
     * Two Customers are equal only when their proxies are equal. Any non-Customer, including null,
     * fails the instanceof check and gives false.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof Customer && ((Customer)obj).$proxy.equals(this.$proxy);
    }

    /**
     * Hashes the same proxy that equals compares, so equal customers always produce equal hash
     * codes.
     */
    @Override
    public int hashCode() {
        return $proxy.hashCode();
    }

    /* Referenced collections */
    public static final Attribute<Customer, List<Project>> PROJECT_LIST =
            new ListAttributeBuilder<Customer, List<Project>, Project>("projectList",List.class, Project.class)
                    .setProperty( new Property<Customer, List<Project>>() {
                        // These accessors read and write the inherited field directly, without
                        // going through the proxy. This is the path the proxy itself uses, so it
                        // never calls back into a getter.
                        @Override
                        public List<Project> get(Customer entity) {
                            return entity.projectList;
                        }

                        @Override
                        public void set(Customer entity, List<Project> value) {
                            entity.projectList = value;
                        }
                    }).setPropertyName("projectList")
                    .setPropertyState(new Property<Customer, PropertyState>() {
                        // Holds the load or modification state that requery keeps for projectList,
                        // in the matching $projectList_state field.
                        @Override
                        public PropertyState get(Customer entity) {
                            return entity.$projectList_state;
                        }

                        @Override
                        public void set(Customer entity, PropertyState value) {
                            entity.$projectList_state = value;
                        }
                    })
                    .setGenerated(false)
                    .setLazy(false)
                    .setNullable(true)
                    .setUnique(false)
                    .setCascadeAction(CascadeAction.NONE)
                    .setCardinality(Cardinality.ONE_TO_MANY)
                    .setMappedAttribute( new Supplier<Attribute>() {
                        // The supplier delays reading Project.CUSTOMER until requery asks for it.
                        // Customer's static setup therefore does not need Project's static setup
                        // to have finished first.
                        @Override
                        public Attribute get() {
                            // Project.CUSTOMER is the owning side of the relation: the foreign key
                            // lives on Project, and this list is its inverse. CascadeAction.NONE
                            // means saving or deleting a customer does not cascade to its
                            // projects.
                            return Project.CUSTOMER;
                        }
                    })
                    .build();

    /**
     * Set up the same way as PROJECT_LIST: eager, nullable, with no cascade. The list is the
     * inverse side of Contact.CUSTOMER.
     */
    public static final Attribute<Customer, List<Contact>> CONTACTS_LIST =
            new ListAttributeBuilder<Customer, List<Contact>, Contact>("contactsList", List.class, Contact.class)
                    .setProperty(new Property<Customer, List<Contact>>() {
                        @Override
                        public List<Contact> get(Customer entity) {
                            return entity.contactsList;
                        }

                        @Override
                        public void set(Customer entity, List<Contact> value) {
                            entity.contactsList = value;
                        }
                    }).setPropertyName("contactsList")
                    .setPropertyState(new Property<Customer, PropertyState>() {
                        @Override
                        public PropertyState get(Customer entity) {
                            return entity.$contactsList_state;
                        }

                        @Override
                        public void set(Customer entity, PropertyState value) {
                            entity.$contactsList_state = value;
                        }
                    })
                    .setGenerated(false)
                    .setLazy(false)
                    .setNullable(true)
                    .setUnique(false)
                    .setCascadeAction(CascadeAction.NONE)
                    .setCardinality(Cardinality.ONE_TO_MANY)
                    .setMappedAttribute( new Supplier<Attribute>() {
                        // Deferred for the same reason as the project mapping, so that Contact's
                        // static fields are read only when requery resolves the relation.
                        @Override
                        public Attribute get() {
                            return Contact.CUSTOMER;
                        }
                    })
                    .build();

    /**
     * setKey(true) makes this String the identity column. With setGenerated(false), requery does
     * not produce the value, so it must be set before a customer is inserted.
     */
    public static final QueryAttribute<Customer, String> ID =
            new AttributeBuilder<Customer, String>("id", String.class)
                    .setProperty(new Property<Customer, String>() {
                        // Direct field access for id. The proxy calls these accessors, so they
                        // must not call getId or setId.
                        @Override
                        public String get(Customer entity) {
                            return entity.id;
                        }

                        @Override
                        public void set(Customer entity, String value) {
                            entity.id = value;
                        }
                    })
                    .setPropertyName("id")
                    .setPropertyState(new Property<Customer, PropertyState>() {
                        // The state for the key column is kept separately in $id_state, alongside
                        // the other per-field states.
                        @Override
                        public PropertyState get(Customer entity) {
                            return entity.$id_state;
                        }

                        @Override
                        public void set(Customer entity, PropertyState value) {
                            entity.$id_state = value;
                        }
                    })
                    .setKey(true)
                    .setGenerated(false)
                    .setLazy(false)
                    .setNullable(true)
                    .setUnique(false)
                    .build();

    /**
     * A plain nullable, non-unique, eagerly loaded column. STATUS, NAME, IMAGE_URL and EMAIL below
     * follow the same pattern, differing only in name and backing field.
     */
    public static final QueryAttribute<Customer, String> TYPE =
            new AttributeBuilder<Customer, String>("type", String.class)
                    .setProperty(new Property<Customer, String>() {
                        @Override
                        public String get(Customer entity) {
                            return entity.type;
                        }

                        @Override
                        public void set(Customer entity, String value) {
                            entity.type = value;
                        }
                    })
                    .setPropertyName("type")
                    .setPropertyState(new Property<Customer, PropertyState>() {
                        @Override
                        public PropertyState get(Customer entity) {
                            return entity.$type_state;
                        }

                        @Override
                        public void set(Customer entity, PropertyState value) {
                            entity.$type_state = value;
                        }
                    })
                    .setGenerated(false)
                    .setLazy(false)
                    .setNullable(true)
                    .setUnique(false)
                    .build();

    /**
     * The column is typed Long.class to match the boxed field, which lets the value be stored as
     * null.
     */
    public static final QueryAttribute<Customer, Long> ORGANIZATION_ID =
            new AttributeBuilder<Customer, Long>("organizationId", Long.class)
                    .setProperty(new Property<Customer, Long>() {
                        @Override
                        public Long get(Customer entity) {
                            return entity.organizationId;
                        }

                        @Override
                        public void set(Customer entity, Long value) {
                            entity.organizationId = value;
                        }
                    })
                    .setPropertyName("organizationId")
                    .setPropertyState(new Property<Customer, PropertyState>() {
                        @Override
                        public PropertyState get(Customer entity) {
                            return entity.$organizationId_state;
                        }

                        @Override
                        public void set(Customer entity, PropertyState value) {
                            entity.$organizationId_state = value;
                        }
                    })
                    .setGenerated(false)
                    .setLazy(false)
                    .setNullable(true)
                    .setUnique(false)
                    .build();

    /**
     * Status is stored as a free-form String; nothing in this class restricts its values.
     */
    public static final QueryAttribute<Customer, String> STATUS =
            new AttributeBuilder<Customer, String>("status", String.class)
                    .setProperty(new Property<Customer, String>() {
                        @Override
                        public String get(Customer entity) {
                            return entity.status;
                        }

                        @Override
                        public void set(Customer entity, String value) {
                            entity.status = value;
                        }
                    })
                    .setPropertyName("status")
                    .setPropertyState(new Property<Customer, PropertyState>() {
                        @Override
                        public PropertyState get(Customer entity) {
                            return entity.$status_state;
                        }

                        @Override
                        public void set(Customer entity, PropertyState value) {
                            entity.$status_state = value;
                        }
                    })
                    .setGenerated(false)
                    .setLazy(false)
                    .setNullable(true)
                    .setUnique(false)
                    .build();

    public static final QueryAttribute<Customer, String> NAME =
            new AttributeBuilder<Customer, String>("name", String.class)
                    .setProperty(new Property<Customer, String>() {
                        @Override
                        public String get(Customer entity) {
                            return entity.name;
                        }

                        @Override
                        public void set(Customer entity, String value) {
                            entity.name = value;
                        }
                    })
                    .setPropertyName("name")
                    .setPropertyState(new Property<Customer, PropertyState>() {
                        @Override
                        public PropertyState get(Customer entity) {
                            return entity.$name_state;
                        }

                        @Override
                        public void set(Customer entity, PropertyState value) {
                            entity.$name_state = value;
                        }
                    })
                    .setGenerated(false)
                    .setLazy(false)
                    .setNullable(true)
                    .setUnique(false)
                    .build();

    /**
     * The attribute and property name are both "imageURL", matching the getter pair getImageURL
     * and setImageURL.
     */
    public static final QueryAttribute<Customer, String> IMAGE_URL =
            new AttributeBuilder<Customer, String>("imageURL", String.class)
                    .setProperty(new Property<Customer, String>() {
                        @Override
                        public String get(Customer entity) {
                            return entity.imageURL;
                        }

                        @Override
                        public void set(Customer entity, String value) {
                            entity.imageURL = value;
                        }
                    })
                    .setPropertyName("imageURL")
                    .setPropertyState(new Property<Customer, PropertyState>() {
                        @Override
                        public PropertyState get(Customer entity) {
                            return entity.$imageURL_state;
                        }

                        @Override
                        public void set(Customer entity, PropertyState value) {
                            entity.$imageURL_state = value;
                        }
                    })
                    .setGenerated(false)
                    .setLazy(false)
                    .setNullable(true)
                    .setUnique(false)
                    .build();

    /**
     * Email is stored as a plain String. With setUnique(false), two customers may share the same
     * address.
     */
    public static final QueryAttribute<Customer, String> EMAIL =
            new AttributeBuilder<Customer, String>("email", String.class)
                    .setProperty(new Property<Customer, String>() {
                        @Override
                        public String get(Customer entity) {
                            return entity.email;
                        }

                        @Override
                        public void set(Customer entity, String value) {
                            entity.email = value;
                        }
                    })
                    .setPropertyName("email")
                    .setPropertyState(new Property<Customer, PropertyState>() {
                        @Override
                        public PropertyState get(Customer entity) {
                            return entity.$email_state;
                        }

                        @Override
                        public void set(Customer entity, PropertyState value) {
                            entity.$email_state = value;
                        }
                    })
                    .setGenerated(false)
                    .setLazy(false)
                    .setNullable(true)
                    .setUnique(false)
                    .build();

    /**
     * Entity descriptor that requery uses to build, cache and inspect customers. The base type is
     * AbstractCustomer, and caching is on. addAttribute registers all nine attributes declared
     * above, in an order that differs from their declaration order.
     */
    public static final Type<Customer> $TYPE =
            new TypeBuilder<>(Customer.class, "Customer")
                    .setBaseType(AbstractCustomer.class)
                    .setCacheable(true)
                    .setImmutable(false)
                    .setReadOnly(false)
                    .setStateless(false)
                    .setFactory(new Supplier<Customer>() {
                        // Gives requery a no-argument way to create instances, which it needs when
                        // it materializes rows.
                        @Override
                        public Customer get() {
                            return new Customer();
                        }
                    })
                    .setProxyProvider(new Function<Customer, EntityProxy<Customer>>() {
                        // Lets requery reach an entity's private proxy from outside the class,
                        // since $proxy is not otherwise exposed.
                        @Override
                        public EntityProxy<Customer> apply(Customer entity) {
                            return entity.$proxy;
                        }
                    })
                    .addAttribute(STATUS)
                    .addAttribute(CONTACTS_LIST)
                    .addAttribute(PROJECT_LIST)
                    .addAttribute(ID)
                    .addAttribute(EMAIL)
                    .addAttribute(TYPE)
                    .addAttribute(ORGANIZATION_ID)
                    .addAttribute(NAME)
                    .addAttribute(IMAGE_URL)
                    .build();

    /**
     * The proxy is transient, so it is left out of Java serialization. It is created per instance
     * from $TYPE, which is safe here because static fields are ready before any constructor runs.
     */
    private final transient EntityProxy<Customer> $proxy = new EntityProxy<>(this, $TYPE);

    /**
     * One PropertyState per attribute. Each field is read and written only through the matching
     * setPropertyState accessor above, so requery can track each column on its own.
     */
    private PropertyState $projectList_state;
    private PropertyState $contactsList_state;
    private PropertyState $id_state;
    private PropertyState $type_state;
    private PropertyState $organizationId_state;
    private PropertyState $status_state;
    private PropertyState $name_state;
    private PropertyState $imageURL_state;
    private PropertyState $email_state;
}
