/*
 * Tests the list adapters without an activity. Each adapter is filled with setItemList and then
 * queried directly. The first test checks that the customer, contact and project filters match
 * typed text as a case-insensitive substring of the shown name, and that an empty filter restores
 * the full list. The second test stores a small tree of linked entities in the database, then
 * binds single rows. It checks each row's count text, such as "3 tests", and the upper-case first
 * letter, which skips leading blanks.
 */
package com.talvezo.surfox.adapters;

import android.view.ContextThemeWrapper;
import android.widget.Filter;
import android.widget.FrameLayout;

import com.talvezo.surfox.AppTestBase;
import com.talvezo.surfox.R;
import com.talvezo.surfox.database.DBManager;
import com.talvezo.surfox.database.model.Contact;
import com.talvezo.surfox.database.model.Customer;
import com.talvezo.surfox.database.model.Measure;
import com.talvezo.surfox.database.model.Project;
import com.talvezo.surfox.database.model.ProjectImage;
import com.talvezo.surfox.database.model.Test;

import io.requery.Persistable;
import io.requery.sql.EntityDataStore;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;

/** Rules of the list adapters: name filters, count words, first letters. */
public class AdapterRulesTest extends AppTestBase {

    private AbstractItemAdapter.ItemHolder bind(AbstractItemAdapter adapter, int position) {
        // The view holder needs a parent inflated with the app theme. A FrameLayout built on a
        // themed context provides one, and the view type 0 passed here is the only one used.
        AbstractItemAdapter.ItemHolder holder = adapter.onCreateViewHolder(new FrameLayout(new ContextThemeWrapper(app, R.style.AppTheme)), 0);
        adapter.onBindViewHolder(holder, position);
        return holder;
    }

    private static String count(AbstractItemAdapter.ItemHolder row) {
        return row.mCount.getText().toString();
    }

    private static String letter(AbstractItemAdapter.ItemHolder row) {
        return row.mfirstLetter.getText().toString();
    }

    /** Runs a filter to its published result. */
    private static void filter(Filter filter, String text) throws InterruptedException {
        boolean[] done = {false};
        // Filtering runs on a background thread and publishes its result later, so the completion
        // listener sets a flag that waitFor polls.
        filter.filter(text, count -> done[0] = true);
        waitFor(() -> done[0]);
    }

    private static Customer customer(String name) {
        Customer customer = new Customer();
        customer.setId(name);
        customer.setName(name);
        return customer;
    }

    private static Contact contact(String first, String last) {
        Contact contact = new Contact();
        contact.setFirstName(first);
        contact.setLastName(last);
        return contact;
    }

    private static Project project(String name) {
        Project project = new Project();
        project.setName(name);
        return project;
    }

