/*
 * Defines a requery entity for contacts on top of AbstractContact, whose fields (customer,
 * projectList, id, name and so on) this class reads and writes but does not declare. The static
 * block builds one attribute per field, each with a Property that touches the inherited field
 * directly and a second Property that stores that field's PropertyState in a matching slot here.
 * It then collects them into $TYPE. Every public getter and setter goes through the per-instance
 * EntityProxy, which uses those attributes to reach the field and its state. Because the proxy
 * field is built from $TYPE, the static block must finish before any instance is created, and the
 * JVM guarantees this.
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

import java.util.List;

/**
 * Persistable marks this as a requery entity; AbstractContact supplies the stored fields and a
 * Parcel-based constructor, and this class adds only the mapping metadata and proxy plumbing.
 */
public class Contact extends AbstractContact implements Persistable {

	/** The attribute {@code customer} of type {@code com.talvezo.surfox.database.model.Customer}. */
	public static final QueryAttribute<Contact, com.talvezo.surfox.database.model.Customer> CUSTOMER;
	/** The foreign key column for attribute {@code customer}. */
	public static final QueryExpression<String> CUSTOMER_ID;
	/** The attribute {@code projectList} of type {@code java.util.List<com.talvezo.surfox.database.model.Project>}. */
	public static final Attribute<Contact, List<Project>> PROJECT_LIST;
	/** The attribute wrapper for the {@code id} property. */
	public static final QueryAttribute<Contact, String> ID;
	/** The attribute wrapper for the {@code type} property. */
	public static final QueryAttribute<Contact, String> TYPE;
	/** The attribute wrapper for the {@code organizationId} property. */
	public static final QueryAttribute<Contact, Long> ORGANIZATION_ID;
	/** The attribute wrapper for the {@code status} property. */
	public static final QueryAttribute<Contact, String> STATUS;
	/** The attribute wrapper for the {@code name} property. */
	public static final QueryAttribute<Contact, String> NAME;
	/** The attribute wrapper for the {@code imageURL} property. */
	public static final QueryAttribute<Contact, String> IMAGE_URL;
	/** The attribute wrapper for the {@code firstName} property. */
	public static final QueryAttribute<Contact, String> FIRST_NAME;
	/** The attribute wrapper for the {@code lastName} property. */
	public static final QueryAttribute<Contact, String> LAST_NAME;
	/** The attribute wrapper for the {@code email} property. */
	public static final QueryAttribute<Contact, String> EMAIL;
	/** The attribute wrapper for the {@code phone} property. */
	public static final QueryAttribute<Contact, String> PHONE;
	/** The attribute wrapper for the {@code cell} property. */
	public static final QueryAttribute<Contact, String> CELL;
	/** The {@link Type} instance for {@link com.talvezo.surfox.database.model.Contact}. */
	public static final Type<Contact> $TYPE;

	/**
	 * The $TYPE factory calls this constructor when it needs a fresh instance, so it must stay
	 * no-arg and side-effect free.
	 */
	public Contact() {
	}

	public com.talvezo.surfox.database.model.Customer getCustomer() {
		// Reads through the proxy rather than the field, so the value comes back via the CUSTOMER
		// attribute's Property and its state slot is consulted and kept current.
		return $proxy.get(CUSTOMER);
	}

	public void setCustomer(com.talvezo.surfox.database.model.Customer value) {
		// Writing through the proxy lets it record the change in $customer_state; assigning the
		// inherited field directly would bypass that bookkeeping.
		$proxy.set(CUSTOMER, value);
	}

	/**
	 * No setter is offered; the list is the inverse side of Project.CONTACT (see PROJECT_LIST), so
	 * membership is changed by setting the contact on each Project.
	 */
	public List<Project> getProjectList() {
		return $proxy.get(PROJECT_LIST);
	}

	public String getId() {
		return $proxy.get(ID);
	}

