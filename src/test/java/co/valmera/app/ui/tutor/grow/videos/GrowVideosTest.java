/*
 * Exercises the grow videos screens against the test backend, logged in as user 1 before each
 * test. These are the hub with its template and own-video tabs, the template categories, preview
 * and playback, the edit form, and the download, share and delete actions for an own video.
 * Screens are built with Robolectric.buildActivity(...).setup(), and navigation is checked by
 * reading the next started intent; where a flow continues, the following screen is built from that
 * intent. Backend answers arrive on idle(), and creates and deletes are confirmed by reading rows
 * back through backend.store().
 */
package co.valmera.app.ui.tutor.grow.videos;

import static co.valmera.app.testing.TestApp.app;
import static co.valmera.app.testing.TestApp.idle;
import static co.valmera.app.testing.TestApp.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import app.ui.date.AudioRecorderUtils;
import co.valmera.app.data.model.grow.videos.MyVideoTemplateModel;
import co.valmera.app.data.model.grow.videos.VideoTemplate;
import co.valmera.app.data.model.grow.videos.VideoTemplateFormModel;
import co.valmera.app.testing.TestApp;
import co.valmera.app.ui.common.notifications.create.notificationRecipients.notificationRecipientsDetails.RecipientDetailsActivity;
import co.valmera.backend.BackendServer;
import co.valmera.mark.R;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.gson.JsonObject;
import java.io.File;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GrowVideosTest {

    /**
     * Started fresh for each test in setUp and stopped in tearDown, so rows a test inserts do not
     * carry over to other tests.
     */
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = TestApp.startBackend();
        TestApp.loginAs(backend, 1);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Builds the URL under which the test backend serves a media file; tests use it both as the
     * video source and as the expected playback URI.
     */
    private String media(String file) {
        return backend.baseUrl() + "media/" + file;
    }

    /** Taps the row of a list that shows this text. */
    private static void tap(Activity activity, int list, String text) {
        RecyclerView rows = activity.findViewById(list);
        // Only rows the RecyclerView currently holds as children are scanned, and each must itself
        // be a TextView. Every row whose text matches is clicked, not only the first.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (text.equals(((TextView) rows.getChildAt(i)).getText().toString())) rows.getChildAt(i).performClick();
        }
        idle();
    }

    /**
     * Takes the next started intent off Robolectric's queue, so consecutive calls return
     * consecutive starts.
     */
    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * The template type is passed as a string extra, and setup() runs the activity through create,
     * start and resume before the test looks at it.
     */
    private ActivityController<GrowTemplateCategoryActivity> category(String type) {
        return Robolectric.buildActivity(GrowTemplateCategoryActivity.class, new Intent(app(), GrowTemplateCategoryActivity.class)
                .putExtra("PARAM_VIDEO_TEMPLATE_TYPE", type)).setup();
    }

    private GrowVideoPlayActivity myVideo() {
        // The own video with id 1 is opened from the my-videos source; in this mode the edit
        // button is hidden and the own-video options are shown.
        MyVideoTemplateModel video = new MyVideoTemplateModel(1, "Maths batch starts Monday", media("clip.mp4"), "Join Class 10 Maths", "1");
        return Robolectric.buildActivity(GrowVideoPlayActivity.class, GrowVideoPlayActivity.Companion.createMyVideoIntent(app(), video,
                GrowVideoPlayActivity.SOURCE_SCREEN_MY_VIDEOS)).setup().get();
    }

    @Test
    public void growVideosHubWithItsTwoTabs() {
        GrowVideosActivity hub = Robolectric.buildActivity(GrowVideosActivity.class,
                new Intent(app(), GrowVideosActivity.class).putExtra("PARAM_SCREEN_POSITION", "0")).setup().get();
        idle();
        assertTrue(texts(hub).containsAll(Arrays.asList("Video templates", "My videos", "Batch Videos", "Sales Videos")));
        tap(hub, R.id.rv_grow_list, "Store Videos");
        Intent templates = next(hub);
        assertEquals(GrowTemplateCategoryActivity.class.getName(), templates.getComponent().getClassName());
        assertEquals("2", templates.getStringExtra("PARAM_VIDEO_TEMPLATE_TYPE"));

        // Selecting the second tab loads the user's own videos, and one of them is then shown.
        hub.getBinding().tabLayout.getTabAt(1).select();
        idle();
        assertTrue(texts(hub).contains("Maths batch starts Monday"));
    }

    @Test
    public void returningAfterCreateShowsRefreshedMyVideos() {
        ActivityController<GrowVideosActivity> hub = Robolectric.buildActivity(GrowVideosActivity.class).setup();
        JsonObject made = new JsonObject();
        made.addProperty("userId", 1);
        made.addProperty("title", "Science batch video");
        made.addProperty("file", "clip.mp4");
        made.addProperty("shareText", "Join");
        made.addProperty("categoryType", "1");
        backend.store().insert("growVideos", made);

        // The video is inserted after the hub is built, so only the reload triggered by the new
        // intent with IS_CREATE_VIDEO_API_HIT can show it; the same intent switches the pager to
        // the own-videos page.
        hub.newIntent(new Intent().putExtra("IS_CREATE_VIDEO_API_HIT", true));
        idle();
        assertEquals(1, hub.get().getBinding().viewPager.getCurrentItem());
        assertTrue(texts(hub.get()).contains("Science batch video"));
    }

    @Test
    public void categoryTemplatesOpenTheirPreview() {
        GrowTemplateCategoryActivity screen = category("1").get();
        assertEquals("Batch Videos", screen.getSupportActionBar().getTitle().toString());
        assertTrue(texts(screen).containsAll(Arrays.asList("New batch starting", "Class reminder")));

        tap(screen, R.id.recyclerView, "Class reminder");
        Intent preview = next(screen);
        assertEquals(GrowVideoPlayActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals("1", preview.getStringExtra("PARAM_CATEGORY_TYPE"));
        // The tapped template travels as a parcelable extra, and the check on its id confirms that
        // the row tapped, not the first row, was passed on.
        assertEquals(2, ((VideoTemplate) preview.getParcelableExtra(GrowVideoPlayActivity.PARAM_VIDEO_TEMPLATE_DATA)).getTemplateId().intValue());
    }

    @Test
    public void emptyCategoryRefreshesByPullAndErrorsShowEmptyState() {
        GrowTemplateCategoryActivity sales = category("3").get();
        // Category 3 has no templates at first, so the empty state is visible and shows the
        // failure string.
        assertEquals(View.VISIBLE, sales.findViewById(R.id.emptyState).getVisibility());
        assertTrue(texts(sales).containsAll(Arrays.asList("Sales Videos", sales.getString(R.string.tempates_api_fail))));

        JsonObject template = new JsonObject();
        template.addProperty("categoryId", 3);
        template.addProperty("name", "Festival offer");
        template.addProperty("file", "clip.mp4");
        template.addProperty("formScreen", "defaultScreen");
        backend.store().insert("videoTemplates", template);
        SwipeRefreshLayout pull = sales.findViewById(R.id.swipeRefresh);
        // The refresh listener is taken from the private mListener field and invoked directly,
        // because SwipeRefreshLayout.setRefreshing does not notify it; after the reload the
        // spinner must be off.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(pull, "mListener").onRefresh();
        idle();
        assertTrue(texts(sales).contains("Festival offer"));
        assertFalse(pull.isRefreshing());

        // As user 2, category 1 shows the empty state too. A category screen started with no type
        // extra finishes at once and shows the generic error toast.
        TestApp.loginAs(backend, 2);
        assertEquals(View.VISIBLE, category("1").get().findViewById(R.id.emptyState).getVisibility());
        GrowTemplateCategoryActivity noType = Robolectric.buildActivity(GrowTemplateCategoryActivity.class).setup().get();
        assertTrue(noType.isFinishing());
        assertEquals(noType.getString(R.string.something_went_wrong), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void previewTemplateAndGoOnToEdit() {
        VideoTemplate template = new VideoTemplate(2, "Class reminder", media("lesson.m3u8"), "defaultScreen");
        GrowVideoPlayActivity preview = Robolectric.buildActivity(GrowVideoPlayActivity.class, GrowVideoPlayActivity.Companion
                .createTemplateIntent(app(), template, GrowVideoPlayActivity.SOURCE_SCREEN_TEMPLATE, "1")).setup().get();
        PlayerView player = preview.findViewById(R.id.playerView);
        // The player is loaded with the template's own media URL, and the own-video options stay
        // hidden for a template preview.
        assertEquals(media("lesson.m3u8"), player.getPlayer().getCurrentMediaItem().playbackProperties.uri.toString());
        assertEquals(View.GONE, preview.findViewById(R.id.myVideoOptions).getVisibility());

        preview.findViewById(R.id.editButton).performClick();
        Intent edit = next(preview);
        VideoTemplateFormModel form = edit.getParcelableExtra("PARAM_FORM");
        assertEquals("Class reminder", form.getTitle());

        VideoEditFormActivity editor = Robolectric.buildActivity(VideoEditFormActivity.class, edit).setup().get();
        ViewGroup fields = editor.findViewById(R.id.ll_form_fields);
        ((EditText) fields.getChildAt(0)).setText("Reminder: class at 5");
        editor.findViewById(R.id.btn_create_video).performClick();
        assertEquals(2, backend.store().all("growVideos").size());
        assertEquals("Reminder: class at 5", backend.store().byId("growVideos", 2).get("title").getAsString());
        assertTrue(next(editor).getBooleanExtra("IS_CREATE_VIDEO_API_HIT", false));
    }

    @Test
    public void batchTemplatePicksTheBatchFirst() {
        VideoTemplate template = new VideoTemplate(1, "New batch starting", media("clip.mp4"), "batchScreen");
        GrowVideoPlayActivity preview = Robolectric.buildActivity(GrowVideoPlayActivity.class, GrowVideoPlayActivity.Companion
                .createTemplateIntent(app(), template, GrowVideoPlayActivity.SOURCE_SCREEN_TEMPLATE, "1")).setup().get();
        preview.findViewById(R.id.editButton).performClick();

        Intent pick = next(preview);
        // A template whose form screen is batchScreen first opens a batch picker, using recipient
        // type "batch", instead of the edit form.
        assertEquals("batch", pick.getStringExtra("PARAM_RECIPIENT_TYPE"));
        Activity recipients = TestApp.open(RecipientDetailsActivity.class, pick);
        tap(recipients, R.id.rv_recipients, "Class 10 Maths");
        VideoTemplateFormModel form = next(recipients).getParcelableExtra("PARAM_FORM");
        // The chosen batch's name is appended to the template name after " - " to form the video's
        // title.
        assertEquals("New batch starting - Class 10 Maths", form.getTitle());
    }

    @Test
    public void playOwnVideoShareDownloadAndDelete() {
        // The write-storage permission is granted up front so the download action can proceed.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        GrowVideoPlayActivity screen = myVideo();
        assertEquals(View.GONE, screen.findViewById(R.id.editButton).getVisibility());

        screen.findViewById(R.id.downloadOption).performClick();
        idle();
        File file = AudioRecorderUtils.INSTANCE.getVideoFile(screen, "Maths batch starts Monday");
        // The downloaded file must have the same length as the stub media file the backend serves.
        assertEquals(new File("stubs/backend/data/media/clip.mp4").length(), file.length());
        assertEquals(screen.getString(R.string.video_downloaded), ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.share).performClick();
        Intent share = next(screen);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Sharing sends the video as a content URI from the app's file provider authority, not as
        // a file path.
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().startsWith("content://co.valmera.mark.fileprovider/"));
        screen.findViewById(R.id.whatsappOption).performClick();
        assertEquals("com.whatsapp", next(screen).getPackage());

        screen.findViewById(R.id.deleteOption).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // Delete goes through a confirmation dialog. Confirming removes the stored row and starts
        // the next screen flagged with IS_DELETE_VIDEO_API_HIT.
        confirm.findViewById(R.id.btn_confirm_positive).performClick();
        idle();
        assertTrue(backend.store().all("growVideos").isEmpty());
        assertEquals(screen.getString(R.string.video_deleted), ShadowToast.getTextOfLatestToast());
        assertTrue(next(screen).getBooleanExtra("IS_DELETE_VIDEO_API_HIT", false));
    }

    @Test
    public void downloadRetriesUnderNewNameWhenTheFileIsThere() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String title = "Maths batch starts Monday";
        // An existing file and a stored counter of 1 for this title make the plain name
        // unavailable, so the download is expected to be saved under "title (2)".
        assertTrue(AudioRecorderUtils.INSTANCE.getVideoFile(app(), title).createNewFile());
        app().getSharedPreferences("grow_video_downloads", 0).edit().putInt(title, 1).apply();

        myVideo().findViewById(R.id.downloadOption).performClick();
        idle();
        // A second idle() pass lets any work posted during the first pass also run before the
        // file's length is checked.
        idle();
        assertTrue(AudioRecorderUtils.INSTANCE.getVideoFile(app(), title + " (2)").length() > 0);
    }
}
