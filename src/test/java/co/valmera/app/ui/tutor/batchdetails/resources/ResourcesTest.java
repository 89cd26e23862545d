/*
 * Exercises the folder screen and the ResourcesFragment it hosts. The screen lists a batch's
 * resources, or the free videos when no batch is passed. Each test starts a backend, logs in as a
 * chosen user and opens the screen with open(). row() forces a layout so list rows can be found,
 * pick() drives a row's popup menu, and started() reads the next launched activity. Assertions
 * read the fragment's adapter, presenter and views directly, and read the backend store for
 * renames, hides and deletions. tearDown removes the Rx computation scheduler hook that the search
 * test installs, then stops the backend.
 */
package co.valmera.app.ui.tutor.batchdetails.resources;

import static co.valmera.app.testing.TestApp.app;
import static co.valmera.app.testing.TestApp.clickText;
import static co.valmera.app.testing.TestApp.idle;
import static co.valmera.app.testing.TestApp.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import co.valmera.app.data.model.base.BatchBaseModel;
import co.valmera.app.testing.TestApp;
import co.valmera.app.ui.common.appSharability.data.AppSharingData;
import co.valmera.app.ui.common.freeresources.multilevelFolderDetails.MultilevelFolderDetailsActivity;
import co.valmera.app.ui.common.freeresources.studymaterial.newfolder.NewFolderActivity;
import co.valmera.app.ui.common.loginV2.LoginLandingActivity;
import co.valmera.app.ui.tutor.batchdetails.resources.addresource.AddResourceActivity;
import co.valmera.app.ui.tutor.batchdetails.resources.playvideo.PlayVideoActivity;
import co.valmera.app.ui.tutor.batchdetails.resources.ytcustom.YTPlayerActivity;
import co.valmera.backend.BackendServer;
import co.valmera.mark.R;
import com.google.gson.Gson;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    /**
     * Batch passed as a parcelable extra; its ownerId matches user 1, who gets the owner's view in
     * the tests that log in as 1.
     */
    private static final String MATHS = "{\"batchId\":1,\"batchCode\":\"math10\",\"name\":\"Class 10 Maths\",\"ownerId\":1}";

    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = TestApp.startBackend();
    }

    @After
    public void tearDown() {
        // RxJavaPlugins hooks are global, so a TestScheduler left installed would stall time-based
        // work in later tests.
        RxJavaPlugins.setComputationSchedulerHandler(null);
        backend.stop();
    }

    /** The resources list of a batch (or, without one, the free videos) in the folder screen. */
    private static MultilevelFolderDetailsActivity open(String batchJson, int folderId) {
        // PARAM_FREE_RESOURCE is true exactly when no batch JSON is given, and only then is the
        // batch extra left out.
        Intent intent = new Intent(app(), MultilevelFolderDetailsActivity.class).putExtra("PARAM_ID", folderId)
                .putExtra("PARAM_FOLDER_NAME", "Videos").putExtra("PARAM_FREE_RESOURCE", batchJson == null);
        if (batchJson != null) intent.putExtra("param_batch_details", new Gson().fromJson(batchJson, BatchBaseModel.class));
        return TestApp.open(MultilevelFolderDetailsActivity.class, intent);
    }

    private static ResourcesFragment fragment(Activity screen) {
        // The fragment sits in fl_folder_content; the cast fails if that container holds anything
        // else.
        return (ResourcesFragment) ((MultilevelFolderDetailsActivity) screen).getSupportFragmentManager().findFragmentById(R.id.fl_folder_content);
    }

    private static View row(Activity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        // Measuring the list and laying it out at 1000 by 8000 pixels makes it bind view holders
        // for the rows. Without a layout, findViewHolderForAdapterPosition can return null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 8000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void pick(View row, int optionsId, int itemId) {
        row.findViewById(optionsId).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The listener is called directly with the item found by id, so the popup never has to be
        // drawn.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
        idle();
    }

    private static String started(Activity screen) {
        // Takes the next started intent off the queue, so each call sees a later launch.
        return shadowOf(screen).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void browseShowsFoldersThenVideosWithTotalAndHidesInactiveFromStudents() {
        TestApp.loginAs(backend, 1);
        MultilevelFolderDetailsActivity screen = open(MATHS, 0);
        // Logged in as owner user 1, the list shows the draft, its Inactive label, a video
        // duration and a total of 3. Logged in as user 2, it shows 2 items and no draft.
        assertTrue(texts(screen).containsAll(List.of("Revision videos", "Draft: factorisation", "Inactive", "Quadratic equations", "22:02", "Total 3")));

        TestApp.loginAs(backend, 2);
        screen = open(MATHS, 0);
        assertTrue(texts(screen).containsAll(List.of("Revision videos", "Quadratic equations", "Total 2")));
        assertFalse(texts(screen).contains("Draft: factorisation"));
    }

    @Test
    public void pagingLoadsMoreVideosAndPullRefreshStartsAgain() throws Exception {
        // Twenty-five free videos in batch 0, folder 0 are added so the list needs more than one
        // page.
        for (int i = 0; i < 25; i++) {
            backend.store().insert("videos", com.google.gson.JsonParser.parseString("{folderId: 0, batchId: 0, title: 'Drill " + i
                    + "', key: 'drill" + i + "', type: 'MP4', url: 'https://valmera.example/d" + i + ".mp4', isLive: 0, duration: '60',"
                    + " isHidden: 0, speedControl: 0, tagIds: [], createdBy: 1}").getAsJsonObject());
        }
        TestApp.loginAs(backend, 1);
        ResourcesFragment fragment = fragment(open(null, 0));
        // The first page holds 20 items, and the presenter reports more to load.
        assertEquals(20, fragment.adapter.getItemCount());
        assertTrue(fragment.presenter.hasMore());
        // The view is scrolled to the bottom, and the view tree's scroll-changed dispatch is fired
        // by reflection so the scroll listener requests the next page.
        fragment.nestedScrollView.scrollTo(0, fragment.nestedScrollView.getChildAt(0).getHeight());
        ReflectionHelpers.callInstanceMethod(fragment.nestedScrollView.getViewTreeObserver(), "dispatchOnScrollChanged");
        idle();
        // After the second page the count is past 25, and the presenter has nothing left.
        assertTrue(fragment.adapter.getItemCount() > 25);
        assertFalse(fragment.presenter.hasMore());

        // A pull refresh goes back to the first page of 20 and turns paging on again.
        fragment.swipe_refresh_layout.setRefreshing(true);
        TestApp.pullRefreshListener(fragment.swipe_refresh_layout).onRefresh();
        idle();
        assertEquals(20, fragment.adapter.getItemCount());
        assertTrue(fragment.presenter.hasMore());
    }

    @Test
    public void searchHighlightsTheMatchAndSortsByName() {
        TestApp.loginAs(backend, 1);
        TestScheduler time = new TestScheduler();
        // Routing the computation scheduler to a TestScheduler makes the search's timed step wait
        // until the clock is advanced below.
        RxJavaPlugins.setComputationSchedulerHandler(s -> time);
        MultilevelFolderDetailsActivity screen = open(MATHS, 0);
        fragment(screen).search_view.setQuery("vision", false);
        // Advancing 750 ms lets the query apply, leaving only the matching folder.
        time.advanceTimeBy(750, TimeUnit.MILLISECONDS);
        assertEquals(1, fragment(screen).adapter.getItemCount());
        CharSequence name = ((TextView) row(screen, 0).findViewById(R.id.tv_folder_name)).getText();
        // "vision" spans indexes 2 to 8 (end exclusive) of "Revision videos", so a single span
        // over that range marks the highlight.
        assertEquals(1, ((Spanned) name).getSpans(2, 8, Object.class).length);

        // Choosing sort by name maps to the sortType value title.
        fragment(screen).sortMenu.getMenu().performIdentifierAction(R.id.sort_option_name, 0);
        assertEquals("title", fragment(screen).sortType);
    }

    @Test
    public void playVideoOpensYoutubeOrThePlayerAndGuestGoesToLogin() {
        TestApp.loginAs(backend, 2);
        MultilevelFolderDetailsActivity screen = open(null, 0);
        // In the free list, row 2 is a YouTube video: its id is passed to the YouTube player,
        // whose web view loads the embed URL for that id.
        row(screen, 2).findViewById(R.id.card_view).performClick();
        Intent youtube = shadowOf(screen).getNextStartedActivity();
        assertEquals("alg0000001A", youtube.getStringExtra("PARAM_VIDEO_ID"));
        YTPlayerActivity player = Robolectric.buildActivity(YTPlayerActivity.class, youtube).setup().get();
        assertTrue(shadowOf((android.webkit.WebView) player.findViewById(R.id.wv_youtube)).getLastLoadedUrl().contains("embed/alg0000001A"));

        // Row 1 is not a YouTube video, so PlayVideoActivity opens and PARAM_VIDEO_ID carries the
        // full file URL instead of an id.
        row(screen, 1).findViewById(R.id.card_view).performClick();
        Intent other = shadowOf(screen).getNextStartedActivity();
        assertEquals(PlayVideoActivity.class.getName(), other.getComponent().getClassName());
        assertEquals("https://valmera.example/videos/welcome.mp4", other.getStringExtra("PARAM_VIDEO_ID"));

        // With the session cleared, tapping the same video sends the guest to the login landing
        // screen.
        app().getAppPreferences().clearSession();
        screen = open(null, 0);
        row(screen, 2).findViewById(R.id.card_view).performClick();
        assertEquals(LoginLandingActivity.class.getName(), started(screen));
    }

    @Test
    public void openFolderStartsTheFolderScreen() {
        TestApp.loginAs(backend, 1);
        MultilevelFolderDetailsActivity screen = open(MATHS, 0);
        // Row 0 is a folder; its id 5 is passed on, and the nested screen takes the folder name as
        // its title.
        row(screen, 0).performClick();
        Intent folder = shadowOf(screen).getNextStartedActivity();
        assertEquals(MultilevelFolderDetailsActivity.class.getName(), folder.getComponent().getClassName());
        assertEquals(5, folder.getIntExtra("PARAM_ID", 0));
        MultilevelFolderDetailsActivity inside = TestApp.open(MultilevelFolderDetailsActivity.class, folder);
        assertEquals("Revision videos", inside.getTitle().toString());
        assertTrue(texts(inside).containsAll(List.of("Revision", "No videos yet")));
    }

    @Test
    public void addFolderOrVideoThenTheShareDialog() {
        TestApp.loginAs(backend, 1);
        MultilevelFolderDetailsActivity screen = open(MATHS, 0);
        screen.findViewById(R.id.btn_add).performClick();
        // Option 1 of the add sheet starts NewFolderActivity with type 3 and the batch code; the
        // cancelled result is then handed back.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_option_1).performClick();
        Intent folder = shadowOf(screen).getNextStartedActivity();
        assertEquals(NewFolderActivity.class.getName(), folder.getComponent().getClassName());
        assertEquals(3, folder.getIntExtra("PARAM_TYPE", 0));
        assertEquals("math10", folder.getStringExtra("PARAM_BATCH_RESOURCE"));
        shadowOf(screen).receiveResult(folder, Activity.RESULT_CANCELED, null);

        screen.findViewById(R.id.btn_add).performClick();
        // Option 2 starts AddResourceActivity as a batch resource. An OK result carrying share
        // data makes the screen show the share dialog, titled with the card's name.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_option_2).performClick();
        Intent add = shadowOf(screen).getNextStartedActivity();
        assertEquals(AddResourceActivity.class.getName(), add.getComponent().getClassName());
        assertFalse(add.getBooleanExtra("PARAM_FREE_RESOURCE", true));
        AppSharingData card = new AppSharingData(null, null, null, null, "Valmera Academy", "Watch this video", "Watch it", null, null, null, null, null);
        shadowOf(screen).receiveResult(add, Activity.RESULT_OK, new Intent().putExtra("SHAREABILITY_DIALOG_DATA", card));
        idle();
        assertEquals("Valmera Academy", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_share_title)).getText().toString());
    }

    @Test
    public void videoMenuRenamesHidesCopiesAndDeletes() {
        TestApp.loginAs(backend, 1);
        MultilevelFolderDetailsActivity screen = open(MATHS, 0);
        // Row 2 holds video id 3 in the store; menu item 152 opens the rename dialog, and the new
        // title is saved and shown in the list.
        pick(row(screen, 2), R.id.iv_video_options, 152);
        DialogFragment rename = (DialogFragment) fragment(screen).getChildFragmentManager().findFragmentByTag("RenameDialog");
        ((EditText) rename.getDialog().findViewById(R.id.et_rename_input)).setText("Quadratics");
        rename.getDialog().findViewById(R.id.btn_rename_positive).performClick();
        idle();
        assertEquals("Quadratics", backend.store().byId("videos", 3).get("title").getAsString());
        assertTrue(texts(screen).contains("Quadratics"));

        // Item 141 asks for confirmation, then marks the video hidden and shows a toast.
        pick(row(screen, 2), R.id.iv_video_options, 141);
        DialogFragment hide = (DialogFragment) fragment(screen).getChildFragmentManager().findFragmentByTag("ConfirmDialogFragment");
        hide.getDialog().findViewById(R.id.btn_confirm_positive).performClick();
        idle();
        assertEquals(1, backend.store().byId("videos", 3).get("isHidden").getAsInt());
        assertEquals("Video made inactive", ShadowToast.getTextOfLatestToast());

        // Item 151 copies the video's short YouTube link to the clipboard.
        pick(row(screen, 2), R.id.iv_video_options, 151);
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://youtu.be/quad000001B", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // option_1 deletes after confirmation, removing the video from both the store and the
        // list.
        pick(row(screen, 2), R.id.iv_video_options, R.id.option_1);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm_positive).performClick();
        idle();
        assertNull(backend.store().byId("videos", 3));
        assertFalse(texts(screen).contains("Quadratics"));
    }

    @Test
    public void folderMenuEditsAndDeletes() {
        TestApp.loginAs(backend, 1);
        MultilevelFolderDetailsActivity screen = open(MATHS, 0);
        // On folder row 0, option_1 starts the edit screen with type 6 and the current name.
        // option_2 deletes after confirmation, and the total drops from 3 to 2.
        pick(row(screen, 0), R.id.iv_options, R.id.option_1);
        Intent edit = shadowOf(screen).getNextStartedActivity();
        assertEquals(6, edit.getIntExtra("PARAM_TYPE", 0));
        assertEquals("Revision videos", edit.getStringExtra("PARAM_NAME"));

        pick(row(screen, 0), R.id.iv_options, R.id.option_2);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm_positive).performClick();
        idle();
        assertNull(backend.store().byId("resourceFolders", 5));
        assertTrue(texts(screen).contains("Total 2"));
    }

    @Test
    public void shareVideoSendsItsTextWithNameAndLink() {
        TestApp.loginAs(backend, 2);
        MultilevelFolderDetailsActivity screen = open(MATHS, 0);
        row(screen, 1).findViewById(R.id.ivShare).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_share).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        // The share button wraps the send intent in a chooser, so the text is read from the
        // chooser's EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Watch Quadratic equations on Valmera Academy: https://youtu.be/quad000001B", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void helpVideoOpensForTutors() {
        TestApp.loginAs(backend, 1);
        MultilevelFolderDetailsActivity screen = open(MATHS, 0);
        // The help strip lists videos by title; tapping one starts a player with its YouTube id.
        clickText(screen.findViewById(R.id.ll_help_videos), "How to add batch material");
        assertEquals("help000001F", shadowOf(screen).getNextStartedActivity().getStringExtra("PARAM_VIDEO_ID"));
    }

    @Test
    public void outsidersAndParentsGetNoBatchVideos() {
        TestApp.loginAs(backend, 4);
        // User 4 opening batch 2 gets the not-in-batch message.
        MultilevelFolderDetailsActivity screen = open("{\"batchId\":2,\"batchCode\":\"sci10\",\"ownerId\":1}", 0);
        assertTrue(texts(screen).contains("You are not in this batch"));

        TestApp.loginAs(backend, 3);
        // User 3 on the Maths batch gets the child's-account message and an empty list.
        screen = open(MATHS, 0);
        assertTrue(texts(screen).contains("This will only be accessible from your child's account"));
        assertEquals(0, fragment(screen).adapter.getItemCount());
    }
}
