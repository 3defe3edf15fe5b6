/*
 * Keeps one requery data store over the app's SQLite database and applies downloaded server data
 * to it. handleTransaction opens a transaction, parses each JSON payload keyed by entity name, and
 * routes its "update" array through updateEntity to a per-type apply method. The caller then
 * finishes with commitTransaction, since the open transaction is held in a field between the two
 * calls. Each apply method inserts, updates or deletes rows by id according to the item's status
 * and links it to parent rows already stored. Other methods empty all tables, log a table's rows,
 * and list rows whose status is NEW.
 */
package com.talvezo.surfox.database;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.talvezo.surfox.database.model.AbstractItem;
import com.talvezo.surfox.database.model.CalibrationHistory;
import com.talvezo.surfox.database.model.Contact;
import com.talvezo.surfox.database.model.Customer;
import com.talvezo.surfox.database.model.Measure;
import com.talvezo.surfox.database.model.Models;
import com.talvezo.surfox.database.model.Project;
import com.talvezo.surfox.database.model.ProjectImage;
import com.talvezo.surfox.database.model.Test;
import com.talvezo.surfox.database.model.Tester;
import com.talvezo.surfox.helpers.SurfoxHandler;
import com.talvezo.surfox.sync.DownSyncTransaction;

import io.requery.EntityCache;
import io.requery.Persistable;
import io.requery.Transaction;
import io.requery.android.sqlite.DatabaseSource;
import io.requery.query.Result;
import io.requery.sql.Configuration;
import io.requery.sql.EntityDataStore;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Singleton wrapper: callers obtain it through getInstance and reach the underlying store through
 * getData.
 */
public class DBManager {

    private static final String TAG = DBManager.class.getSimpleName();

    /**
     * The one store used by every read and write in this class; it is built once in the
     * constructor.
     */
    private EntityDataStore<Persistable> mDataStore;
    private static DBManager sInstance = null;

    /**
     * Set by each handleTransaction call and read by commitTransaction. A new call replaces the
     * previous reference, so only the most recent transaction can be committed through this class.
     */
    private Transaction mUpdateTransaction;
    /**
     * The entity cache of the same configuration as the store, kept so clearData can drop cached
     * instances after its bulk deletes.
     */
    private EntityCache mCache;

    /**
     * Exposes the store directly, so callers can run queries that this class does not wrap.
     */
    public EntityDataStore<Persistable> getData() {
        return mDataStore;
    }

    private DBManager(Context appContext) {
        // Opens the database with the generated model Models.DEFAULT at schema version 1. The
        // store and the cache both come from this single configuration.
        DatabaseSource source = new DatabaseSource(appContext, Models.DEFAULT, 1);
        Configuration configuration = source.getConfiguration();
        mDataStore = new EntityDataStore<>(configuration);
        mCache = configuration.getCache();
    }

    /**
     * Creates the instance lazily on the first call. Later calls return the same instance and
     * ignore the context they pass in.
     */
    public static DBManager getInstance(@NonNull Context context) {
        if (sInstance == null)
            sInstance = new DBManager(context.getApplicationContext());
        return sInstance;
    }

    // Applies the downloaded entities inside a transaction; it is committed separately via commitTransaction()
    public boolean handleTransaction(DownSyncTransaction syncTransaction) {
        // The cast assumes the sync data is a LinkedHashMap from entity name to JSON text. Its
        // insertion order decides which table is updated first, and that matters because child
        // items are skipped when their parent is not found. For example, a "contact" entry placed
        // before the "customer" entry drops contacts whose customer is new in this batch.
        LinkedHashMap<String, String> serializedEntities = (LinkedHashMap<String, String>) syncTransaction.getTransactionData();
        boolean outcome;

        // A fresh transaction is opened on every call, whether or not an earlier one was
        // committed.
        mUpdateTransaction = mDataStore.transaction();
        mUpdateTransaction.begin();

        try {
            for (Map.Entry<String, String> entry : serializedEntities.entrySet()) {

                // Each value must be a JSON object holding an "update" array. A missing key or a
                // different shape throws, and the catch below turns that into a rollback.
                JsonElement elem = new JsonParser().parse(entry.getValue());
                JsonArray elemArr = elem.getAsJsonObject().get("update").getAsJsonArray();

                Log.d(TAG, "About to update " + elemArr.size() + " " + entry.getKey());
                // Unknown entity names are only logged inside updateEntity, so they do not fail
                // the transaction.
                updateEntity(entry.getKey(), elemArr);

            }
            // True means the changes have been written but not yet committed; the caller must
            // still call commitTransaction to keep them.
            outcome = true;
        } catch (Exception e) {
            Log.e(TAG, "Error during database update");
            e.printStackTrace();
            // A failure in any entity rolls back everything written in this call, including
            // entities that were applied successfully before it.
            mUpdateTransaction.rollback();
            outcome = false;
        }

        return outcome;
    }

