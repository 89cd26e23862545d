package shared.app.core.ui.parent.home;

import android.app.Application;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.gson.JsonObject;

import java.util.ArrayList;

import app.ui.date.AppConstants;
import co.valmera.app.ValmeraApplication;
import co.valmera.app.data.model.base.UserBaseModel;
import co.valmera.app.data.model.common.deeplink.DeeplinkModel;
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails;
import co.valmera.app.data.model.tabs.BottomTabsResponse;
import co.valmera.app.data.network.api.HomeApi;
import co.valmera.app.ui.base.ResourceStatus;
import co.valmera.app.ui.common.appSharability.data.AppSharingData;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import shared.app.core.data.AppPreferences;
import shared.app.core.ui.base.Resource;

/**
 * The home screens' data: the bottom tabs and what the server sends with them (the subscription card, toolbar
 * items, apps to block, the chat category prompt, an app-sharing milestone, a deeplink to open), the batch
 * check of a batch link, joining a batch by its code, and the organisation's survey.
 */
public class ParentHomeViewModel extends AndroidViewModel {

    private final AppPreferences dataManager;
    private final CompositeDisposable disposables = new CompositeDisposable();
    private final MutableLiveData<Resource<Object>> tabs = new MutableLiveData<>();
    private final MutableLiveData<Resource<Object>> batchCheck = new MutableLiveData<>();
    private final MutableLiveData<Resource<Object>> toolbarItems = new MutableLiveData<>();
    private final MutableLiveData<Resource<Object>> appSharing = new MutableLiveData<>();
    private final MutableLiveData<Boolean> openCategory = new MutableLiveData<>();
    private final MutableLiveData<String> surveyHash = new MutableLiveData<>();
    private final MutableLiveData<DeeplinkModel> deeplink = new MutableLiveData<>();
    private final MutableLiveData<ArrayList<String>> blockedPackages = new MutableLiveData<>();
    private final MutableLiveData<String> error = new MutableLiveData<>();
    private BottomTabsResponse.Data home;

    public ParentHomeViewModel(@NonNull Application application) {
        super(application);
        dataManager = ((ValmeraApplication) application).getAppPreferences();
    }

    public AppPreferences getDataManager() {
        return dataManager;
    }

    public LiveData<Resource<Object>> getTabsLiveData() {
        return tabs;
    }

    /** The batch check's answer: "0" when the batch can be opened; an error carries the batch code. */
    public LiveData<Resource<Object>> getBatchCheckLiveData() {
        return batchCheck;
    }

    public LiveData<Resource<Object>> getToolbarItemsLiveData() {
        return toolbarItems;
    }

    public LiveData<Resource<Object>> getAppSharingLiveData() {
        return appSharing;
    }

    /** True when the user is still to pick a chat category. */
    public LiveData<Boolean> getOpenCategoryLiveData() {
        return openCategory;
    }

    public LiveData<String> getSurveyHashLiveData() {
        return surveyHash;
    }

    public LiveData<DeeplinkModel> getDeeplinkLiveData() {
        return deeplink;
    }

    public LiveData<ArrayList<String>> getBlockedPackagesLiveData() {
        return blockedPackages;
    }

    /** The message of a refused request. */
    public LiveData<String> getErrorLiveData() {
        return error;
    }

    /** Asks for the tabs once; a screen that asks again gets the same answer. */
    public void fetchBottomTabs() {
        if (tabs.getValue() != null && tabs.getValue().getStatus() != ResourceStatus.ERROR) {
            return;
        }
        tabs.setValue(Resource.loading(null));
        run(api().tabs(), response -> {
            onHomeData(response);
            tabs.setValue(Resource.success(response));
        }, e -> tabs.setValue(Resource.error(e)));
    }

    /** Asks for the home data again; the tabs stay as they are. */
    public void onRefresh() {
        run(api().tabs(), this::onHomeData, e -> error.setValue(e.getLocalizedMessage()));
    }

    private void onHomeData(BottomTabsResponse response) {
        home = response.getData();
        if (home == null) {
            return;
        }
        toolbarItems.setValue(Resource.success(home.getToolbarItems()));
        if (home.getBlockedPackages() != null) blockedPackages.setValue(home.getBlockedPackages());
        if (home.getAppSharing() != null) appSharing.setValue(Resource.success(home.getAppSharing()));
        if (home.getDeeplink() != null) deeplink.setValue(home.getDeeplink());
        if (Integer.valueOf(AppConstants.ChatOption.YES.getValue()).equals(home.getShowChatCategory())) {
            openCategory.setValue(true);
        }
    }

    /** Checks that the user can open the batch of a link. */
    public void fetchBatchDetails(String batchCode) {
        batchCheck.setValue(Resource.loading(null));
        run(api().batchCheck(batchCode), response -> batchCheck.setValue(Resource.success(response.getData())),
                e -> batchCheck.setValue(new Resource<>(ResourceStatus.ERROR, batchCode, e)));
    }

    /** Joins the batch of this code; its details then open. */
    public void submitBatchCode(String batchCode) {
        JsonObject body = new JsonObject();
        body.addProperty("batchCode", batchCode);
        run(api().joinBatch(body), response -> deeplink.setValue(response.getData()), e -> error.setValue(e.getLocalizedMessage()));
    }

    /** Asks for the hash of the organisation's open survey. */
    public void fetchSurveyHash(String orgCode) {
        run(api().surveyHash(orgCode), response -> {
            if (response.getData() != null) surveyHash.setValue(response.getData());
        }, e -> error.setValue(e.getLocalizedMessage()));
    }

    /** A survey is shown until the user has opened it once. */
    public boolean shouldShowSurvey(String hash) {
        return !hash.equals(dataManager.getLastSurveyHash());
    }

    public UserBaseModel getCurrentUser() {
        return dataManager.getCurrentUser();
    }

    public OrganizationDetails getOrganizationDetails() {
        return home == null ? null : home.getOrganization();
    }

    public boolean isTutorPremium() {
        return home != null && Integer.valueOf(AppConstants.YesNo.YES.getValue()).equals(home.isTutorPremium());
    }

    /** The permissions of these the app does not hold yet. */
    public String[] getPermissionRequests(String... permissions) {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(getApplication(), permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing.toArray(new String[0]);
    }

    private HomeApi api() {
        return dataManager.api(HomeApi.class);
    }

    private <T> void run(Single<T> request, Consumer<T> onSuccess, Consumer<Throwable> onError) {
        disposables.add(request.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(onSuccess, onError));
    }

    @Override
    protected void onCleared() {
        disposables.clear();
    }
}
