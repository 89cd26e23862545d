/*
 * Drives the study material folder screen under Robolectric against a backend that each test
 * starts in setUp and stops in tearDown. It covers browsing, paging, search, sort, tag filtering,
 * folder and file management, uploads, batch links, guest redirects and a storage permission flow.
 * The helpers below open the screen with the intent extras it reads, reach the
 * StudyMaterialFragment it hosts, and lay out the list so its rows exist. They also work the popup
 * menus, the add sheet and the confirm and rename dialogs, and those that trigger work end with
 * idle() so queued main looper work finishes before asserting. Robolectric only records started
 * activities, so tests capture their intents and build or answer them by hand.
 */
package co.valmera.app.ui.common.freeresources.studymaterial;

import static co.valmera.app.testing.TestApp.app;
import static co.valmera.app.testing.TestApp.clickText;
import static co.valmera.app.testing.TestApp.idle;
import static co.valmera.app.testing.TestApp.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import co.valmera.app.data.model.base.NameId;
import co.valmera.app.data.model.batch.list.BatchList;
import co.valmera.app.testing.TestApp;
import co.valmera.app.ui.common.aboutus.CommonWebViewActivity;
import co.valmera.app.ui.common.freeresources.selecttags.SelectTagsActivity;
import co.valmera.app.ui.common.freeresources.studymaterial.newfolder.NewFolderActivity;
import co.valmera.app.ui.common.loginV2.LoginLandingActivity;
import co.valmera.backend.BackendServer;
import co.valmera.mark.R;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StudyMaterialTest {

    /**
     * Batch 1, owned by user 1, whom the logged-in tests sign in as; open() parses it into a
     * BatchList extra, and passing null instead opens the free resources.
     */
    private static final String MATHS = "{\"batchId\":1,\"batchCode\":\"math10\",\"name\":\"Class 10 Maths\",\"ownerId\":1}";

    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = TestApp.startBackend();
        // Granted before every test so camera, picker and file opening steps are not stopped by a
        // permission request; the last test revokes storage itself to reach that request.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** A batch's (or, without one, the free) study material folder, as the folder screen is started. */
    private StudyMaterialActivity open(String batchJson, int folderId) {
        // PARAM_IS_FREE_RESOURCE is true exactly when no batch is given, and the batch extra is
        // only added otherwise, so the two never disagree; tests pass 0 as the folder id for the
        // top level.
        Intent intent = new Intent(app(), StudyMaterialActivity.class).putExtra("PARAM_ID", folderId)
                .putExtra("PARAM_IS_FREE_RESOURCE", batchJson == null);
        if (batchJson != null) intent.putExtra("param_batch_details", new Gson().fromJson(batchJson, BatchList.class));
        return TestApp.open(StudyMaterialActivity.class, intent);
    }

    private static StudyMaterialFragment fragment(StudyMaterialActivity screen) {
        // The cast throws ClassCastException if frame_layout holds some other fragment.
        return (StudyMaterialFragment) screen.getSupportFragmentManager().findFragmentById(R.id.frame_layout);
    }

    private static View row(StudyMaterialActivity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.rv_study_material);
        // Without a measure and layout pass the RecyclerView binds no view holders, so
        // findViewHolderForAdapterPosition would return null; the 1000 by 4000 bounds leave room
        // for the rows the tests touch.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Picks an item of the row's options menu. */
    private static void pickOption(View row, int optionsId, int itemId) {
        row.findViewById(optionsId).performClick();
        // Tapping the options icon builds the popup; ShadowPopupMenu returns that latest menu, and
        // calling its item listener directly stands in for tapping the item without showing any
        // menu UI.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
        idle();
    }

    /** Opens the add sheet and picks the option. */
    private static void addFromSheet(StudyMaterialActivity screen, String option) {
        screen.findViewById(R.id.btn_add_folder).performClick();
        idle();
        // The add sheet is a DialogFragment shown through the fragment's child fragment manager
        // under this tag, and clickText finds the option by its visible label inside the sheet's
        // window.
        DialogFragment sheet = (DialogFragment) fragment(screen).getChildFragmentManager().findFragmentByTag("ADD_STUDY_MATERIAL_SHEET");
        clickText(sheet.getDialog().getWindow().getDecorView(), option);
        idle();
    }

    private static void confirm(StudyMaterialActivity screen) {
        // The confirm dialog is looked up in the parent fragment manager first and then the child
        // one, so the helper works whichever manager showed it; if neither has it the click below
        // throws NullPointerException.
        DialogFragment dialog = (DialogFragment) fragment(screen).getParentFragmentManager().findFragmentByTag("ConfirmDialogFragment");
        if (dialog == null) dialog = (DialogFragment) fragment(screen).getChildFragmentManager().findFragmentByTag("ConfirmDialogFragment");
        dialog.getDialog().findViewById(R.id.btn_confirm_positive).performClick();
        idle();
    }

    private static void typeInDialog(StudyMaterialActivity screen, String tag, String text) {
        // Renaming a file and entering a link both use this dialog layout: the text goes into
        // et_rename_input and the positive button submits it.
        DialogFragment dialog = (DialogFragment) fragment(screen).getChildFragmentManager().findFragmentByTag(tag);
        ((EditText) dialog.getDialog().findViewById(R.id.et_rename_input)).setText(text);
        dialog.getDialog().findViewById(R.id.btn_rename_positive).performClick();
        idle();
    }

    @Test
    public void browseFolderShowsFoldersFilesAndTotalAndOpensSubFolder() {
        // Logged in as user 1, the batch root lists one folder and one file, and the total counts
        // both.
        TestApp.loginAs(backend, 1);
        StudyMaterialActivity screen = open(MATHS, 0);
        assertTrue(texts(screen).containsAll(List.of("Chapter 1 notes", "Homework sheet.docx", "Total 2")));

        // Row 0 is the folder; tapping it starts a new instance of the same screen carrying the
        // folder's id 2 rather than changing the list in place, and the test opens that intent to
        // check the sub folder's listing.
        row(screen, 0).performClick();
        Intent sub = shadowOf(screen).getNextStartedActivity();
        assertEquals(StudyMaterialActivity.class.getName(), sub.getComponent().getClassName());
        assertEquals(2, sub.getIntExtra("PARAM_ID", 0));
        StudyMaterialActivity folder = TestApp.open(StudyMaterialActivity.class, sub);
        assertTrue(texts(folder).containsAll(List.of("Chapter 1 notes", "Worked examples", "Chapter 1.pdf", "Total 2")));
    }

    @Test
    public void pagingLoadsTheNextPageAtTheEndAndPullRefreshStartsAgain() throws Exception {
        // Twenty-five files in free folder 1 (batchId 0) are more than one page: the first load
        // shows 20 and reports more, which the scroll below relies on.
        for (int i = 0; i < 25; i++) {
            JsonObject file = new JsonObject();
            file.addProperty("batchId", 0);
            file.addProperty("folderId", 1);
            file.addProperty("url", "https://valmera.example/f" + i + ".pdf");
            file.addProperty("fileName", "Sheet " + i + ".pdf");
            backend.store().insert("studyMaterialFiles", file);
        }
        StudyMaterialActivity screen = open(null, 1);
        StudyMaterialFragment fragment = fragment(screen);
        assertEquals(20, fragment.adapter.getItemCount());
        assertTrue(fragment.presenter.hasMoreItems());
        // Scrolling to the child's full height reaches the end, and the hidden
        // ViewTreeObserver.dispatchOnScrollChanged is called by reflection so the scroll listeners
        // run and request the next page: 20 plus the remaining 5 gives 25 with nothing more to
        // load.
        fragment.nestedScrollView.scrollTo(0, fragment.nestedScrollView.getChildAt(0).getHeight());
        ReflectionHelpers.callInstanceMethod(fragment.nestedScrollView.getViewTreeObserver(), "dispatchOnScrollChanged");
        idle();
        assertEquals(25, fragment.adapter.getItemCount());
        assertFalse(fragment.presenter.hasMoreItems());

        // A pull to refresh starts again from the first page, so the list drops back to 20 items
        // and paging is re-armed; the refreshing flag is set first, as a real swipe would set it.
        fragment.swipe_refresh_layout.setRefreshing(true);
        TestApp.pullRefreshListener(fragment.swipe_refresh_layout).onRefresh();
        idle();
        assertEquals(20, fragment.adapter.getItemCount());
        assertTrue(fragment.presenter.hasMoreItems());
    }

    @Test
    public void searchSortAndFilterByTags() {
        TestApp.loginAs(backend, 1);
        // The search is debounced on the computation scheduler, so swapping in a TestScheduler
        // makes a query apply only when the test advances 750 ms; the handler is cleared again
        // once searching is done.
        io.reactivex.schedulers.TestScheduler time = new io.reactivex.schedulers.TestScheduler();
        io.reactivex.plugins.RxJavaPlugins.setComputationSchedulerHandler(s -> time);
        StudyMaterialActivity screen = open(MATHS, 0);
        StudyMaterialFragment fragment = fragment(screen);

        // The query leaves a single matching item; the empty query that follows brings the full
        // list back.
        fragment.search_view.setQuery("homework", false);
        time.advanceTimeBy(750, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(1, fragment.adapter.getItemCount());
        fragment.search_view.setQuery("", false);
        time.advanceTimeBy(750, java.util.concurrent.TimeUnit.MILLISECONDS);
        io.reactivex.plugins.RxJavaPlugins.setComputationSchedulerHandler(null);

        // performIdentifierAction runs the sort menu's handler for the name option, which stores
        // "title" as the sort key.
        fragment.sortMenu.getMenu().performIdentifierAction(R.id.sort_option_name, 0);
        assertEquals("title", fragment.sortBy);

        screen.findViewById(R.id.iv_filter).performClick();
        // The filter icon starts SelectTagsActivity for a result with the selectable tags; the
        // test marks only "Revision" as selected and returns the same list under PARAM_ITEMS.
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(SelectTagsActivity.class.getName(), pick.getComponent().getClassName());
        ArrayList<NameId> tags = pick.getParcelableArrayListExtra("param_selectable_list");
        for (NameId tag : tags) tag.setIsSelected(tag.getName().equals("Revision"));
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("PARAM_ITEMS", tags));
        idle();
        // With the filter applied only the folder remains, so the total falls from 2 to 1 and the
        // file drops out.
        assertTrue(fragment.isFilterApplied);
        assertTrue(texts(screen).containsAll(List.of("Chapter 1 notes", "Total 1")));
        assertFalse(texts(screen).contains("Homework sheet.docx"));
    }

    @Test
    public void createEditAndDeleteFolder() {
        TestApp.loginAs(backend, 1);
        StudyMaterialActivity screen = open(MATHS, 0);
        // The add sheet's folder option starts NewFolderActivity for a result with PARAM_TYPE 1;
        // the edit below uses 4 for the same editor.
        addFromSheet(screen, "Add New Folder");
        Intent create = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(1, create.getIntExtra("PARAM_TYPE", 0));
        NewFolderActivity newFolder = Robolectric.buildActivity(NewFolderActivity.class, create).setup().get();
        ((EditText) newFolder.findViewById(R.id.et_folder_name)).setText("Chapter 2 notes");
        newFolder.findViewById(R.id.btn_save_folder).performClick();
        idle();
        // The editor's own result is checked, then RESULT_OK is handed to the folder screen by
        // hand, which reloads and shows the new folder, the total growing from 2 to 3.
        assertEquals(Activity.RESULT_OK, shadowOf(newFolder).getResultCode());
        shadowOf(screen).receiveResult(create, Activity.RESULT_OK, null);
        idle();
        assertTrue(texts(screen).containsAll(List.of("Chapter 2 notes", "Total 3")));

        // option_1 on a folder's menu opens the editor in edit mode with the folder's id in
        // PARAM_ID, which the test reuses to look the record up in resourceFolders.
        pickOption(row(screen, 0), R.id.iv_options, R.id.option_1);
        Intent edit = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(4, edit.getIntExtra("PARAM_TYPE", 0));
        NewFolderActivity editor = Robolectric.buildActivity(NewFolderActivity.class, edit).setup().get();
        ((EditText) editor.findViewById(R.id.et_folder_name)).setText("Chapter 2");
        editor.findViewById(R.id.btn_save_folder).performClick();
        idle();
        int id = edit.getIntExtra("PARAM_ID", 0);
        assertEquals("Chapter 2", backend.store().byId("resourceFolders", id).get("name").getAsString());

        // option_2 only asks for confirmation; the record leaves the store and the row leaves the
        // list after the positive button.
        pickOption(row(screen, 0), R.id.iv_options, R.id.option_2);
        confirm(screen);
        assertNull(backend.store().byId("resourceFolders", id));
        assertFalse(texts(screen).contains("Chapter 2 notes"));
    }

    @Test
    public void uploadImagesIntoTheFolderWithRetryOnFailure() throws Exception {
        TestApp.loginAs(backend, 1);
        StudyMaterialActivity screen = open(MATHS, 0);
        addFromSheet(screen, "Upload Image");
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        // Only board.png exists on disk; gone.png is picked while missing, so one of the two
        // uploads fails and the failure dialog reports 1.
        File photo = new File(app().getCacheDir(), "board.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[2048]);
        }
        ArrayList<Uri> picked = new ArrayList<>(List.of(Uri.fromFile(photo), Uri.fromFile(new File(app().getCacheDir(), "gone.png"))));
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("SELECTED_PHOTOS", picked));
        idle();
        Dialog failed = ShadowDialog.getLatestDialog();
        assertEquals("1 files failed to upload", ((android.widget.TextView) failed.findViewById(R.id.tv_confirm_message)).getText().toString());
        assertEquals(3, backend.store().all("studyMaterialFiles").size());

        // Writing the missing file before pressing the dialog's positive button lets the retry
        // succeed, after which both names show and the total goes from 2 to 4.
        try (FileOutputStream out = new FileOutputStream(new File(app().getCacheDir(), "gone.png"))) {
            out.write(new byte[2048]);
        }
        failed.findViewById(R.id.btn_confirm_positive).performClick();
        idle();
        assertEquals(5, backend.store().all("studyMaterialFiles").size());
        assertTrue(texts(screen).containsAll(List.of("board.png", "gone.png", "Total 4")));
    }

    @Test
    public void documentsOfTheSameNameAreBothKept() throws Exception {
        TestApp.loginAs(backend, 1);
        StudyMaterialActivity screen = open(MATHS, 0);
        addFromSheet(screen, "Upload Document");
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        // Both documents are named notes.pdf but come from different content URIs with different
        // contents, registered on the shadow content resolver so the screen can read them.
        Uri first = Uri.parse("content://co.valmera.test.docs/drive/notes.pdf");
        Uri second = Uri.parse("content://co.valmera.test.docs/mail/notes.pdf");
        shadowOf(app().getContentResolver()).registerInputStream(first, new ByteArrayInputStream("chapter one".getBytes()));
        shadowOf(app().getContentResolver()).registerInputStream(second, new ByteArrayInputStream("chapter two".getBytes()));
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra("SELECTED_DOCS", new ArrayList<>(List.of(first, second))));
        idle();
        // Each stored file named notes.pdf is fetched from its URL; getting both contents, in pick
        // order, shows that the second upload did not overwrite the first.
        List<String> stored = new ArrayList<>();
        for (JsonObject file : backend.store().where("studyMaterialFiles", f -> "notes.pdf".equals(f.get("fileName").getAsString()))) {
            try (InputStream in = new URL(file.get("url").getAsString()).openStream()) {
                stored.add(new String(in.readAllBytes()));
            }
        }
        assertEquals(List.of("chapter one", "chapter two"), stored);
    }

    @Test
    public void renameKeepsTheExtensionAndDeleteRemovesTheFile() {
        TestApp.loginAs(backend, 1);
        StudyMaterialActivity screen = open(MATHS, 0);
        // Row 1 is the file, whose menu hangs off iv_attachment_options instead of the folder
        // options icon; option_1 opens the rename dialog.
        pickOption(row(screen, 1), R.id.iv_attachment_options, R.id.option_1);
        DialogFragment rename = (DialogFragment) fragment(screen).getChildFragmentManager().findFragmentByTag("RenameDialog");
        // The dialog offers the name without its extension; the screen appends .docx back to the
        // typed name, so record 3 becomes "Homework sheet v2.docx".
        assertEquals("Homework sheet", ((EditText) rename.getDialog().findViewById(R.id.et_rename_input)).getText().toString());
        typeInDialog(screen, "RenameDialog", "Homework sheet v2");
        assertEquals("Homework sheet v2.docx", backend.store().byId("studyMaterialFiles", 3).get("fileName").getAsString());
        assertTrue(texts(screen).contains("Homework sheet v2.docx"));

        pickOption(row(screen, 1), R.id.iv_attachment_options, R.id.option_2);
        confirm(screen);
        assertNull(backend.store().byId("studyMaterialFiles", 3));
        assertFalse(texts(screen).contains("Homework sheet v2.docx"));
    }

    @Test
    public void batchLinkIsAddedOpenedAndRemoved() {
        TestApp.loginAs(backend, 1);
        StudyMaterialActivity screen = open(MATHS, 0);
        addFromSheet(screen, "Add External Link");
        // The link is typed without a scheme; its row then shows the text and its author, and the
        // total counts it with the folder and file, giving 3.
        typeInDialog(screen, "RenameDialog", "valmera.example/maths");
        assertTrue(texts(screen).containsAll(List.of("valmera.example/maths", "by Asha Tutor", "Total 3")));

        screen.findViewById(R.id.rv_external_link).performClick();
        Intent web = shadowOf(screen).getNextStartedActivity();
        assertEquals(CommonWebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://valmera.example/maths", web.getStringExtra("PARAM_URL"));

        // Here the confirmation is taken as the latest shown dialog rather than by fragment tag;
        // once confirmed no link remains for batch 1 and the link view is hidden.
        screen.findViewById(R.id.iv_options).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.option_2));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm_positive).performClick();
        idle();
        assertTrue(backend.store().where("studyMaterialLinks", l -> l.get("batchId").getAsInt() == 1).isEmpty());
        assertEquals(View.GONE, screen.findViewById(R.id.rv_external_link).getVisibility());
    }

    @Test
    public void guestTappingAnItemIsSentToLogin() {
        // Without loginAs the free root is browsed as a guest, and opening either the folder or
        // the file sends the user to the login landing screen instead.
        StudyMaterialActivity screen = open(null, 0);
        assertTrue(texts(screen).containsAll(List.of("Formula sheets", "Syllabus.pdf")));
        row(screen, 0).performClick();
        assertEquals(LoginLandingActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        row(screen, 1).performClick();
        assertEquals(LoginLandingActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void grantingStorageToOpenAFileDoesNotOpenTheDocumentPicker() {
        // Storage is revoked for this test only, so tapping the file row asks for it, and the test
        // answers that request itself with 0, PackageManager.PERMISSION_GRANTED.
        shadowOf(app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TestApp.loginAs(backend, 1);
        StudyMaterialActivity screen = open(MATHS, 0);
        row(screen, 1).performClick();
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0});
        idle();
        // getNextStartedActivity returns null once its queue is empty, so the loop checks every
        // activity started after the grant: a grant obtained for opening a file must not also
        // launch the document picker.
        for (Intent next; (next = shadowOf(screen).getNextStartedActivity()) != null; ) {
            assertFalse(next.getComponent() != null && next.getComponent().getClassName().endsWith("FilePickerActivity"));
        }
        // With the permission now held, tapping the file again opens it at once with an
        // ACTION_VIEW intent.
        row(screen, 1).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(screen).getNextStartedActivity().getAction());
    }
}