    @org.junit.Test
    public void filtersMatchAnyCaseAndEmptyTextShowsAllAgain() throws Exception {
        CustomerAdapter customers = new CustomerAdapter(app, null);
        customers.setItemList(Arrays.asList(customer("Nordhafen"), customer("Brightwater"), customer("Dairy North")));
        // Worked example: "NORth" matches "Dairy North" but not "Nordhafen", which contains "nord"
        // without "north". That leaves one item.
        filter(customers.getFilter(), "NORth");
        assertEquals("Dairy North", customers.getItemAtPosition(0).getName());
        assertEquals(1, customers.getItemCount());
        filter(customers.getFilter(), "");
        assertEquals(3, customers.getItemCount());

        ContactAdapter contacts = new ContactAdapter(app, null);
        contacts.setItemList(Arrays.asList(contact("Jana", "Kern"), contact("", "Holm")));
        // "a k" spans the end of "Jana" and the start of "Kern", so the filter matches the
        // formatted full name with its joining space, not each part on its own.
        filter(contacts.getFilter(), "a k");
        assertEquals("Jana Kern", contacts.getItemAtPosition(0).getFormattedName());
        assertEquals(1, contacts.getItemCount());
        filter(contacts.getFilter(), "HOLM");
        // The blank first name leaves "Holm" with no leading space.
        assertEquals("Holm", contacts.getItemAtPosition(0).getFormattedName());
        filter(contacts.getFilter(), "");
        assertEquals(2, contacts.getItemCount());
        // A name part missing from the portal's data is left out, not written as "null".
        contacts.setItemList(Arrays.asList(contact(null, "Holm"), contact("Jana", null)));
        // Null name parts are left out of the formatted name, so the word "null" never appears in
        // it and the filter finds nothing.
        filter(contacts.getFilter(), "null");
        assertEquals(0, contacts.getItemCount());
        filter(contacts.getFilter(), "");
        assertEquals("Holm", contacts.getItemAtPosition(0).getFormattedName());

        ProjectAdapter projects = new ProjectAdapter(app, null);
        projects.setItemList(Arrays.asList(project("Tank T-12"), project("Milk line")));
        // "t-1" is matched case-insensitively inside "Tank T-12", punctuation included.
        filter(projects.getFilter(), "t-1");
        assertEquals("Tank T-12", projects.getItemAtPosition(0).getName());
        assertEquals(1, projects.getItemCount());
        filter(projects.getFilter(), "");
        assertEquals(2, projects.getItemCount());
    }

    @org.junit.Test
    public void countsNameTheirItemsAndFirstLettersSkipBlanks() {
        EntityDataStore<Persistable> data = DBManager.getInstance(app).getData();
        // The leading space in " anna steel" must be skipped, so the first letter shown is "A",
        // upper-cased.
        Customer customer = customer(" anna steel");
        data.insert(customer);
        // The all-blank first name makes the contact's letter come from the last name "kern",
        // giving "K".
        Contact contact = contact("  ", "kern");
        contact.setId("co");
        contact.setCustomer(customer);
        data.insert(contact);
        Project project = project("tank");
        project.setId("pr");
        project.setCustomer(customer);
        project.setContact(contact);
        data.insert(project);
        // Tests on two images of the project: one on the first, two on the second.
        Test measured = null;
        // Image 0 gets one test and image 1 gets two, three in total. The loop ends with measured
        // set to the last test of image 1.
        for (int image = 0; image < 2; image++) {
            ProjectImage projectImage = new ProjectImage();
            projectImage.setId("pi" + image);
            projectImage.setProject(project);
            data.insert(projectImage);
            for (int test = 0; test <= image; test++) {
                Test t = new Test();
                t.setId("te" + image + test);
                t.setProjectImage(projectImage);
                data.insert(t);
                measured = t;
            }
        }
        Measure measure = new Measure();
        measure.setId("me");
        measure.setTest(measured);
        data.insert(measure);
        // Refreshing reloads each entity from the database, so the relations used for the counts
        // include the children inserted after the entity itself.
        for (Persistable item : Arrays.<Persistable>asList(customer, contact, project, measured)) data.refresh(item);

        CustomerAdapter customers = new CustomerAdapter(app, null);
        customers.setItemList(Collections.singletonList(customer));
        assertEquals("1 projects", count(bind(customers, 0)));
        assertEquals("A", letter(bind(customers, 0)));
        ContactAdapter contacts = new ContactAdapter(app, null);
        contacts.setItemList(Collections.singletonList(contact));
        assertEquals("1 projects", count(bind(contacts, 0)));
        assertEquals("K", letter(bind(contacts, 0)));
        ProjectAdapter projects = new ProjectAdapter(app, null);
        projects.setItemList(Collections.singletonList(project));
        // The project's count adds the tests over all of its images: 1 + 2 = 3.
        assertEquals("3 tests", count(bind(projects, 0)));
        TestAdapter tests = new TestAdapter(app, null);
        tests.setItemList(Collections.singletonList(measured));
        assertEquals("1 measurements", count(bind(tests, 0)));
        // The test row shows an empty first letter.
        assertEquals("", letter(bind(tests, 0)));
    }
}