    /**
     * Commits the transaction last opened by handleTransaction. If none was ever opened, it only
     * logs an error.
     */
    public void commitTransaction() {
        if (mUpdateTransaction == null)
            Log.e(TAG, "No previous transaction");
        else {
            mUpdateTransaction.commit();
        }
    }

    /**
     * Dispatches on the exact, case-sensitive key from the sync data. A new Gson is built for each
     * entity key.
     */
    private void updateEntity(String entityName, JsonArray elemArr) throws Exception {
        Gson gson = getGson();

        switch (entityName) {
            case "customer":
                applyCustomerUpdate(elemArr, gson);
                break;
            case "contact":
                applyContactUpdate(elemArr, gson);
                break;
            case "project":
                applyProjectUpdate(elemArr, gson);
                break;
            case "projectImage":
                applyProjectImageUpdate(elemArr, gson);
                break;
            case "tester":
                applyTesterUpdate(elemArr, gson);
                break;
            case "test":
                applyTestUpdate(elemArr, gson);
                break;
            case "calibrationHistory":
                applyCalibrationUpdate(elemArr, gson);
                break;
            case "measure":
                applyMeasureUpdate(elemArr, gson);
                break;
            default:
                // Returns without throwing, so the remaining entities in the same transaction are
                // still applied.
                Log.w(TAG, "Unsupported entity:" + entityName);
                break;
        }
    }

    /**
     * Builds a new Gson on each call. The date pattern expects timestamps with milliseconds and a
     * zone offset, and only fields carrying the Expose annotation are read.
     */
    @NonNull
    public Gson getGson() {
        return new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ")
                .excludeFieldsWithoutExposeAnnotation()
                .create();
    }

    /**
     * Customers have no parent, so no item is skipped. When an item's status passes
     * checkStatusValidity, the stored row with the same id is updated, or the item is inserted if
     * no such row exists. When the status fails, the stored row is deleted, or the item is dropped
     * with a log if none exists.
     */
    private void applyCustomerUpdate(JsonArray elemArr, Gson gson) {

        for (JsonElement elem : elemArr) {
            Customer toAdd = gson.fromJson(elem, Customer.class);
            // Looked up before the status check so that both the update branch and the delete
            // branch can use it.
            final Customer dbItem = mDataStore.findByKey(Customer.class, toAdd.getId());

            if (SurfoxHandler.checkStatusValidity(toAdd.getStatus())) {
                if (dbItem != null) {
                    // Only these four fields are copied onto the stored instance; any other column
                    // keeps its stored value.
                    dbItem.setStatus(toAdd.getStatus());
                    dbItem.setImageURL(toAdd.getImageURL());
                    dbItem.setName(toAdd.getName());
                    dbItem.setEmail(toAdd.getEmail());

                    mDataStore.update(dbItem);
                } else {
                    // A new row is inserted as parsed, keeping the id that came in the JSON.
                    mDataStore.insert(toAdd);
                }
            } else {
                if (dbItem != null)
                    mDataStore.delete(dbItem);
                else
                    Log.i(TAG, "Discarding invalid item " + toAdd.getId());
            }
        }
    }

    /**
     * Follows the same upsert-or-delete rule as customers, but each contact must reference a
     * customer that is already stored. Otherwise the item is skipped entirely, even when its
     * status would have deleted it.
     */
    private void applyContactUpdate(JsonArray elemArr, Gson gson) {

        for (JsonElement elem : elemArr) {

            Contact toAdd = gson.fromJson(elem, Contact.class);
            Customer dbCustomer = mDataStore
                    .findByKey(Customer.class, toAdd.getCustomerID());
            if (dbCustomer == null) {
                Log.e(TAG, "Invalid customer for contact");
                continue;
            }
            // Attaches the stored customer to the parsed object so that an insert carries the
            // relation.
            toAdd.setCustomer(dbCustomer);

            final Contact dbItem = mDataStore.findByKey(Contact.class, toAdd.getId());
            if (SurfoxHandler.checkStatusValidity(toAdd.getStatus())) {
                if (dbItem != null) {
                    dbItem.setStatus(toAdd.getStatus());
                    dbItem.setImageURL(toAdd.getImageURL());
                    dbItem.setName(toAdd.getName());
                    dbItem.setPhone(toAdd.getPhone());
                    dbItem.setCell(toAdd.getCell());
                    dbItem.setFirstName(toAdd.getFirstName());
                    dbItem.setLastName(toAdd.getLastName());
                    dbItem.setEmail(toAdd.getEmail());
                    // Re-links the existing row to the customer resolved from this item, so a
                    // changed customer id moves the contact.
                    dbItem.setCustomer(dbCustomer);

                    mDataStore.update(dbItem);
                } else {
                    mDataStore.insert(toAdd);
                }
            } else {
                if (dbItem != null)
                    mDataStore.delete(dbItem);
                else
                    Log.i(TAG, "Discarding invalid item " + toAdd.getId());
            }
        }
    }

