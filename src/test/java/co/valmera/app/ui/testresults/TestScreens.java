package co.valmera.app.ui.testresults;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.valmera.app.data.model.base.BatchBaseModel;
import co.valmera.app.data.model.base.TestBaseModel;
import co.valmera.backend.BackendServer;
import com.google.gson.Gson;

/** What the test screens' tests share: the models callers pass (from the backend's records) and finding a view by its text. */
final class TestScreens {

    private TestScreens() {
    }

    /** A batch as the batch screens pass it; the owner's plan is not premium (nothing makes it so). */
    static BatchBaseModel batch(BackendServer backend, int id) {
        com.google.gson.JsonObject record = backend.store().byId("batches", id).deepCopy();
        record.addProperty("batchId", id);
        record.add("ownerId", record.get("tutorId"));
        return new Gson().fromJson(record, BatchBaseModel.class);
    }

    static TestBaseModel test(BackendServer backend, int id) {
        return new Gson().fromJson(backend.store().byId("tests", id), TestBaseModel.class);
    }

    /** The visible view showing exactly this text. */
    static <T extends TextView> T withText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            @SuppressWarnings("unchecked") T found = (T) view;
            return found;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