	/**
	 * ID is the key attribute and is not generated, so the identifier must be assigned here by the
	 * caller; changing it changes which row the entity stands for.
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
	 * Boxed Long because the column is nullable, so callers must handle a null result before
	 * unboxing.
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

	public String getFirstName() {
		return $proxy.get(FIRST_NAME);
	}

	public void setFirstName(String value) {
		$proxy.set(FIRST_NAME, value);
	}

	public String getLastName() {
		return $proxy.get(LAST_NAME);
	}

	public void setLastName(String value) {
		$proxy.set(LAST_NAME, value);
	}

	public String getEmail() {
		return $proxy.get(EMAIL);
	}

	public void setEmail(String value) {
		$proxy.set(EMAIL, value);
	}

	public String getPhone() {
		return $proxy.get(PHONE);
	}

	public void setPhone(String value) {
		$proxy.set(PHONE, value);
	}

	public String getCell() {
		return $proxy.get(CELL);
	}

	public void setCell(String value) {
		$proxy.set(CELL, value);
	}

	@Override
	public boolean equals(Object obj) {
		// Equality is delegated entirely to the proxies, so two contacts compare by whatever the
		// proxy compares; a null or non-Contact argument fails the instanceof test and yields
		// false.
		return obj instanceof Contact && ((Contact) obj).$proxy.equals($proxy);
	}

	@Override
	public int hashCode() {
		// Hashes the same proxy that equals compares, keeping hashCode consistent with equals.
		return $proxy.hashCode();
	}

	/**
	 * Marked transient so Java serialization skips it; it is rebuilt by this initializer, which
	 * depends on $TYPE already being set by the static block.
	 */
	private transient final EntityProxy<Contact> $proxy = new EntityProxy<Contact>(this, $TYPE);
	/**
	 * One state slot per attribute; each is read and written only by the setPropertyState accessor
	 * of the matching attribute below and starts out null.
	 */
	private PropertyState $customer_state;
	private PropertyState $projectList_state;
	private PropertyState $id_state;
	private PropertyState $type_state;
	private PropertyState $organizationId_state;
	private PropertyState $status_state;
	private PropertyState $name_state;
	private PropertyState $imageURL_state;
	private PropertyState $firstName_state;
	private PropertyState $lastName_state;
	private PropertyState $email_state;
	private PropertyState $phone_state;
	private PropertyState $cell_state;

