/*
 * Covers adding people to batches, courses and the tutor's account from phone contacts or by typed
 * name and mobile, and a student's attendance view. A fake contacts provider serves two fixed
 * contacts under the real contacts authority. READ_CONTACTS is granted so the picker can query
 * that provider. Results pass between screens by handing one activity's result intent to the
 * screen that started it. Checks read the backend store to confirm the records really changed.
 */
package co.valmera.app.ui.tutor.batches;

import static co.valmera.app.testing.TestApp.app;
import static co.valmera.app.testing.TestApp.idle;
import static co.valmera.app.testing.TestApp.texts;
import static co.valmera.app.ui.tutor.batches.ClassTimingsTest.clickAndGetStarted;
import static co.valmera.app.ui.tutor.batches.ClassTimingsTest.openBatch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import co.valmera.app.data.model.base.NameId;
import co.valmera.app.data.model.base.StudentBaseModel;
import co.valmera.app.testing.TestApp;
import co.valmera.app.ui.tutor.batchdetails.BatchDetailsActivity;
import co.valmera.app.ui.tutor.batchdetails.students.addstudent.addfromcontacts.AddStudentFromContactsActivity;
import co.valmera.app.ui.tutor.batchdetails.students.addstudent.addmanually.AddContactManuallyActivity;
import co.valmera.app.ui.tutor.studentDetails.studentattendance.StudentAttendanceActivity;
import co.valmera.backend.BackendServer;
import co.valmera.mark.R;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BatchStudentsTest {

    /** The phone's contacts: one already in math10, one new (with a country code). */
    public static class PhoneContacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Ignores the URI, selection and sort and always returns the same two rows. Each row holds
         * two values, so the projection must name exactly two columns, name then number; otherwise
         * MatrixCursor.addRow throws IllegalArgumentException.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"Kiran Student", "98765 00004"});
            cursor.addRow(new Object[]{"Nisha New", "+91 98765 00009"});
            return cursor;
        }

        /**
         * The remaining provider methods do nothing, because the picker only reads contacts.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = TestApp.startBackend();
        TestApp.loginAs(backend, 1);
        // Granting the permission up front means the screen reads contacts without a runtime
        // prompt.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Registering under ContactsContract.AUTHORITY sends the app's contact queries to
        // PhoneContacts instead of the device contacts.
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Opens the contact picker with the given intent, ticks every row and presses done. The cast
     * assumes each child of ll_contacts is a CheckBox; any other view would throw
     * ClassCastException.
     */
    private static AddStudentFromContactsActivity pickAllContacts(Intent intent) {
        AddStudentFromContactsActivity add = TestApp.open(AddStudentFromContactsActivity.class, intent);
        LinearLayout contacts = add.findViewById(R.id.ll_contacts);
        for (int i = 0; i < contacts.getChildCount(); i++) ((CheckBox) contacts.getChildAt(i)).setChecked(true);
        add.findViewById(R.id.btn_contacts_done).performClick();
        idle();
        return add;
    }

    /**
     * Returns the first users record whose mobile equals the given digits, or null when none does,
     * as the invalid-mobile test relies on. Every user record needs a mobile field, or the lambda
     * throws a NullPointerException.
     */
    private JsonObject user(String mobile) {
        return backend.store().find("users", u -> mobile.equals(u.get("mobile").getAsString()));
    }

    /**
     * Matches the id as a whole word in the array's JSON text. For example, id 2 matches [2,5] but
     * not [12]. Returns false when the record lacks the key.
     */
    private static boolean hasId(JsonObject record, String key, int id) {
        return record.has(key) && record.getAsJsonArray(key).toString().matches(".*\\b" + id + "\\b.*");
    }

    @Test
    public void addStudentsFromPhoneContacts() {
        BatchDetailsActivity batch = openBatch("math10");
        Intent intent = clickAndGetStarted(batch, R.id.btn_add_from_contacts);
        AddStudentFromContactsActivity add = pickAllContacts(intent);

        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        ArrayList<StudentBaseModel> added = shadowOf(add).getResultIntent().getParcelableArrayListExtra("param_added_students");
        // Only one student comes back, because the picker skips the contact already in math10. The
        // user lookup by bare digits shows the +91 prefix and spaces were dropped from the new
        // contact's number.
        assertEquals(1, added.size());
        assertEquals("Nisha New", added.get(0).getName());
        int nisha = user("9876500009").get("id").getAsInt();
        ArrayList<NameId> addedIds = shadowOf(add).getResultIntent().getParcelableArrayListExtra("PARAM_ADDED_NAME_ID");
        assertEquals(nisha, addedIds.get(0).getId());
        // The store must hold the new student id in the batch record too, not just in the result
        // intent.
        assertTrue(hasId(backend.store().byId("batches", 1), "studentIds", nisha));

        // The picker's result intent is handed back to the batch screen, which then lists the new
        // student with the mobile.
        shadowOf(batch).receiveResult(intent, Activity.RESULT_OK, shadowOf(add).getResultIntent());
        idle();
        assertTrue(texts(batch).contains("Nisha New (9876500009)"));
    }

    @Test
    public void addFacultyToACourseAndCaretakersFromContacts() {
        // Faculty mode uses a course id and the faculty flag instead of a batch code. It adds the
        // new contact's id to the course's facultyIds.
        AddStudentFromContactsActivity faculty = pickAllContacts(new Intent(app(), AddStudentFromContactsActivity.class)
                .putExtra("param_course_id", 1).putExtra("PARAM_ADD_FACULTY", true));
        assertTrue(texts(faculty).contains("Add faculty"));
        int nisha = user("9876500009").get("id").getAsInt();
        assertTrue(hasId(backend.store().byId("courses", 1), "facultyIds", nisha));

        // Caretaker mode has no batch or course and stores the id on user 1, the logged-in tutor.
        AddStudentFromContactsActivity caretakers = pickAllContacts(new Intent(app(), AddStudentFromContactsActivity.class)
                .putExtra("PARAM_ADD_PAYMENT_CARETAKER_FROM_CONTACTS", true));
        assertTrue(texts(caretakers).contains("Add caretaker"));
        assertTrue(hasId(backend.store().byId("users", 1), "paymentCaretakerIds", nisha));
        assertEquals(Activity.RESULT_OK, shadowOf(caretakers).getResultCode());

        // With no extras at all, the picker finishes itself as soon as it is set up.
        AddStudentFromContactsActivity none = Robolectric.buildActivity(AddStudentFromContactsActivity.class).setup().get();
        assertTrue(none.isFinishing());
    }

    /**
     * Fills both fields and presses next, then idles so any backend call and its result settle
     * before the caller checks.
     */
    private static void submit(AddContactManuallyActivity add, String name, String mobile) {
        ((EditText) add.findViewById(R.id.nameET)).setText(name);
        ((EditText) add.findViewById(R.id.mobileET)).setText(mobile);
        add.findViewById(R.id.nextBT).performClick();
        idle();
    }

    @Test
    public void addAStudentOrAParentByNameAndMobile() {
        BatchDetailsActivity batch = openBatch("math10");
        AddContactManuallyActivity student = Robolectric.buildActivity(AddContactManuallyActivity.class,
                clickAndGetStarted(batch, R.id.btn_add_student)).setup().get();
        submit(student, "Alok Kumar", "9876500011");
        ArrayList<StudentBaseModel> added = shadowOf(student).getResultIntent().getParcelableArrayListExtra("param_added_students");
        assertEquals("Alok Kumar", added.get(0).getName());
        assertTrue(hasId(backend.store().byId("batches", 1), "studentIds", user("9876500011").get("id").getAsInt()));

        ((LinearLayout) batch.findViewById(R.id.ll_batch_students)).getChildAt(0).findViewById(R.id.btn_student_add_parent).performClick();
        // The parent screen opens from the add-parent button on the first student row. It takes
        // the intent the batch screen started for a result.
        AddContactManuallyActivity parent = Robolectric.buildActivity(AddContactManuallyActivity.class,
                shadowOf(batch).getNextStartedActivityForResult().intent).setup().get();
        assertTrue(texts(parent).contains("Add parent"));
        submit(parent, "Mina Parent", "9876500012");
        assertEquals(Activity.RESULT_OK, shadowOf(parent).getResultCode());
        JsonObject mina = user("9876500012");
        // The saved parent record's type and childId must both equal 2, as these asserts check.
        assertEquals(2, mina.get("type").getAsInt());
        assertEquals(2, mina.get("childId").getAsInt());
    }

    @Test
    public void addContactManuallyChecksTheNameAndTheMobile() {
        AddContactManuallyActivity add = Robolectric.buildActivity(AddContactManuallyActivity.class, new Intent(app(), AddContactManuallyActivity.class)
                .putExtra("PARAM_BATCH_CODE", "math10").putExtra("param_add_type", 4)).setup().get();
        // Each submit replaces the error text, and the checks come in this order: empty fields,
        // then a name under 3 characters, then a mobile that is not 10 digits. For example, "Al"
        // fails on length even with a valid mobile.
        submit(add, "", "9876500011");
        assertTrue(texts(add).contains("Name and mobile number cannot be empty"));
        submit(add, "Al", "9876500011");
        assertTrue(texts(add).contains("The name should be at least 3 characters"));
        submit(add, "Alok", "98765");
        assertTrue(texts(add).contains("The mobile number should be 10 digits"));
        assertTrue(!add.isFinishing());
        // After all three refused submits the screen is still open and no user was created for the
        // short number.
        assertEquals(null, user("98765"));
    }

    @Test
    public void aStudentsAttendanceInABatchWithItsRefresh() throws Exception {
        BatchDetailsActivity batch = openBatch("math10");
        ((LinearLayout) batch.findViewById(R.id.ll_batch_students)).getChildAt(0).findViewById(R.id.tv_student_name).performClick();
        // Tapping the first student's name starts the attendance screen for a result. The test
        // builds that screen from the same intent.
        StudentAttendanceActivity attendance = Robolectric.buildActivity(StudentAttendanceActivity.class,
                shadowOf(batch).getNextStartedActivityForResult().intent).setup().get();
        idle();
        assertTrue(texts(attendance).contains("Student attendance"));
        assertTrue(texts(attendance).contains("Attended 1 of 2 classes"));
        assertTrue(texts(attendance).contains("2026-01-05 · Present · Quadratic equations"));

        // One more present record for student 2 in batch 1 should raise the summary from 1 of 2 to
        // 2 of 3. That change shows the pull-to-refresh reloads from the backend.
        JsonObject record = new JsonObject();
        record.addProperty("batchId", 1);
        record.addProperty("studentId", 2);
        record.addProperty("date", "2026-01-09");
        record.addProperty("topicName", "Polynomials");
        record.addProperty("isPresent", 1);
        backend.store().insert("attendance", record);
        SwipeRefreshLayout refresh = attendance.findViewById(R.id.srl_tab_list);
        TestApp.pullRefreshListener(refresh).onRefresh();
        idle();
        assertTrue(texts(attendance).contains("Attended 2 of 3 classes"));
        assertTrue(texts(attendance).contains("2026-01-09 · Present · Polynomials"));
    }
}
