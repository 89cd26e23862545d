/*
 * Robolectric tests drive the group-chat settings screen (CreateGroupActivity) and its hand-off to
 * the recipient picker against an in-process BackendServer, checking both what the screen shows
 * and the JSON records left in the store. setUp starts a backend, logs in as user 1 and routes
 * RxJava's computation scheduler to a TestScheduler, so delayed work such as search runs only when
 * a test advances that clock. tearDown removes the override and stops the backend. Tests seed
 * conversations straight into the store with group(), open the screen with the extras it reads via
 * openGroup() or Robolectric directly, click views, call idle(), and then check the store through
 * member() or the activity's started and result intents.
 */
package co.valmera.app.ui.common.chatV2;

import static co.valmera.app.testing.TestApp.idle;
import static co.valmera.app.testing.TestApp.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;

import co.valmera.app.data.model.chatV2.ChatUser;
import co.valmera.app.data.model.chatV2.Conversation;
import co.valmera.app.testing.TestApp;
import co.valmera.app.ui.common.chat.chatwindow.ChatWindowActivity;
import co.valmera.app.ui.common.chatV2.createGroup.CreateGroupActivity;
import co.valmera.app.ui.common.chatV2.selectrecipient.SelectRecipientActivity;
import co.valmera.app.ui.common.userprofile.UserProfileActivity;
import co.valmera.backend.BackendServer;
import co.valmera.mark.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GroupChatTest {

    private BackendServer backend;
    /**
     * Virtual time for the computation scheduler: it stands still until advanceTimeBy is called,
     * which is why the search test advances it 750 ms before reading the filtered list.
     */
    private final TestScheduler clock = new TestScheduler();

    @Before
    public void setUp() throws Exception {
        backend = TestApp.startBackend();
        // Installed before logging in and before any screen is built, so every computation
        // scheduler requested later in the test resolves to clock.
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        TestApp.loginAs(backend, 1);
    }

    @After
    public void tearDown() {
        // Passing null drops the override, so the next test class starts with RxJava's real
        // computation scheduler.
        RxJavaPlugins.setComputationSchedulerHandler(null);
        backend.stop();
    }

    /**
     * Builds the minimal picked-participant entry (id and name only) that the create-group tests
     * put in the PARAM_PARTICIPANT_LIST map.
     */
    static ChatUser user(int id, String name) {
        ChatUser user = new ChatUser();
        user.setUserId(id);
        user.setName(name);
        return user;
    }

    /** A stored group with Asha (1) as its admin and the given members; its id. */
    static int group(BackendServer backend, String name, int... memberIds) {
        JsonObject group = new JsonObject();
        group.addProperty("type", 2);
        group.addProperty("conversationName", name);
        JsonArray ids = new JsonArray();
        JsonArray members = new JsonArray();
        // Starting at -1 makes the first pass add user 1 as admin ahead of the given ids; e.g.
        // memberIds {2, 4} store participantIds [1, 2, 4] and members with isAdmin 1, 0, 0, all
        // with canReply 1.
        for (int i = -1; i < memberIds.length; i++) {
            int id = i < 0 ? 1 : memberIds[i];
            ids.add(id);
            JsonObject member = new JsonObject();
            member.addProperty("userId", id);
            member.addProperty("canReply", 1);
            member.addProperty("isAdmin", i < 0 ? 1 : 0);
            members.add(member);
        }
        group.add("participantIds", ids);
        group.add("members", members);
        // insert hands back the stored object, and the id it was given becomes the conversation id
        // that the tests pass to openGroup and member.
        return backend.store().insert("conversations", group).get("id").getAsInt();
    }

    /**
     * Linear scan of the stored members array; a null result is how the removal tests prove that a
     * member was deleted from the record.
     */
    static JsonObject member(BackendServer backend, int groupId, int userId) {
        for (JsonElement m : backend.store().byId("conversations", groupId).getAsJsonArray("members")) {
            if (m.getAsJsonObject().get("userId").getAsInt() == userId) return m.getAsJsonObject();
        }
        return null;
    }

    /**
     * The single isAdmin value (0 or 1) sets the admin flag, both add and delete permissions and
     * both Permissions fields, so a test opens the screen either with full rights or with none;
     * the id goes in both as a string extra and inside the Conversation.
     */
    private CreateGroupActivity openGroup(int groupId, int uiType, int isAdmin) {
        Intent intent = new Intent(TestApp.app(), CreateGroupActivity.class)
                .putExtra(CreateGroupActivity.PARAM_UI_TYPE, uiType)
                .putExtra(CreateGroupActivity.PARAM_CONVERSATION_ID, String.valueOf(groupId))
                .putExtra(CreateGroupActivity.PARAM_CONVERSATION, new Conversation(String.valueOf(groupId), "Maths group",
                        new Conversation.Permissions(isAdmin, isAdmin)))
                .putExtra(CreateGroupActivity.PARAM_IS_ADMIN, isAdmin)
                .putExtra(CreateGroupActivity.PARAM_CAN_ADD_MEMBERS, isAdmin)
                .putExtra(CreateGroupActivity.PARAM_CAN_DELETE_MEMBERS, isAdmin);
        return TestApp.open(CreateGroupActivity.class, intent);
    }

    private static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.rv_participants);
    }

    /** Opens the member options of the participant at [position]. */
    private static void options(Activity activity, int position) {
        // RecyclerView has no view holders until it is measured and laid out; the 1000x5000 box is
        // tall enough to bind the first rows so findViewHolderForAdapterPosition does not return
        // null.
        RecyclerView list = list(activity);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 5000);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.iv_participant_options).performClick();
        idle();
    }

    @Test
    public void createGroupChatOpensChat() {
        // Two users are picked; the logged-in user is not in the map, so the header counts 2.
        HashMap<Integer, ChatUser> picked = new HashMap<>();
        picked.put(2, user(2, "Ravi Student"));
        picked.put(4, user(4, "Kiran Student"));
        // Raw string keys are used here instead of the class constants; an empty group name is
        // passed so the name typed below is the one saved.
        Intent intent = new Intent(TestApp.app(), CreateGroupActivity.class)
                .putExtra("PARAM_UI_TYPE", 1).putExtra("PARAM_PARTICIPANT_LIST", picked).putExtra("PARAM_GROUP_NAME", "");
        CreateGroupActivity activity = Robolectric.buildActivity(CreateGroupActivity.class, intent).setup().get();
        assertEquals("Selected participants (2)", ((TextView) activity.findViewById(R.id.tv_participants_group)).getText().toString());

        ((EditText) activity.findViewById(R.id.et_grp_name)).setText("Maths group");
        activity.findViewById(R.id.btn_done).performClick();
        idle();

        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatWindowActivity.class.getName(), chat.getComponent().getClassName());
        // The chat intent carries the new conversation id as a string, which is then used to read
        // the stored record back.
        int id = Integer.parseInt(chat.getStringExtra("PARAM_CONVERSATION_ID"));
        assertEquals("Maths group", backend.store().byId("conversations", id).get("conversationName").getAsString());
        // Three ids although only two users were picked, so the screen adds one participant beyond
        // the map.
        assertEquals(3, backend.store().byId("conversations", id).getAsJsonArray("participantIds").size());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // extra_result_intent 1 is the value the recipient-picker test feeds back to finish the
        // picker.
        assertEquals(1, shadowOf(activity).getResultIntent().getIntExtra("extra_result_intent", 0));
    }

    @Test
    public void closingTheScreenCancelsTheGroupBeingCreated() {
        HashMap<Integer, ChatUser> picked = new HashMap<>();
        picked.put(2, user(2, "Ravi Student"));
        picked.put(4, user(4, "Kiran Student"));
        Intent intent = new Intent(TestApp.app(), CreateGroupActivity.class).putExtra("PARAM_UI_TYPE", 1).putExtra("PARAM_PARTICIPANT_LIST", picked);
        ActivityController<CreateGroupActivity> screen = Robolectric.buildActivity(CreateGroupActivity.class, intent).setup();
        // A separate io TestScheduler holds any io work queued by the done click until
        // triggerActions, which runs only after the screen is destroyed; no started activity then
        // shows that the pending creation did not go on to open a chat.
        TestScheduler io = new TestScheduler();
        RxJavaPlugins.setIoSchedulerHandler(s -> io);
        ((EditText) screen.get().findViewById(R.id.et_grp_name)).setText("Maths group");
        screen.get().findViewById(R.id.btn_done).performClick();
        screen.pause().stop().destroy();
        io.triggerActions();
        idle();
        assertNull(shadowOf(screen.get()).getNextStartedActivity());
    }

    @Test
    public void groupNeedsThreeParticipants() {
        HashMap<Integer, ChatUser> picked = new HashMap<>();
        picked.put(2, user(2, "Ravi Student"));
        // One picked user plus the creator makes two, one short of the minimum checked below.
        Intent intent = new Intent(TestApp.app(), CreateGroupActivity.class).putExtra("PARAM_UI_TYPE", 1).putExtra("PARAM_PARTICIPANT_LIST", picked);
        CreateGroupActivity activity = Robolectric.buildActivity(CreateGroupActivity.class, intent).setup().get();
        // With the name still empty the click only shows a toast, before any request is made.
        activity.findViewById(R.id.btn_done).performClick();
        assertEquals("Please enter a group name", ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.et_grp_name)).setText("Pair");
        activity.findViewById(R.id.btn_done).performClick();
        idle();

        assertTrue(texts(activity).contains("A group needs at least 3 participants"));
        // The participant error is shown on screen and the activity stays open.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void groupParticipantsSearchPageAndOpenProfile() {
        // Users 2 and 4 plus 22 new users, with admin 1 added by group(), give the 25 participants
        // in the header.
        int[] members = new int[24];
        members[0] = 2;
        members[1] = 4;
        for (int i = 2; i < members.length; i++) {
            JsonObject extra = new JsonObject();
            // i runs from 2, so the names start at "Student C" and the mobile numbers 9000000012
            // upward stay unique.
            extra.addProperty("name", "Student " + (char) ('A' + i));
            extra.addProperty("mobile", "90000000" + (10 + i));
            extra.addProperty("type", 1);
            extra.addProperty("organizationId", 101);
            members[i] = backend.store().insert("users", extra).get("id").getAsInt();
        }
        CreateGroupActivity activity = openGroup(group(backend, "Big group", members), CreateGroupActivity.DEFAULT_UI, 1);
        assertEquals("Participants (25)", ((TextView) activity.findViewById(R.id.tv_participants_group)).getText().toString());
        // Only the first page of 20 of the 25 participants is loaded at first.
        assertEquals(20, list(activity).getAdapter().getItemCount());

        list(activity).measure(0, 0);
        list(activity).layout(0, 0, 1000, 5000);
        // Scrolling far past the end reaches the last row so the list fetches the remaining 5.
        list(activity).scrollBy(0, 100000);
        idle();
        assertEquals(25, list(activity).getAdapter().getItemCount());

        ((EditText) activity.findViewById(R.id.et_search)).setText("ravi");
        // Advancing the virtual clock lets the delayed search run; "ravi" matches only Ravi
        // Student.
        clock.advanceTimeBy(750, TimeUnit.MILLISECONDS);
        idle();
        assertEquals(1, list(activity).getAdapter().getItemCount());

        list(activity).measure(0, 0);
        list(activity).layout(0, 0, 1000, 5000);
        list(activity).findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        // The profile intent carries the user id as a string.
        assertEquals("2", profile.getStringExtra("EXTRA_USER_ID"));
    }

    @Test
    public void renameGroup() {
        int id = group(backend, "Maths group", 2, 4);
        CreateGroupActivity activity = openGroup(id, CreateGroupActivity.DEFAULT_UI, 1);
        // tv_edit acts as a toggle: the first click opens the name for editing, the second saves
        // it.
        TextView edit = activity.findViewById(R.id.tv_edit);
        edit.performClick();
        ((EditText) activity.findViewById(R.id.et_grp_name)).setText("Algebra group");
        edit.performClick();
        idle();

        assertEquals("Group name updated", ShadowToast.getTextOfLatestToast());
        assertEquals("Algebra group", backend.store().byId("conversations", id).get("conversationName").getAsString());
        // Leaving after a rename returns RESULT_OK with the update flag so the caller can reload
        // the conversation.
        activity.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra(CreateGroupActivity.EXT_TO_UPDATE_CONVERSTAION, false));
    }

    @Test
    public void memberOptionsTurnOffRepliesAndRemoveParticipant() {
        int id = group(backend, "Maths group", 2, 4);
        CreateGroupActivity activity = openGroup(id, CreateGroupActivity.DEFAULT_UI, 1);
        // Rows: Asha (admin) first, then Kiran, Ravi.
        options(activity, 2);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_option_1).performClick();
        idle();
        assertEquals(0, member(backend, id, 2).get("canReply").getAsInt());

        // Position 1 is Kiran (id 4); option 2 removes the member, but only after the confirm
        // dialog's positive button.
        options(activity, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_option_2).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm_positive).performClick();
        idle();
        assertEquals(null, member(backend, id, 4));
        // The list shrinks from 3 rows to 2 once Kiran is removed.
        assertEquals(2, list(activity).getAdapter().getItemCount());
    }

    @Test
    public void removeFacultyAfterConfirmation() {
        JsonObject tutor = new JsonObject();
        tutor.addProperty("name", "Dev Tutor");
        tutor.addProperty("type", 3);
        tutor.addProperty("organizationId", 101);
        // Type 3 makes this user faculty; the group then holds admin 1 and the tutor, so the tutor
        // sits at row 1.
        int tutorId = backend.store().insert("users", tutor).get("id").getAsInt();
        int id = group(backend, "Course chat", tutorId);
        CreateGroupActivity activity = openGroup(id, CreateGroupActivity.ADD_FACULTY_UI, 1);
        options(activity, 1);
        TextView remove = ShadowDialog.getLatestDialog().findViewById(R.id.tv_option_2);
        // In the faculty UI the second option is labelled for faculty rather than for
        // participants.
        assertEquals("Remove faculty", remove.getText().toString());
        remove.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm_positive).performClick();
        idle();
        assertEquals(null, member(backend, id, tutorId));
    }

    @Test
    public void nonAdminCannotChangeReplies() {
        int id = group(backend, "Maths group", 2, 4);
        // Logging in as Ravi and opening with isAdmin 0 gives the screen no rights at all.
        TestApp.loginAs(backend, 2);
        CreateGroupActivity activity = openGroup(id, CreateGroupActivity.DEFAULT_UI, 0);
        options(activity, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_option_1).performClick();
        // The refusal is a toast shown at once, and Kiran's stored canReply stays at 1.
        assertEquals("You don't have the required permission", ShadowToast.getTextOfLatestToast());
        assertEquals(1, member(backend, id, 4).get("canReply").getAsInt());
    }

    @Test
    public void addParticipantsThroughRecipientPicker() {
        // The group holds users 1 and 2, so the picker should offer only the users who are not yet
        // in it.
        int id = group(backend, "Maths group", 2);
        CreateGroupActivity activity = openGroup(id, CreateGroupActivity.DEFAULT_UI, 1);
        // The add button starts the picker for a result, in update_group_chat mode.
        activity.findViewById(R.id.llAddParticipants).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("update_group_chat", pick.getStringExtra("extra_type"));

        SelectRecipientActivity picker = TestApp.open(SelectRecipientActivity.class, pick);
        RecyclerView users = picker.findViewById(R.id.rv_list);
        assertEquals(2, users.getAdapter().getItemCount()); // Kiran and Meena: Ravi is in the group already
        users.measure(0, 0);
        users.layout(0, 0, 1000, 5000);
        users.findViewHolderForAdapterPosition(0).itemView.performClick();
        picker.findViewById(R.id.btn_create_batch_announcement).performClick();
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The picker saves the new member itself; Kiran is in the store before the group screen
        // hears back.
        assertTrue(member(backend, id, 4) != null);

        // Forwarding the picker's result to the group screen makes it reload, showing 3 rows and a
        // toast.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        idle();
        assertEquals("Information updated", ShadowToast.getTextOfLatestToast());
        assertEquals(3, list(activity).getAdapter().getItemCount());
    }
}
