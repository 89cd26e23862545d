/*
 * Shows one level of study material, either free resources or one batch's folder, as a paged list
 * of folders and attachments. Users with permission can add, rename, delete and upload items.
 * onAttach reads the arguments, and onCreateView then binds views, injects and attaches the
 * presenter and runs setupViews, which configures the presenter, adapter, debounced search, sort
 * menu, refresh receiver and event-bus subscription. Every reload goes through loadStudyMaterial,
 * which hands the selected tag ids, search query and sort key to the presenter; results come back
 * in onStudyMaterialFetched, which fills the adapter and switches between the empty, list and
 * external-link views. Results from folder screens, file pickers and the tag picker lead to
 * reloads or uploads, and onDestroyView and onDestroy release the timer, subscriptions, receiver
 * and handler.
 */
package co.valmera.app.ui.common.freeresources.studymaterial;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.core.widget.NestedScrollView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import androidx.core.view.ViewCompat;

import co.valmera.app.ValmeraApplication;
import co.valmera.app.data.model.base.NameId;
import co.valmera.app.data.model.batch.list.BatchCoownerSettings;
import co.valmera.app.data.model.batch.list.BatchList;
import co.valmera.app.data.model.common.deeplink.DeeplinkModel;
import co.valmera.app.data.model.freeresources.FolderModel;
import co.valmera.app.data.model.freeresources.MultilevelFolderResponse;
import co.valmera.app.data.model.freeresources.StudyMaterialModel;
import co.valmera.app.data.model.notices.history.Attachment;
import co.valmera.app.ui.common.aboutus.CommonWebViewActivity;
import co.valmera.app.ui.common.bottomSheet.MyBottomSheetDTO;
import co.valmera.app.ui.common.freeresources.selecttags.SelectTagsActivity;
import co.valmera.app.ui.common.freeresources.studymaterial.newfolder.NewFolderActivity;
import co.valmera.mark.R;

import shared.app.core.ui.base.BaseFragment;
import app.core.main.ui.common.upload.AttachmentUploadTask;
import app.core.main.ui.common.sheets.BottomSheetListener;
import app.core.main.ui.common.sheets.MyBottomSheetFragment;
import app.shared.core.ui.common.utils.ViewUtils;
import app.common.core.ui.shared.dialogs.confirm.ConfirmDialog;
import app.core.main.ui.common.helpers.dialogs.ConfirmDialogFragment;
import app.core.main.ui.common.helpers.dialogs.RenameDialog;
import app.core.main.ui.common.helpers.listeners.ConfirmDialogListener;
import app.core.main.ui.common.helpers.listeners.TextInputListener;
import app.core.main.ui.common.resources.material.StudyMaterialPresenter;
import app.core.main.ui.common.resources.material.StudyMaterialView;
import app.ui.date.AppConstants;
import app.core.main.utils.events.BatchCodeEvent;
import shared.app.core.utils.DeeplinkNavigator;
import app.ui.date.ErrorLogger;
import app.ui.date.FileUtils;
import shared.app.core.utils.AnalyticsTracker;

import droidninja.filepicker.FilePickerBuilder;
import droidninja.filepicker.models.sort.SortingTypes;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

/**
 * Serves as the presenter's view, as its own adapter listener (except for guests, who get the
 * listener from createAdapterListener) and as the listener for the add-material bottom sheet.
 */
public class StudyMaterialFragment extends BaseFragment implements StudyMaterialView, StudyMaterialAdapter.StudyMaterialAdapterListener , BottomSheetListener {

  public static final String TAG = StudyMaterialFragment.class.getSimpleName();

  /**
   * Created in setupViews and cancelled in onDestroyView.
   */
  public Timer timer;
  /**
   * Created in setupViews; onDestroy clears any callbacks and messages still queued on it.
   */
  public Handler handler;
  /**
   * Defaults to true and is overwritten from the arguments in onAttach. It chooses which
   * permission check applies, whether the tag filter is shown, which name sort key is used and
   * whether the external link can appear.
   */
  public boolean isFreeResource = true;
  /**
   * Sort key sent with every fetch; setupViews sets it to the created-at value and the sort menu
   * changes it.
   */
  public String sortBy = null;
  /**
   * Folder whose contents are listed; 0 is the top level. The external link card and the add-link
   * option only appear when this is 0 and the screen is not for free resources.
   */
  public int folderId = 0;
  /**
   * Stays null until the first debounced text change; it is passed both to the fetch and to the
   * adapter's add methods.
   */
  public String searchQuery = null;
  /**
   * Holds the debounced search subscription so onDestroyView can stop it before the views go away.
   */
  public CompositeDisposable compositeDisposable = null;
  public StudyMaterialAdapter adapter;
  /**
   * The host context, which must implement the interface or onAttach throws. Its
   * isContentAvailable answer gates the options menu, the add sheet and folder open, edit and
   * delete.
   */
  public OnFragmentInteractionListener listener;
  /**
   * Receives every query text change; setupSearch debounces it into updateSearchQuery.
   */
  public io.reactivex.subjects.PublishSubject<String> querySubject = null;
  @BindView(R.id.swipe_refresh_layout)
  public SwipeRefreshLayout swipe_refresh_layout;
  @BindView(R.id.nested_scroll_view)
  public NestedScrollView nestedScrollView;
  @BindView(R.id.rv_study_material)
  public RecyclerView rv_study_material;
  @BindView(R.id.ll_study_material)
  public View ll_study_material;
  @BindView(R.id.search_view)
  public SearchView search_view;
  @BindView(R.id.tv_search)
  public TextView tv_search;
  @BindView(R.id.iv_options)
  public ImageView iv_options;
  @BindView(R.id.ll_sort_type)
  public View ll_sort_type;
  @BindView(R.id.tv_sort_type)
  public TextView tv_sort_type;
  @BindView(R.id.ll_no_study_material)
  public View ll_no_study_material;
  @BindView(R.id.ll_filter)
  public View ll_filter;
  @BindView(R.id.iv_filter)
  public ImageView iv_filter;
  @BindView(R.id.tv_filter)
  public TextView tv_filter;
  @BindView(R.id.layout_search)
  public LinearLayout layout_search;
  @BindView(R.id.common_search_view)
  public LinearLayout common_search_view;
  @BindView(R.id.btn_add_folder)
  public Button btn_add_folder;
  @BindView(R.id.tv_empty_sub_msg)
  public TextView tv_empty_sub_msg;
  @BindView(R.id.layout_header)
  public View layout_header;
  @BindView(R.id.layout_section)
  public View layout_section;

  @BindView(R.id.tv_heading)
  public TextView tv_heading;

  @BindView(R.id.rv_external_link)
  public View rv_external_link;
  @BindView(R.id.tv_external_link)
  public TextView tv_external_link;
  @BindView(R.id.tv_external_link_name)
  public TextView tv_external_link_name;
  @BindView(R.id.tv_external_link_owner)
  public TextView tv_external_link_owner;
  @BindView(R.id.tv_title)
  public TextView tv_title;

