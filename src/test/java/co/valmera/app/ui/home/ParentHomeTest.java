/*
 * Robolectric tests for the parent home activity, which hosts a bottom-tab pager and routes launch
 * extras, notifications, deeplinks and socket events to other screens. Each test logs a user in on
 * a backend that setUp starts and opens the home with an intent built from name-value extras. It
 * then checks which activity the home started, which page the pager shows, or what the bottom bar
 * and its badges display. Some tests change the backend's store before opening so the home loads
 * the new data. Others keep an ActivityController to deliver a new intent or recreate the
 * activity.
 */
package co.valmera.app.ui.home;

import static co.valmera.app.testing.TestApp.app;
import static co.valmera.app.testing.TestApp.idle;
import static co.valmera.app.testing.TestApp.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import app.core.common.ui.shared.grow.GrowScreenFragment;
import app.core.common.ui.shared.profile.SearchableFragment;
import app.core.common.ui.shared.shop.ShopFragment;
import app.ui.date.AppConstants.BottomTabOption;
import co.valmera.app.data.model.chat.DbMessage;
import co.valmera.app.data.model.chatV2.events.GlobalSocketEvent;
import co.valmera.app.data.model.common.deeplink.DeeplinkModel;
import co.valmera.app.testing.TestApp;
import co.valmera.app.testing.TestMedia;
import co.valmera.app.ui.common.chat.chatwindow.ChatWindowActivity;
import co.valmera.app.ui.common.chatV2.options.CategoryActivity;
import co.valmera.app.ui.common.chatV2.selectrecipient.SelectRecipientActivity;
import co.valmera.app.ui.common.freeresources.FreeResourcesActivity;
import co.valmera.app.ui.common.userprofile.UserProfileActivity;
import co.valmera.app.ui.parent.home.ParentHomeActivity;
import co.valmera.app.ui.student.batchdetails.StudentBatchDetailsActivity;
import co.valmera.app.ui.tutor.home.chatslist.ChatsListFragment;
import co.valmera.backend.BackendServer;
import co.valmera.mark.R;
import shared.app.core.utils.DeeplinkNavigator;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class ParentHomeTest {

    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = TestApp.startBackend();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    static Intent intent(Class<? extends Activity> home, String... extras) {
        Intent intent = new Intent(app(), home);
        // Extras must come in name, value pairs; for example "type", "OFFLINE_PAY" gives one
        // string extra type=OFFLINE_PAY, and no extras gives a bare intent.
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        return intent;
    }

    private ParentHomeActivity open(int userId, Intent intent) {
        // Logs in before each open so the home loads that user's data; tests call it again to open
        // a second home as the same user.
        TestApp.loginAs(backend, userId);
        return TestApp.open(ParentHomeActivity.class, intent);
    }

    private ParentHomeActivity open(int userId, String... extras) {
        return open(userId, intent(ParentHomeActivity.class, extras));
    }

    static void select(ParentHomeActivity home, BottomTabOption tab) {
        // Setting the selected item runs the home's own tab listener as a tap would, and idle lets
        // the page switch settle.
        home.binding.bottomView.setSelectedItemId(tab.getValue());
        idle();
    }

    static Intent started(Activity activity, Class<? extends Activity> expected) {
        // getNextStartedActivity removes the start it returns, so the next call gives the
        // following start, or null when none is left.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void tutorHomeShowsTheFirstFiveTabsWithTheirIconsAndSwitchesPages() {
        ParentHomeActivity home = open(1);
        // Glide decodes the icons off the main thread
        assertTrue(TestMedia.runUntil(() -> {
            for (int i = 0; i < home.binding.bottomView.getMenu().size(); i++) {
                if (home.binding.bottomView.getMenu().getItem(i).getIcon() == null) return false;
            }
            return true;
        }));

        List<String> titles = new ArrayList<>();
        for (int i = 0; i < home.binding.bottomView.getMenu().size(); i++) {
            titles.add(home.binding.bottomView.getMenu().getItem(i).getTitle().toString());
        }
        // User 1 sees exactly these five tabs in this order, so Chats sits at index 2, as the
        // selection below checks.
        assertEquals(List.of("Grow", "Batches", "Chats", "Profile", "Store"), titles);
        assertEquals(5, home.getPagerAdapter().getCount());
        assertTrue(home.getPagerAdapter().getItem(0) instanceof GrowScreenFragment);
        assertTrue(home.getPagerAdapter().getItem(4) instanceof ShopFragment);
        assertTrue(texts(home).contains("Welcome, Asha Tutor\nValmera Academy"));
        // The floating button stays hidden on the first tab for this user.
        assertEquals(View.GONE, home.binding.fab.getVisibility());

        select(home, BottomTabOption.CHATS);
        assertEquals(2, home.binding.viewPagerHome.getCurrentItem());
        assertEquals("Chats", home.getTitle().toString());
        assertTrue(texts(home).contains("Ravi Student\nRavi Student: Sure, I will."));
    }

    @Test
    public void notificationOpensTheNotifiedBatchOnItsTab() {
        // A TEST_MARKS notification carries its batch code inside a JSON string extra, and the
        // batch opens on its tests tab.
        ParentHomeActivity home = open(3, "type", "TEST_MARKS", "param_json_object", "{\"batchCode\":\"math10\"}");

        Intent batch = started(home, StudentBatchDetailsActivity.class);
        assertEquals("math10", batch.getStringExtra("PARAM_BATCH_CODE"));
        assertEquals("BatchDetailsTestsFragment", batch.getStringExtra("param_open_tab"));
    }

    @Test
    public void messageAndOfflinePaymentNotificationsOpenChatsAndPayments() {
        TestApp.loginAs(backend, 3);
        // The conversation id "1" that the chat window receives comes from this DbMessage.
        Intent message = intent(ParentHomeActivity.class, "type", "NEW_MESSAGE").putExtra("param_message", new DbMessage("1", "Hi"));
        ParentHomeActivity home = open(3, message);
        assertEquals("1", started(home, ChatWindowActivity.class).getStringExtra("PARAM_CONVERSATION_ID"));
        // Besides starting the chat window, the home moves its own pager to the chats page.
        assertTrue(home.getPagerAdapter().getItem(home.binding.viewPagerHome.getCurrentItem()) instanceof ChatsListFragment);

        // A second home for the same user; OFFLINE_PAY opens user 3's own profile on its payments
        // tab.
        home = open(3, "type", "OFFLINE_PAY");
        Intent payments = started(home, UserProfileActivity.class);
        assertEquals("3", payments.getStringExtra("EXTRA_USER_ID"));
        assertEquals("payments", payments.getStringExtra("EXTRA_TAB_NAME"));
    }

    @Test
    public void batchLinkOpensTheBatchOrTheHomeTabWhenItIsArchived() {
        ParentHomeActivity home = open(3, "PARAM_TAB_NAME", "SCREEN_BATCHES", "PARAM_BATCH_CODE", "math10");
        Intent batch = started(home, StudentBatchDetailsActivity.class);
        assertEquals("math10", batch.getStringExtra("PARAM_BATCH_CODE"));
        assertEquals("OVERVIEW", batch.getStringExtra("param_open_tab"));

        // Archiving batch 1 in the store makes the same kind of link start nothing and leave the
        // home on page 0, even though the link names the chats tab.
        backend.store().byId("batches", 1).addProperty("archived", 1);
        home = open(3, "PARAM_TAB_NAME", "SCREEN_CHATS", "PARAM_BATCH_CODE", "math10");
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals(0, home.binding.viewPagerHome.getCurrentItem());
    }

    @Test
    public void tabDeeplinkToTheRunningHomeOpensThatTab() {
        TestApp.loginAs(backend, 3);
        // The controller is kept so the running activity can be handed a new intent later.
        ActivityController<ParentHomeActivity> home = Robolectric.buildActivity(ParentHomeActivity.class, intent(ParentHomeActivity.class)).setup();
        idle();
        DeeplinkNavigator.INSTANCE.navigate(home.get(), new DeeplinkModel("SCREEN_CHATS", null, null, null), null);
        // The home that navigate started is delivered to the running instance through newIntent
        // rather than built as a second home.
        home.newIntent(started(home.get(), ParentHomeActivity.class));
        idle();
        assertTrue(home.get().isChatsTabSelected());
    }

    @Test
    public void freeStudyMaterialOpensOnLaunch() {
        ParentHomeActivity home = open(3, "PARAM_ACTIVITY_NAME", "SCREEN_MATERIAL", "PARAM_TAB_NAME", "STUDY_MATERIAL");
        Intent material = started(home, FreeResourcesActivity.class);
        assertEquals("STUDY_MATERIAL", material.getStringExtra("PARAM_TAB_NAME"));

        Activity screen = TestApp.open(FreeResourcesActivity.class, material);
        // STUDY_MATERIAL opens page 1 of the resources pager.
        assertEquals(1, ((androidx.viewpager.widget.ViewPager) screen.findViewById(R.id.vp_free_resources)).getCurrentItem());
        assertTrue(texts(screen).contains("Welcome to Valmera"));
        assertTrue(texts(screen).contains("Formula sheets"));
    }

    @Test
    public void socketChatMessageBadgesTheChatsTabUntilItIsShown() {
        ParentHomeActivity home = open(3);
        // The timetable tab starts with a visible badge, while the chats tab has no badge object
        // yet.
        assertTrue(home.binding.bottomView.getBadge(BottomTabOption.TIMETABLE.getValue()).isVisible());
        assertNull(home.binding.bottomView.getBadge(BottomTabOption.CHATS.getValue()));

        // A chat message event on the app's event bus creates the chats badge.
        app().getEventBus().send(new GlobalSocketEvent("chat", "message"));
        idle();
        assertTrue(home.binding.bottomView.getBadge(BottomTabOption.CHATS.getValue()).isVisible());

        select(home, BottomTabOption.CHATS);
        // Showing the chats page hides the badge rather than removing it, so getBadge now returns
        // an invisible badge instead of null.
        assertFalse(home.binding.bottomView.getBadge(BottomTabOption.CHATS.getValue()).isVisible());
        home.binding.fab.performClick();
        // On the chats tab the floating button starts recipient selection to begin a conversation.
        assertEquals("start_a_conversation", started(home, SelectRecipientActivity.class).getStringExtra("extra_type"));
    }

    @Test
    public void chatCategoryChooserOpensOnceAndSavesThePick() {
        // A chatCategoryId of 0 makes the home open the category chooser.
        backend.store().byId("users", 3).addProperty("chatCategoryId", 0);
        ParentHomeActivity home = open(3);
        Intent chooser = started(home, CategoryActivity.class);
        // A second home for the same user starts nothing, so the chooser is shown only once.
        assertNull(shadowOf(open(3)).getNextStartedActivity());

        CategoryActivity categories = TestApp.open(CategoryActivity.class, chooser);
        assertTrue(texts(categories).contains("What do you want to chat about?"));
        // Picking row 1 saves category 42 on user 3, then returns to the home on its chats tab and
        // closes the chooser.
        shadowOf((ListView) categories.findViewById(R.id.lv_categories)).performItemClick(1);
        idle();

        assertEquals(42, backend.store().byId("users", 3).get("chatCategoryId").getAsInt());
        assertEquals("SCREEN_CHATS", started(categories, ParentHomeActivity.class).getStringExtra("PARAM_TAB_NAME"));
        assertTrue(categories.isFinishing());
    }

    @Test
    public void fabOnTheBatchesTabWarnsThatOnlyStudentsRequestBatches() {
        ParentHomeActivity home = open(3);
        select(home, BottomTabOption.BATCHES);
        home.binding.fab.performClick();
        idle();
        // A parent tapping the button on the batches tab gets a message instead of a request
        // screen.
        assertTrue(texts(home).contains("Only students can request to join a batch"));
    }

    @Test
    public void toolbarSearchFilterAndRefreshGoToTheirPages() {
        ParentHomeActivity home = open(1);
        select(home, BottomTabOption.PROFILE);
        SearchableFragment profile = (SearchableFragment) home.getPagerAdapter().getItem(3);
        View tabStrip = profile.requireView().findViewById(R.id.tl_searchable);

        home.onSearchQuery("cour");
        // The query goes to the profile page's own pager, which moves to page 2.
        assertEquals(2, ((androidx.viewpager.widget.ViewPager) profile.requireView().findViewById(R.id.vp_searchable)).getCurrentItem());
        home.onOptionsItemSelected(new RoboMenuItem(R.id.action_home_filter));
        assertEquals(View.VISIBLE, tabStrip.getVisibility());

        select(home, BottomTabOption.BATCHES);
        JsonObject batch = new JsonObject();
        batch.addProperty("name", "Class 9 Physics");
        batch.addProperty("batchCode", "phy9");
        batch.addProperty("tutorId", 1);
        batch.add("studentIds", new JsonArray());
        // A batch inserted after the home loaded appears only once refresh reloads the list; with
        // an empty studentIds array it reads 0 students.
        backend.store().insert("batches", batch);
        home.onOptionsItemSelected(new RoboMenuItem(R.id.action_home_refresh));
        idle();
        assertTrue(texts(home).contains("Class 9 Physics\n0 students"));
    }

    @Test
    public void deeplinkPushedByTheServerOpensItsScreenOnce() {
        JsonObject pushed = new JsonObject();
        pushed.addProperty("userId", 3);
        pushed.addProperty("screen", "SCREEN_MATERIAL");
        pushed.addProperty("paramOne", "VIDEOS");
        backend.store().insert("homeDeeplinks", pushed);

        // The stored deeplink opens its screen, with paramOne as the tab name, on the first open;
        // the second open starts nothing, so it is used only once.
        assertEquals("VIDEOS", started(open(3), FreeResourcesActivity.class).getStringExtra("PARAM_TAB_NAME"));
        assertNull(shadowOf(open(3)).getNextStartedActivity());
    }

    @Test
    public void recreatedHomeReusesItsRestoredPages() {
        TestApp.loginAs(backend, 3);
        ActivityController<ParentHomeActivity> home = Robolectric.buildActivity(ParentHomeActivity.class, intent(ParentHomeActivity.class)).setup();
        idle();
        home.recreate();
        idle();
        // After recreate the adapter hands back a fragment that is already added, the one restored
        // by the fragment manager, rather than a new detached one.
        assertTrue(home.get().getPagerAdapter().getItem(0).isAdded());
    }
}