	static {

		// Many-to-one link to Customer stored as a nullable foreign key; the database deletes and
		// updates contact rows along with their customer (CASCADE). CascadeAction.NONE means
		// saving or deleting a Contact does not carry over to the Customer object.
		CUSTOMER = new AttributeBuilder<Contact, com.talvezo.surfox.database.model.Customer> ("customer", com.talvezo.surfox.database.model.Customer.class).setProperty(new Property<Contact, com.talvezo.surfox.database.model.Customer>() {

			@Override
			public com.talvezo.surfox.database.model.Customer get(Contact object) {
				return object.customer;
			}

			@Override
			public void set(Contact object, com.talvezo.surfox.database.model.Customer value) {
				object.customer = value;
			}
		}).setPropertyName("customer").setPropertyState(new Property<Contact, PropertyState>() {

			@Override
			public PropertyState get(Contact object) {
				return object.$customer_state;
			}

			@Override
			public void set(Contact object, PropertyState value) {
				object.$customer_state = value;
			}
		}).setGenerated(false).setLazy(false).setNullable(true).setUnique(false).setForeignKey(true).setReferencedClass(com.talvezo.surfox.database.model.Customer.class).setReferencedAttribute(new Supplier<Attribute> () {
			// The referenced key is returned from a Supplier instead of read directly, so
			// Customer.ID is looked up only when requery asks for it, not while this class's
			// static block is still running.
			public Attribute get() {
				return Customer.ID;
			}
		}).setDeleteAction(ReferentialAction.CASCADE).setUpdateAction(ReferentialAction.CASCADE).setCascadeAction(CascadeAction.NONE).setCardinality(Cardinality.MANY_TO_ONE).setMappedAttribute(new Supplier<Attribute> () {
			// Names Customer.CONTACTS_LIST as the inverse side of this relation, so both ends
			// describe the same foreign key.
			public Attribute get() {
				return Customer.CONTACTS_LIST;
			}
		}).build();
		// Same column name and referential rules as CUSTOMER, but typed as the String key with no
		// property accessors, so it describes only the column and not an entity field.
		CUSTOMER_ID = new AttributeBuilder<Contact, String>("customer", String.class).setGenerated(false).setLazy(false).setNullable(true).setUnique(false).setForeignKey(true).setReferencedClass(com.talvezo.surfox.database.model.Customer.class).setReferencedAttribute(new Supplier<Attribute> () {
			public Attribute get() {
				return Customer.ID;
			}
		}).setDeleteAction(ReferentialAction.CASCADE).setUpdateAction(ReferentialAction.CASCADE).setCascadeAction(CascadeAction.NONE).setMappedAttribute(new Supplier<Attribute> () {
			public Attribute get() {
				return Customer.CONTACTS_LIST;
			}
		}).build();
		// One-to-many list whose foreign key lives in the Project table, so Contact itself holds
		// no column for it. Project.CONTACT is the owning attribute and CascadeAction.NONE stops
		// saves from reaching the projects.
		PROJECT_LIST = new ListAttributeBuilder<Contact, List<Project>, Project>("projectList", List.class, Project.class).setProperty(new Property<Contact, List<Project>>() {

			@Override
			public List<Project> get(Contact object) {
				return object.projectList;
			}

			@Override
			public void set(Contact object, List<Project> value) {
				object.projectList = value;
			}
		}).setPropertyName("projectList").setPropertyState(new Property<Contact, PropertyState>() {

			@Override
			public PropertyState get(Contact object) {
				return object.$projectList_state;
			}

			@Override
			public void set(Contact object, PropertyState value) {
				object.$projectList_state = value;
			}
		}).setGenerated(false).setLazy(false).setNullable(true).setUnique(false).setCascadeAction(CascadeAction.NONE).setCardinality(Cardinality.ONE_TO_MANY).setMappedAttribute(new Supplier<Attribute> () {
			public Attribute get() {
				return Project.CONTACT;
			}
		}).build();
		// The only attribute flagged as key; it is still declared nullable and not generated, so
		// nothing in this mapping creates an id automatically.
		ID = new AttributeBuilder<Contact, String>("id", String.class).setProperty(new Property<Contact, String>() {

			@Override
			public String get(Contact object) {
				return object.id;
			}

			@Override
			public void set(Contact object, String value) {
				object.id = value;
			}
		}).setPropertyName("id").setPropertyState(new Property<Contact, PropertyState>() {

			@Override
			public PropertyState get(Contact object) {
				return object.$id_state;
			}

			@Override
			public void set(Contact object, PropertyState value) {
				object.$id_state = value;
			}
		}).setKey(true).setGenerated(false).setLazy(false).setNullable(true).setUnique(false).build();
		// Plain nullable, non-unique, eagerly loaded column; TYPE through CELL below all follow
		// this same pattern and differ only in name, Java type and target field.
		TYPE = new AttributeBuilder<Contact, String>("type", String.class).setProperty(new Property<Contact, String>() {

			@Override
			public String get(Contact object) {
				return object.type;
			}

			@Override
			public void set(Contact object, String value) {
				object.type = value;
			}
		}).setPropertyName("type").setPropertyState(new Property<Contact, PropertyState>() {

			@Override
			public PropertyState get(Contact object) {
				return object.$type_state;
			}

			@Override
			public void set(Contact object, PropertyState value) {
				object.$type_state = value;
			}
		}).setGenerated(false).setLazy(false).setNullable(true).setUnique(false).build();
		// The only numeric attribute; it maps to the boxed Long field so a missing value can be
		// null.
		ORGANIZATION_ID = new AttributeBuilder<Contact, Long>("organizationId", Long.class).setProperty(new Property<Contact, Long>() {

			@Override
			public Long get(Contact object) {
				return object.organizationId;
			}

			@Override
			public void set(Contact object, Long value) {
				object.organizationId = value;
			}
		}).setPropertyName("organizationId").setPropertyState(new Property<Contact, PropertyState>() {

			@Override
			public PropertyState get(Contact object) {
				return object.$organizationId_state;
			}

			@Override
			public void set(Contact object, PropertyState value) {
				object.$organizationId_state = value;
			}
		}).setGenerated(false).setLazy(false).setNullable(true).setUnique(false).build();
		STATUS = new AttributeBuilder<Contact, String>("status", String.class).setProperty(new Property<Contact, String>() {

			@Override
			public String get(Contact object) {
				return object.status;
			}

			@Override
			public void set(Contact object, String value) {
				object.status = value;
			}
		}).setPropertyName("status").setPropertyState(new Property<Contact, PropertyState>() {

			@Override
			public PropertyState get(Contact object) {
				return object.$status_state;
			}

			@Override
			public void set(Contact object, PropertyState value) {
				object.$status_state = value;
			}
		}).setGenerated(false).setLazy(false).setNullable(true).setUnique(false).build();
		NAME = new AttributeBuilder<Contact, String>("name", String.class).setProperty(new Property<Contact, String>() {

			@Override
			public String get(Contact object) {
				return object.name;
			}

			@Override
			public void set(Contact object, String value) {
				object.name = value;
			}
		}).setPropertyName("name").setPropertyState(new Property<Contact, PropertyState>() {

			@Override
			public PropertyState get(Contact object) {
				return object.$name_state;
			}

			@Override
			public void set(Contact object, PropertyState value) {
				object.$name_state = value;
			}
		}).setGenerated(false).setLazy(false).setNullable(true).setUnique(false).build();
		// The attribute name "imageURL" is the name the mapping uses for this field, while the
		// Java constant is IMAGE_URL; queries refer to it through the constant.
		IMAGE_URL = new AttributeBuilder<Contact, String>("imageURL", String.class).setProperty(new Property<Contact, String>() {

			@Override
			public String get(Contact object) {
				return object.imageURL;
			}

			@Override
			public void set(Contact object, String value) {
				object.imageURL = value;
			}
		}).setPropertyName("imageURL").setPropertyState(new Property<Contact, PropertyState>() {

			@Override
			public PropertyState get(Contact object) {
				return object.$imageURL_state;
			}

			@Override
			public void set(Contact object, PropertyState value) {
				object.$imageURL_state = value;
			}
		}).setGenerated(false).setLazy(false).setNullable(true).setUnique(false).build();
		FIRST_NAME = new AttributeBuilder<Contact, String>("firstName", String.class).setProperty(new Property<Contact, String>() {

			@Override
			public String get(Contact object) {
				return object.firstName;
			}

			@Override
			public void set(Contact object, String value) {
				object.firstName = value;
			}
		}).setPropertyName("firstName").setPropertyState(new Property<Contact, PropertyState>() {

			@Override
			public PropertyState get(Contact object) {
				return object.$firstName_state;
			}

			@Override
			public void set(Contact object, PropertyState value) {
				object.$firstName_state = value;
			}
		}).setGenerated(false).setLazy(false).setNullable(true).setUnique(false).build();
		LAST_NAME = new AttributeBuilder<Contact, String>("lastName", String.class).setProperty(new Property<Contact, String>() {

			@Override
			public String get(Contact object) {
				return object.lastName;
			}

			@Override
			public void set(Contact object, String value) {
				object.lastName = value;
			}
		}).setPropertyName("lastName").setPropertyState(new Property<Contact, PropertyState>() {

			@Override
			public PropertyState get(Contact object) {
				return object.$lastName_state;
			}

			@Override
			public void set(Contact object, PropertyState value) {
				object.$lastName_state = value;
			}
		}).setGenerated(false).setLazy(false).setNullable(true).setUnique(false).build();
		EMAIL = new AttributeBuilder<Contact, String>("email", String.class).setProperty(new Property<Contact, String>() {

			@Override
			public String get(Contact object) {
				return object.email;
			}

			@Override
			public void set(Contact object, String value) {
				object.email = value;
			}
		}).setPropertyName("email").setPropertyState(new Property<Contact, PropertyState>() {

			@Override
			public PropertyState get(Contact object) {
				return object.$email_state;
			}

			@Override
			public void set(Contact object, PropertyState value) {
				object.$email_state = value;
			}
		}).setGenerated(false).setLazy(false).setNullable(true).setUnique(false).build();
		PHONE = new AttributeBuilder<Contact, String>("phone", String.class).setProperty(new Property<Contact, String>() {

			@Override
			public String get(Contact object) {
				return object.phone;
			}

			@Override
			public void set(Contact object, String value) {
				object.phone = value;
			}
		}).setPropertyName("phone").setPropertyState(new Property<Contact, PropertyState>() {

			@Override
			public PropertyState get(Contact object) {
				return object.$phone_state;
			}

			@Override
			public void set(Contact object, PropertyState value) {
				object.$phone_state = value;
			}
		}).setGenerated(false).setLazy(false).setNullable(true).setUnique(false).build();
		CELL = new AttributeBuilder<Contact, String>("cell", String.class).setProperty(new Property<Contact, String>() {

			@Override
			public String get(Contact object) {
				return object.cell;
			}

			@Override
			public void set(Contact object, String value) {
				object.cell = value;
			}
		}).setPropertyName("cell").setPropertyState(new Property<Contact, PropertyState>() {

			@Override
			public PropertyState get(Contact object) {
				return object.$cell_state;
			}

			@Override
			public void set(Contact object, PropertyState value) {
				object.$cell_state = value;
			}
		}).setGenerated(false).setLazy(false).setNullable(true).setUnique(false).build();
		// Builds the entity type from the attributes above, so every attribute constant must
		// already be assigned by the time this line runs. The type is cacheable, mutable and
		// stateful (it keeps per-property state). CUSTOMER_ID is added as an expression, not as an
		// attribute.
		$TYPE = new TypeBuilder<Contact>(Contact.class, "Contact").setBaseType(AbstractContact.class).setCacheable(true).setImmutable(false).setReadOnly(false).setStateless(false).setFactory(new Supplier<Contact> () {
			public Contact get() {
				// Factory used to create instances, for example when requery materializes a row;
				// it relies on the public no-arg constructor.
				return new Contact();
			}
		}).setProxyProvider(new Function<Contact, EntityProxy<Contact>> () {
			public EntityProxy<Contact> apply(Contact entity) {
				// Exposes the private proxy to requery, which is how the framework reaches the
				// same EntityProxy that the getters and setters use.
				return entity.$proxy;
			}
		}).addAttribute(PHONE).addAttribute(LAST_NAME).addAttribute(EMAIL).addAttribute(FIRST_NAME).addAttribute(ORGANIZATION_ID).addAttribute(NAME).addAttribute(STATUS).addAttribute(CUSTOMER).addAttribute(PROJECT_LIST).addAttribute(ID).addAttribute(TYPE).addAttribute(CELL).addAttribute(IMAGE_URL).addExpression(CUSTOMER_ID).build();
	}

	/**
	 * Restores the inherited fields from a Parcel; the proxy is still created by its field
	 * initializer, while every state slot here stays null.
	 */
	protected Contact(Parcel in) {
		super(in);
	}
}
