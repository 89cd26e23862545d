/*
 * Robolectric tests of the recipient picker (SelectRecipientActivity), whose mode comes from the
 * extra_type extra: none for a one-to-one chat, start_group_chat, broadcast and, elsewhere,
 * update_group_chat. The fixture matches the group tests: a fresh backend, login as user 1 and a
 * TestScheduler in place of the computation scheduler, so searches run only after the clock is
 * advanced. The seeded recipients appear sorted by name as Kiran, Meena, Ravi, and tests tap rows
 * by position. Each flow is followed to the next screen's intent, and results are fed back with
 * receiveResult to check how the picker finishes.
 */
package co.valmera.app.ui.common.chatV2;

import static co.valmera.app.testing.TestApp.idle;
import static co.valmera.app.testing.TestApp.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import androidx.recyclerview.widget.RecyclerView;

import co.valmera.app.data.model.chat.DbParticipant;
import co.valmera.app.testing.TestApp;
import co.valmera.app.ui.common.chat.chatwindow.ChatWindowActivity;
import co.valmera.app.ui.common.chatV2.createBroadcast.CreateBroadcastActivity;
import co.valmera.app.ui.common.chatV2.createGroup.CreateGroupActivity;
import co.valmera.app.ui.common.chatV2.selectrecipient.SelectRecipientActivity;
import co.valmera.backend.BackendServer;
import co.valmera.mark.R;
import com.google.gson.JsonObject;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecipientsTest {

    private BackendServer backend;
    private final TestScheduler clock = new TestScheduler();

    @Before
    public void setUp() throws Exception {
        backend = TestApp.startBackend();
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        TestApp.loginAs(backend, 1);
    }

    @After
    public void tearDown() {
        RxJavaPlugins.setComputationSchedulerHandler(null);
        backend.stop();
    }

    /**
     * A null type leaves extra_type out, which opens the picker in its one-to-one chat mode.
     */
    private static SelectRecipientActivity open(String type) {
        Intent intent = new Intent(TestApp.app(), SelectRecipientActivity.class);
        if (type != null) intent.putExtra("extra_type", type);
        return TestApp.open(SelectRecipientActivity.class, intent);
    }

    private static RecyclerView list(Activity activity) {
        // The list is measured and laid out on every call so view holders exist even after a
        // search, a filter or a scroll has changed the data.
        RecyclerView list = activity.findViewById(R.id.rv_list);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 5000);
        return list;
    }

    /** Taps the recipient at [position] (sorted by name: Kiran, Meena, Ravi). */
    private static void tap(Activity activity, int position) {
        list(activity).findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    @Test
    public void startOneToOneConversation() {
        SelectRecipientActivity activity = open(null);
        // The first tap on Ravi only asks for permissions, with request code 1; no chat is opened
        // yet.
        tap(activity, 2);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(TestApp.app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Once camera and storage are granted, the same tap opens conversation 1 with Ravi as the
        // participant and closes the picker.
        tap(activity, 2);
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatWindowActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("1", chat.getStringExtra("PARAM_CONVERSATION_ID"));
        assertEquals("Ravi Student", ((DbParticipant) chat.getParcelableExtra("Participant_Parcel")).getName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pickGroupRecipientsAndGoOnToCreateGroup() {
        SelectRecipientActivity activity = open("start_group_chat");
        // Kiran alone plus the creator makes two, so the create button shows the three-participant
        // error.
        tap(activity, 0);
        activity.findViewById(R.id.btn_create_batch_announcement).performClick();
        idle();
        assertTrue(texts(activity).contains("A group needs at least 3 participants, you included"));

        tap(activity, 2);
        // Two picked out of a limit of 49 recipients.
        assertTrue(texts(activity).contains("2/49 selected"));
        activity.findViewById(R.id.btn_create_batch_announcement).performClick();
        Intent next = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CreateGroupActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("PARAM_UI_TYPE", 0));
        // The map passed on holds only the picked users and not the creator.
        assertEquals(2, ((HashMap<?, ?>) next.getSerializableExtra("PARAM_PARTICIPANT_LIST")).size());

        // A result with extra_result_intent 1 from the create screen makes the picker finish with
        // RESULT_OK.
        shadowOf(activity).receiveResult(next, Activity.RESULT_OK, new Intent().putExtra("extra_result_intent", 1));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pickBroadcastRecipientsAndSend() {
        SelectRecipientActivity activity = open("broadcast");
        // option_1 selects every recipient, and tapping Meena then deselects her, so the
        // all-selected flag travels with a count of 2.
        shadowOf(activity).clickMenuItem(R.id.option_1);
        tap(activity, 1); // leaves Meena out
        activity.findViewById(R.id.btn_create_batch_announcement).performClick();
        Intent next = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CreateBroadcastActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("PARAM_IS_ALL_SELECTED", false));
        assertEquals(2, next.getIntExtra("PARAM_SELECTED_COUNT", 0));

        CreateBroadcastActivity broadcast = Robolectric.buildActivity(CreateBroadcastActivity.class, next).setup().get();
        ((EditText) broadcast.findViewById(R.id.et_broadcast_message)).setText("Holiday on Friday");
        broadcast.findViewById(R.id.btn_send_broadcast).performClick();
        idle();
        // This is the first broadcast in a fresh store, so it gets id 1.
        JsonObject sent = backend.store().byId("broadcasts", 1);
        assertEquals("Holiday on Friday", sent.get("message").getAsString());
        // Ravi (2) and Kiran (4) are stored as recipients; Meena, who was left out after
        // select-all, is not.
        assertEquals("[2,4]", sent.get("recipientIds").toString());

        shadowOf(activity).receiveResult(next, Activity.RESULT_OK, shadowOf(broadcast).getResultIntent());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void broadcastBackRestoresSelection() {
        SelectRecipientActivity activity = open("broadcast");
        tap(activity, 0);
        activity.findViewById(R.id.btn_create_batch_announcement).performClick();
        Intent next = shadowOf(activity).getNextStartedActivityForResult().intent;
        CreateBroadcastActivity broadcast = Robolectric.buildActivity(CreateBroadcastActivity.class, next).setup().get();
        ((EditText) broadcast.findViewById(R.id.et_broadcast_message)).setText("Draft");
        // Going back from the broadcast screen returns its draft to the picker.
        broadcast.onBackPressed();

        shadowOf(activity).receiveResult(next, Activity.RESULT_OK, shadowOf(broadcast).getResultIntent());
        activity.findViewById(R.id.btn_create_batch_announcement).performClick();
        Intent again = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Reopening keeps the one earlier pick and passes the returned draft on as extra_message.
        assertEquals(1, again.getIntExtra("PARAM_SELECTED_COUNT", 0));
        assertEquals("Draft", again.getStringExtra("extra_message"));
    }

    @Test
    public void searchFilterAndPageRecipients() {
        // 25 extra users plus Kiran, Meena and Ravi make 28 recipients.
        for (int i = 0; i < 25; i++) {
            JsonObject extra = new JsonObject();
            extra.addProperty("name", "Zed " + i);
            extra.addProperty("mobile", "91000000" + (10 + i));
            extra.addProperty("type", 1);
            extra.addProperty("organizationId", 101);
            backend.store().insert("users", extra);
        }
        SelectRecipientActivity activity = open("broadcast");
        assertEquals(20, ((RecyclerView) activity.findViewById(R.id.rv_list)).getAdapter().getItemCount());
        // all are selected, not only the page loaded so far
        shadowOf(activity).clickMenuItem(R.id.option_1);
        // Selecting all counts all 28 recipients, not only the 20 loaded on the first page.
        assertTrue(texts(activity).contains("28/49 selected"));
        shadowOf(activity).clickMenuItem(R.id.option_1);
        // Scrolling past the end loads the remaining 8 rows, making 28.
        list(activity).scrollBy(0, 100000);
        idle();
        assertEquals(28, list(activity).getAdapter().getItemCount());

        ((EditText) activity.findViewById(R.id.et_search)).setText("kir");
        clock.advanceTimeBy(750, TimeUnit.MILLISECONDS);
        idle();
        assertEquals(1, list(activity).getAdapter().getItemCount());

        ((EditText) activity.findViewById(R.id.et_search)).setText("");
        // The empty search must also be allowed to run on the virtual clock before the filter
        // sheet opens.
        clock.advanceTimeBy(750, TimeUnit.MILLISECONDS);
        activity.findViewById(R.id.filters_layout).performClick();
        idle();
        View sheet = activity.getSupportFragmentManager().findFragmentByTag("FILTER_BOTTOM_SHEET").getView();
        check(sheet, "Parents");
        sheet.findViewById(R.id.btn_recipient_filters_apply).performClick();
        idle();
        // Only Meena Parent is left once the Parents filter is applied.
        assertEquals(1, list(activity).getAdapter().getItemCount());
        assertTrue(texts(activity).contains("Meena Parent"));
    }

    /**
     * Depth-first walk of the view tree that checks every CheckBox whose label equals text, not
     * just the first one found.
     */
    private static void check(View view, String text) {
        if (view instanceof CheckBox && ((CheckBox) view).getText().toString().equals(text)) ((CheckBox) view).setChecked(true);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) check(((ViewGroup) view).getChildAt(i), text);
    }
}
