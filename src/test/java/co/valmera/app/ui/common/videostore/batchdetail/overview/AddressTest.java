/*
 * Tests the shipping address screens against a local backend: the list EditDeleteAddressActivity
 * and the form AddAddressActivity. setUp logs in user 4 and inserts two addresses, Home as the
 * default and Office not, and keeps both records for later checks. The list is opened with the
 * states JSON and a buying flag. Adding or editing goes from the list to the form for a result,
 * and the form's result is handed back to the list, whose own result carries the chosen
 * ADDRESS_ID.
 */
package co.valmera.app.ui.common.videostore.batchdetail.overview;

import static co.valmera.app.testing.TestApp.app;
import static co.valmera.app.testing.TestApp.idle;
import static co.valmera.app.testing.TestApp.texts;
import static co.valmera.app.testing.TestApp.clickInDialog;
import static co.valmera.app.testing.TestApp.type;
import static co.valmera.app.testing.TestApp.open;
import static co.valmera.app.ui.common.videostore.batchdetail.StoreFlow.clickText;
import static co.valmera.app.ui.common.videostore.batchdetail.StoreFlow.dialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import co.valmera.app.testing.TestApp;
import co.valmera.backend.BackendServer;
import co.valmera.mark.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import io.reactivex.android.plugins.RxAndroidPlugins;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AddressTest {

    /**
     * The state choices given to the screens as the STATE_ADDRESS extra; the state sheet lists
     * these names.
     */
    private static final String STATES = "[{\"name\":\"Karnataka\",\"key\":\"KA\"},{\"name\":\"Delhi\",\"key\":\"DL\"}]";

    private BackendServer backend;
    /**
     * Kept so tests can read each record's id, isDefault and city after the screens act.
     */
    private JsonObject home;
    private JsonObject office;

    @Before
    public void setUp() throws Exception {
        backend = TestApp.startBackend();
        RxAndroidPlugins.setMainThreadSchedulerHandler(null);
        TestApp.loginAs(backend, 4);
        home = address("Home", 1);
        office = address("Office", 0);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * The JSON is parsed leniently, so unquoted values such as the name are accepted; isDefault 1
     * marks the default address.
     */
    private JsonObject address(String name, int isDefault) {
        return backend.store().insert("shippingAddresses", JsonParser.parseString("{userId: 4, name: " + name
                + ", address1: '1 Lake Road', city: Bengaluru, state: Karnataka, pinCode: 560001, mobile: '9876500004',"
                + " isDefault: " + isDefault + "}").getAsJsonObject());
    }

    /**
     * buying sets IS_BUY_PROCESS, which labels the button Save and proceed and leaves the default
     * unchanged.
     */
    private static EditDeleteAddressActivity addresses(boolean buying) {
        return open(EditDeleteAddressActivity.class, new Intent(app(), EditDeleteAddressActivity.class).putExtra("STATE_ADDRESS", STATES).putExtra("IS_BUY_PROCESS", buying));
    }

    /** Added from the address list: the new address's id comes back through the list screen. */
    @Test
    public void addAddress() {
        EditDeleteAddressActivity list = addresses(false);
        list.findViewById(R.id.tvAddAddress).performClick();
        Intent request = shadowOf(list).getNextStartedActivityForResult().intent;
        AddAddressActivity form = open(AddAddressActivity.class, request);
        // The state is chosen from the sheet opened by the state row, not typed.
        form.findViewById(R.id.layoutState).performClick();
        idle();
        clickText(dialog().findViewById(R.id.rv_country), "Delhi");
        type(form, R.id.etName, "Hostel");
        type(form, R.id.etAddress1, "Block C");
        type(form, R.id.etCity, "Delhi");
        type(form, R.id.etPincode, "110001");
        type(form, R.id.etMobile, "9876500004");
        // With every text field and the state filled, Save is enabled.
        assertTrue(form.findViewById(R.id.btnSave).isEnabled());
        form.findViewById(R.id.btnSave).performClick();
        idle();
        // The form returns the new record's id under ADDRESS_ID, and the test then looks that id
        // up in the backend.
        int id = shadowOf(form).getResultIntent().getIntExtra(AddAddressActivity.ADDRESS_ID, -1);
        JsonObject saved = backend.store().byId("shippingAddresses", id);
        assertEquals("Delhi", saved.get("state").getAsString());
        // The pin code is stored as the number 110001.
        assertEquals(110001, saved.get("pinCode").getAsInt());

        // Handing the form's result to the list makes the list finish with the same id.
        shadowOf(list).receiveResult(request, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        assertEquals(id, shadowOf(list).getResultIntent().getIntExtra(AddAddressActivity.ADDRESS_ID, -1));
    }

    /** Picking an address makes it the default; editing and deleting (confirmed) change the list. */
    @Test
    public void editDeleteAddress() {
        EditDeleteAddressActivity list = addresses(false);
        // Choosing Office and saving makes it the default and clears Home's flag.
        clickText(list.findViewById(R.id.rvAddresses), "Office");
        list.findViewById(R.id.btnSave).performClick();
        idle();
        assertEquals(office.get("id").getAsInt(), shadowOf(list).getResultIntent().getIntExtra("ADDRESS_ID", -1));
        assertEquals(1, office.get("isDefault").getAsInt());
        assertEquals(0, home.get("isDefault").getAsInt());

        list = addresses(false);
        // findViewById returns the first matching row, which is Home, as the city check below
        // confirms.
        list.findViewById(R.id.rvAddresses).findViewById(R.id.tv_edit_address).performClick();
        AddAddressActivity form = open(AddAddressActivity.class, shadowOf(list).getNextStartedActivityForResult().intent);
        assertEquals("560001", ((EditText) form.findViewById(R.id.etPincode)).getText().toString());
        type(form, R.id.etCity, "Mysuru");
        form.findViewById(R.id.btnSave).performClick();
        idle();
        assertEquals("Mysuru", home.get("city").getAsString());

        list.findViewById(R.id.rvAddresses).findViewById(R.id.tv_delete_address).performClick();
        // Deleting needs the confirm dialog; afterwards Home is gone from both the store and the
        // list.
        clickInDialog(R.id.btn_confirm_positive);
        assertNull(backend.store().byId("shippingAddresses", home.get("id").getAsInt()));
        assertTrue(texts(list).toString().contains("Office") && !texts(list).toString().contains("Home"));
    }

    /** While buying, "save and proceed" hands back the picked address without saving it as the default. */
    @Test
    public void saveAndProceedWhileBuying() {
        EditDeleteAddressActivity list = addresses(true);
        assertTrue(texts(list).contains("Save and proceed"));
        clickText(list.findViewById(R.id.rvAddresses), "Office");
        list.findViewById(R.id.btnSave).performClick();
        // The result is checked right after the click, with no idle().
        assertEquals(office.get("id").getAsInt(), shadowOf(list).getResultIntent().getIntExtra("ADDRESS_ID", -1));
        // In buying mode, Office stays non-default.
        assertEquals(0, office.get("isDefault").getAsInt());
    }

    /** The state picked last, after the text fields, enables Save. */
    @Test
    public void statePickedLast() {
        // Opened directly with the states, with no address to edit.
        AddAddressActivity form = open(AddAddressActivity.class, new Intent(app(), AddAddressActivity.class).putExtra("STATE_ADDRESS", STATES));
        type(form, R.id.etName, "Hostel");
        type(form, R.id.etAddress1, "Block C");
        type(form, R.id.etCity, "Delhi");
        type(form, R.id.etPincode, "110001");
        type(form, R.id.etMobile, "9876500004");
        // Picking the state after the text fields must still enable Save.
        form.findViewById(R.id.layoutState).performClick();
        idle();
        clickText(dialog().findViewById(R.id.rv_country), "Delhi");
        assertTrue(form.findViewById(R.id.btnSave).isEnabled());
    }
}
