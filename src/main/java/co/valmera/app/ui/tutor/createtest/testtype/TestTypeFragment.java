/*
 * Drives the first step of assigning or editing a test. It works on the TestBaseModel passed in
 * its arguments and hands it back to the host activity, which must implement TestTypeListener.
 * When assigning, the name field and two radio groups write straight into that model, and
 * showOnlineTypes keeps the online sub-choice and the builder button in step with it. Next checks
 * the name and calls onTestSelected. When editing, the inputs are hidden, a summary is shown and
 * the model goes back as it came. The builder button asks the backend for a page link, passes it
 * to openCmsWebview, and the request is disposed with the view.
 */
package co.valmera.app.ui.tutor.createtest.testtype;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

import app.ui.date.AppConstants;
import co.valmera.app.data.model.base.BatchBaseModel;
import co.valmera.app.data.model.base.TestBaseModel;
import co.valmera.app.data.network.api.TestsApi;
import co.valmera.mark.R;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import shared.app.core.ui.base.BaseFragment;

/**
 * First step of assigning a test: its name and type (online from the question bank or built in the
 * test builder, offline, practice). When editing, it shows the test and its students and moves on to
 * the next step; a test-builder test can be opened in the builder.
 */
public class TestTypeFragment extends BaseFragment {

    public static final String TAG = "TestTypeFragment";

    /** The screen the type step reports to. */
    public interface TestTypeListener {
        /** The test's type and name are chosen (or, when editing, confirmed). */
        void onTestSelected(TestBaseModel test);

        void setBatches(ArrayList<BatchBaseModel> batches);

        void setSelectedBatch(BatchBaseModel batch);

        /** Opens the test builder's page for the test. */
        void openCmsWebview(String url, int redirectionType, int categoryId);

        /** The type picked so far (assigning only). */
        default void setTestType(int type) {
        }

        /** How many students the test is for (editing only). */
        default void onStudentCountLoaded(int students) {
        }
    }

    /**
     * The model the screen edits in place; this same object is what onTestSelected hands back, so
     * its name and type fields carry the choices made here.
     */
    private TestBaseModel test;
    private BatchBaseModel batch;
    private boolean isEdit;
    /**
     * The pending builder-link request, kept so onDestroyView can dispose it.
     */
    private Disposable linkCall;

