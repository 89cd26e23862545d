/*
 * Gives each screen fragment the host BaseActivity's DI component, view-model factory and
 * organisation id, and passes loading, message, keyboard and permission requests on to that host.
 * The loading, message and keyboard helpers check for a BaseActivity host first and do nothing, or
 * fall back to a toast, when there is none. getHostActivity, the component accessors and
 * hasPermission need an attached BaseActivity and throw otherwise. A dataLoaded flag, set by
 * loadData, lets a pager load each page once. Permission results reach subclasses as a single flag
 * through onPermissionResult.
 */
package shared.app.core.ui.base;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import butterknife.Unbinder;
import co.valmera.app.ui.base.ActivityComponent;
import co.valmera.app.ui.base.BaseActivity;

/**
 * Base of the app's fragments: the host screen's DI component and view-model factory, lazy loading
 * for pager pages, and the host's feedback and permission helpers.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * False until the base loadData runs; an override that skips super must call setDataLoaded
     * itself, or the page looks unloaded.
     */
    private boolean dataLoaded;
    /**
     * The ButterKnife binding of the current view, released and dropped in onDestroyView.
     */
    private Unbinder unbinder;

    public BaseActivity getHostActivity() {
        // requireActivity throws while detached, and the cast throws when the host is not a
        // BaseActivity, so callers need an attached BaseActivity host.
        return (BaseActivity) requireActivity();
    }

    public ActivityComponent getActivityComponent() {
        return getHostActivity().getActivityComponent();
    }

    public ViewModelProvider.Factory getVmFactory() {
        return getActivityComponent().viewModelFactory();
    }

    public long getOrganizationId() {
        return getActivityComponent().dataManager().getOrganizationId();
    }

    /** Sets up the fragment's views once they exist. */
    public void setupViews(View view) {
    }

    /** Loads the page's data; pager hosts call it when the page is first shown. */
    public void loadData() {
        dataLoaded = true;
    }

    /** Loads the page's data again. */
    public void refresh() {
        loadData();
    }

    public boolean isDataLoaded() {
        return dataLoaded;
    }

    public void setDataLoaded(boolean dataLoaded) {
        this.dataLoaded = dataLoaded;
    }

    public boolean isLoading() {
        // The instanceof check is false for a null activity, so a detached fragment reports not
        // loading instead of throwing.
        return getActivity() instanceof BaseActivity && getHostActivity().isLoading();
    }

    public void setUnbinder(Unbinder unbinder) {
        this.unbinder = unbinder;
    }

    public void showLoading() {
        if (getActivity() instanceof BaseActivity) getHostActivity().showLoading();
    }

    public void hideLoading() {
        if (getActivity() instanceof BaseActivity) getHostActivity().hideLoading();
    }

    public void showToast(String message) {
        // A detached fragment or a null message shows nothing.
        if (getContext() != null && message != null) {
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        }
    }

    public void showToast(@StringRes int resId) {
        // getString needs an attached context and throws while detached, unlike the String
        // overload.
        showToast(getString(resId));
    }

    public void showMessage(String message) {
        // Without a BaseActivity host, the message falls back to a short toast.
        if (getActivity() instanceof BaseActivity) getHostActivity().showMessage(message);
        else showToast(message);
    }

    public void showMessage(@StringRes int resId) {
        showMessage(getString(resId));
    }

    public void showError(String message) {
        // Errors go the same way as plain messages unless a subclass overrides this.
        showMessage(message);
    }

    public void showError(@StringRes int resId) {
        showMessage(resId);
    }

    /** Shows a request's error message. */
    public void handleError(String message) {
        showError(message);
    }

    public void hideKeyboard() {
        if (getActivity() instanceof BaseActivity) getHostActivity().hideKeyboard();
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) requireContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service or no active network both count as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public boolean hasPermission(String permission) {
        return getHostActivity().hasPermission(permission);
    }

    public void requestAppPermissions(int requestCode, String... permissions) {
        // Swaps the argument order for the framework call; the answer comes back through
        // onRequestPermissionsResult below.
        requestPermissions(permissions, requestCode);
    }

    /** Called with the outcome of {@link #requestAppPermissions}: granted when every permission was. */
    public void onPermissionResult(int requestCode, boolean isGranted) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Starts false for an empty result, which the system sends when the request was
        // interrupted, so that case reports not granted.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            // All results must be granted: for example, [GRANTED, DENIED] ends false.
            granted &= result == android.content.pm.PackageManager.PERMISSION_GRANTED;
        }
        onPermissionResult(requestCode, granted);
    }

    @Override
    public void onDestroyView() {
        if (unbinder != null) {
            // Unbinding before super releases the bound views with the old view.
            unbinder.unbind();
            // Clearing the field keeps a later view's destruction from unbinding the same Unbinder
            // again unless setUnbinder supplies a new one.
            unbinder = null;
        }
        super.onDestroyView();
    }
}
