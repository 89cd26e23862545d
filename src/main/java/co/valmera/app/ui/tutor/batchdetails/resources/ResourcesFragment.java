/*
 * Shows a paged list of folders and videos, either for one batch or for free study material, and
 * lets users with the right access add, rename, hide, delete and share them. The creation
 * arguments are copied into the injected ResourcePresenter during setupViews, which fetches data
 * and reports back through ResourceView callbacks such as onResourcesLoaded and
 * onResourceVisibilityChanged. The search text, sort type and selected tag ids live in fields and
 * are sent with every fetch. Changing any of them clears the adapter, resets pagination and
 * reloads, while scrolling to the bottom loads the next page. Adapter taps open dialogs or other
 * screens, and their results return through onActivityResult, which triggers reloads.
 */
package co.valmera.app.ui.tutor.batchdetails.resources;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import co.valmera.app.ValmeraApplication;
import co.valmera.app.data.model.base.BatchBaseModel;
import co.valmera.app.data.model.base.NameId;
import co.valmera.app.data.model.batch.list.BatchCoownerSettings;
import co.valmera.app.data.model.common.deeplink.DeeplinkModel;
import co.valmera.app.data.model.freeresources.FolderModel;
import co.valmera.app.data.model.jwplayer.HelpVideoData;
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails;
import co.valmera.app.data.model.resources.FreeResourceV2ApiModel;
import co.valmera.app.data.model.resources.ResourceItem;
import co.valmera.app.ui.base.BaseActivity;
import co.valmera.app.ui.common.appSharability.data.AppSharingData;
import co.valmera.app.ui.common.appSharability.data.CleverTapEventData;
import co.valmera.app.ui.common.freeresources.multilevelFolderDetails.MultilevelFolderDetailsActivity;
import co.valmera.app.ui.common.freeresources.selecttags.SelectTagsActivity;
import co.valmera.app.ui.common.freeresources.studymaterial.newfolder.NewFolderActivity;
import co.valmera.app.ui.tutor.batchdetails.resources.addresource.AddResourceActivity;
import co.valmera.app.ui.tutor.batchdetails.resources.playvideo.PlayVideoActivity;
import co.valmera.app.ui.tutor.batchdetails.resources.ytcustom.YTPlayerActivity;
import co.valmera.mark.R;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import shared.app.core.ui.base.BaseFragment;
import shared.app.core.ui.common.sharing.ResourceOperationListener;
import shared.app.core.ui.common.home.sharing.AppSharingDialog;
import app.shared.core.ui.common.utils.ViewUtils;
import app.core.main.ui.common.helpers.dialogs.RenameDialog;
import app.core.main.ui.common.helpers.dialogs.ConfirmDialogFragment;
import app.common.core.ui.shared.dialogs.confirm.ConfirmDialog;
import app.core.main.ui.common.helpers.listeners.TextInputListener;
import app.core.main.ui.common.helpers.listeners.ConfirmDialogListener;
import shared.app.core.ui.tutor.batch.resources.ResourcePresenter;
import shared.app.core.ui.tutor.batch.resources.ResourceView;
import shared.app.core.utils.AnalyticsTracker;
import app.ui.date.ShareUtils;
import app.ui.date.AppConstants;
import shared.app.core.utils.DeeplinkNavigator;
import app.ui.date.ErrorLogger;
import app.core.main.utils.events.BatchCodeEvent;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

/**
 * Acts as the presenter's view, the adapter's action listener and the share dialog's operation
 * listener. The host activity must implement OnFragmentInteractionListener; its canInteract result
 * gates most user actions.
 */
