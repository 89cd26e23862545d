/*
 * Tests the screen for adding a YouTube video to folder 5 of batch 1, logged in as user 1. The
 * Done button works in two stages. While it reads Check link, it validates the link and, if the
 * video is found, shows a preview with the duration and a prefilled title. Once it reads Add
 * resource, it saves the video and finishes with share data. check() types a link and presses
 * Done, and tags are picked in a real SelectTagsActivity whose result is fed back through
 * receiveResult.
 */
package co.valmera.app.ui.tutor.batchdetails.resources.addresource;

import static co.valmera.app.testing.TestApp.app;
import static co.valmera.app.testing.TestApp.clickText;
import static co.valmera.app.testing.TestApp.idle;
import static co.valmera.app.testing.TestApp.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import co.valmera.app.data.model.base.BatchBaseModel;
import co.valmera.app.testing.TestApp;
import co.valmera.app.ui.common.appSharability.data.AppSharingData;
import co.valmera.app.ui.common.freeresources.selecttags.SelectTagsActivity;
import co.valmera.backend.BackendServer;
import co.valmera.mark.R;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AddResourceTest {

    private BackendServer backend;
    /**
     * Kept so pickedTagsOutlastARotation can recreate the activity; screen is then replaced by the
     * new instance.
     */
    private ActivityController<AddResourceActivity> controller;
    private AddResourceActivity screen;

    @Before
    public void setUp() throws Exception {
        backend = TestApp.startBackend();
        TestApp.loginAs(backend, 1);
        Intent intent = new Intent(app(), AddResourceActivity.class).putExtra("PARAM_FREE_RESOURCE", false)
                .putExtra("param_batch_details", new Gson().fromJson("{\"batchId\":1,\"batchCode\":\"math10\",\"name\":\"Class 10 Maths\"}", BatchBaseModel.class))
                .putExtra("PARENT_FOLDER_ID", 5);
        controller = Robolectric.buildActivity(AddResourceActivity.class, intent).setup();
        screen = controller.get();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Types the link and presses Done, then drains pending work so the lookup result is on screen.
     */
    private void check(String link) {
        ((EditText) screen.findViewById(R.id.etEnterLink)).setText(link);
        screen.findViewById(R.id.btnDone).performClick();
        idle();
    }

    private String button() {
        return ((Button) screen.findViewById(R.id.btnDone)).getText().toString();
    }

    @Test
    public void addYoutubeLinkWithTitleAndTagsFinishesWithShareData() {
        check("https://youtu.be/geo0000001D");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.llPreview).getVisibility());
        // 08:05 is the looked-up duration, and Done now reads Add resource.
        assertTrue(texts(screen).containsAll(List.of("08:05", "Add resource")));
        assertEquals("Triangles and their angles", ((EditText) screen.findViewById(R.id.etEnterTitle)).getText().toString());

        screen.findViewById(R.id.llTags).performClick();
        idle();
        // Tapping tags starts SelectTagsActivity for a result, and the test builds that activity
        // from the same intent.
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        SelectTagsActivity tags = Robolectric.buildActivity(SelectTagsActivity.class, pick).setup().get();
        clickText(tags.findViewById(R.id.ll_tags), "Revision");
        ((EditText) tags.findViewById(R.id.et_new_tag)).setText("Trigonometry");
        tags.findViewById(R.id.btn_add_tag).performClick();
        idle();
        // The checkbox at child index 3, the newly added tag, is expected to start checked.
        assertTrue(((CheckBox) ((android.view.ViewGroup) tags.findViewById(R.id.ll_tags)).getChildAt(3)).isChecked());
        tags.findViewById(R.id.btn_done_tags).performClick();
        // Handing the picker's result intent back fills the tags line with both names, separated
        // by commas.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, shadowOf(tags).getResultIntent());
        assertEquals("Revision, Trigonometry", ((TextView) screen.findViewById(R.id.tvTags)).getText().toString());

        ((EditText) screen.findViewById(R.id.etEnterTitle)).setText("Triangles");
        // The edited title is the one saved and the one used in the share text.
        screen.findViewById(R.id.btnDone).performClick();
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        AppSharingData card = shadowOf(screen).getResultIntent().getParcelableExtra("SHAREABILITY_DIALOG_DATA");
        assertEquals("Watch Triangles on Valmera Academy: https://youtu.be/geo0000001D", card.getSharingText());
        JsonObject video = backend.store().find("videos", v -> v.get("key").getAsString().equals("geo0000001D"));
        assertEquals("Triangles", video.get("title").getAsString());
        assertEquals(5, video.get("folderId").getAsInt());
        assertEquals(1, video.get("batchId").getAsInt());
        // Both picked tags are stored by id on the video, along with folder 5 and batch 1.
        assertEquals("[3,4]", video.get("tagIds").toString());
    }

    @Test
    public void pickedTagsOutlastARotation() {
        screen.findViewById(R.id.llTags).performClick();
        idle();
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        SelectTagsActivity tags = Robolectric.buildActivity(SelectTagsActivity.class, pick).setup().get();
        clickText(tags.findViewById(R.id.ll_tags), "Revision");
        tags.findViewById(R.id.btn_done_tags).performClick();
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, shadowOf(tags).getResultIntent());

        // recreate() destroys and rebuilds the activity as a rotation would. The picked tag must
        // survive, and no picker is relaunched.
        screen = controller.recreate().get();
        idle();
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        check("https://youtu.be/geo0000001D");
        // check() leaves the button at Add resource, so this second press saves.
        screen.findViewById(R.id.btnDone).performClick();
        idle();
        JsonObject video = backend.store().find("videos", v -> v.get("key").getAsString().equals("geo0000001D"));
        assertEquals("[3]", video.get("tagIds").toString());
    }

    @Test
    public void linkChecksRefuseWhatIsNotAKnownYoutubeVideo() {
        // An empty link and a non-YouTube link are refused by toast. A well-formed link with an
        // unknown id shows the not-found message, and the button stays at Check link.
        check("");
        assertEquals("Enter the link first", ShadowToast.getTextOfLatestToast());
        check("https://valmera.example/watch");
        assertEquals("Enter a valid YouTube video link", ShadowToast.getTextOfLatestToast());
        check("https://www.youtube.com/watch?v=zzzzzzzzzzz");
        assertTrue(texts(screen).contains("No YouTube video with the id zzzzzzzzzzz"));
        assertEquals("Check link", button());
    }

    @Test
    public void liveVideoShowsLiveAndTitleNeedsFiveCharactersAndEditingTheLinkStartsOver() {
        // A live link shows the live badge in place of the duration.
        check("https://www.youtube.com/live/live000001E");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tvLive).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.tvDuration).getVisibility());

        ((EditText) screen.findViewById(R.id.etEnterTitle)).setText("Live");
        // "Live" is one character short of the minimum, so a toast appears and no result is set (0
        // is RESULT_CANCELED).
        screen.findViewById(R.id.btnDone).performClick();
        assertEquals("The title needs at least 5 characters", ShadowToast.getTextOfLatestToast());
        assertEquals(0, shadowOf(screen).getResultCode());

        ((EditText) screen.findViewById(R.id.etEnterLink)).append("x");
        // Any edit to the link after a check drops the button back to Check link and hides the
        // preview.
        assertEquals("Check link", button());
        assertEquals(View.GONE, screen.findViewById(R.id.llPreview).getVisibility());
    }
}
