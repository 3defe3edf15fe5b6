/*
 * Checks how DBManager.handleTransaction applies a downloaded batch of entity updates, followed by
 * commitTransaction. NEW items are skipped, while ACTIVE and ARCHIVE items are stored or updated.
 * A DELETED item removes the stored entity, or does nothing if it is unknown. Items whose parent
 * reference points to an entity not in the database are skipped. A batch that fails to parse
 * returns false and leaves the database as it was before that batch.
 */
package com.talvezo.surfox.database;

import com.talvezo.surfox.AppTestBase;
import com.talvezo.surfox.database.model.CalibrationHistory;
import com.talvezo.surfox.database.model.Contact;
import com.talvezo.surfox.database.model.Customer;
import com.talvezo.surfox.database.model.Measure;
import com.talvezo.surfox.database.model.Tester;
import com.talvezo.surfox.interceptors.AuthorizationInterceptor;
import com.talvezo.surfox.sync.DownSyncTransaction;

import org.junit.Test;

import java.util.LinkedHashMap;

import io.requery.Persistable;
import io.requery.sql.EntityDataStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules DBManager.handleTransaction applies a downloaded batch by. */
public class DBManagerTest extends AppTestBase {

    /** A down-sync transaction holding the given entity name / JSON pairs, as one that has run would. */
    private static DownSyncTransaction batch(String... nameAndJson) throws Exception {
        // A LinkedHashMap keeps the pairs in the order given, so each batch here lists parents
        // such as customer before children such as contact.
        LinkedHashMap<String, String> entities = new LinkedHashMap<>();
        for (int i = 0; i < nameAndJson.length; i += 2) {
            // Example: "customer" and "{'id':'cu-1'}" become the entry {"update":[{"id":"cu-1"}]}.
            // The single quotes are swapped for double quotes to form valid JSON.
            entities.put(nameAndJson[i], "{\"update\":[" + nameAndJson[i + 1].replace('\'', '"') + "]}");
        }
        DownSyncTransaction transaction = new DownSyncTransaction(new AuthorizationInterceptor("demo", "demo123"), "http://h/rest/", 0);
        // The batch is placed in the private mEntities field by reflection, as if the transaction
        // had downloaded it, so no network call is made.
        setField(DownSyncTransaction.class, transaction, "mEntities", entities);
        return transaction;
    }

    @Test
    public void appliesByStatusAndSkipsItemsWithoutParent() throws Exception {
        DBManager db = DBManager.getInstance(app);
        EntityDataStore<Persistable> data = db.getData();

        // In this first batch cu-2 is NEW, and co-2, ca-1 and me-1 each point at a parent id that
        // does not exist. All four must be absent afterwards, while ts-1 is stored even though its
        // status is ARCHIVE.
        assertTrue(db.handleTransaction(batch(
                "customer", "{'id':'cu-1','status':'ACTIVE','name':'Old'},{'id':'cu-2','status':'NEW','name':'New'}",
                "contact", "{'id':'co-1','status':'ACTIVE','customer':{'id':'cu-1'}},{'id':'co-2','status':'ACTIVE','customer':{'id':'cu-9'}}",
                "tester", "{'id':'ts-1','status':'ARCHIVE'}",
                "calibrationHistory", "{'id':'ca-1','status':'ACTIVE','tester':{'id':'ts-9'}},{'id':'ca-2','status':'ACTIVE','negativeMeasurementValue':-5,'tester':{'id':'ts-1'}}",
                "measure", "{'id':'me-1','status':'ACTIVE','test':{'id':'te-9'},'tester':{'id':'ts-1'}}")));
        db.commitTransaction();
        assertEquals("Old", data.findByKey(Customer.class, "cu-1").getName());
        assertNull(data.findByKey(Customer.class, "cu-2"));
        assertEquals("cu-1", data.findByKey(Contact.class, "co-1").getCustomer().getId());
        assertNull(data.findByKey(Contact.class, "co-2"));
        assertEquals("ARCHIVE", data.findByKey(Tester.class, "ts-1").getStatus());
        assertNull(data.findByKey(CalibrationHistory.class, "ca-1"));
        assertNull(data.findByKey(Measure.class, "me-1"));

        // An ACTIVE item updates an existing row in place. cu-3 is DELETED without ever having
        // been stored, and co-1 is deleted. ca-2's negative value moves from -5 to -7.
        assertTrue(db.handleTransaction(batch(
                "customer", "{'id':'cu-1','status':'ACTIVE','name':'Renamed'},{'id':'cu-3','status':'DELETED'}",
                "contact", "{'id':'co-1','status':'DELETED','customer':{'id':'cu-1'}}",
                "calibrationHistory", "{'id':'ca-2','status':'ACTIVE','negativeMeasurementValue':-7,'tester':{'id':'ts-1'}}")));
        db.commitTransaction();
        assertEquals("Renamed", data.findByKey(Customer.class, "cu-1").getName());
        assertNull(data.findByKey(Customer.class, "cu-3"));
        assertNull(data.findByKey(Contact.class, "co-1"));
        assertEquals(-7f, data.findByKey(CalibrationHistory.class, "ca-2").getNegativeMeasure(), 0f);

        // A batch that cannot be read rolls back what it applied before.
        assertFalse(db.handleTransaction(batch("customer", "{'id':'cu-4','status':'ACTIVE'}", "tester", "'broken'")));
        assertEquals(1, data.count(Customer.class).get().value().intValue());
    }
}
