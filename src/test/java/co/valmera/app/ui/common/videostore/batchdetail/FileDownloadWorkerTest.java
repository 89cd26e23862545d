/*
 * Robolectric test for the background course-file download, run through WorkManager against a
 * local backend. It marks the active network as validated and queues a download whose unique work
 * name is the file name. It then polls the work state until it finishes, and checks the saved
 * file's contents and the completion notification. Last, it sends the notification's cancel
 * broadcast to the receiver and expects every notification to be gone.
 */
package co.valmera.app.ui.common.videostore.batchdetail;

import static co.valmera.app.testing.TestApp.app;
import static co.valmera.app.testing.TestApp.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.ui.date.AudioRecorderUtils;
import co.valmera.app.testing.TestApp;
import co.valmera.backend.BackendServer;
import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class FileDownloadWorkerTest {

    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = TestApp.startBackend();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** Downloads a course file in the background; the result notification opens it; Cancel removes the notification. */
    @Test
    public void downloadFile() throws Exception {
        // a validated network, which the download's work waits for
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The capabilities are built with the shadow factory, since a NetworkCapabilities cannot
        // be created directly.
        NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Set on the current active network, which is the network the work's constraint is checked
        // against.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), validated);
        FileDownloadWorker.Launcher.enqueue(app(), backend.baseUrl() + "v1/store/content/53/file", "notes.txt");
        // Starting from ENQUEUED, which is not a finished state, makes the loop poll at least
        // once.
        WorkInfo.State state = WorkInfo.State.ENQUEUED;
        for (int i = 0; i < 200 && !state.isFinished(); i++) {
            idle();
            Thread.sleep(25);
            // The work was enqueued as unique work named after the file, so exactly one entry is
            // expected; get() waits for the WorkManager query to finish.
            state = WorkManager.getInstance(app()).getWorkInfosForUniqueWork("notes.txt").get().get(0).getState();
        }
        assertEquals(WorkInfo.State.SUCCEEDED, state);
        File file = AudioRecorderUtils.INSTANCE.getDownloadedFile(app(), "notes.txt");
        assertEquals("Lesson 1: what data is", new String(Files.readAllBytes(file.toPath())));

        ShadowNotificationManager notifications = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
        // Looked up by the fixed id the worker posts its result notification under.
        Notification done = notifications.getNotification(112);
        assertEquals("Downloaded successfully", done.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(done.contentIntent);

        // The receiver cancels the notification whose id comes in the NOTIFICATION_ID extra.
        new FileDownloadWorker.ZIPFileReceiver().onReceive(app(), new Intent().putExtra("NOTIFICATION_ID", 112));
        assertTrue(notifications.getAllNotifications().isEmpty());
    }
}