  /**
   * Injected in bindViews before attachView and setupViews, both of which need it; onDestroy
   * detaches it.
   */
  @Inject
  public StudyMaterialPresenter<StudyMaterialView> presenter;
  /**
   * Read from the arguments and null when none were given, as with the no-argument newInstance.
   * Batch-only paths such as setBatchId and updateStudyMaterialLink expect it to be set.
   */
  public BatchList batchList;
  public BatchCoownerSettings coownerSettings;
  /**
   * Tag list with per-item selection flags. mergeSelectedTags and the tag picker result replace
   * it, and getSelectedTagIds turns its selected entries into the fetch filter.
   */
  public ArrayList<NameId> selectedTags = new ArrayList<>();
  /**
   * True when at least one tag in the last picker result was selected; it drives the filter icon
   * and keeps the count heading visible on an empty result.
   */
  public boolean isFilterApplied = false;
  public PopupMenu sortMenu;
  public MyBottomSheetFragment bottomSheet;
  /**
   * External link record from the most recent fetch, or null before the first one; edit, open and
   * the add-link option all read it.
   */
  public StudyMaterialModel studyMaterialModel= null;
  /**
   * Files of the current upload round. Entries with an empty URL are still pending; uploaded ones
   * carry a URL.
   */
  public ArrayList<Attachment> attachments = new ArrayList<>();
  /**
   * Subscription to the application bus for batch code events, disposed in onDestroy.
   */
  public Disposable disposable;



  /**
   * Must be implemented by the hosting context, which onAttach checks. onFragmentAttached is
   * called from setupViews once the adapter and views are configured.
   */
  public interface OnFragmentInteractionListener {
    boolean isContentAvailable();

    void onFragmentAttached();
  }