    /**
     * Needs both a stored test and a stored tester; if either is missing the item is skipped. The
     * "test" and "tester" entries must therefore be applied before "measure".
     */
    private void applyMeasureUpdate(JsonArray elemArr, Gson gson) {

        for (JsonElement elem : elemArr) {

            Measure toAdd = gson.fromJson(elem, Measure.class);
            Test dbTest = mDataStore
                    .findByKey(Test.class, toAdd.getTestID());
            Tester dbTester = mDataStore
                    .findByKey(Tester.class, toAdd.getTesterID());
            if (dbTest == null ||
                    dbTester == null) {
                Log.e(TAG, "Invalid tester or test for measure");
                continue;
            }
            toAdd.setTest(dbTest);
            toAdd.setTester(dbTester);

            final Measure dbItem = mDataStore.findByKey(Measure.class, toAdd.getId());
            if (SurfoxHandler.checkStatusValidity(toAdd.getStatus())) {
                if (dbItem != null) {
                    dbItem.setStatus(toAdd.getStatus());
                    dbItem.setImageURL(toAdd.getImageURL());
                    dbItem.setName(toAdd.getName());
                    dbItem.setPassivationResult(toAdd.getPassivationResult());
                    dbItem.setBluetoothId(toAdd.getBluetoothId());
                    dbItem.setRegisteredDate(toAdd.getRegisteredDate());
                    dbItem.setLastCalibrationDate(toAdd.getLastCalibrationDate());
                    dbItem.setMeasureValue(toAdd.getMeasureValue());
                    dbItem.setTest(dbTest);
                    // Both relations are overwritten with the parents resolved for this item, not
                    // kept from the stored row.
                    dbItem.setTester(dbTester);

                    mDataStore.update(dbItem);
                } else {
                    mDataStore.insert(toAdd);
                }
            } else {
                if (dbItem != null)
                    mDataStore.delete(dbItem);
                else
                    Log.i(TAG, "Discarding invalid item " + toAdd.getId());
            }
        }
    }

    /**
     * Each test must point to a stored project image through getProjectImageID; otherwise it is
     * skipped before the status check.
     */
    private void applyTestUpdate(JsonArray elemArr, Gson gson) {

        for (JsonElement elem : elemArr) {
            Test toAdd = gson.fromJson(elem, Test.class);
            ProjectImage dbProjectImage = mDataStore
                    .findByKey(ProjectImage.class, toAdd.getProjectImageID());
            if (dbProjectImage == null) {
                Log.e(TAG, "Invalid projectImage for test");
                continue;
            }
            toAdd.setProjectImage(dbProjectImage);

            final Test dbItem = mDataStore.findByKey(Test.class, toAdd.getId());
            if (SurfoxHandler.checkStatusValidity(toAdd.getStatus())) {
                if (dbItem != null) {
                    dbItem.setStatus(toAdd.getStatus());
                    dbItem.setImageURL(toAdd.getImageURL());
                    dbItem.setComments(toAdd.getComments());
                    dbItem.setDescription(toAdd.getDescription());
                    dbItem.setName(toAdd.getName());
                    dbItem.setPinX(toAdd.getPinX());
                    dbItem.setPinY(toAdd.getPinY());
                    dbItem.setLastMeasureDate(toAdd.getLastMeasureDate());
                    dbItem.setPassivationResult(toAdd.getPassivationResult());
                    // Moves the test to the project image named in this item, even if it differs
                    // from the stored one.
                    dbItem.setProjectImage(dbProjectImage);

                    mDataStore.update(dbItem);
                } else {
                    mDataStore.insert(toAdd);
                }
            } else {
                if (dbItem != null)
                    mDataStore.delete(dbItem);
                else
                    Log.i(TAG, "Discarding invalid item " + toAdd.getId());
            }
        }
    }