    public static TestTypeFragment newInstance(TestBaseModel test, ArrayList<BatchBaseModel> batches, BatchBaseModel batch,
                                               boolean isEdit, int studentsInTest) {
        Bundle args = new Bundle();
        args.putParcelable("test", test);
        args.putParcelable("batch", batch);
        args.putBoolean("isEdit", isEdit);
        args.putInt("students", studentsInTest);
        TestTypeFragment fragment = new TestTypeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Casts the host activity, so a host that does not implement TestTypeListener fails here with
     * a ClassCastException on first use.
     */
    private TestTypeListener listener() {
        return (TestTypeListener) requireActivity();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_test_type, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        test = requireArguments().getParcelable("test");
        batch = requireArguments().getParcelable("batch");
        isEdit = requireArguments().getBoolean("isEdit");
        EditText name = view.findViewById(R.id.et_test_name);
        RadioGroup types = view.findViewById(R.id.rg_test_type);
        RadioGroup onlineTypes = view.findViewById(R.id.rg_online_test_type);
        Button builder = view.findViewById(R.id.btn_open_test_builder);
        TextView info = view.findViewById(R.id.tv_test_type_info);
        // Tells the host which batch the test is for before either mode is set up.
        if (batch != null) listener().setSelectedBatch(batch);
        if (isEdit) {
            int students = requireArguments().getInt("students");
            name.setVisibility(View.GONE);
            types.setVisibility(View.GONE);
            onlineTypes.setVisibility(View.GONE);
            // The summary shows the test's name, its type's label from typeName and the student
            // count from the arguments.
            info.setText(getString(R.string.tests_edit_info, test.getTestName(), typeName(test.getTestType()), students));
            listener().onStudentCountLoaded(students);
            // Only a test-builder test (online type CLP_CMS) can be reopened in the builder; other
            // tests lose the button.
            builder.setVisibility(isBuilderTest() ? View.VISIBLE : View.GONE);
        } else {
            info.setVisibility(View.GONE);
            name.setText(test.getTestName());
            // A zero type means none is chosen yet, so a new test starts as Online and, within
            // that, as a question-bank (PRO_PROFS) test.
            if (test.getTestType() == 0) test.setTestType(AppConstants.TestType.Online.getValue());
            if (test.getOnlineTestType() == 0) test.setOnlineTestType(AppConstants.OnlineTestType.PRO_PROFS.getValue());
            // Any type other than Offline or Practice checks the Online button, matching the
            // defaults just set.
            types.check(test.getTestType() == AppConstants.TestType.Offline.getValue() ? R.id.rb_type_offline
                    : test.getTestType() == AppConstants.TestType.Practice.getValue() ? R.id.rb_type_practice : R.id.rb_type_online);
            onlineTypes.check(isBuilderTest() ? R.id.rb_online_test_builder : R.id.rb_online_question_bank);
            // Listeners are attached after the initial checks, so restoring the saved choices does
            // not fire them and report a type the user never picked.
            types.setOnCheckedChangeListener((group, id) -> {
                // Maps the checked button back to a type value, stores it on the test, reports it
                // to the host, then re-evaluates which online controls show.
                test.setTestType(id == R.id.rb_type_offline ? AppConstants.TestType.Offline.getValue()
                        : id == R.id.rb_type_practice ? AppConstants.TestType.Practice.getValue() : AppConstants.TestType.Online.getValue());
                listener().setTestType(test.getTestType());
                showOnlineTypes(onlineTypes, builder);
            });
            onlineTypes.setOnCheckedChangeListener((group, id) -> {
                // Only the test-builder button maps to CLP_CMS; any other checked id falls back to
                // PRO_PROFS.
                test.setOnlineTestType(id == R.id.rb_online_test_builder ? AppConstants.OnlineTestType.CLP_CMS.getValue()
                        : AppConstants.OnlineTestType.PRO_PROFS.getValue());
                showOnlineTypes(onlineTypes, builder);
            });
            // Runs once by hand so visibility matches the restored type before any change; for
            // example, a saved Offline test hides both the online choices and the builder button.
            showOnlineTypes(onlineTypes, builder);
        }
        builder.setOnClickListener(v -> {
            // When assigning, the typed name is stored on the test before leaving for the builder,
            // so it stays with the other choices.
            if (!isEdit) test.setTestName(name.getText().toString().trim());
            openBuilder();
        });
        view.findViewById(R.id.btn_test_type_next).setOnClickListener(v -> {
            if (!isEdit) {
                // A name that is blank after trimming stops the step with an error; edit mode
                // skips this because the name field is hidden.
                if (name.getText().toString().trim().isEmpty()) {
                    showError(R.string.tests_enter_test_name);
                    return;
                }
                test.setTestName(name.getText().toString().trim());
            }
            listener().onTestSelected(test);
        });
    }

    private boolean isBuilderTest() {
        return test.getOnlineTestType() == AppConstants.OnlineTestType.CLP_CMS.getValue();
    }

    /**
     * Shows the online sub-choice only for an Online test, and the builder button only when that
     * test is also of the builder kind; for example, Online with PRO_PROFS shows the choices but
     * hides the button.
     */
    private void showOnlineTypes(RadioGroup onlineTypes, Button builder) {
        boolean online = test.getTestType() == AppConstants.TestType.Online.getValue();
        onlineTypes.setVisibility(online ? View.VISIBLE : View.GONE);
        builder.setVisibility(online && isBuilderTest() ? View.VISIBLE : View.GONE);
    }

    /**
     * Labels any type that is neither Offline nor Practice as online, the same fallback the radio
     * buttons use.
     */
    private String typeName(int type) {
        return getString(type == AppConstants.TestType.Offline.getValue() ? R.string.tests_type_offline
                : type == AppConstants.TestType.Practice.getValue() ? R.string.tests_type_practice : R.string.tests_type_online);
    }

    /** Asks the backend for the builder's page of this batch's new test (or of the test being edited). */
    private void openBuilder() {
        // Without a batch there is nothing to ask for, so the tap does nothing.
        if (batch == null) return;
        // A new test sends no id; when editing, the batch test id lets the backend return the
        // existing test's page.
        Integer testId = isEdit ? test.getBatchTestId() : null;
        // Runs on the IO scheduler and delivers on the main thread. The response's url,
        // redirectionType and categoryId go to the host, and a failure's message goes to
        // handleError.
        linkCall = getActivityComponent().dataManager().api(TestsApi.class).cmsLink(batch.getBatchId(), testId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> listener().openCmsWebview(response.getData().get("url").getAsString(),
                                response.getData().get("redirectionType").getAsInt(), response.getData().get("categoryId").getAsInt()),
                        error -> handleError(error.getLocalizedMessage()));
    }

    @Override
    public void onDestroyView() {
        // Disposing here stops a late link response from reaching a host the view no longer
        // belongs to.
        if (linkCall != null) linkCall.dispose();
        super.onDestroyView();
    }
}
