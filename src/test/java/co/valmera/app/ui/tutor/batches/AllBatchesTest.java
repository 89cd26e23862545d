/*
 * Drives the tutor's all-batches screen against a local test backend, logged in as tutor 1 with
 * one archived batch added. Each test opens the screen with a type from the intent and checks what
 * it lists, what it starts and what it posts. The computation scheduler is swapped for a
 * TestScheduler, so the search debounce only advances when a test moves the clock. Tests then call
 * idle() so the backend replies reach the views before any assertion.
 */
package co.valmera.app.ui.tutor.batches;

import static co.valmera.app.testing.TestApp.app;
import static co.valmera.app.testing.TestApp.idle;
import static co.valmera.app.testing.TestApp.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.PopupMenu;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import co.valmera.app.testing.TestApp;
import co.valmera.app.ui.tutor.batchdetails.BatchDetailsActivity;
import co.valmera.app.ui.tutor.home.batcheslist.allbatches.AllBatchesActivity;
import co.valmera.app.utils.events.BatchesScreenClosedEvent;
import co.valmera.backend.BackendServer;
import co.valmera.mark.R;
import com.google.gson.JsonObject;
import io.reactivex.observers.TestObserver;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class AllBatchesTest {

    private BackendServer backend;
    /**
     * Shared virtual clock for every computation-scheduler task the screen starts, so delays such
     * as search debounce run only on advanceTimeBy.
     */
    private final TestScheduler clock = new TestScheduler();

    @Before
    public void setUp() throws Exception {
        backend = TestApp.startBackend();
        TestApp.loginAs(backend, 1);
        // This routes every computation scheduler to the clock until tearDown clears the handler.
        // Without that reset, later tests in the same JVM would still run on this paused clock.
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        // Extra batch for tutor 1 with the archived flag set. The type 1 screen should list it and
        // the type 2 screen should leave it out.
        JsonObject archived = new JsonObject();
        archived.addProperty("name", "Class 9 Maths 2025");
        archived.addProperty("batchCode", "math9old");
        archived.addProperty("tutorId", 1);
        archived.addProperty("archived", 1);
        backend.store().insert("batches", archived);
    }

    @After
    public void tearDown() {
        RxJavaPlugins.setComputationSchedulerHandler(null);
        backend.stop();
    }

    /**
     * Builds the activity from the screen's own createIntent, so extras match what the app sends,
     * and runs it through setup(). The idle() afterwards lets the first backend load fill the list
     * before the caller asserts.
     */
    private AllBatchesActivity open(int type) {
        AllBatchesActivity activity = Robolectric.buildActivity(AllBatchesActivity.class,
                AllBatchesActivity.Companion.createIntent(app(), type)).setup().get();
        idle();
        return activity;
    }

    /**
     * Robolectric does not lay out views by itself, so the list is measured and laid out at a
     * fixed 480x300. Only then does findViewHolderForAdapterPosition return holders for the rows
     * that fit.
     */
    private static RecyclerView list(AllBatchesActivity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 300);
        return list;
    }

    /**
     * Inserts count batches for tutor 1 named with a two-digit index and a createdAt that rises
     * with i. For example, i = 3 gives "Batch 03" with code "b3". The padding makes name order
     * match index order, so "Batch 02" sorts before "Batch 11".
     */
    private void addBatches(int count) {
        for (int i = 1; i <= count; i++) {
            JsonObject batch = new JsonObject();
            batch.addProperty("name", String.format("Batch %02d", i));
            batch.addProperty("batchCode", "b" + i);
            batch.addProperty("tutorId", 1);
            batch.addProperty("createdAt", String.format("2026-02-%02d", i));
            backend.store().insert("batches", batch);
        }
    }

    @Test
    public void allBatchesOpenABatchAndBackPostsClosedEvent() {
        AllBatchesActivity activity = open(2);
        assertTrue(texts(activity).contains("Class 10 Maths"));
        assertTrue(texts(activity).contains("Class 10 Science"));
        assertFalse(texts(activity).contains("Class 9 Maths 2025"));

        // The assertions expect row 0 of the default order to be the sci10 batch, and tapping it
        // to start batch details for a result.
        list(activity).findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BatchDetailsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("sci10", opened.getStringExtra(BatchDetailsActivity.PARAM_BATCH_CODE));

        // The observer subscribes before onBackPressed so the event posted on back is captured.
        // values().get(0) is the first event it saw.
        TestObserver<Object> events = app().getEventBus().toObservable().test();
        activity.onBackPressed();
        assertTrue(events.values().get(0) instanceof BatchesScreenClosedEvent);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void archivedBatchesShowTheArchivedCountAndNoSort() {
        AllBatchesActivity activity = open(1);
        assertTrue(texts(activity).contains("Class 9 Maths 2025"));
        // With only the single archived batch, the count text uses the singular form.
        assertTrue(texts(activity).contains("1 archived batch"));
        assertFalse(texts(activity).contains("Class 10 Maths"));
        assertEquals(View.GONE, activity.findViewById(R.id.sort_layout).getVisibility());
    }

    @Test
    public void searchWaitsForTypingToStopAndKeepsTheScreensType() {
        AllBatchesActivity activity = open(2);
        SearchView search = activity.findViewById(R.id.search_view);
        // setQuery with submit false stands in for typing. After 500 virtual ms the list is still
        // unfiltered, because the "sci" query has not fired yet.
        search.setQuery("sci", false);
        clock.advanceTimeBy(500, TimeUnit.MILLISECONDS);
        idle();
        assertTrue(texts(activity).contains("Class 10 Maths"));

        // The new query restarts the wait, and 750 ms later the filter applies. So the debounce
        // window is longer than 500 ms and no more than 750 ms.
        search.setQuery("math", false);
        clock.advanceTimeBy(750, TimeUnit.MILLISECONDS);
        idle();
        assertTrue(texts(activity).contains("Class 10 Maths"));
        assertFalse(texts(activity).contains("Class 10 Science"));
        // The archived batch also contains "Maths", but the search keeps the screen's type 2, so
        // the search does not return the archived batch.
        assertFalse(texts(activity).contains("Class 9 Maths 2025"));
    }

    @Test
    public void sortPopupPagingPullToRefreshAndReloadAfterBatchDetails() throws Exception {
        // The list now holds 11 added plus 2 existing active batches, 13 in all. The first page
        // shows 10 of them, and the newest added batch is among them under the default order.
        addBatches(11);
        AllBatchesActivity activity = open(2);
        RecyclerView list = list(activity);
        assertEquals(10, list.getAdapter().getItemCount());
        assertTrue(texts(activity).contains("Batch 11"));

        activity.findViewById(R.id.sort_layout).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // performIdentifierAction fires the menu item's click handler just as tapping the
        // batch-name option would.
        popup.getMenu().performIdentifierAction(R.id.sort_option_batch_name, 0);
        idle();
        assertTrue(texts(activity).contains("Sort by: batch name"));
        assertTrue(texts(activity).contains("Batch 01"));

        // Scrolling well past the end makes the screen fetch the next page, so the count reaches
        // all 13 batches.
        list.scrollBy(0, 10000);
        idle();
        assertEquals(13, list.getAdapter().getItemCount());

        // One more batch is added before refreshing, so a refresh must go back to the backend and
        // page one again rather than keep the 13 loaded rows.
        addBatches(1);
        SwipeRefreshLayout refresh = activity.findViewById(R.id.swipe_refresh_layout);
        // The spinner is set on first, so the later isRefreshing() false shows the screen itself
        // stopped it.
        refresh.setRefreshing(true);
        // The swipe gesture is not simulated; the test calls the listener the layout holds
        // directly. The refresh also resets the sort to recently added.
        TestApp.pullRefreshListener(refresh).onRefresh();
        idle();
        assertEquals(10, list(activity).getAdapter().getItemCount());
        assertTrue(texts(activity).contains("Sort by: recently added"));
        assertFalse(refresh.isRefreshing());

        // After the earlier deep scroll, row 0 must be back on screen to have a view holder to
        // click.
        list.scrollToPosition(0);
        list(activity).findViewHolderForAdapterPosition(0).itemView.performClick();
        // Returning RESULT_BATCHES_CHANGED from the started details screen makes the list reload
        // page one, still without the archived batch.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), BatchDetailsActivity.RESULT_BATCHES_CHANGED, null);
        idle();
        assertEquals(10, list(activity).getAdapter().getItemCount());
        assertFalse(texts(activity).contains("Class 9 Maths 2025"));
    }
}