    /**
     * Testers have no parent, so, as with customers, every item reaches the status check.
     */
    private void applyTesterUpdate(JsonArray elemArr, Gson gson) {

        for (JsonElement elem : elemArr) {

            Tester toAdd = gson.fromJson(elem, Tester.class);

            final Tester dbItem = mDataStore.findByKey(Tester.class, toAdd.getId());
            if (SurfoxHandler.checkStatusValidity(toAdd.getStatus())) {
                if (dbItem != null) {
                    dbItem.setStatus(toAdd.getStatus());
                    dbItem.setImageURL(toAdd.getImageURL());
                    dbItem.setName(toAdd.getName());
                    dbItem.setLastCalibrationDate(toAdd.getLastCalibrationDate());
                    dbItem.setRegisteredDate(toAdd.getRegisteredDate());
                    dbItem.setBluetoothId(toAdd.getBluetoothId());

                    mDataStore.update(dbItem);
                } else {
                    mDataStore.insert(toAdd);
                }
            } else {
                if (dbItem != null)
                    mDataStore.delete(dbItem);
                else
                    Log.i(TAG, "Discarding invalid item " + toAdd.getId());
            }
        }
    }

    /**
     * Calibration entries depend on a stored tester. The "tester" entry must therefore come
     * earlier in the sync data for new testers' calibrations to be kept.
     */
    private void applyCalibrationUpdate(JsonArray elemArr, Gson gson) {

        for (JsonElement elem : elemArr) {

            CalibrationHistory toAdd = gson.fromJson(elem, CalibrationHistory.class);
            Tester dbTester = mDataStore
                    .findByKey(Tester.class, toAdd.getTesterID());
            if (dbTester == null) {
                Log.e(TAG, "Invalid tester for calibration");
                continue;
            }
            toAdd.setTester(dbTester);

            // The existence lookup happens only after the tester check, so an entry with an
            // unknown tester can neither update nor delete a row.
            final CalibrationHistory dbItem = mDataStore.findByKey(CalibrationHistory.class, toAdd.getId());

            if (SurfoxHandler.checkStatusValidity(toAdd.getStatus())) {
                if (dbItem != null) {
                    dbItem.setStatus(toAdd.getStatus());
                    dbItem.setImageURL(toAdd.getImageURL());
                    dbItem.setName(toAdd.getName());
                    dbItem.setVoltValue(toAdd.getVoltValue());
                    dbItem.setCalibrationDate(toAdd.getCalibrationDate());
                    dbItem.setPositiveMeasure(toAdd.getPositiveMeasure());
                    dbItem.setNegativeMeasure(toAdd.getNegativeMeasure());
                    dbItem.setTester(dbTester);

                    mDataStore.update(dbItem);
                } else {
                    mDataStore.insert(toAdd);
                }
            } else {
                if (dbItem != null)
                    mDataStore.delete(dbItem);
                else
                    Log.i(TAG, "Discarding invalid item " + toAdd.getId());
            }
        }
    }

    /**
     * Each project image must belong to a stored project, resolved through getProjectID; otherwise
     * it is skipped.
     */
    private void applyProjectImageUpdate(JsonArray elemArr, Gson gson) {

        for (JsonElement elem : elemArr) {
            ProjectImage toAdd = gson.fromJson(elem, ProjectImage.class);
            Project dbProject = mDataStore
                    .findByKey(Project.class, toAdd.getProjectID());
            if (dbProject == null) {
                Log.e(TAG, "Invalid project for projectImage");
                continue;
            }
            toAdd.setProject(dbProject);

            final ProjectImage dbItem = mDataStore
                    .findByKey(ProjectImage.class, toAdd.getId());

            if (SurfoxHandler.checkStatusValidity(toAdd.getStatus())) {
                if (dbItem != null) {
                    dbItem.setStatus(toAdd.getStatus());
                    dbItem.setImageURL(toAdd.getImageURL());
                    dbItem.setName(toAdd.getName());
                    dbItem.setWidth(toAdd.getWidth());
                    dbItem.setHeight(toAdd.getHeight());
                    dbItem.setProject(dbProject);

                    mDataStore.update(dbItem);
                } else {
                    mDataStore.insert(toAdd);
                }
            } else {
                if (dbItem != null)
                    mDataStore.delete(dbItem);
                else
                    Log.i(TAG, "Discarding invalid item " + toAdd.getId());
            }
        }
    }

