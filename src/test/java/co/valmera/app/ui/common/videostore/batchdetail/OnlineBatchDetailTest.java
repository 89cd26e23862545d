package co.valmera.app.ui.common.videostore.batchdetail;

import static co.valmera.app.testing.TestApp.app;
import static co.valmera.app.testing.TestApp.idle;
import static co.valmera.app.testing.TestApp.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.viewpager.widget.ViewPager;

import co.valmera.app.testing.TestApp;
import co.valmera.backend.BackendServer;
import co.valmera.mark.R;
import io.reactivex.android.plugins.RxAndroidPlugins;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OnlineBatchDetailTest {

    /** Seed: course 51 is Nila's (user 51), with a server tab order; user 2 is a student. */
    static final int COURSE = 51;

    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = TestApp.startBackend();
        RxAndroidPlugins.setMainThreadSchedulerHandler(null);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** As CourseListingActivity opens it. */
    static OnlineBatchDetailActivity open(Intent intent) {
        OnlineBatchDetailActivity screen = Robolectric.buildActivity(OnlineBatchDetailActivity.class, intent).setup().get();
        idle();
        return screen;
    }

    static Intent course(int courseId) {
        return new Intent(app(), OnlineBatchDetailActivity.class).putExtra("PARAM_COURSE_ID", courseId)
                .putExtra("PARAM_COURSE_NAME", "Data Science Starter");
    }

    static List<String> tabs(OnlineBatchDetailActivity screen) {
        ViewPager pager = screen.findViewById(R.id.view_pager);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) titles.add(pager.getAdapter().getPageTitle(i).toString());
        return titles;
    }

    @Test
    public void courseDetail() {
        TestApp.loginAs(backend, 2);
        OnlineBatchDetailActivity screen = open(course(COURSE).putExtra("PARAM_TAB", "update"));
        assertEquals(List.of("OVERVIEW", "CONTENT", "ANNOUNCEMENTS", "UPDATES", "STUDENTS", "LIVE"), tabs(screen));
        assertEquals(3, ((ViewPager) screen.findViewById(R.id.view_pager)).getCurrentItem());
        assertTrue(texts(screen).toString(), texts(screen).contains("Price: ₹1500.00"));
    }
}