public class ResourcesFragment extends BaseFragment implements ResourceView, ResourceAdapter
        .ResourceActionListener, ResourceOperationListener {

    public static final String TAG = ResourcesFragment.class.getSimpleName();

    @BindView(R.id.recycler_view)
    public RecyclerView recycler_view;

    @BindView(R.id.swipe_refresh_layout)
    public SwipeRefreshLayout swipe_refresh_layout;

    @BindView(R.id.tv_empty_sub_msg)
    public TextView tv_empty_sub_msg;

    @BindView(R.id.button_add_resource)
    public Button button_add_resource;

    @BindView(R.id.layout_header)
    public View layout_header;

    @BindView(R.id.ll_resource_parent)
    public View ll_resource_parent;

    @BindView(R.id.ll_no_resources)
    public View ll_no_resources;

    @BindView(R.id.search_view)
    public SearchView search_view;

    @BindView(R.id.iv_filter)
    public ImageView iv_filter;

    @BindView(R.id.layout_section)
    public View layout_section;

    @BindView(R.id.tv_heading)
    public TextView tv_heading;

    @BindView(R.id.tv_sort_type)
    public TextView tv_sort_type;

    @BindView(R.id.ll_sort_type)
    public LinearLayout ll_sort_type;

    @BindView(R.id.ll_filter)
    public LinearLayout ll_filter;

    @BindView(R.id.layout_search)
    public LinearLayout layout_search;

    @BindView(R.id.tv_search)
    public TextView tv_search;

    @BindView(R.id.tv_filter)
    public TextView tv_filter;

    @BindView(R.id.nested_scroll_view)
    public NestedScrollView nestedScrollView;

    @BindView(R.id.common_search_view)
    public LinearLayout common_search_view;

    @BindView(R.id.tv_title)
    public TextView tv_title;

    @BindView(R.id.tv_header_text)
    public TextView tv_header_text;

    @BindView(R.id.ll_help_videos)
    public LinearLayout ll_help_videos;

    /**
     * The help video whose type matches ADD_BATCH_MATERIAL, picked in setupHelpVideos; it stays
     * null when none is found.
     */
    public HelpVideoData helpVideo = null;
    /**
     * Tag choices for filtering, each with a selected flag. getSelectedTagIds turns the selected
     * ones into the tag parameter of each fetch.
     */
    public ArrayList<NameId> filterItems = new ArrayList<>();
    public BatchCoownerSettings coownerSettings;
    @Inject
    public ResourcePresenter<ResourceView> presenter;
    /**
     * Set to true by either bottom-sheet option before the sheet is dismissed, so the dismiss
     * listener can tell a plain close from a choice.
     */
    public boolean optionSelected;
    public ArrayList<ResourceItem> resourceItems;
    public OnFragmentInteractionListener listener;
    public ResourceAdapter adapter;
    /**
     * True when at least one tag is selected. onResourcesLoaded then keeps the total heading
     * visible even when the list comes back empty.
     */
    public boolean filterApplied = false;
    public int currentPage = 0;
    /**
     * Set only for parent accounts in setupViews. loadResources then skips every fetch and just
     * hides the spinner.
     */
    public Boolean isChildAccount = false;
    /**
     * searchQuery is updated by the debounced search stream and sortType by the sort menu. Both
     * are passed unchanged to each presenter fetch.
     */
    public String searchQuery = null, sortType = null;

    /**
     * Holds the event-bus subscription created by subscribeToBatchCodeEvents.
     */
    public Disposable disposable;
    public PublishSubject<String> searchSubject = null;
    public CompositeDisposable searchDisposable = null;
    public PopupMenu sortMenu;
    /**
     * Cached guest listener, created once by getResourceActionListener.
     */
    public ResourceAdapter.ResourceActionListener resourceActionListener;

    public ResourcesFragment() {
    }

    /**
     * Packs everything setupViews later reads back under the same keys. id becomes the presenter's
     * folder id; setupViews uses -1 when the key is absent.
     */
    public static ResourcesFragment newInstance(BatchBaseModel batchBaseModel, BatchCoownerSettings batchCoownerSettings,
                                                boolean freeResource, int id) {
        Bundle args = new Bundle();
        args.putParcelable("param_batch_details", batchBaseModel);
        args.putParcelable("param_coowner_settings", batchCoownerSettings);
        args.putBoolean("PARAM_FREE_RESOURCE", freeResource);
        args.putInt("PARAM_ID", id);
        ResourcesFragment fragment = new ResourcesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String[] getSubscriptions(String... args) {
        return presenter.createSubscriptions(args);
    }

    @Override
    public OrganizationDetails getOrganizationDetails() {
        return presenter.getOrganizationDetails();
    }

    @Override
    public BaseActivity getBaseActivity() {
        return getHostActivity();
    }

    /**
     * Only a denial is handled, by showing the storage-permission message; a grant needs no action
     * here.
     */
    @Override
    public void onPermissionResult(int requestCode, boolean permissionGranted) {
        if (!permissionGranted) {
            showError(R.string.storage_permission_for_announcements);
        }
    }

    public void setFilterItems(ArrayList<NameId> filterItems) {
        this.filterItems = filterItems;
    }

    public void setCoownerSettings(BatchCoownerSettings coownerSettings) {
        this.coownerSettings = coownerSettings;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the interaction listener, because many handlers call
        // listener.canInteract() without a null check.
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else { // throw exception
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_resources, container, false);
        bindViews(view);
        return view;
    }

    /**
     * The order matters: ButterKnife must fill the view fields and injection must set presenter
     * before presenter.onAttach and setupViews use them. Swapping the steps would leave presenter
     * or the views null when setupViews runs.
     */
    public final void bindViews(View view) {
        setUnbinder(ButterKnife.bind(this, view));
        getActivityComponent().inject(this);
        presenter.onAttach(this);
        setupViews(view);
    }

    @Override
    public void setupViews(View view) {
        // Arguments are read first so the presenter knows its batch, mode and folder before
        // anything below asks isFreeResource, getBatch or the owner checks. Co-owner settings from
        // the arguments replace any value set earlier through setCoownerSettings.
        if (getArguments() != null) {
            presenter.setBatch(getArguments().getParcelable("param_batch_details"));
            presenter.setFreeResource(getArguments().getBoolean("PARAM_FREE_RESOURCE"));
            presenter.setFolderId(getArguments().getInt("PARAM_ID", -1));
            coownerSettings = getArguments().getParcelable("param_coowner_settings");
        }
        presenter.setCoownerSettings(coownerSettings);

        tv_sort_type.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorSecondaryText));
        setupSortMenu();
        setupSearch();

        // For free material a tutor also needs manage access; for a batch, being a tutor is enough
        // at this point. onResourcesLoaded later narrows the batch case with canManageResources.
        boolean canManageResource = presenter.isFreeResource() ? presenter.isTutor() && presenter.hasManageAccess() : presenter.isTutor();
        if (canManageResource) {
            tv_empty_sub_msg.setVisibility(View.VISIBLE);
            layout_header.setVisibility(View.VISIBLE);
        } else {
            // Parents see an empty-state message saying the content is only for the child's
            // account, and the section and search bar are hidden. isChildAccount then stops
            // loadResources from fetching.
            if (presenter.isParent()) {
                ll_no_resources.setVisibility(View.VISIBLE);
                layout_section.setVisibility(View.GONE);
                common_search_view.setVisibility(View.GONE);
                tv_title.setText(R.string.this_will_only_accessible_by_your_childs_account);
                isChildAccount = true;
            }

            tv_empty_sub_msg.setVisibility(View.GONE);
            layout_header.setVisibility(View.GONE);
        }

        if (!presenter.isFreeResource()) {
            ((TextView) layout_header.findViewById(R.id.tv_header_text)).setText(R.string.file_will_be_visible_all_students_in_batch);
        }

        setupHelpVideos();

        // The RecyclerView sits inside a NestedScrollView and does not scroll by itself, so paging
        // is driven by the outer view's scroll listener rather than by the list.
        ViewCompat.setNestedScrollingEnabled(recycler_view, false);
        if (nestedScrollView != null) {
            nestedScrollView.getViewTreeObserver().addOnScrollChangedListener(() -> onNestedScrollChanged());
        }
        swipe_refresh_layout.setOnRefreshListener(() -> onRefresh());

        // The default sort is newest first, matching the recently-added entry of the sort menu.
        sortType = AppConstants.SortOption.CREATED_AT.getValue();
        tv_heading.setText(R.string.total);

        if (presenter.isFreeResource()) {
            ll_filter.setVisibility(View.GONE);
        }

        subscribeToBatchCodeEvents();
        // setupAdapter runs after co-owner settings and presenter state are in place, because it
        // reads them to decide read-only mode and whether item options are shown.
        setupAdapter();

        // Signals the host last, so the host can safely call back into a fully set up fragment,
        // for example openAddOptions.
        if (listener != null) {
            listener.onFragmentReady();
        }
    }

    /**
     * Scans the presenter's help videos and keeps the first non-null one whose type is
     * ADD_BATCH_MATERIAL. The row is shown only to tutors and labelled with that video's button
     * text. The click listener is attached even when the row is hidden.
     */
    public final void setupHelpVideos() {
        if (presenter.getHelpVideos() != null) {
            for (HelpVideoData helpVideo : presenter.getHelpVideos()) {
                if (helpVideo != null && helpVideo.getType().equals(AppConstants.HelpVideoType.ADD_BATCH_MATERIAL.getValue())) {
                    this.helpVideo = helpVideo;
                    break;
                }
            }

            boolean isHelpVideoVisible = helpVideo != null && presenter.isTutor();
            if (isHelpVideoVisible) {
                ll_help_videos.setVisibility(View.VISIBLE);
                TextView tv_help_text = ll_help_videos.findViewById(R.id.tv_help_text);
                tv_help_text.setText(helpVideo.getButtonText());
            } else {
                ll_help_videos.setVisibility(View.GONE);
            }
            ll_help_videos.setOnClickListener(v -> onHelpVideoClicked(v));
        }
    }

    private void onHelpVideoClicked(View v) {
        DeeplinkNavigator.INSTANCE.openHelpVideo(getActivity(), helpVideo);
    }

    /**
     * The listener fires on a pull gesture. refreshList runs only when canRefresh returns false,
     * that is, while the layout already reports it is refreshing.
     */
    private void onRefresh() {
        if (!canRefresh()) {
            refreshList(true);
        }
    }

    /**
     * diff is the distance between the list's bottom edge and the bottom of the visible window.
     * For example, bottom 2400, window height 1800 and scrollY 600 give 0, so the end has been
     * reached. The next page is then requested unless a load is running or the presenter reports
     * no more pages.
     */
    private void onNestedScrollChanged() {
        View view = nestedScrollView.findViewById(R.id.recycler_view);
        int diff = (view.getBottom() - (nestedScrollView.getHeight() + nestedScrollView.getScrollY()));
        if (diff == 0) {
            if (!presenter.isLoading()) {
                if (!presenter.hasMore()) {
                    return;
                }

                loadResources();
            }
        }
    }

    public final void setupSearch() {
        search_view.findViewById(R.id.search_plate).setBackgroundColor(getResources().getColor(R.color.white));

        searchSubject = PublishSubject.create();
        searchDisposable = new CompositeDisposable();

        // Debounce waits until typing pauses for 750 ms, so fast typing of "math" sends only
        // "math". Results are delivered on the main thread because onSearchQueryChanged touches
        // views. Any error is printed, and under RxJava rules it also ends this subscription.
        searchDisposable.add(searchSubject.debounce(750, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((query) -> onSearchQueryChanged(query), Throwable::printStackTrace));

        search_view.setOnCloseListener(() -> onSearchClose());

        // Returning false on submit leaves the SearchView's default behaviour in place. Every text
        // change, including clearing the text, goes through the debounced subject rather than
        // reloading right away.
        search_view.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                searchSubject.onNext(s);
                return true;
            }
        });
        search_view.setOnSearchClickListener(v -> onSearchClick(v));
        search_view.setOnQueryTextFocusChangeListener((v, hasFocus) -> onSearchFocusChanged(v, hasFocus));
    }

    private boolean onSearchClose() {
        tv_search.setVisibility(View.VISIBLE);
        return false;
    }

    private void onSearchClick(View v) {
        tv_search.setVisibility(View.GONE);
    }

    /**
     * When focus leaves an empty search box it is collapsed back to its icon and the "search"
     * label is shown again. Non-empty queries stay open.
     */
    private void onSearchFocusChanged(View v, boolean hasFocus) {
        if (!hasFocus && search_view.getQuery().toString().isEmpty()) {
            search_view.onActionViewCollapsed();
            tv_search.setVisibility(View.VISIBLE);
        }
    }

    /**
     * An empty string is stored as-is, and the reload then uses it as the query.
     */
    private void onSearchQueryChanged(String query) throws Exception {
        this.searchQuery = query;
        refreshList(true);
    }


    @Override
    public void onDestroyView() {
        // Stops the debounced search stream together with the view, so a late emission cannot call
        // refreshList on views that are gone. setupSearch builds a new one when the view is
        // recreated.
        if (searchDisposable != null) {
            searchDisposable.dispose();
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (presenter != null)
            presenter.onDetach();
        listener = null;
        // disposable is assigned only in subscribeToBatchCodeEvents, which runs from onViewReady.
        // If the fragment is destroyed before its view is ready, it is still null here.
        // searchDisposable is disposed in onDestroyView.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        super.onDestroy();
    }

    @OnClick(R.id.btn_add)
    public void onAddFolderClicked() {
        if (listener == null || !listener.canInteract()) return;
        showAddOptions();
    }

    public void openAddOptions() {
        showAddOptions();
    }

    /**
     * Logs an analytics event, then shows a two-option bottom sheet for a new folder or a new
     * video. optionSelected is reset just before show so the dismiss listener can track a plain
     * close.
     */
    public final void showAddOptions() {

        try {
            HashMap<String, Object> properties = new HashMap<>();
            properties.put("batchId", presenter.getBatch().getBatchId());
            properties.put("batchCode", presenter.getBatch().getBatchId());
            AnalyticsTracker.INSTANCE.logEvent(requireContext(), "Add options opened", properties);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }

        final BottomSheetDialog dialog = new BottomSheetDialog(getActivity());
        View sheetView = getLayoutInflater().inflate(R.layout.layout_bottomsheet_2_option_new, null);
        TextView tv_option_1 = sheetView.findViewById(R.id.tv_option_1);
        TextView tv_option_2 = sheetView.findViewById(R.id.tv_option_2);
        TextView tv_cancel = sheetView.findViewById(R.id.tv_cancel);
        LinearLayout ll_header = sheetView.findViewById(R.id.ll_header);
        ll_header.setVisibility(View.GONE);
        tv_option_1.setText(R.string.new_folder);
        tv_option_2.setText(R.string.new_video);
        tv_option_1.setVisibility(View.VISIBLE);
        tv_option_2.setVisibility(View.VISIBLE);
        tv_option_1.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_add_folder, 0, 0, 0);
        tv_option_2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_add_video, 0, 0, 0);
        tv_option_1.setOnClickListener((v) -> onNewFolderClicked(dialog, v));
        tv_option_2.setOnClickListener((v) -> onNewVideoClicked(dialog, v));
        tv_cancel.setOnClickListener((v) -> dialog.dismiss());
        dialog.setOnDismissListener((v) -> onBottomSheetDismissed(v));
        dialog.setContentView(sheetView);
        optionSelected = false;
        dialog.show();
    }

    /**
     * Only a dismissal without a chosen option is tracked as a back press.
     */
    private void onBottomSheetDismissed(final DialogInterface dialog) {
        if (!optionSelected) {
            trackAction("Batch video back button click", getTrackingId());
        }
    }

    /**
     * The sheet is closed before the checks so it never stays open after a tap. Request code 4400
     * brings the result back to onActivityResult, which tracks the addition, reloads and may offer
     * sharing.
     */
    private void onNewVideoClicked(final BottomSheetDialog dialog, View v) {
        optionSelected = true;
        dialog.dismiss();
        if (!listener.canInteract()) return;
        if (!canManageResources()) {
            showError(R.string.owner_access_error);
            return;
        }

        Intent intent = new Intent(getActivity(), AddResourceActivity.class);
        intent.putExtra("param_batch_details", presenter.getBatch());
        intent.putExtra("PARAM_FREE_RESOURCE", presenter.isFreeResource());
        intent.putExtra("PARENT_FOLDER_ID", presenter.getFolderId());
        startActivityForResult(intent, 4400);
    }

    /**
     * Free material is always manageable here. For a batch, the user must own it or the co-owner
     * settings must grant resource management with the YES value.
     */
    public final boolean canManageResources() {
        if (presenter.isFreeResource() || presenter.isOwner(presenter.getBatch().getOwnerId()) ||
                coownerSettings.getResourceManagementPermission() == AppConstants.ChatOption.YES.getValue())
            return true;
        return false;
    }

    private void onNewFolderClicked(final BottomSheetDialog dialog, View v) {
        optionSelected = true;
        dialog.dismiss();
        // Free-resource folders skip the interaction and permission checks and open the
        // free-folder type 2. Batch folders need both checks and open type 3.
        if (presenter.isFreeResource()) {
            openNewFolder(2, null);
            return;
        }
        if (!listener.canInteract()) return;
        if (!canManageResources()) {
            showError(R.string.owner_access_error);
            return;
        }
        openNewFolder(3, null);
    }

    /**
     * Types 2 and 3 create a folder (free or batch), while 5 and 6 edit an existing one and pass
     * its id, name and tags. The batch variants 3 and 6 also send the batch code. All use request
     * code 123, which reloads the list whatever the result. Any other type does nothing.
     */
    public final void openNewFolder(int type, FolderModel folderModel) {
        Intent intent;
        switch (type) {
            case 2:
                intent = new Intent(getActivity(), NewFolderActivity.class);
                intent.putExtra("PARAM_TYPE", 2);
                intent.putExtra("PARAM_PARENT_FOLDER", presenter.getFolderId());
                startActivityForResult(intent, 123);
                break;

            case 3:
                intent = new Intent(getActivity(), NewFolderActivity.class);
                intent.putExtra("PARAM_TYPE", 3);
                intent.putExtra("PARAM_PARENT_FOLDER", presenter.getFolderId());
                intent.putExtra("PARAM_BATCH_RESOURCE", presenter.getBatch().getBatchCode());
                startActivityForResult(intent, 123);
                break;

            case 5:
                intent = new Intent(getActivity(), NewFolderActivity.class);
                intent.putExtra("PARAM_TYPE", 5);
                intent.putExtra("PARAM_ID", folderModel.getId());
                intent.putExtra("PARAM_NAME", folderModel.getName());
                intent.putExtra("PARAM_PARENT_FOLDER", presenter.getFolderId());
                intent.putParcelableArrayListExtra("PARAM_TAGS", folderModel.getTags());
                startActivityForResult(intent, 123);
                break;

            case 6:
                intent = new Intent(getActivity(), NewFolderActivity.class);
                intent.putExtra("PARAM_TYPE", 6);
                intent.putExtra("PARAM_ID", folderModel.getId());
                intent.putExtra("PARAM_NAME", folderModel.getName());
                intent.putExtra("PARAM_PARENT_FOLDER", presenter.getFolderId());
                intent.putExtra("PARAM_BATCH_RESOURCE", presenter.getBatch().getBatchCode());
                intent.putParcelableArrayListExtra("PARAM_TAGS", folderModel.getTags());
                startActivityForResult(intent, 123);
                break;

            default:
                break;
        }
    }

    /**
     * Called once the presenter finishes a rename. type is passed to the adapter so it can locate
     * and relabel the renamed entry.
     */
    @Override
    public void onRenameResult(String newName, String msg, int type) {
        adapter.renameItem(newName, type);
        showMessage(msg);
    }

    @Override
    public void onFolderDelete(FolderModel folderModel) {
        if (!listener.canInteract()) return;
        showDeleteFolderDialog(folderModel);
    }

    @Override
    public void onRetry() {
        refreshList(true);
    }

    /**
     * Editing a free-resource folder is not gated by canInteract, while editing a batch folder is.
     */
    @Override
    public void onFolderEdit(FolderModel folderModel) {
        if (presenter.isFreeResource()) {
            openNewFolder(5, folderModel);
        } else {
            if (!listener.canInteract()) return;
            openNewFolder(6, folderModel);
        }
    }

    /**
     * Opens the subfolder screen with the same batch, co-owner settings and mode, so it can apply
     * the same rules. Request code 456 has no case in onActivityResult, so coming back does not
     * reload this list.
     */
    @Override
    public void onFolderClicked(FolderModel folderModel) {
        if (!listener.canInteract()) return;
        startActivityForResult(new Intent(getActivity(), MultilevelFolderDetailsActivity.class)
                .putExtra("PARAM_FOLDER_NAME", folderModel.getName())
                .putExtra("PARAM_ID", folderModel.getId())
                .putExtra("param_batch_details", presenter.getBatch())
                .putExtra("param_coowner_settings", coownerSettings)
                .putExtra("PARAM_FREE_RESOURCE", presenter.isFreeResource())
                .putParcelableArrayListExtra("PARAM_FOLDER_TAGS", folderModel.getTags()), 456);
        requireActivity().overridePendingTransition(R.anim.anim_enter_from_right, R.anim.anim_exit_to_left);
    }

    @Override
    public void onListChanged() {

    }

    @Override
    public void onResourceRename(ResourceItem item, int type) {
        showRenameDialog(item, type);
    }

    /**
     * The dialog is pre-filled with the current title. Cancel clears the input before closing.
     * Submit sends the new name to the free or batch rename call, and the presenter answers
     * through onRenameResult.
     */
    public final void showRenameDialog(final ResourceItem item, final int type) {
        final RenameDialog dialog = RenameDialog.newInstance(getString(R.string.enter_file_name), getString(R.string.cancel), getString(R.string.rename), getString(R.string.please_enter_name_here), false, item.getTitle());
        dialog.setListener(new TextInputListener() {
            @Override
            public void onCancel(String text) {
                dialog.setInputText("");
                dialog.dismiss();
            }

            @Override
            public void onSubmit(String text) {
                if (presenter.isFreeResource()) {
                    presenter.renameFreeResource(item.getId(), text, type);
                } else {
                    presenter.renameBatchResource(item.getId(), text, type);
                }
                dialog.dismiss();
            }
        });
        dialog.show(getChildFragmentManager(), RenameDialog.TAG);
    }

    @Override
    public void onResourceToggleVisibility(ResourceItem item) {
        if (!listener.canInteract()) return;
        if (!canManageResources()) {
            showError(R.string.faculty_access_error);
            return;
        }

        showVisibilityDialog(item);
    }

    @Override
    public void onResourceDelete(ResourceItem item) {
        if (!listener.canInteract()) return;
        if (!canManageResources()) {
            showError(R.string.faculty_access_error);
            return;
        }

        showDeleteVideoDialog(item);
    }

    public final void showVisibilityDialog(final ResourceItem item) {
        // An item counts as active when its hidden flag equals NO. Confirming sends the opposite
        // state, so an active item is hidden and a hidden item is shown. The dialog texts follow
        // the same flag.
        final boolean isActive = item.getIsHidden() == AppConstants.ChatOption.NO.getValue();
        final ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstance(getString(R.string.cancel),
                getString(isActive ? R.string.make_inactive : R.string.make_active),
                getString(isActive ? R.string.make_video_inactive : R.string.make_video_active),
                getString(isActive ? R.string.video_wont_be_visible : R.string.video_will_be_visible));
        dialog.setListener(new ConfirmDialogListener() {
            @Override
            public void onCancel() {
                dialog.dismiss();
            }

            @Override
            public void onConfirm() {
                presenter.updateResourceStatus(item.getId(), !isActive);
                dialog.dismiss();
            }
        });
        dialog.show(getChildFragmentManager(), ConfirmDialogFragment.TAG);
    }

    /**
     * The toast always appears. Tracking differs by branch: tracked actions are sent only for
     * tutors on batch resources, a log event is written in both cases, and an inactive change is
     * also tracked for tutors in free mode. The list is then reloaded to show the new state.
     */
    @Override
    public void onResourceVisibilityChanged(boolean active) {
        showToast(getString(active ? R.string.successfully_made_active : R.string.successsfully_made_inactive));
        if (active) {
            if (!presenter.isFreeResource() && presenter.isTutor()) {
                trackAction("Batch video active", getTrackingId());
                AppConstants.trackEvent(getContext(), "Batch video active");
            }
            AppConstants.logEvent("Batch video active");
        } else {
            if (!presenter.isFreeResource() && presenter.isTutor()) {
                trackAction("Batch video inactive", getTrackingId());
            }
            AppConstants.logEvent("Batch video inactive");

            if (presenter.isTutor())
                AppConstants.trackEvent(getContext(), "Batch video inactive");
        }
        refreshList(true);
    }

    /**
     * Mode 4 is handed to ConfirmDialog with a delete icon. Confirming deletes a free folder, or a
     * batch folder identified by the batch code; cancelling does nothing here.
     */
    public final void showDeleteFolderDialog(final FolderModel folderModel) {
        final ConfirmDialog dialog = new ConfirmDialog(
                requireContext(),
                4,
                R.drawable.ic_delete_dialog,
                getString(R.string.delete_folder),
                getString(R.string.sure_to_delete_folder),
                getString(R.string.yes_delete),
                new ConfirmDialog.ConfirmationDialogListener() {
                    @Override
                    public void onPositiveClick(int mode) {
                        if (presenter.isFreeResource()) {
                            presenter.deleteFreeFolder(folderModel.getId(), true);
                        } else {
                            presenter.deleteBatchFolder(folderModel.getId(), presenter.getBatch().getBatchCode());
                        }
                    }

                    @Override
                    public void onNegativeClick(int mode) {

                    }
                }, true, getString(R.string.cancel_caps), true
        );
        dialog.show();
    }

    public final void showDeleteVideoDialog(final ResourceItem item) {
        final ConfirmDialog dialog = new ConfirmDialog(
                requireContext(),
                4,
                R.drawable.ic_delete_dialog,
                getString(R.string.delete_video),
                getString(R.string.sure_to_delete_video),
                getString(R.string.yes_delete),
                new ConfirmDialog.ConfirmationDialogListener() {
                    @Override
                    public void onPositiveClick(int mode) {
                        // The deletion is tracked before the delete request, and only for tutors
                        // on batch resources. The presenter's completion comes back through
                        // onResourceDeleted.
                        if (!presenter.isFreeResource() && presenter.isTutor())
                            trackActionFor(ResourcesFragment.this, "Batch video deleted", getTrackingId());
                        presenter.deleteResource(item.getId());
                    }

                    @Override
                    public void onNegativeClick(int mode) {

                    }
                }, true, getString(R.string.cancel_caps), true
        );
        dialog.show();
    }

    @OnClick(R.id.layout_search)
    public void onSearchClicked() {
        // Opens the search field only when it is still collapsed, hiding the label that sits on
        // top of it.
        if (search_view.isIconified()) {
            tv_search.setVisibility(View.GONE);
            search_view.setIconified(false);
        }

    }


    @OnClick(R.id.iv_filter)
    public void onFilterClick() {
        // The presenter answers with onTagsSelected, which merges the current selections and opens
        // the tag picker.
        presenter.loadTags();
    }


    @OnClick(R.id.ll_sort_type)
    public void onSortClicked() {
        if (sortMenu == null) return;
        sortMenu.show();
    }

    /**
     * The popup is anchored to the sort row. The menu is built once per view, and onSortClicked
     * ignores taps until it exists.
     */
    public void setupSortMenu() {
        sortMenu = new PopupMenu(getContext(), ll_sort_type);
        sortMenu.inflate(R.menu.menu_sort);
        sortMenu.setOnMenuItemClickListener(item -> onSortItemSelected(item));
    }

    private boolean onSortItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.sort_option_recently_added) {
            sortType = AppConstants.SortOption.CREATED_AT.getValue();
            refreshList(true);
            return true;
        }

        // Name sorting uses a different key per mode: NAME for free material, TITLE for batch
        // resources. Both branches reload from the first page. Unknown menu items return false so
        // the menu can handle them.
        if (item.getItemId() == R.id.sort_option_name) {
            if (presenter.isFreeResource()) {
                sortType = AppConstants.SortOption.NAME.getValue();
            } else {
                sortType = AppConstants.SortOption.TITLE.getValue();
            }
            refreshList(true);
            return true;
        }

        return false;
    }

    @Override
    public void showProgress() {
        swipe_refresh_layout.setRefreshing(true);
    }

    @Override
    public void hideProgress() {
        // The null check covers calls that arrive after the views have been unbound.
        if (swipe_refresh_layout != null)
            swipe_refresh_layout.setRefreshing(false);
    }

    /**
     * resourceItems is never filled in this class, so the null check keeps the clear from failing.
     * With clear=false the adapter keeps its items while pagination is still reset and the first
     * page is fetched again.
     */
    @Override
    public void refreshList(boolean clear) {
        if (resourceItems != null) {
            resourceItems.clear();
        }
        if (clear) {
            adapter.clearAll();
        }
        presenter.resetPagination();
        loadResources();
    }

    /**
     * Folders are added before videos, each filtered or highlighted by the current query as the
     * adapter decides. Videos get a flag that says whether sharing data exists, which the adapter
     * can use to show a share action.
     */
    @Override
    public void onResourcesLoaded(FreeResourceV2ApiModel response) {

        if (response != null && response.getData() != null && response.getData().getFolders() != null) {
            ArrayList<FolderModel> folderModels = response.getData().getFolders();
            adapter.addFolders(folderModels, searchQuery);
        }

        if (response != null && response.getData() != null && response.getData().getVideos() != null) {
            ArrayList<ResourceItem> videos = response.getData().getVideos();
            adapter.addResources(videos, searchQuery, presenter.getSharingData() != null);
        }

        // Empty-result branch. The section header and search bar are hidden and the empty message
        // is shown. The add header appears only to users who may manage. With a tag filter the
        // total line stays visible, and with a non-empty query the message becomes "no results"
        // and search stays visible so the query can be changed.
        if (adapter.getItemCount() < 1) {
            layout_section.setVisibility(View.GONE);
            ll_no_resources.setVisibility(View.VISIBLE);
            common_search_view.setVisibility(View.GONE);

            boolean canManageResource = presenter.isFreeResource() ? presenter.isTutor() && presenter.hasManageAccess() : presenter.isTutor() && canManageResources();
            if (canManageResource) {
                tv_empty_sub_msg.setVisibility(View.VISIBLE);
                layout_header.setVisibility(View.VISIBLE);
            } else {
                tv_title.setText(R.string.not_videos);
                tv_empty_sub_msg.setVisibility(View.GONE);
                layout_header.setVisibility(View.GONE);
            }

            if (filterApplied) {
                layout_section.setVisibility(View.VISIBLE);
                if (response != null)
                    tv_heading.setText(getString(R.string.total_x, response.getData().getFoldersCount() + response.getData().getVideoCount()));
            }

            if (ViewUtils.isNotEmpty(searchQuery)) {
                tv_title.setText(R.string.no_results_found);
                common_search_view.setVisibility(View.VISIBLE);
            } else {
                tv_title.setText(R.string.not_videos);
            }

        } else {
            // The heading shows the server totals, not the adapter's item count. For example, 3
            // folders and 12 videos give a total of 15, even when only the first page is loaded.
            if (response != null && response.getData() != null) {
                layout_section.setVisibility(View.VISIBLE);
                tv_heading.setText(getString(R.string.total_x, response.getData().getFoldersCount() + response.getData().getVideoCount()));
            }
            ll_no_resources.setVisibility(View.GONE);
            common_search_view.setVisibility(View.VISIBLE);

            boolean canManageResource = presenter.isFreeResource() ? presenter.isTutor() && presenter.hasManageAccess() : presenter.isTutor() && canManageResources();
            if (canManageResource) {
                layout_header.setVisibility(View.VISIBLE);
            } else {
                layout_header.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Chooses the endpoint. Without a batch it loads free resources; tutors load the tutor batch
     * list; other non-child users load the student batch list. Parent accounts get no fetch and
     * only the spinner is hidden. Every branch then marks the data as loaded.
     */
    @Override
    public void loadResources() {
        AnalyticsTracker.INSTANCE.logEvent("SCREEN_REPORTS");
        if (presenter != null && presenter.getBatch() == null) {
            presenter.fetchFreeResources(getSelectedTagIds(), searchQuery, sortType);
        } else if (presenter != null && presenter.isTutor()) {
            presenter.fetchTutorBatchResources(presenter.getBatch().getBatchCode(), getSelectedTagIds(), searchQuery, sortType);
        } else if (presenter != null && !isChildAccount) {
            presenter.fetchStudentBatchResources(presenter.getBatch().getBatchCode(), getSelectedTagIds(), searchQuery, sortType);
        } else {
            hideProgress();
        }
        setDataLoaded(true);
    }

    /**
     * Joins the ids of selected tags with commas. For example, tags 3 (selected), 7 (not) and 9
     * (selected) give "3,9". It returns null when there is no listener or the tag list is empty or
     * null, and "" when tags exist but none is selected.
     */
    public final String getSelectedTagIds() {
        String tagIds = null;
        if (listener != null && filterItems != null && filterItems.size() > 0) {
            StringBuilder tagBuilder = new StringBuilder();
            for (int i = 0; i < filterItems.size(); i++) {
                NameId item = filterItems.get(i);
                if (item.isSelected()) {
                    if (tagBuilder.length() == 0) {
                        tagBuilder.append(item.getId());
                    } else {
                        tagBuilder.append(",").append(item.getId());
                    }
                }
            }
            tagIds = tagBuilder.toString();
        }
        return tagIds;
    }

    /**
     * True only while the views exist and no refresh is running.
     */
    public boolean canRefresh() {
        return swipe_refresh_layout != null && !swipe_refresh_layout.isRefreshing();
    }

    /**
     * Free material is tracked under a fixed id, and batch content under its batch code.
     */
    public String getTrackingId() {
        return presenter.isFreeResource() ? "freeResources" : presenter.getBatch().getBatchCode();
    }

    @Override
    public void onResourceClicked(ResourceItem resourceItem) {

        // YouTube types open the dedicated player. The flags say whether the type is the
        // YOUTUBE_HTML variant and whether speed control is enabled. Source and source id are set
        // only when there is a batch; otherwise they stay null.
        if (ViewUtils.isYoutubeVideo(resourceItem.getType())) {
            String source = null, sourceId = null;

            if (presenter.getBatch() != null) {
                source = "Batch";
                sourceId = String.valueOf(presenter.getBatch().getBatchId());
            }

            startActivity(YTPlayerActivity.Companion.createIntent(
                    requireContext(),
                    resourceItem.getType().contentEquals(ShareUtils.VideoType.YOUTUBE_HTML.getType()),
                    resourceItem.getSpeedControl() == AppConstants.ChatOption.YES.getValue(),
                    resourceItem.getKey(),
                    sourceId,
                    source,
                    resourceItem.getId(),
                    buildShareData(resourceItem))
            );
        } else {
            openPlayVideo(resourceItem);
        }
    }

    @Override
    public void onResourceDeleted() {
        AnalyticsTracker.getInstance().track(getHostActivity());
        AppConstants.logEvent("Resource Delete");
    }

    /**
     * Guests get the login-redirecting listener instead of this fragment. The list is read-only
     * when there is no batch. Item options appear for the batch owner (with -1 as the owner id
     * when there is no batch), for co-owners granted resource management, or for tutors with
     * manage access on free material.
     */
    public final void setupAdapter() {
        ResourceAdapter.ResourceActionListener listener = presenter.isGuest() ? getResourceActionListener() : this;
        adapter = new ResourceAdapter(getHostActivity(), new ArrayList<>(), new ArrayList<>(), listener);
        adapter.setReadOnly(presenter.getBatch() == null);
        adapter.setPresenter(presenter);
        boolean showOptions = presenter.isOwner(presenter.getBatch() == null ? -1 : presenter.getBatch().getOwnerId()) ||
                (coownerSettings != null && coownerSettings.getResourceManagementPermission() == AppConstants.ChatOption.YES.getValue()) ||
                (presenter.isTutor() && presenter.hasManageAccess() && presenter.isFreeResource());
        adapter.setOptionsEnabled(showOptions);

        adapter.setListener(listener);

        recycler_view.setHasFixedSize(true);
        recycler_view.setLayoutManager(new LinearLayoutManager(getHostActivity()));
        recycler_view.setAdapter(adapter);
    }

    // Guests get a listener that sends them to login instead of acting on resources
    public final ResourceAdapter.ResourceActionListener getResourceActionListener() {
        // Built once and reused afterwards. Only a resource tap or a delete sends the guest to
        // login; every other action is a no-op.
        if (resourceActionListener == null) {
            resourceActionListener = new ResourceAdapter.ResourceActionListener() {
                @Override
                public void onResourceClicked(ResourceItem item) {
                    openLoginRegistrationFor(ResourcesFragment.this);
                }

                @Override
                public void onFolderClicked(FolderModel folder) {

                }

                @Override
                public void onResourceShared(ResourceItem item) {

                }

                @Override
                public void onResourceDelete(ResourceItem item) {
                    openLoginRegistrationFor(ResourcesFragment.this);
                }

                @Override
                public void onFolderDelete(FolderModel folder) {

                }

                @Override
                public void onListChanged() {

                }

                @Override
                public void onResourceRename(ResourceItem item, int type) {

                }

                @Override
                public void onResourceToggleVisibility(ResourceItem item) {

                }

                @Override
                public void onFolderEdit(FolderModel folder) {

                }
            };
        }

        return resourceActionListener;
    }

    /**
     * Fills the placeholders of the presenter's sharing text for this item and sets the result on
     * the object the presenter returned. That same object is returned, or null when the presenter
     * has no sharing data.
     */
    public final AppSharingData buildShareData(ResourceItem item) {
        AppSharingData sharingData = presenter.getSharingData();

        if (sharingData != null) {
            String text = buildShareText(sharingData.getSharingText(), item.getTitle(), item.getKey());
            sharingData.setSharingText(text);
        }

        return sharingData;
    }

    /**
     * A null base text becomes empty, and a missing id becomes empty after extraction. For
     * example, "Watch {videoName}: {videoId}" with title "Algebra" and an extracted id "abc" gives
     * "Watch Algebra: abc".
     */
    public final String buildShareText(String baseText, String videoName, String videoId) {
        if (baseText == null) baseText = "";
        videoId = ViewUtils.extractVideoId(videoId);
        if (videoId == null) videoId = "";

        return baseText.replace("{videoName}", videoName)
                .replace("{videoId}", videoId);
    }

    public final void openPlayVideo(ResourceItem resourceItem) {
        // Suggestions are hidden for every typed video except live YouTube ones; a missing type
        // leaves them shown.
        boolean isHideSuggestion = !TextUtils.isEmpty(resourceItem.getType()) && !resourceItem.getType().contentEquals(ShareUtils.VideoType.YOUTUBE_LIVE.getType());
        Intent intent = new Intent(getActivity(), PlayVideoActivity.class);

        // Reading the batch may throw. The error is only logged, so the video still opens without
        // source extras.
        try {
            if (presenter.getBatch() != null) {
                intent.putExtra("PARAM_SOURCE", "Batch");
                intent.putExtra("PARAM_SOURCE_ID", String.valueOf(presenter.getBatch().getBatchId()));
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }

        intent.putExtra("PARAM_IS_HIDE_SUGGESTION", isHideSuggestion);
        intent.putExtra("PARAM_VIDEO_ID", resourceItem.getKey());
        intent.putExtra("PARAM_VIDEO_RESOURCE_ID", resourceItem.getId());
        intent.putExtra("PARAM_SHAREABILITY_DATA", buildShareData(resourceItem));
        startActivity(intent);
    }

    @Override
    public void onTagsSelected(ArrayList<NameId> filterItems) {
        mergeSelectedTags(filterItems);
        openTagSelection();
    }

    /**
     * Indexes the new tag list by id; when ids repeat, the later tag wins. Selections from the
     * current filterItems are then copied onto matching new tags, and old tags missing from the
     * new list are dropped. The result is ordered by ascending id because SparseArray keeps its
     * keys sorted. For example, old {5 selected, 8} and new {8, 5, 12} give [5 selected, 8, 12].
     */
    public final void mergeSelectedTags(ArrayList<NameId> filterItemList) {
        SparseArray<NameId> tagList = new SparseArray<>();

        for (NameId tag : filterItemList) {
            tagList.put(tag.getId(), tag);
        }

        for (NameId tag : filterItems) {
            if (tag.isSelected()) {
                NameId tempTag = tagList.get(tag.getId(), null);
                if (tempTag != null) {
                    tempTag.setIsSelected(true);
                }
            }
        }

        ArrayList<NameId> filteredItems = new ArrayList<>();
        for (int i = 0; i < tagList.size(); i++) {
            filteredItems.add(tagList.valueAt(i));
        }

        filterItems = filteredItems;
    }

    public final void openTagSelection() {
        startActivityForResult(new Intent(getActivity(), SelectTagsActivity.class)
                .putParcelableArrayListExtra("param_selectable_list", filterItems)
                .putExtra("PARAM_SHOW_ADD_OPTION", false), 1234);
    }

    /**
     * Request codes match the starts in this class: 1234 for tag selection, 123 for folder create
     * or edit, and 4400 for adding a video. Code 456 from the folder screen has no case.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {

            case 1234:
                // The returned tags replace the filter and the list reloads. filterApplied is then
                // recomputed as true if any tag is selected, and the filter icon switches to the
                // dotted variant in that case.
                if (resultCode == Activity.RESULT_OK) {
                    filterItems = data.getParcelableArrayListExtra("PARAM_ITEMS");
                    setFilterItems(filterItems);
                    refreshList(true);

                    filterApplied = false;
                    for (NameId item : filterItems) {
                        if (item.isSelected()) {
                            filterApplied = true;
                            break;
                        }
                    }

                    if (filterApplied)
                        iv_filter.setBackgroundResource(R.drawable.ic_filter_green_dot_color_stroke);
                    else
                        iv_filter.setBackgroundResource(R.drawable.ic_filter_outline);
                }
                break;
            case 123:
                refreshList(true);
                break;

            case 4400:
                // A successfully added video is tracked for batches, and the list reloads. When
                // the result carries share data, an analytics event name is attached and the share
                // dialog opens.
                if (resultCode == Activity.RESULT_OK) {
                    if (!presenter.isFreeResource())
                        trackVideoAdded();
                    refreshList(true);
                    AppSharingData sharingData = data.getParcelableExtra("SHAREABILITY_DIALOG_DATA");

                    if (sharingData != null) {
                        sharingData.setCleverTapEventData(new CleverTapEventData("BATCH_VIDEO_ADDED", null));
                        showShareDialog(sharingData);
                    }
                }
                break;
        }
    }

    public final void trackVideoAdded() {
        AppConstants.logEvent("Batch video added");

        if (presenter.isTutor()) {
            AppConstants.trackEvent(getContext(), "Batch video added");
        }
    }

    public final void showShareDialog(AppSharingData data) {
        AppSharingDialog.Companion
                .newInstance(requireContext(), data, this)
                .show();
    }

    /**
     * Sends an analytics event with the action and the presenter's stored video id, tagged by
     * mode. requireContext throws once the fragment is detached, so any exception is only logged.
     */
    public final void trackVideoAction(String action) {
        try {
            HashMap<String, Object> properties = new HashMap<>();
            properties.put("ACTION", action);
            properties.put("Video ID", presenter.getVideoId());

            if (presenter.isFreeResource()) {
                properties.put("source", "Free Study Material");
            } else {
                properties.put("source", "Batch Video");
            }
            AnalyticsTracker.INSTANCE.trackEvent(properties, requireContext());
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * With sharing data, the text is filled for this item, a share event with the video id and
     * mode is attached, and the dialog opens. Without sharing data no dialog appears. In both
     * cases the item id is stored in the presenter before trackVideoAction reads it.
     */
    @Override
    public void onResourceShared(ResourceItem item) {

        AppSharingData sharingData = presenter.getSharingData();

        if (sharingData != null) {
            String text = buildShareText(sharingData.getSharingText(), item.getTitle(), item.getKey());
            sharingData.setSharingText(text);

            HashMap<String, Object> properties = new HashMap<>();
            properties.put("Video ID", item.getId());
            if (presenter.isFreeResource()) {
                properties.put("source", "Free Study Material");
            } else {
                properties.put("source", "Batch Video");
            }
            sharingData.setCleverTapEventData(new CleverTapEventData("SHARE_VIDEO_ACTION", properties));

            showShareDialog(sharingData);
        }

        presenter.setVideoId(item.getId());
        trackVideoAction("Share video icon click");
    }

    /**
     * Static forwarder used from the anonymous guest listener to reach this fragment's instance
     * method.
     */
    public static void openLoginRegistrationFor(final ResourcesFragment fragment) {
        fragment.openLoginRegistration();
    }

    /**
     * Routes through the deeplink navigator to the login and registration screen, with the GUEST
     * role.
     */
    public final void openLoginRegistration() {
        DeeplinkModel deeplinkModel = new DeeplinkModel();
        deeplinkModel.setScreen("UTIL_LOGIN_REGISTRATION");
        deeplinkModel.setParamOne("level_0");
        DeeplinkNavigator.INSTANCE.navigate(requireContext(), deeplinkModel, AppConstants.UserRoleType.GUEST.getValue());
    }

    /**
     * Drops any earlier subscription first, since setupViews runs again each time the view is
     * recreated. Only the event-bus subscription ends up stored in disposable, and onDestroy
     * disposes it.
     */
    public final void subscribeToBatchCodeEvents() {
        if (disposable != null) {
            disposable.dispose();
        }
        disposable = new CompositeDisposable();
        disposable = ((ValmeraApplication) requireActivity().getApplicationContext()).getEventBus().toObservable()
                .subscribe(event -> onBatchCodeEvent(event));
    }

    /**
     * Only BatchCodeEvent is handled, and only for batch resources. It writes the new code into
     * the presenter's batch, so later fetches, folder actions and tracking use it.
     */
    private void onBatchCodeEvent(Object event) throws Exception {
        if (event instanceof BatchCodeEvent) {
            if (!presenter.isFreeResource()) {
                BatchBaseModel batchBaseModel = presenter.getBatch();
                batchBaseModel.setBatchCode(((BatchCodeEvent) event).getBatchCode());
                presenter.setBatch(batchBaseModel);
            }
        }
    }

    public static void trackActionFor(final ResourcesFragment fragment, final String event, final String batchCode) {
        fragment.trackAction(event, batchCode);
    }

    /**
     * Tracking failures, including calls after the fragment is detached, are caught and logged so
     * the calling action still completes.
     */
    public final void trackAction(final String event, final String batchCode) {
        try {
            HashMap<String, Object> properties = new HashMap<>();
            properties.put("ACTION", event);
            properties.put("batchCode", batchCode);
            AnalyticsTracker.INSTANCE.trackEvent(properties, requireContext());
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Contract for the host activity. onFragmentReady is called at the end of setupViews, and
     * canInteract is asked before most actions that open screens or dialogs.
     */
    public interface OnFragmentInteractionListener {

        void onFragmentReady();

        boolean canInteract();

    }
}