  /**
   * Restarts the list from the first page when the local broadcast "API_CREATE_FREE_RES_FOLDER"
   * arrives; it is registered in setupViews and unregistered in onDestroy.
   */
  public BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // true resets paging and clears the adapter, so the reloaded first page replaces the current
      // items instead of being appended.
      loadStudyMaterial(true);
    }
  };

  public StudyMaterialFragment() {

  }

  /**
   * Uses an empty bundle, so onAttach falls back to its defaults: free resource true, folder 0,
   * and no batch or co-owner settings.
   */
  public static StudyMaterialFragment newInstance() {
    Bundle args = new Bundle();
    StudyMaterialFragment fragment = new StudyMaterialFragment();
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * onAttach reads these keys back under the same names; pass 0 as folderId for the top level.
   */
  public static StudyMaterialFragment newInstance(BatchList batchList, BatchCoownerSettings coownerSettings, boolean isFreeStudyMaterial, int folderId) {
    Bundle args = new Bundle();
    args.putParcelable("param_batch_details", batchList);
    args.putParcelable("param_coowner_settings", coownerSettings);
    args.putBoolean("PARAM_IS_FREE_RESOURCE", isFreeStudyMaterial);
    args.putInt("PARAM_FOLDER_ID", folderId);
    StudyMaterialFragment fragment = new StudyMaterialFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_study_material, container, false);
    // All view and presenter setup is delegated so it runs once the layout exists.
    bindViews(rootView);
    return rootView;
  }

  /**
   * Order matters: ButterKnife must fill the view fields and injection must supply the presenter
   * before attachView and setupViews use them.
   */
  public final void bindViews(View rootView) {
    setUnbinder(ButterKnife.bind(this, rootView));
    getActivityComponent().inject(this);
    presenter.attachView(this);
    setupViews(rootView);
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // onAttach runs before onCreateView, so the argument fields below are set before setupViews
    // reads them; the arguments must have been set through newInstance.
    if (context instanceof OnFragmentInteractionListener) {
      listener = (OnFragmentInteractionListener) context;
      batchList = getArguments().getParcelable("param_batch_details");
      coownerSettings = getArguments().getParcelable("param_coowner_settings");
      isFreeResource = getArguments().getBoolean("PARAM_IS_FREE_RESOURCE", true);
      folderId = getArguments().getInt("PARAM_FOLDER_ID", 0);
    } else {
      // A host that does not implement the listener fails fast here, rather than with null checks
      // later.
      throw new RuntimeException(context.toString()
          + " must implement OnFragmentInteractionListener");
    }
  }

  @Override
  public void setupViews(View view) {
    // The batch id is only set for batch resources, where batchList must be non-null.
    if (!isFreeResource)
      presenter.setBatchId(batchList.getBatchId());
    presenter.setIsBatchResource(!isFreeResource);
    presenter.setFolderId(folderId);
    bottomSheet = new MyBottomSheetFragment(getChildFragmentManager(), this, false);
    setupSortMenu();
    setupSearch();

    // Editing needs, for free resources, tutor status plus the free-resource permission; for batch
    // resources it needs hasStudyMaterialPermission, which means batch owner or a tutor co-owner
    // with the permission set to YES.
    if (isFreeResource ? (presenter.isTutor() && presenter.hasFreeResourcePermission()) : hasStudyMaterialPermission()) {
      layout_header.setVisibility(View.VISIBLE);
      tv_empty_sub_msg.setVisibility(View.VISIBLE);
      iv_options.setVisibility(View.VISIBLE);
    } else {
      // Parents without edit rights see the empty view with a message that the content is only
      // available on the child's account.
      if (presenter.isParent()) {
        ll_no_study_material.setVisibility(View.VISIBLE);
        tv_title.setText(R.string.this_will_only_accessible_by_your_childs_account);
      }
      layout_header.setVisibility(View.GONE);
      tv_empty_sub_msg.setVisibility(View.GONE);
      iv_options.setVisibility(View.GONE);
    }

    // Guests get a listener that sends them to login instead of acting on folders and files.
    StudyMaterialAdapter.StudyMaterialAdapterListener adapterListener = presenter.isGuest() ? createAdapterListener() : this;

    // The adapter starts empty; onStudyMaterialFetched fills it page by page.
    adapter = new StudyMaterialAdapter(getContext(), new ArrayList<>(), new ArrayList<>(), adapterListener);
    adapter.setFreeResource(isFreeResource);
    rv_study_material.setAdapter(adapter);
    // The admin flag is computed from the free-resource permission even on batch screens, while
    // editable follows the same rule as the header check above.
    adapter.setFreeResourceAdmin((presenter.isTutor() && presenter.hasFreeResourcePermission()));
    adapter.setEditable((isFreeResource ? (presenter.isTutor() && presenter.hasFreeResourcePermission()) : hasStudyMaterialPermission()));
    rv_study_material.setLayoutManager(new LinearLayoutManager(getContext()));
    if (!isFreeResource) {
      ((TextView) layout_header.findViewById(R.id.tv_title_text)).setText(R.string.file_will_be_visible_all_students_in_batch);
    }

    if (nestedScrollView != null) {
      // Paging is driven by the outer scroll view: every scroll change checks whether its bottom
      // has been reached.
      nestedScrollView.getViewTreeObserver().addOnScrollChangedListener(() -> loadMoreIfAtBottom());
    }

    // The list does not scroll on its own inside the NestedScrollView, which makes the outer
    // scroll position the one loadMoreIfAtBottom measures.
    ViewCompat.setNestedScrollingEnabled(rv_study_material, false);

    swipe_refresh_layout.setOnRefreshListener(() -> onRefresh());

    // The default matches the "recently added" sort menu item.
    sortBy = AppConstants.SortOption.CREATED_AT.getValue();
    tv_heading.setText(R.string.folder);
    ll_sort_type.setVisibility(View.VISIBLE);

    // The tag filter is offered only for batch resources.
    if (isFreeResource){
      ll_filter.setVisibility(View.GONE);
    } else {
      ll_filter.setVisibility(View.VISIBLE);
    }

    timer = new Timer();
    handler = new Handler();

    if (listener != null) {
      listener.onFragmentAttached();
    }
    // Folder changes announced by local broadcast trigger a full reload through refreshReceiver.
    LocalBroadcastManager.getInstance(getContext()).registerReceiver(refreshReceiver, new IntentFilter("API_CREATE_FREE_RES_FOLDER"));
    iv_options.setOnClickListener(this::onOptionsClicked);
    rv_external_link.setOnClickListener(this::openExternalLink);
    // Keeps batchList's code in step with bus events for as long as the fragment lives.
    subscribeBatchCodeEvents();
  }

  public final void setupSearch() {
    // Gives the search field a white background instead of the default plate styling.
    search_view.findViewById(R.id.search_plate).setBackgroundColor(getResources().getColor(R.color.white));

    querySubject = io.reactivex.subjects.PublishSubject.create();
    compositeDisposable = new CompositeDisposable();
    // Text changes arriving less than 750 ms apart collapse into the last one. Typing "alg"
    // quickly causes one fetch for "alg", 750 ms after the final key. Results are observed on the
    // main thread because updateSearchQuery touches the adapter and views.
    compositeDisposable.add(querySubject.debounce(750, TimeUnit.MILLISECONDS)
        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
        .subscribe(s -> updateSearchQuery(s), Throwable::printStackTrace));
    // Closing the search restores the placeholder; returning false leaves the SearchView's own
    // close handling in place.
    search_view.setOnCloseListener(() -> onSearchClose());
    search_view.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
      @Override
      public boolean onQueryTextSubmit(String s) {
        // Returning false leaves submit to the SearchView's default handling; searching is driven
        // by text changes alone.
        return false;
      }

      @Override
      public boolean onQueryTextChange(String s) {
        // Clearing the field also emits, so an empty string replaces the old query and the list
        // reloads unfiltered.
        querySubject.onNext(s);
        return true;
      }
    });

    // Expanding the search view hides the tv_search placeholder that sits in its place.
    search_view.setOnSearchClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        tv_search.setVisibility(View.GONE);
      }
    });

    search_view.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        // The search view collapses only when it loses focus with an empty query, so a typed
        // filter stays visible.
        if (!hasFocus && search_view.getQuery().toString().isEmpty()) {
          search_view.onActionViewCollapsed();
          tv_search.setVisibility(View.VISIBLE);
        }
      }
    });
  }

  /**
   * Stores the debounced query and restarts from the first page so the results reflect it.
   */
  private void updateSearchQuery(String s) throws Exception {
    searchQuery = s;
    loadStudyMaterial(true);
  }

  private boolean onSearchClose() {
    tv_search.setVisibility(View.VISIBLE);
    return false;
  }

  public void setupSortMenu() {
    // Anchored to the sort row and shown by onSortClicked; item clicks go to onSortMenuItemClick.
    sortMenu = new PopupMenu(getContext(), ll_sort_type);
    sortMenu.inflate(R.menu.menu_sort);
    sortMenu.setOnMenuItemClickListener(item -> onSortMenuItemClick(item));
  }

  /**
   * Each recognised item sets sortBy and restarts from the first page; other ids return false and
   * leave the sort unchanged.
   */
  private boolean onSortMenuItemClick(MenuItem menuItem) {
    if (menuItem.getItemId() == R.id.sort_option_recently_added) {
      sortBy = AppConstants.SortOption.CREATED_AT.getValue();
      loadStudyMaterial(true);
      return true;
    }

    // Name sorting uses different keys: NAME for free resources and TITLE for batch material.
    if (menuItem.getItemId() == R.id.sort_option_name) {
      if (isFreeResource) {
        sortBy = AppConstants.SortOption.NAME.getValue();
      } else {
        sortBy = AppConstants.SortOption.TITLE.getValue();
      }
      loadStudyMaterial(true);
      return true;
    }
    return false;
  }


  private void loadMoreIfAtBottom() {
    // Measures the distance between the list's bottom edge and the bottom of the visible window.
    // With a list bottom of 2400, a height of 800 and scrollY 1600 the result is 0 and a page
    // loads; at scrollY 1599 it is 1 and nothing happens.
    if (nestedScrollView.findViewById(R.id.rv_study_material).getBottom() - (nestedScrollView.getHeight() + nestedScrollView.getScrollY()) == 0) {
      // Skipped while a request is running or when no pages remain, so the frequent scroll
      // callbacks do not fire duplicate requests.
      if (!presenter.isLoading() && presenter.hasMoreItems()) {
        // false keeps the current items and paging position, so the next page is appended.
        loadStudyMaterial(false);
      }
    }
  }

  private void onRefresh() {
    // The swipe spinner is dropped at once; the presenter shows and hides its own progress through
    // showRefreshing and hideRefreshing.
    swipe_refresh_layout.setRefreshing(false);
    reloadStudyMaterial();
  }

  public void reloadStudyMaterial() {
    loadStudyMaterial(true);
  }

  /**
   * Central entry point for every reload: true starts over from page one, false fetches the next
   * page.
   */
  @Override
  public void loadStudyMaterial(boolean isShowLoader) {
    // Guards calls that arrive before injection, such as a broadcast or reload received before the
    // view was created.
    if (presenter == null) return;
    if (isShowLoader) {
      // Resetting paging and clearing the adapter together keeps the first page from being
      // appended to stale items.
      presenter.resetPaging();
      adapter.clearItems();
    }
    // The tag ids are null when no tags exist or the listener is gone, and the query is null
    // before any search.
    presenter.fetchStudyMaterial(getSelectedTagIds(),searchQuery, sortBy);
  }

  private void onOptionsClicked(View view) {
    showOptionsMenu();
  }

  /**
   * Opens the batch's external link in the in-app web view; nothing happens when no link is
   * stored.
   */
  private void openExternalLink(View view) {
    if (studyMaterialModel == null ||  TextUtils.isEmpty(studyMaterialModel.getBatchStudyMaterialUrl())) return;
    String url = studyMaterialModel.getBatchStudyMaterialUrl();
    Intent intent = new Intent(getActivity(), CommonWebViewActivity.class);
    if (!url.startsWith("https://") && !url.startsWith("http://")) {
       intent.putExtra("PARAM_URL", "https://" + url);
    } else {
       intent.putExtra("PARAM_URL", url);
    }
    startActivity(intent);
  }

  /**
   * Edit and delete menu for the external link, shown only when the host reports content as
   * available.
   */
  public final void showOptionsMenu() {
    if (listener != null && (listener.isContentAvailable())) {
      android.widget.PopupMenu popupMenu = new android.widget.PopupMenu(getContext(), iv_options);
      popupMenu.getMenuInflater().inflate(R.menu.menu_two_options, popupMenu.getMenu());
      popupMenu.getMenu().findItem(R.id.option_1).setTitle(R.string.edit);
      popupMenu.getMenu().findItem(R.id.option_2).setTitle(R.string.delete);
      popupMenu.setOnMenuItemClickListener(item -> onExternalLinkMenuClick(item));
      popupMenu.show();
    }
  }

  private boolean onExternalLinkMenuClick(MenuItem item) {
    // Edit reopens the link dialog pre-filled with the current URL and with isEdit true.
    if (item.getItemId() == R.id.option_1 && studyMaterialModel != null) {
      showExternalLinkDialog(studyMaterialModel.getBatchStudyMaterialUrl() , Boolean.TRUE);
    } else if (item.getItemId() == R.id.option_2) {
      new ConfirmDialog(requireContext(),
              3,
              R.drawable.ic_delete_dialog,
              getString(R.string.remove_confirmation),
              getString(R.string.are_you_sure_wanna_remove_external_link),
              getString(R.string.yes_remove),
              new ConfirmDialog.ConfirmationDialogListener() {
                @Override
                public void onPositiveClick(int mode) {
                  // Removal sends an empty link with isEdit false for the current batch code.
                  presenter.updateStudyMaterialLink(batchList.getBatchCode(), "", Boolean.FALSE);
                }

                @Override
                public void onNegativeClick(int mode) {
                }
              },
              true,
              getString(R.string.cancel_caps),
              true).show();
    }
    // Every click is reported as consumed, including ids that match neither option.
    return true;

  }

  @OnClick(R.id.iv_filter)
  public void onFilterClick() {
    // Free resources fetch tags with an empty batch code; the result arrives in onTagsFetched.
    presenter.fetchTags(isFreeResource ? "" : getBatchCode());
  }

  @Override
  public void onRefreshNeeded() {
    reloadStudyMaterial();
  }

  @Override
  public void showRefreshing() {
    swipe_refresh_layout.setRefreshing(true);
  }

  @OnClick(R.id.tv_search)
  public void onSearchClicked() {
    // Expands the search only when it is collapsed, swapping the placeholder for the live field.
    if (search_view.isIconified()) {
      tv_search.setVisibility(View.GONE);
      search_view.setIconified(false);
    }
  }

  @OnClick(R.id.ll_sort_type)
  public void onSortClicked() {
    // Guards clicks before setupSortMenu has built the menu.
    if (sortMenu == null) return;
    sortMenu.show();
  }

  @OnClick(R.id.btn_add_folder)
  public void onAddFolderClicked() {

    // The add sheet opens only when the host reports content as available.
    if (listener != null && (listener.isContentAvailable())) {
      ArrayList<MyBottomSheetDTO> myBottomSheetList = new ArrayList<>();
      // The external link option is offered only at the top level of a batch that has no link yet.
      // Ids 1 to 4 are matched in onBottomSheetItemClicked.
      if (!isFreeResource && folderId==0 && (studyMaterialModel== null || TextUtils.isEmpty(studyMaterialModel.getBatchStudyMaterialUrl()))) {
        myBottomSheetList.add(new MyBottomSheetDTO("Add External Link", R.drawable.ic_link, 4));
      }
      myBottomSheetList.add(new MyBottomSheetDTO("Add New Folder", R.drawable.ic_folder_plus, 1));
      myBottomSheetList.add(new MyBottomSheetDTO("Upload Image",R.drawable.ic_upload_image,2));
      myBottomSheetList.add(new MyBottomSheetDTO("Upload Document",R.drawable.ic_upload_documents,3));
      // The tag is compared in onBottomSheetItemClicked to route the chosen item.
      bottomSheet.showSheet(myBottomSheetList,"ADD_STUDY_MATERIAL_SHEET");
    }
  }

  @Override
  public void onDestroyView() {
    // Stopping the timer and the search subscription here keeps late debounce events from touching
    // views that are being destroyed.
    if (timer != null) {
      timer.cancel();
    }
    if (compositeDisposable != null) {
      compositeDisposable.dispose();
    }
    super.onDestroyView();
  }

  @Override
  public void onDestroy() {
    if (presenter != null) {
      // Detaching stops the presenter from calling back into this fragment after destruction.
      presenter.detachView();
    }
    // Paired with the registration in setupViews.
    LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(refreshReceiver);
    if (handler != null) {
      // A null token matches every pending callback and message on this handler.
      handler.removeCallbacksAndMessages(null);
    }
    listener = null;
    // Ends the bus subscription made in subscribeBatchCodeEvents.
    if (disposable != null && !disposable.isDisposed()) {
      disposable.dispose();
    }
    super.onDestroy();
  }

  @Override
  public void onStudyMaterialChanged() {
    loadStudyMaterial(true);
  }

  @Override
  public void loadData() {
    // The first fetch is issued before the fragment is marked as loaded.
    loadStudyMaterial(true);
    setDataLoaded(true);
  }

  @Override
  public void onItemsChanged() {

  }

  @Override
  public boolean handleGuestAccess() {
    // Non-guest users are never intercepted; the guest listener returns true after redirecting.
    return false;
  }

  @Override
  public void onFolderClicked(FolderModel folderModel) {
    // Opening a folder needs camera and storage permission. Without them a request is made under
    // code 1, which onPermissionResult does not resume, so the user taps the folder again after
    // granting.
    if (listener.isContentAvailable()) {
      if (hasPermission("android.permission.CAMERA") &&
              hasPermission("android.permission.WRITE_EXTERNAL_STORAGE")) {
        // The child screen lists the same kind of material one level deeper; returning RESULT_OK
        // under 456 reloads this level.
        startActivityForResult(new Intent(getContext(), StudyMaterialActivity.class)
                .putExtra("PARAM_FOLDER_NAME", folderModel.getName())
                .putExtra("PARAM_ID", folderModel.getId())
                .putExtra("param_batch_details", batchList)
                .putExtra("param_coowner_settings", coownerSettings)
                .putExtra("PARAM_IS_FREE_RESOURCE", isFreeResource), 456);
        getActivity().overridePendingTransition(R.anim.anim_enter_from_right, R.anim.anim_exit_to_left);
      } else {
        requestAppPermissions(1, presenter.buildPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA"));
      }
    }
  }

  @Override
  public void onAttachmentRenamed(int position, String fileName, String message) {
    // Updates the row at the given adapter position in place instead of reloading the list.
    adapter.updateAttachmentName(position, fileName);
    showToast(message);
  }


  @Override
  public void onDeleteFolder(FolderModel folderModel) {
    if (listener != null && (listener.isContentAvailable())) {
      showDeleteFolderDialog(folderModel);
    }
  }


  @Override
  public void onEditFolder(FolderModel folderModel) {
    if (listener != null && (listener.isContentAvailable())) {
      // Type 4 opens the folder screen in edit mode with this folder's id, name and tags.
      openNewFolder(4, folderModel);
    }
  }

  @Override
  public void onRenameAttachment(Attachment attachment, int position) {
    // The rename dialog keeps the file extension out of the editable text.
    showRenameDialog(attachment, position);
  }

  @Override
  public void onDeleteAttachment(Attachment attachment) {
    showDeleteAttachmentDialog(attachment);
  }

  @Override
  public String getBatchCode() {
    // Returns the batch's code when there is one, otherwise the fixed "Free Study Material "
    // label. The label is used for analytics and the guest listener.
    if (batchList != null && batchList.getBatchCode() != null) {
      return batchList.getBatchCode();
    }
    return "Free Study Material ";
  }

  @Override
  public void onTagsFetched(ArrayList<NameId> selectedItems) {
    // The fetched tags are merged with the earlier selection before the picker opens, so existing
    // choices stay ticked.
    mergeSelectedTags(selectedItems);
    openSelectTags();
  }

  /**
   * Makes the fetched tags the new list while carrying over earlier selections by id. With
   * previous selection {3} and fetched ids [5, 3, 9], the result is [3 (selected), 5, 9]. Earlier
   * tags missing from the fetch are dropped, and with duplicate fetched ids the last one wins.
   */
  public final void mergeSelectedTags(ArrayList<NameId> selectedItems) {
    // Index the fetched items by id
    SparseArray<NameId> itemsMap = new SparseArray<>();

    for (NameId item : selectedItems) {
      itemsMap.put(item.getId(), item);
    }

    // Merge the selected items from the original list with the sparse array
    for (NameId selected : selectedTags) {
      if (selected.isSelected()) {
        // A selected tag that is no longer in the fetched list has nothing to mark and is dropped.
        NameId i = itemsMap.get(selected.getId(), null);
        if (i != null) {
          i.setIsSelected(true);
        }
      }
    }

    // Replace the original list with the updated selected items
    ArrayList<NameId> updatedList = new ArrayList<>();
    // SparseArray iterates in ascending key order, so the merged list is ordered by id, not in
    // server order.
    for (int i = 0; i < itemsMap.size(); i++) {
      updatedList.add(itemsMap.valueAt(i));
    }

    selectedTags = updatedList;
  }

  /**
   * Joins selected ids with commas: selected 4 and 7 give "4,7". It returns an empty string when
   * tags exist but none are selected, and null when the list is empty or the listener is gone.
   */
  public final String getSelectedTagIds() {
    if (listener != null && selectedTags != null && selectedTags.size() > 0) {
      StringBuilder sb = new StringBuilder();

      for (int i = 0; i < selectedTags.size(); i++) {
        NameId item = selectedTags.get(i);
        if (item.isSelected()) {
          if (sb.length() == 0) {
            sb.append(item.getId());
          } else {
            sb.append(",");
            sb.append(item.getId());
          }
        }
      }
      return sb.toString();
    }
    return null;
  }


  public void openSelectTags() {
    // The picker gets the current list with its selection flags; its result comes back under 1234.
    startActivityForResult(new Intent(getContext(), SelectTagsActivity.class).putParcelableArrayListExtra("param_selectable_list", selectedTags).putExtra("PARAM_SHOW_ADD_OPTION", false), 1234);

  }

  public void setCoownerSettings(BatchCoownerSettings coownerSettings) {
    this.coownerSettings = coownerSettings;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // 456: opened folder, 123: new or edited folder, 233/234: picked photos/documents, 1234: selected tags
    if (requestCode == 456 && resultCode == Activity.RESULT_OK) {
      loadStudyMaterial(true);
    } else if (requestCode == 123 && resultCode == Activity.RESULT_OK) {
      loadStudyMaterial(true);
    } else if (requestCode == 233) {
      // Only a successful, non-empty photo selection starts an upload.
      if (resultCode == Activity.RESULT_OK && data != null && data.getStringArrayListExtra("SELECTED_PHOTOS") != null && data.getStringArrayListExtra("SELECTED_PHOTOS").size() > 0) {
        if (presenter.isTutor()) {
          trackEvent("Batch study material added", getBatchCode(), "Photo", "", -1);
        }

        ArrayList<Uri> images = data.getParcelableArrayListExtra("SELECTED_PHOTOS");
        // Clearing first means this round uploads only the new selection.
        attachments.clear();
        if (images != null) {
          for (Uri uri : images) {

            // Each picked URI becomes an attachment whose URL is still empty, which marks it as
            // pending for getLocalPaths.
            Attachment attachment = FileUtils.createAttachment(uri.toString(), requireContext());
            attachments.add(attachment);
          }
          uploadAttachments();
        }
      }
    } else if (requestCode == 234) {
      // Documents go through the same steps as photos under their own extra and analytics type.
      if (resultCode == Activity.RESULT_OK && data != null && data.getStringArrayListExtra("SELECTED_DOCS") != null && data.getStringArrayListExtra("SELECTED_DOCS").size() > 0) {
        if (presenter.isTutor()) {
          trackEvent("Batch study material added", getBatchCode(), "Document", "", -1);
        }

        ArrayList<Uri> docs = data.getParcelableArrayListExtra("SELECTED_DOCS");
        attachments.clear();
        if (docs != null) {
          for (Uri uri : docs) {
            Attachment attachment = FileUtils.createAttachment(uri.toString(), requireContext());
            attachments.add(attachment);
          }
          uploadAttachments();
        }
      }
    } else if (requestCode == 1234 && resultCode == Activity.RESULT_OK) {
      // Select tags activity returns selected items. These need to be shown/consumed by fragment
      selectedTags = data.getParcelableArrayListExtra("PARAM_ITEMS");
      // The reload uses the new selection through getSelectedTagIds.
      setSelectedTags(selectedTags);
      reloadStudyMaterial();

      // Recomputed from scratch: the flag is true when any returned tag is selected.
      isFilterApplied = false;
      for (NameId nameId : selectedTags) {
        if (nameId.isSelected()) {
          isFilterApplied = true;
          break;
        }
      }

      if (isFilterApplied) {
        // The dotted icon shows that a tag filter is active.
        iv_filter.setBackgroundResource(R.drawable.ic_filter_green_dot_color_stroke);
      } else {
        iv_filter.setBackgroundResource(R.drawable.ic_filter_outline);
      }
    }
  }

  /**
   * Uploads the pending entries of attachments, those still without a URL. Nothing is shown when
   * none are pending, and count fixes the number sent in this round.
   */
  public final void uploadAttachments() {
    ArrayList<String> paths = getLocalPaths(attachments);
    int count = paths.size();
    if (count > 0) {
      new AttachmentUploadTask(requireContext(), paths, presenter.getDataManager(), new AttachmentUploadTask.UploadCallback() {
        @Override
        public void onCancelled() {
          // Cancelling drops the whole round.
          attachments.clear();
          showToast(getString(R.string.attachment_upload_cancelled));
        }

        @Override
        public void onUploadComplete(ArrayList<Attachment> list) {
          // The files of this round replace the ones sent; files uploaded in an earlier round stay.
          for (int i = attachments.size() - 1; i >= 0; i--) if (TextUtils.isEmpty(attachments.get(i).getUrl().trim())) attachments.remove(i);
          // The task's results, uploaded or not, are appended after the pending entries are
          // removed.
          attachments.addAll(list);

          // A failure total equal to count means every file of the round failed. With 3 files
          // sent, 3 failures show the all-files message and 1 failure shows "1" followed by the
          // partial message.
          int value = countFailedUploads(list);
          if (value > 0) {
            if (value == count) {
              showUploadFailedDialog(value, true);
            } else {
              showUploadFailedDialog(value, false);
            }
          } else {
            // Attachments are sent to the presenter only when nothing in the round failed.
            presenter.addAttachments(attachments);
          }
        }
      }).show();
    }
  }

  /**
   * Counts entries whose upload status is 2; the caller treats this total as the number of failed
   * files.
   */
  public final int countFailedUploads(ArrayList<Attachment> list) {
    int value = 0;
    for (Attachment attachment : list) {
      if (attachment.getIsUploaded() == 2) {
        value++;
      }
    }
    return value;
  }

  public final void showUploadFailedDialog(int count, boolean isAllItems) {
    // The partial message is the count followed by the resource text, for example 2 plus the
    // "files failed" string.
    String msg = isAllItems ? getString(R.string.selected_files_failed_to_upload) : count + getString(R.string.x_files_failed_to_upload);

    new ConfirmDialog(requireContext(),
            3,
            R.drawable.ic_error,
            getString(R.string.failed_to_upload),
            msg,
            getString(R.string.try_again_caps),
            new ConfirmDialog.ConfirmationDialogListener() {
              @Override
              public void onPositiveClick(int mode) {
                // A retry calls uploadAttachments again, which resends only entries whose URL is
                // still empty.
                uploadAttachments();
              }

              @Override
              public void onNegativeClick(int mode) {
                // Dismissing drops the round's files entirely.
                attachments.clear();
              }
            },
            true, getString(R.string.dismiss),
            true).show();
  }

  /**
   * Entries with an empty trimmed URL are the pending ones, and their local paths are what gets
   * uploaded.
   */
  public final ArrayList<String> getLocalPaths(ArrayList<Attachment> list) {
    ArrayList<String> paths = new ArrayList<>();
    for (Attachment attachment : list) {
      String path = attachment.getUrl().trim();
      if (TextUtils.isEmpty(path)) {
        paths.add(attachment.getLocalPath());
      }
    }
    return paths;
  }

  public void setSelectedTags(ArrayList<NameId> selectedTags) {
    this.selectedTags = selectedTags;
  }


  public final void showDeleteFolderDialog(FolderModel folderModel) {
    // The confirmation uses the activity's fragment manager, while attachment deletion uses the
    // child manager.
    ConfirmDialogFragment confirmDialogFragment = ConfirmDialogFragment.newInstance(getString(R.string.cancel), getString(R.string.delete), getString(R.string.delete_folder), null);
    confirmDialogFragment.setListener(new ConfirmDialogListener() {
      @Override
      public void onCancel() {
        confirmDialogFragment.dismiss();
      }

      @Override
      public void onConfirm() {
        // The presenter deletes by folder id and is expected to refresh the list through its view
        // callbacks.
        presenter.deleteFolder(folderModel.getId());
        confirmDialogFragment.dismiss();
      }
    });
    confirmDialogFragment.show(getActivity().getSupportFragmentManager(), ConfirmDialogFragment.TAG);

  }

  /**
   * Deletion goes through the presenter only after the user confirms.
   */
  public final void showDeleteAttachmentDialog(Attachment attachment) {
    ConfirmDialogFragment confirmDialogFragment = ConfirmDialogFragment.newInstance(getString(R.string.cancel), getString(R.string.delete), getString(R.string.delete_the_attachment), null);
    confirmDialogFragment.setListener(new ConfirmDialogListener() {
      @Override
      public void onCancel() {
        confirmDialogFragment.dismiss();
      }

      @Override
      public void onConfirm() {
        presenter.deleteAttachment(attachment);
        confirmDialogFragment.dismiss();
      }
    });
    confirmDialogFragment.show(getChildFragmentManager(), ConfirmDialogFragment.TAG);
  }

  public final void showRenameDialog(Attachment attachment, int position) {
    String extension = "";
    String name = "";

    // Splits at the last dot so only the name is editable. "notes.v2.pdf" gives name "notes.v2"
    // and extension ".pdf", and renaming it to "summary" sends "summary.pdf". A name without a dot
    // has an empty extension.
    if (attachment.getFileName().contains(".")) {
      extension = attachment.getFileName().substring(attachment.getFileName().lastIndexOf("."));
      name = attachment.getFileName().substring(0, attachment.getFileName().lastIndexOf("."));
    } else {
      name = attachment.getFileName();
    }

    RenameDialog dialog = RenameDialog.newInstance(getString(R.string.enter_file_name), getString(R.string.cancel), getString(R.string.rename), getString(R.string.please_enter_name_here), false, name);
    // An effectively final copy so the anonymous listener can capture the extension.
    String finalExtension = extension;
    dialog.setListener(new TextInputListener() {
      @Override
      public void onCancel(String text) {
        // Cancelling clears the input before dismissing.
        dialog.setInputText("");
        dialog.dismiss();
      }

      @Override
      public void onSubmit(String text) {
        // The position is passed along so onAttachmentRenamed can update that row.
        presenter.renameAttachment(attachment.getId(), text + finalExtension, position);
        dialog.dismiss();
      }
    });
    dialog.show(StudyMaterialFragment.this.getChildFragmentManager(), RenameDialog.TAG);
  }


  // 1 creates a folder, 4 edits an existing one
  public final void openNewFolder(int type, FolderModel folderModel) {
    // Both modes return under 123, which reloads the list on RESULT_OK; other types do nothing.
    switch (type) {
      case 1:
        // Creating passes the current folder as parent and -1 as the batch id when there is no
        // batch.
        startActivityForResult(new Intent(getActivity(), NewFolderActivity.class).
                putExtra("PARAM_TYPE", 1).
                putExtra("PARAM_BATCH_RESOURCE_ID", batchList == null ? -1 : batchList.getBatchId()).
                putExtra("PARAM_PARENT_FOLDER", folderId), 123);
        break;
      case 4:
        // Editing passes -1 as the parent together with the folder's id, name and tags.
        startActivityForResult(new Intent(getActivity(), NewFolderActivity.class).
                putExtra("PARAM_TYPE", 4).
                putExtra("PARAM_BATCH_RESOURCE_ID", batchList == null ? -1 : batchList.getBatchId()).
                putExtra("PARAM_PARENT_FOLDER", -1).
                putExtra("PARAM_ID", folderModel.getId()).
                putExtra("PARAM_NAME", folderModel.getName()).
                putParcelableArrayListExtra("PARAM_TAGS", folderModel.getTags()), 123);
        break;
    }
  }

  @Override
  public void onStudyMaterialFetched(MultilevelFolderResponse.MultilevelFolder multilevelFolder) {
    // Storage permission is re-read on every page so the adapter reflects grants made in the
    // meantime.
    adapter.setStoragePermissionGranted(hasPermission("android.permission.WRITE_EXTERNAL_STORAGE"));
    adapter.setEditable((isFreeResource ? presenter.isTutor() && presenter.hasFreeResourcePermission() : hasStudyMaterialPermission()));
    adapter.addFolders(multilevelFolder.getFolders(), searchQuery);
    adapter.addAttachments(multilevelFolder.getAttachments(), searchQuery);

    // The link record is replaced on every page, including with null when the response has none.
    studyMaterialModel = multilevelFolder.getStudyMaterialUrl();

    // The empty state applies when the adapter holds no items and no external link exists.
    if (
            ((adapter.getItemCount() < 1) && (studyMaterialModel == null || TextUtils.isEmpty(studyMaterialModel.getBatchStudyMaterialUrl())))) {

      layout_section.setVisibility(View.GONE);
      ll_no_study_material.setVisibility(View.VISIBLE);
      common_search_view.setVisibility(View.GONE);
      // Unlike setupViews, batch screens here also require tutor status before the header is
      // shown.
      if (isFreeResource ? presenter.isTutor() && presenter.hasFreeResourcePermission() : presenter.isTutor() && hasStudyMaterialPermission()) {
        tv_empty_sub_msg.setVisibility(View.VISIBLE);
        layout_header.setVisibility(View.VISIBLE);
      } else {
        tv_title.setText(R.string.not_study_material);
        tv_empty_sub_msg.setVisibility(View.GONE);
        layout_header.setVisibility(View.GONE);
      }
      // With a tag filter active, the section header stays visible with the total count from the
      // response.
      if (isFilterApplied) {
        layout_section.setVisibility(View.VISIBLE);
        tv_heading.setText(getString(R.string.total_x, multilevelFolder.getFoldersCount() + multilevelFolder.getAttachmentsCount()));

        tv_heading.setText(String.format(Locale.ENGLISH, getString(R.string.total_folder_count),
                (multilevelFolder.getFoldersCount() + multilevelFolder.getAttachmentsCount())));

      }
      // A search with no matches shows the no-results text and keeps the search bar visible so the
      // query can be changed.
      if (ViewUtils.isNotEmpty(searchQuery)) {
        tv_title.setText(R.string.no_results_found);
        common_search_view.setVisibility(View.VISIBLE);
      } else {
        tv_title.setText(R.string.not_study_material);
      }
    } else {
      // The link counts as one extra item only at a batch's top level when a link exists: 2
      // folders, 3 attachments and a link give a total of 6.
      int studyMaterialCount = (!isFreeResource && folderId == 0 && studyMaterialModel != null
      && !TextUtils.isEmpty(studyMaterialModel.getBatchStudyMaterialUrl()))? 1 : 0;
      layout_section.setVisibility(View.VISIBLE);
      tv_heading.setText(getString(R.string.total_x, (studyMaterialCount + multilevelFolder.getFoldersCount() + multilevelFolder.getAttachmentsCount())));
      ll_no_study_material.setVisibility(View.GONE);
      common_search_view.setVisibility(View.VISIBLE);
      if (isFreeResource ? presenter.isTutor() && presenter.hasFreeResourcePermission() : presenter.isTutor() && hasStudyMaterialPermission()) {
        layout_header.setVisibility(View.VISIBLE);
      } else {
        layout_header.setVisibility(View.GONE);
      }
    }

    // The link card is shown at a batch's top level whenever a link exists, and it hides the empty
    // view even when there are no folders or files.
    if (!isFreeResource && folderId==0 && (studyMaterialModel!=null && !TextUtils.isEmpty(studyMaterialModel.getBatchStudyMaterialUrl()))){
          rv_external_link.setVisibility(View.VISIBLE);
          tv_external_link.setText(studyMaterialModel.getBatchStudyMaterialUrl());
          tv_external_link_name.setText(studyMaterialModel.getName());
          tv_external_link_owner.setText(getString(R.string.by_created_name,studyMaterialModel.getCreatedByName()));
          ll_no_study_material.setVisibility(View.GONE);
          common_search_view.setVisibility(View.VISIBLE);
    } else rv_external_link.setVisibility(View.GONE);
  }

  @Override
  public void hideRefreshing() {
    swipe_refresh_layout.setRefreshing(false);
  }


  @Override
  public void onPermissionResult(int requestCode, boolean isPermissionGranted) {
    if (isPermissionGranted) {
      // 2345 and 2346 match the requests made for the document and image pickers; a grant resumes
      // the matching picker. 2347 is storage for opening files.
      switch (requestCode) {
        case 2345:
          openFilePickerDocs();
          break;

        case 2346:
          openFilePickerImages();
          break;

        case 2347:
          // Re-checking storage updates the adapter's flag now that access was granted.
          checkStoragePermission();
          break;
      }
    } else {
      showToast(getString(R.string.camera_and_storage_permission_required_for_viewing_resources));
    }
  }

  @Override
  public void onStoragePermissionRequired() {
    // The adapter asks for storage before it opens a file.
    checkStoragePermission();
  }

  /**
   * Keeps the adapter's storage flag current and requests access under 2347 when it is missing.
   */
  public final void checkStoragePermission() {
    if (hasPermission("android.permission.WRITE_EXTERNAL_STORAGE")) {
      if (adapter != null) {
        adapter.setStoragePermissionGranted(true);
      }
    } else {
      if (adapter != null) {
        adapter.setStoragePermissionGranted(false);
      }
      requestAppPermissions(2347, presenter.buildPermissions("android.permission.WRITE_EXTERNAL_STORAGE"));
    }
  }

  public final void openFilePickerImages() {
    ArrayList<Uri> files = new ArrayList<>();
    // Photos, with the camera allowed, up to 20 and starting from an empty selection; they return
    // as SELECTED_PHOTOS in onActivityResult.
    FilePickerBuilder.getInstance().
            setMaxCount(20).
            setSelectedFiles(files).
            enableCameraSupport(true).
            sortDocumentsBy(SortingTypes.NAME).
            setActivityTheme(R.style.FilePickerTheme).
            pickPhoto(StudyMaterialFragment.this);
  }

  public final void openFilePickerDocs() {
    ArrayList<Uri> files = new ArrayList<>();
    // Same limits as the image picker, but for documents, which return as SELECTED_DOCS.
    FilePickerBuilder.getInstance().setMaxCount(20).setSelectedFiles(files).enableCameraSupport(true).sortDocumentsBy(SortingTypes.NAME).setActivityTheme(R.style.FilePickerTheme).pickFile(StudyMaterialFragment.this);
  }

  @Override
  public void onErrorHandled() {
    ErrorLogger.logError();
  }

  /**
   * Guest listener: opening a folder, guest checks and storage requests redirect to login. Edit
   * callbacks do nothing, and getBatchCode defers to the fragment.
   */
  public final StudyMaterialAdapter.StudyMaterialAdapterListener createAdapterListener() {
    return new StudyMaterialAdapter.StudyMaterialAdapterListener() {

      @Override
      public boolean handleGuestAccess() {
        openLoginRegistrationDeeplink();
        // true tells the caller that the guest case was handled.
        return true;
      }

      @Override
      public void onFolderClicked(FolderModel folderModel) {
        openLoginRegistrationDeeplink();
      }

      @Override
      public void onDeleteFolder(FolderModel folderModel) {

      }

      @Override
      public void onEditFolder(FolderModel folderModel) {

      }

      @Override
      public void onRenameAttachment(Attachment attachment, int position) {

      }

      @Override
      public void onDeleteAttachment(Attachment attachment) {

      }

      @Override
      public void onItemsChanged() {

      }

      @Override
      public void onStoragePermissionRequired() {
        openLoginRegistrationDeeplink();
      }

      @Override
      public String getBatchCode() {
        return StudyMaterialFragment.this.getBatchCode();
      }
    };
  }

  /**
   * Navigates to the login and registration screen at its first level with the guest role.
   */
  public final void openLoginRegistrationDeeplink() {
    DeeplinkModel deeplinkModel = new DeeplinkModel();
    deeplinkModel.setScreen("UTIL_LOGIN_REGISTRATION");
    deeplinkModel.setParamOne("level_0");
    DeeplinkNavigator.INSTANCE.navigate(requireContext(), deeplinkModel, AppConstants.UserRoleType.GUEST.getValue());
  }

  /**
   * Batch owner, or a tutor co-owner whose study material setting equals YES. With no batch the
   * owner id -1 is passed, and missing co-owner settings count as no permission.
   */
  public final boolean hasStudyMaterialPermission() {
    return presenter.isOwner(batchList == null ? -1 : batchList.getOwnerId()) ||
            (presenter.isTutor() && (coownerSettings != null && coownerSettings.getStudyMaterialPermission() == AppConstants.ChatOption.YES.getValue()));
  }

  /**
   * Only present values are added: type when non-empty, link when non-empty and count when above
   * 0. The callers pass -1, so the count is left out. Any exception is logged instead of thrown.
   */
  public final void trackEvent(String eventName, String batchCode, String type, String link, int freeStudyMaterialCount) {
    try {
      HashMap<String, Object> hashMap = new HashMap<>();
      hashMap.put("ACTION", eventName);
      hashMap.put("batchCode", batchCode);
      if (ViewUtils.isNotEmpty(type)) hashMap.put("materialType", type);
      // link must be non-null here; the callers pass an empty string when there is no link.
      if (!link.isEmpty()) hashMap.put("link", link);
      if (ViewUtils.isGreaterThan(freeStudyMaterialCount, 0))
        hashMap.put("totalFreeStudyMaterialCount", freeStudyMaterialCount);

      AnalyticsTracker.INSTANCE.trackEvent(hashMap, requireContext());
    } catch (Exception e) {
      ErrorLogger.logException(e);
    }
  }

  /**
   * Reuses RenameDialog as a URL input, pre-filled with the current link when editing.
   */
  public final void showExternalLinkDialog(String link,Boolean isEdit) {
      RenameDialog dialog = RenameDialog.newInstance(getString(R.string.enter_study_material_link),
            getString(R.string.cancel),
              getString(R.string.save),
              getString(R.string.please_url_here),
              false, link);
      dialog.setListener(new TextInputListener() {
          @Override
          public void onCancel(String text) {
              dialog.setInputText("");
              dialog.dismiss();
          }

          @Override
          public void onSubmit(String text) {
            // An empty submission is ignored and the dialog stays open.
            if (!TextUtils.isEmpty(text)) {
              if (presenter.isTutor()) {
                trackEvent("Batch study material added", getBatchCode(), "link", text, -1);
              }
              // Requires batchList, which exists on batch screens, the only ones that offer the
              // link.
              presenter.updateStudyMaterialLink(batchList.getBatchCode(), text, isEdit);
              dialog.setInputText("");
              dialog.dismiss();
            }
          }
      });

      dialog.show(getChildFragmentManager(), RenameDialog.TAG);
  }


    @Override
    public void onBottomSheetItemClicked(MyBottomSheetDTO myBottomSheetDTO, String tag) {
    if (tag.equals("ADD_STUDY_MATERIAL_SHEET")) {
      // The sheet is closed before acting, so a permission dialog or picker is not shown over it.
      bottomSheet.dismiss();
      switch (myBottomSheetDTO.getId()){
        case 1:
          if (hasPermission("android.permission.CAMERA") &&
                  hasPermission("android.permission.WRITE_EXTERNAL_STORAGE")) {
            openNewFolder(1,null);
          } else {
            requestAppPermissions(1, presenter.buildPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA"));
          }
          break;
        case 3:
          if (hasPermission("android.permission.CAMERA") &&
                  hasPermission("android.permission.WRITE_EXTERNAL_STORAGE")) {
            openFilePickerDocs();
          } else {
            requestAppPermissions(2345, presenter.buildPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA"));
          }
          break;
        case 2:
          if (hasPermission("android.permission.CAMERA")
                  && hasPermission("android.permission.WRITE_EXTERNAL_STORAGE")) {
            openFilePickerImages();
          } else {
            requestAppPermissions(2346, presenter.buildPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA"));
          }
          break;
        case 4:
          // A new link starts empty, with isEdit false.
          showExternalLinkDialog("",Boolean.FALSE);
          break;
      }
    }
  }

  /**
   * Disposes any earlier subscription first so repeated calls do not stack listeners on the bus.
   */
  public final void subscribeBatchCodeEvents() {
    if (disposable != null && !disposable.isDisposed()) {
      disposable.dispose();
    }
    disposable = new CompositeDisposable();

    // Receives every object posted on the application bus; onBatchCodeEvent filters for batch code
    // events.
    disposable = ((ValmeraApplication) requireActivity().getApplicationContext()).getRxBus()
            .toObservable()
            .subscribe(o -> onBatchCodeEvent(o));


  }

  /**
   * Batch screens copy the new code into batchList, so getBatchCode, analytics and link updates
   * use it; free-resource screens ignore the event.
   */
  private void onBatchCodeEvent(Object object) throws Exception {
    if (object instanceof BatchCodeEvent) {
      if (isFreeResource) return;
      BatchCodeEvent event = (BatchCodeEvent) object;
      batchList.setBatchCode(event.getBatchCode());
    }
  }
}
