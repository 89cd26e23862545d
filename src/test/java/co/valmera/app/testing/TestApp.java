package co.valmera.app.testing;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import co.valmera.app.ValmeraApplication;
import co.valmera.app.data.model.base.UserBaseModel;
import co.valmera.app.data.network.env.BuildEnvironment;
import co.valmera.app.data.network.env.EnvConfig;
import co.valmera.app.data.network.env.Vertical;
import co.valmera.backend.BackendServer;
import com.google.gson.Gson;
import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import static org.robolectric.Shadows.shadowOf;

/** Test support: the backend replacement on a free port with the app pointed at it, and screen helpers. */
public final class TestApp {

    private TestApp() {
    }

    public static ValmeraApplication app() {
        return (ValmeraApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * Starts the backend replacement on a free port and selects it in the app's build environment, the
     * way the build-info screen does. Requests then run on the calling thread.
     */
    public static BackendServer startBackend() throws Exception {
        // FileProvider keeps the folders of the first app it served; each test has its own app.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
        // A Snackbar left showing by an earlier test would queue every later one.
        java.lang.reflect.Field snackbars = Class.forName("com.google.android.material.snackbar.SnackbarManager")
                .getDeclaredField("snackbarManager");
        snackbars.setAccessible(true);
        snackbars.set(null, null);
        RxJavaPlugins.reset();
        RxAndroidPlugins.reset();
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        RxAndroidPlugins.setMainThreadSchedulerHandler(s -> Schedulers.trampoline());
        BackendServer backend = BackendServer.start(0);
        pointAt(backend.baseUrl());
        return backend;
    }

    /** Adds the URL to the selected option's API vertical, selects it and saves the config. */
    public static void pointAt(String url) {
        BuildEnvironment environment = app().getBuildEnvironment();
        EnvConfig config = environment.config();
        Vertical api = config.options().get(config.selectedIndex()).verticals().get(0);
        api.urls().add(url);
        api.selectIndex(api.urls().size() - 1);
        environment.updateConfig(config);
    }

    /** Lets the payment stand-in's checkouts succeed (true) or answer unpaid (false): set by tests alone. */
    public static void setPaymentsPaid(boolean paid) {
        try {
            java.lang.reflect.Field field = stub.payments.PaymentGateway.class.getDeclaredField("paid");
            field.setAccessible(true);
            field.set(null, paid);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts with a logged-in session of the seed user. */
    public static void loginAs(BackendServer backend, int userId) {
        UserBaseModel user = new Gson().fromJson(backend.store().byId("users", userId), UserBaseModel.class);
        app().getAppPreferences().saveSession(backend.auth().tokenFor(userId), user);
    }

    public static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Starts the screen with the intent, through its whole setup. */
    public static <T extends Activity> T open(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    public static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Clicks the view showing this text under the root, or the nearest clickable one around it. */
    public static boolean clickText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            View target = view;
            while (!target.hasOnClickListeners() && !target.isClickable()) target = (View) target.getParent();
            return target.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** Clicks the view with this id in the dialog shown last. */
    public static void clickInDialog(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        idle();
    }

    /** The listener a pull on the refresh layout calls. */
    public static SwipeRefreshLayout.OnRefreshListener pullRefreshListener(SwipeRefreshLayout layout) throws Exception {
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        return (SwipeRefreshLayout.OnRefreshListener) listener.get(layout);
    }

    /** Every text shown in the activity's window (Snackbars included). */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
