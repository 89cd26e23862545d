package co.valmera.app.ui.base;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import app.core.common.databinding.ActivityParentHomeBinding;
import app.core.common.ui.shared.profile.SearchableFragment;
import co.valmera.app.ValmeraApplication;
import co.valmera.app.data.model.chatV2.events.GlobalSocketEvent;
import co.valmera.app.data.model.tabs.BottomTabs;
import co.valmera.app.ui.common.userprofile.UserProfileActivity;
import co.valmera.app.ui.shared.widgets.adapters.ProfilePagerAdapter;
import co.valmera.app.ui.tutor.home.chatslist.ChatsListFragment;
import co.valmera.mark.R;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import shared.app.core.ui.base.BaseFragment;
import shared.app.core.ui.common.home.HomeContract;
import shared.app.core.ui.parent.home.ParentHomeViewModel;

/**
 * Base of the two home screens: the pager of tab pages (titled by their screen), the toolbar's title, search,
 * filter and refresh, the FAB, the launch intent's routing, the live socket's events, and the home data both
 * homes share (errors, the apps to block).
 */
public abstract class BaseHomeActivity extends BaseActivity {

    private ProfilePagerAdapter pagerAdapter;
    private Disposable socketEvents;

    public abstract ActivityParentHomeBinding getHomeBinding();

    public abstract ParentHomeViewModel getHomeViewModel();

    /** The tabs shown, in pager order (null until they load). */
    public abstract ArrayList<BottomTabs> getBottomTabs();

    public abstract boolean isChatsTabSelected();

    public ProfilePagerAdapter getPagerAdapter() {
        if (pagerAdapter == null) {
            pagerAdapter = new ProfilePagerAdapter(getSupportFragmentManager());
        }
        return pagerAdapter;
    }

    public Context getActivityContext() {
        return this;
    }

    public int getUserType() {
        return getActivityComponent().dataManager().getUserType();
    }

    /** Wires the FAB, routes the launch intent, asks for the tabs and listens to the shared home data and the socket. */
    public void setupHome() {
        getHomeBinding().fab.setOnClickListener(v -> onFabClicked());
        handleNotificationIntent();
        ParentHomeViewModel viewModel = getHomeViewModel();
        viewModel.getErrorLiveData().observe(this, this::showError);
        if (this instanceof HomeContract) {
            viewModel.getBlockedPackagesLiveData().observe(this, ((HomeContract) this)::saveBlockedPackages);
        }
        viewModel.fetchBottomTabs();
        socketEvents = ((ValmeraApplication) getApplication()).getEventBus().toObservable()
                .ofType(GlobalSocketEvent.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onSocketEvent);
    }

    /** Reads the launch intent's tab, notification and batch extras. */
    public void handleNotificationIntent() {
    }

    /** An event of the live socket: a chat message refreshes the chats page while it is shown. */
    public void onSocketEvent(GlobalSocketEvent event) {
        if (event == null || !"message".equalsIgnoreCase(event.getType()) || !isChatsTabSelected()) {
            return;
        }
        for (int i = 0; i < getPagerAdapter().getCount(); i++) {
            if (getPagerAdapter().getItem(i) instanceof ChatsListFragment) {
                ((ChatsListFragment) getPagerAdapter().getItem(i)).refreshList();
            }
        }
    }

    /** The FAB: on the chats page it starts a conversation. */
    public void onFabClicked() {
        if (currentPage() instanceof ChatsListFragment) {
            ((ChatsListFragment) currentPage()).onFabClicked();
        }
    }

    /** Another page is shown: the title names its tab, the toolbar shows its actions. */
    public void updateToolbar() {
        ArrayList<BottomTabs> tabs = getBottomTabs();
        int position = getHomeBinding().viewPagerHome.getCurrentItem();
        if (tabs != null && position < tabs.size()) {
            setTitle(tabs.get(position).getName());
        }
        invalidateOptionsMenu();
    }

    /** The chats page is shown: the FAB starts a conversation there. */
    public void onChatsTabOpened() {
        getHomeBinding().fab.show();
    }

    /** Loads again every page that has loaded. */
    public void reloadData() {
        for (int i = 0; i < getPagerAdapter().getCount(); i++) {
            Fragment page = getPagerAdapter().getItem(i);
            if (page instanceof BaseFragment && ((BaseFragment) page).isDataLoaded()) {
                ((BaseFragment) page).refresh();
            }
        }
    }

    /** An offline payment was recorded: opens the user's payments. */
    public void handleOfflinePayment() {
        int userId = getActivityComponent().dataManager().getCurrentUser().getId();
        startActivity(UserProfileActivity.Companion.createIntent(this, String.valueOf(userId))
                .putExtra("EXTRA_TAB_NAME", "payments"));
    }

    /** The position of the tab of this screen, or null. */
    public Integer getTabIndex(String screen, ArrayList<BottomTabs> tabs) {
        for (int i = 0; i < tabs.size(); i++) {
            if (screen.equals(tabs.get(i).getScreen())) {
                return i;
            }
        }
        return null;
    }

    /** The toolbar's refresh: reloads the home's pages. */
    public void trackRefreshAction() {
        onReloadRequested();
    }

    public void onReloadRequested() {
        reloadData();
    }

    /** The toolbar's search text changed. */
    public void onSearchQuery(String name) {
    }

    /** The toolbar's filter was switched on or off. */
    public void onFilterToggled(boolean expand) {
    }

    /** Pull to refresh is off while the toolbar's search is open. */
    public void setSwipeEnabled(boolean state) {
    }

    private Fragment currentPage() {
        int position = getHomeBinding().viewPagerHome.getCurrentItem();
        return position < getPagerAdapter().getCount() ? getPagerAdapter().getItem(position) : null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home, menu);
        boolean searchable = currentPage() instanceof SearchableFragment;
        MenuItem search = menu.findItem(R.id.action_home_search).setVisible(searchable);
        menu.findItem(R.id.action_home_filter).setVisible(searchable);
        ((SearchView) search.getActionView()).setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                onSearchQuery(newText);
                return true;
            }
        });
        search.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                setSwipeEnabled(false);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                setSwipeEnabled(true);
                onSearchQuery("");
                return true;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_home_refresh) {
            trackRefreshAction();
            return true;
        }
        if (item.getItemId() == R.id.action_home_filter) {
            item.setChecked(!item.isChecked());
            onFilterToggled(item.isChecked());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        if (socketEvents != null) {
            socketEvents.dispose();
        }
        super.onDestroy();
    }
}
