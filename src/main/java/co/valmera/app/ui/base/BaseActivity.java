/*
 * Gives every screen shared plumbing: a lazily built ActivityComponent for injection and
 * view-model factories, a reusable loading dialog, snackbar and toast feedback, and keyboard,
 * connectivity and permission helpers. It also holds rooting and screen-cast guards for video, and
 * a web/offline toggle for live screens. onRequestPermissionsResult folds the answers into one
 * granted flag and reports it to both onPermissionResult methods in turn. onDestroy undoes what
 * the helpers set up: the display listener, the cast dialog, the loading dialog and the
 * ButterKnife binding.
 */
package co.valmera.app.ui.base;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.SparseArray;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.snackbar.Snackbar;

import app.ui.date.PermissionResult;
import butterknife.Unbinder;
import co.valmera.mark.R;

import java.io.File;

/**
 * Base of every screen: the DI component, the view-model factory, and the common feedback, keyboard,
 * network and permission helpers.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Built on first request and then kept for the activity's lifetime.
     */
    private ActivityComponent activityComponent;
    private Unbinder unBinder;
    private Dialog loadingDialog;

    public ActivityComponent getActivityComponent() {
        if (activityComponent == null) {
            activityComponent = new ActivityComponent(this);
        }
        return activityComponent;
    }

    public ViewModelProvider.Factory getVmFactory() {
        return getActivityComponent().viewModelFactory();
    }

    /** The screen's view model or presenter, for screens that expose one; null by default. */
    public Object getBaseViewModel() {
        return null;
    }

    public void setUnBinder(Unbinder unBinder) {
        this.unBinder = unBinder;
    }

    public void showLoading() {
        // One dialog per activity, built on the first show and reused afterwards. Back presses and
        // outside touches cannot cancel it, so only hideLoading removes it.
        if (loadingDialog == null) {
            loadingDialog = new Dialog(this);
            loadingDialog.setContentView(new ProgressBar(this));
            loadingDialog.setCancelable(false);
        }
        // Skipped while the activity is finishing, so no dialog appears on a screen that is
        // closing.
        if (!isFinishing()) {
            loadingDialog.show();
        }
    }

    public void hideLoading() {
        // Does nothing when the dialog was never built or is already hidden.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    public boolean isLoading() {
        return loadingDialog != null && loadingDialog.isShowing();
    }

    public void showToast(String message) {
        if (message != null) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    public void showToast(@StringRes int resId) {
        showToast(getString(resId));
    }

    /** Shows a message at the bottom of the screen. */
    public void showMessage(String message) {
        // The activity's content root anchors the snackbar. A null message returns before anything
        // is shown.
        View root = findViewById(android.R.id.content);
        if (message == null) {
            return;
        }
        if (root != null) {
            Snackbar.make(root, message, Snackbar.LENGTH_LONG).show();
        } else {
            // Without a content root to anchor a snackbar, the message falls back to a short
            // toast.
            showToast(message);
        }
    }

    public void showMessage(@StringRes int resId) {
        showMessage(getString(resId));
    }

    public void showError(String message) {
        showMessage(message);
    }

    public void showError(@StringRes int resId) {
        showMessage(getString(resId));
    }

    public void hideKeyboard() {
        // The keyboard is hidden through the focused view's window token. With no focused view,
        // the call does nothing.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns false when the service is missing or there is no active network. A network that
        // exists but is still connecting also counts as unavailable.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The answer comes back to onRequestPermissionsResult with the same request code.
     */
    public void requestAppPermissions(int requestCode, String... permissions) {
        ActivityCompat.requestPermissions(this, permissions, requestCode);
    }

    /** Called with the outcome of {@link #requestAppPermissions}: granted when every permission was. */
    public void onPermissionResult(int requestCode, boolean isGranted) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result counts as denied. Otherwise every permission must be granted, so camera
        // granted and storage denied gives false.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        // The request-code callback runs for every answer, including requests made through
        // requestPermission, and it runs before the PermissionResult callback.
        onPermissionResult(requestCode, granted);
        PermissionResult request = pendingPermissions.get(requestCode);
        if (request != null) {
            // Removed before the callback runs, so a callback that asks again with the same code
            // registers a fresh entry that is not deleted afterwards.
            pendingPermissions.remove(requestCode);
            request.setGranted(granted);
            onPermissionResult(request);
        }
    }

    // --- homework ---
    private final SparseArray<PermissionResult> pendingPermissions = new SparseArray<>();

    /** Asks for the request's permissions; the answer comes back to {@link #onPermissionResult(PermissionResult)}. */
    public void requestPermission(PermissionResult request) {
        // A pending request with the same code is replaced, and only the latest one hears the
        // answer.
        pendingPermissions.put(request.getRequestCode(), request);
        requestAppPermissions(request.getRequestCode(), request.getPermissions());
    }

    /** Called with an answered {@link #requestPermission} request. */
    public void onPermissionResult(PermissionResult result) {
    }

    // --- video (the player's protections) ---
    private AlertDialog screenCastDialog;
    private DisplayManager.DisplayListener displayListener;

    /** False on a rooted device: a build signed with test keys, or an su binary on the system paths. */
    public boolean isDeviceSecure() {
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return false;
        }
        // Only the file's existence is checked, in each of these five directories.
        for (String dir : new String[]{"/system/bin/", "/system/xbin/", "/sbin/", "/system/sbin/", "/vendor/bin/"}) {
            if (new File(dir + "su").exists()) {
                return false;
            }
        }
        return true;
    }

    public void notifyDeviceNotSecure() {
        showError(R.string.device_not_secure);
    }

    /** Shows that the organisation forbids screen casting here, until {@link #resetScreenRestriction}; its button leaves. */
    public void showScreenCastRestriction() {
        // Built once per activity and reused. It cannot be cancelled, so the back button does not
        // dismiss it.
        if (screenCastDialog == null) {
            screenCastDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.screen_cast_restricted_title)
                    .setMessage(R.string.screen_cast_restricted)
                    .setCancelable(false)
                    .setPositiveButton(R.string.okay, (dialog, which) -> finish())
                    .create();
        }
        // A second call while the dialog is showing does not show it again.
        if (!screenCastDialog.isShowing()) {
            screenCastDialog.show();
        }
    }

    public void resetScreenRestriction() {
        if (screenCastDialog != null && screenCastDialog.isShowing()) {
            screenCastDialog.dismiss();
        }
    }

    /** Watches the displays while the screen lives: when the cast display goes away, the restriction is lifted. */
    public void registerReceivers() {
        // Registers at most once per activity, so later calls return here.
        if (displayListener != null) {
            return;
        }
        DisplayManager displayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
        displayListener = new DisplayManager.DisplayListener() {
            @Override
            public void onDisplayAdded(int displayId) {
            }

            @Override
            public void onDisplayRemoved(int displayId) {
                // After a removal, a single remaining display lifts the restriction. For example,
                // the phone plus a cast display leaves 1 once the cast ends, while with two
                // external displays and one removed, 2 remain and the dialog stays.
                if (displayManager.getDisplays().length == 1) {
                    resetScreenRestriction();
                }
            }

            @Override
            public void onDisplayChanged(int displayId) {
            }
        };
        // Callbacks run on the main thread, where the dialog is dismissed.
        displayManager.registerDisplayListener(displayListener, new Handler(Looper.getMainLooper()));
    }

    // --- live classes ---
    /** Shows the screen's web page (R.id.webView) and hides its offline notice (R.id.tv_offline_state). */
    public void showWebContent() {
        setShown(co.valmera.mark.R.id.webView, true);
        setShown(co.valmera.mark.R.id.tv_offline_state, false);
    }

    /** Shows the screen's offline notice in place of its web page. */
    public void showOfflineState() {
        setShown(co.valmera.mark.R.id.webView, false);
        setShown(co.valmera.mark.R.id.tv_offline_state, true);
    }

    private void setShown(int id, boolean shown) {
        View view = findViewById(id);
        if (view != null) view.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onDestroy() {
        // The anonymous listener holds a reference to this activity, so it is unregistered before
        // the screen goes away.
        if (displayListener != null) {
            ((DisplayManager) getSystemService(Context.DISPLAY_SERVICE)).unregisterDisplayListener(displayListener);
        }
        // The dialogs are dismissed while the window still exists, before super.onDestroy runs.
        resetScreenRestriction();
        hideLoading();
        if (unBinder != null) {
            // Releases the views that the ButterKnife binding set on this activity.
            unBinder.unbind();
        }
        super.onDestroy();
    }
}
