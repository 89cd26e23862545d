/*
 * Robolectric tests for the course content screen, which lists a folder's items and shows a single
 * item in detail. Each test starts a local backend and resets the RxAndroid main-thread scheduler
 * handler. It also sets a stored survey hash, calls StoreFlow.noCoupons on the backend and logs in
 * as user 4. Screens are opened either from the course page's content tab or from intents built in
 * the test. The tests check titles, listed texts, the back stack, purchases recorded on the
 * backend and the result returned.
 */
package co.valmera.app.ui.common.videostore.batchdetail;

import static co.valmera.app.testing.TestApp.app;
import static co.valmera.app.testing.TestApp.idle;
import static co.valmera.app.testing.TestApp.texts;
import static co.valmera.app.testing.TestApp.clickInDialog;
import static co.valmera.app.ui.common.videostore.batchdetail.StoreFlow.clickText;
import static co.valmera.app.ui.common.videostore.batchdetail.StoreFlow.dialog;
import static co.valmera.app.ui.common.videostore.batchdetail.StoreFlow.pay;
import static co.valmera.app.ui.common.videostore.batchdetail.StoreFlow.pickState;
import static co.valmera.app.ui.common.videostore.batchdetail.StoreFlow.purchase;
import static co.valmera.app.ui.common.videostore.batchdetail.StoreFlow.purchased;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import co.valmera.app.data.model.videostore.content.ContentBaseModel;
import co.valmera.app.testing.TestApp;
import co.valmera.backend.BackendServer;
import co.valmera.mark.R;
import com.google.gson.JsonParser;
import io.reactivex.android.plugins.RxAndroidPlugins;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContentActivityTest {

    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = TestApp.startBackend();
        // Passing null clears any custom handler RxAndroid had for its main-thread scheduler, so
        // the default one is used.
        RxAndroidPlugins.setMainThreadSchedulerHandler(null);
        app().getAppPreferences().setLastSurveyHash("crs51");
        StoreFlow.noCoupons(backend);
        TestApp.loginAs(backend, 4);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Opens the content screen with the given intent through TestApp.open.
     */
    private static ContentActivity open(Intent intent) {
        return TestApp.open(ContentActivity.class, intent);
    }

    /** The course page's content tab (reloaded on the refresh broadcast) opens a folder here; its items open in detail on top, and back returns. */
    @Test
    public void contentFolders() {
        // The content tab is the pager's second page.
        OnlineBatchDetailActivity course = OnlineBatchDetailTest.open(OnlineBatchDetailTest.course(51));
        ((ViewPager) course.findViewById(R.id.view_pager)).setCurrentItem(1);
        idle();
        // The new item is added on the backend after the tab has loaded. It appears only once the
        // refresh broadcast makes the tab reload.
        backend.store().insert("courseContent", JsonParser.parseString("{courseId: 51, folderId: -1, type: 3, name: Charts}").getAsJsonObject());
        LocalBroadcastManager.getInstance(course).sendBroadcast(new Intent("INTENT_FILTER_REFRESH_CONTENT"));
        idle();
        assertTrue(texts(course).contains("🔒 Charts"));
        clickText(course.findViewById(R.id.view_pager), "Week 1");
        Intent folder = shadowOf(course).getNextStartedActivityForResult().intent;
        assertEquals(51, folder.getIntExtra("PARAM_FOLDER_ID", 0));
        // The folder intent carries folder id 51 and the course amount, which the folder screen
        // uses for its locked items.
        assertEquals(150000L, folder.getLongExtra("PARAM_AMOUNT", 0));

        ContentActivity screen = open(folder);
        assertEquals("Week 1", screen.getSupportActionBar().getTitle());
        assertTrue(texts(screen).contains("🔒 Lesson notes"));
        // Tapping an item replaces the list with its detail, and the action bar title follows the
        // item.
        clickText(screen.findViewById(R.id.frame_layout), "Welcome video");
        assertEquals("Welcome video", screen.getSupportActionBar().getTitle());
        assertTrue(texts(screen).contains("Welcome video (tap to download)"));
        // The first back press returns from the detail to the folder list; the second one closes
        // the screen.
        screen.onBackPressed();
        idle();
        assertTrue(texts(screen).contains("🔒 Lesson notes"));
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    /** A locked item is bought from its detail: state (saved as default), payment, and the screen ends with OK. */
    @Test
    public void buyFromContent() {
        // StoreFlow.purchase is called for ids 52 and 4 before the test; the purchase checked
        // later is the one for 51 and 4.
        purchase(backend, 52, 4);
        ContentBaseModel notes = new ContentBaseModel();
        notes.setId(53);
        ContentActivity screen = open(StoreFlow.intent(ContentActivity.class).putExtra("PARAM_IS_DETAIL_VIEW", true)
                .putExtra("PARAM_AMOUNT", 150000L).putExtra("PARAM_TITLE", "Lesson notes")
                .putExtra("PARAM_CONTENT_MODEL", notes).putExtra("PARAM_COURSE_ID", 51));
        // Tapping the locked item starts the buying flow, which asks for a billing state first.
        clickText(screen.findViewById(R.id.frame_layout), "🔒 Lesson notes");
        clickInDialog(R.id.tv_select_state);
        // Ticking this checkbox is what makes the chosen state be stored on the user record
        // afterwards.
        dialog().findViewById(R.id.cb_set_def).performClick();
        pickState("Maharashtra");
        // Checked before paying, so the later assertion shows this payment created the purchase.
        assertFalse(purchased(backend, 51, 4));
        pay(screen);
        assertTrue(purchased(backend, 51, 4));
        assertEquals("Maharashtra", backend.store().byId("users", 4).getAsJsonObject("billingState").get("name").getAsString());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }

    /** Re-created (turned), a folder opened from the course keeps one page: back closes the screen. */
    @Test
    public void recreatedFolderClosesOnBack() {
        Intent folder = StoreFlow.intent(ContentActivity.class).putExtra("PARAM_FOLDER_ID", 51)
                .putExtra("PARAM_AMOUNT", 150000L).putExtra("PARAM_COURSE_ID", 51);
        // The activity is recreated right after setup, before any interaction.
        ContentActivity screen = Robolectric.buildActivity(ContentActivity.class, folder).setup().recreate().get();
        idle();
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    /** A link whose folder id is not a number closes the screen. */
    @Test
    public void badLinkCloses() {
        // The last path segment, where the folder id would be, is not a number, so the screen
        // finishes as soon as it opens.
        assertTrue(open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://valmera.app/store/content/week/51"))).isFinishing());
    }
}