    /**
     * A project needs both its customer and its contact to be stored already. This makes project
     * the deepest dependency among the first three entity keys, so it should follow "customer" and
     * "contact".
     */
    private void applyProjectUpdate(JsonArray elemArr, Gson gson) {

        for (JsonElement elem : elemArr) {
            Project toAdd = gson.fromJson(elem, Project.class);
            Customer dbCustomer = mDataStore
                    .findByKey(Customer.class, toAdd.getCustomerID());
            Contact dbContact = mDataStore
                    .findByKey(Contact.class, toAdd.getContactID());
            if (dbCustomer == null ||
                    dbContact == null) {
                Log.e(TAG, "Invalid customer or contact for project");
                continue;
            }
            toAdd.setCustomer(dbCustomer);
            toAdd.setContact(dbContact);

            // Looked up only after both parents are found, so a project with an unknown customer
            // or contact is never deleted here.
            final Project dbItem = mDataStore.findByKey(Project.class, toAdd.getId());

            if (SurfoxHandler.checkStatusValidity(toAdd.getStatus())) {
                if (dbItem != null) {
                    dbItem.setStatus(toAdd.getStatus());
                    dbItem.setImageURL(toAdd.getImageURL());
                    dbItem.setName(toAdd.getName());
                    dbItem.setDescription(toAdd.getDescription());
                    dbItem.setStartDate(toAdd.getStartDate());
                    dbItem.setSteelGrade(toAdd.getSteelGrade());
                    dbItem.setCustomer(dbCustomer);
                    dbItem.setContact(dbContact);

                    mDataStore.update(dbItem);
                } else {
                    mDataStore.insert(toAdd);
                }
            } else {
                if (dbItem != null)
                    mDataStore.delete(dbItem);
                else
                    Log.i(TAG, "Discarding invalid item " + toAdd.getId());
            }
        }
    }

    /**
     * Resolves the entity class from its name through SurfoxHandler and logs every row of that
     * type at debug level, one line per row. An unknown name only logs a warning.
     */
    public void dumpEntity(String entityName) {
        Class<? extends AbstractItem> entityClass = SurfoxHandler.findEntityClassByName(entityName);

        if (entityClass == null) {
            Log.w(TAG, "Unsupported entity:" + entityName);
        } else {
            Result<? extends AbstractItem> items = mDataStore.select(entityClass).get();

            for (AbstractItem item : items) {
                Log.d(TAG, item.toString());
            }
        }
    }

    public void clearData() {

        // Each value() call runs its delete at once; the lines execute in the order listed,
        // outside any transaction opened by handleTransaction.
        mDataStore.delete(CalibrationHistory.class).get().value();
        mDataStore.delete(Tester.class).get().value();
        mDataStore.delete(Measure.class).get().value();
        mDataStore.delete(Test.class).get().value();
        mDataStore.delete(Project.class).get().value();
        mDataStore.delete(ProjectImage.class).get().value();
        mDataStore.delete(Contact.class).get().value();
        mDataStore.delete(Customer.class).get().value();
        // Bulk deletes leave the entity cache as it was; findByKey would still return the rows.
        mCache.clear();

    }

    /**
     * Returns the projects whose status column equals the NEW status string, as a fully loaded
     * list that is empty when none match.
     */
    public List<Project> getSyncableProjects() {
        return mDataStore.select(Project.class)
                .where(Project.STATUS.equal(SurfoxHandler.EntityStatus.NEW.toString()))
                .get()
                .toList();
    }

    /**
     * Uses the same NEW-status filter as getSyncableProjects, applied to project images.
     */
    public List<ProjectImage> getSyncableProjectImages() {
        return mDataStore.select(ProjectImage.class)
                .where(ProjectImage.STATUS.equal(SurfoxHandler.EntityStatus.NEW.toString()))
                .get()
                .toList();
    }

    /**
     * Uses the same NEW-status filter, applied to tests; the whole result is read into a list
     * before returning.
     */
    public List<Test> getSyncableTests() {
        return mDataStore.select(Test.class)
                .where(Test.STATUS.equal(SurfoxHandler.EntityStatus.NEW.toString()))
                .get()
                .toList();
    }

    /**
     * Uses the same NEW-status filter, applied to calibration history rows.
     */
    public List<CalibrationHistory> getSyncableCalibrations() {
        return mDataStore.select(CalibrationHistory.class)
                .where(CalibrationHistory.STATUS.equal(SurfoxHandler.EntityStatus.NEW.toString()))
                .get()
                .toList();
    }

    /**
     * Uses the same NEW-status filter, applied to measures; it returns an empty list when none
     * match.
     */
    public List<Measure> getSyncableMeasures() {
        return mDataStore.select(Measure.class)
                .where(Measure.STATUS.equal(SurfoxHandler.EntityStatus.NEW.toString()))
                .get()
                .toList();
    }
}
