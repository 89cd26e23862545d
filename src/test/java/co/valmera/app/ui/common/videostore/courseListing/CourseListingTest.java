/*
 * Tests the store's course listing screen against a local backend with user 2 logged in. The
 * computation scheduler is replaced by a TestScheduler, so the search and refresh steps advance it
 * by 750 ms instead of waiting, and tearDown removes it. Tests open the Science intent from
 * science, a Mathematics intent or a deep link. They then use sub-category chips, the filter
 * sheet, pull-to-refresh, search and paging, and check the course count text and the started
 * course intent.
 */
package co.valmera.app.ui.common.videostore.courseListing;

import static co.valmera.app.testing.TestApp.app;
import static co.valmera.app.testing.TestApp.idle;
import static co.valmera.app.testing.TestApp.texts;
import static co.valmera.app.ui.common.videostore.batchdetail.StoreFlow.clickText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import co.valmera.app.testing.TestApp;
import co.valmera.app.ui.common.loginV2.LoginLandingActivity;
import co.valmera.backend.BackendServer;
import co.valmera.mark.R;
import com.google.gson.JsonParser;
import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;
import java.util.concurrent.TimeUnit;
import androidx.fragment.app.DialogFragment;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CourseListingTest {

    private BackendServer backend;
    /**
     * Installed as the computation scheduler in setUp; time on it moves only when a test advances
     * it.
     */
    private final TestScheduler clock = new TestScheduler();

    @Before
    public void setUp() throws Exception {
        backend = TestApp.startBackend();
        RxAndroidPlugins.setMainThreadSchedulerHandler(null);
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        TestApp.loginAs(backend, 2);
    }

    @After
    public void tearDown() {
        RxJavaPlugins.setComputationSchedulerHandler(null);
        backend.stop();
    }

    private static CourseListingActivity open(Intent intent) {
        return TestApp.open(CourseListingActivity.class, intent);
    }

    /** As the store's category tab opens it: Science (category 2), its courses 62, 51 and 52. */
    private static Intent science() {
        // Carries the tab id, query string and name extras; the name becomes the action bar title.
        return new Intent(app(), CourseListingActivity.class).putExtra("PARAM_TAB_CATEGORY_ID", "2")
                .putExtra("PARAM_QUERY_PARAM", "tabCategoryId=2&categoryId=[2]").putExtra("PARAM_TAB_CATEGORY_NAME", "Science");
    }

    /**
     * Sets the search text, then advances the clock by 750 ms so timed waits of up to that length
     * on the computation scheduler fire, and idle() runs what they posted.
     */
    private void typeAndWait(CourseListingActivity screen, String text) {
        ((EditText) screen.findViewById(R.id.et_search)).setText(text);
        clock.advanceTimeBy(750, TimeUnit.MILLISECONDS);
        idle();
    }

    @Test
    public void browseCourses() throws Exception {
        CourseListingActivity screen = open(science());
        assertEquals("Science", screen.getSupportActionBar().getTitle());
        assertTrue(texts(screen).contains("3 courses"));
        // The Physics chip narrows the three courses to two.
        clickText(screen.findViewById(R.id.rvCategories), "Physics");
        assertTrue(texts(screen).contains("2 courses"));

        screen.findViewById(R.id.iv_filter).performClick();
        idle();
        View sheet = ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("GENERIC_FILTER_BOTTOM_SHEET")).requireView();
        // Choosing a tutor in the filter sheet and applying it keeps two courses and shows the dot
        // that marks an active filter.
        clickText(sheet, "Nila Tutor");
        sheet.findViewById(R.id.btn_filter_apply).performClick();
        idle();
        assertTrue(texts(screen).contains("2 courses"));
        assertTrue(screen.findViewById(R.id.dot_view).isShown());

        // Pull-to-refresh drops the chip and the filter, and all three courses come back once the
        // clock has advanced.
        TestApp.pullRefreshListener(screen.findViewById(R.id.swipeRefreshLayoutCourses)).onRefresh();
        clock.advanceTimeBy(750, TimeUnit.MILLISECONDS);
        idle();
        assertTrue(texts(screen).contains("3 courses"));

        // Searching stat leaves one course, and clicking it starts the detail screen with course
        // id 52.
        typeAndWait(screen, "stat");
        assertTrue(texts(screen).contains("1 courses"));
        clickText(screen.findViewById(R.id.rvCourses), "Statistics Essentials");
        Intent course = shadowOf(screen).getNextStartedActivity();
        assertEquals(52, course.getIntExtra("PARAM_COURSE_ID", 0));
    }

    @Test
    public void subCategoryChipMatchesItsCoursesOnly() {
        CourseListingActivity screen = open(new Intent(app(), CourseListingActivity.class).putExtra("PARAM_TAB_CATEGORY_ID", "1")
                .putExtra("PARAM_QUERY_PARAM", "tabCategoryId=1&categoryId=[1]").putExtra("PARAM_TAB_CATEGORY_NAME", "Mathematics"));
        // Mathematics has one course but none under the Algebra chip, so the count reads 0 and the
        // empty view shows.
        assertTrue(texts(screen).contains("1 courses"));
        clickText(screen.findViewById(R.id.rvCategories), "Algebra");
        assertTrue(texts(screen).contains("0 courses"));
        assertTrue(screen.findViewById(R.id.ll_no_content).isShown());
    }

    @Test
    public void nextPageWhenScrolledToTheEnd() {
        // Ten extra Science courses make thirteen in all, more than the first page of ten holds.
        for (int i = 1; i <= 10; i++) {
            backend.store().insert("courses", JsonParser.parseString("{name: 'Lab " + i + "', tutorId: 51, price: 100,"
                    + " published: 1, categoryMap: {'2': [13]}}").getAsJsonObject());
        }
        CourseListingActivity screen = open(science());
        RecyclerView list = screen.findViewById(R.id.rvCourses);
        assertEquals(10, list.getAdapter().getItemCount());
        // Scrolling to the last loaded row, index 9, loads the next page, which adds the remaining
        // 3.
        list.scrollToPosition(9);
        idle();
        assertEquals(13, list.getAdapter().getItemCount());
    }

    @Test
    public void deepLink() {
        // The link's query string carries the same category parameters as science().
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://valmera.app/store/courses?tabCategoryId=2&categoryId=[2]"));
        CourseListingActivity screen = open(link);
        assertTrue(texts(screen).contains("3 courses"));
        // Going back from a deep-linked listing starts the login landing screen.
        screen.onBackPressed();
        assertEquals(LoginLandingActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // With the session cleared, the same link sends the guest to login at once and finishes
        // the listing.
        app().getAppPreferences().clearSession();
        CourseListingActivity guest = open(link);
        assertEquals(LoginLandingActivity.class.getName(), shadowOf(guest).getNextStartedActivity().getComponent().getClassName());
        assertTrue(guest.isFinishing());
    }
}
