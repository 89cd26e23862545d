/*
 * Holds the views of the fragment_otp layout, each looked up once by id when the binding is made,
 * so the code-entry screen reaches its code field, verify button and text rows through fields.
 * Instances come only from inflate, which inflates the layout and passes the result to the private
 * constructor.
 */
package app.shared.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.shared.core.ui.common.widgets.ProgressButton;
import co.valmera.mark.R;

/** View binding of fragment_otp. */
public final class FragmentOtpBinding {
    private final View root;
    public final EditText edtOtp;
    public final ProgressButton llVerifyOtp;
    public final TextView tvOtpDesc;
    public final TextView tvVerifyPhone;
    public final TextView tvResendOtp;
    public final TextView tvResendTimer;
    public final TextView tvManualOtp;
    public final TextView tvOr;
    public final TextView tvErrorInfo;

    private FragmentOtpBinding(View root) {
        this.root = root;
        edtOtp = root.findViewById(R.id.edtOtp);
        llVerifyOtp = root.findViewById(R.id.llVerifyOtp);
        tvOtpDesc = root.findViewById(R.id.tvOtpDesc);
        tvVerifyPhone = root.findViewById(R.id.tvVerifyPhone);
        tvResendOtp = root.findViewById(R.id.tvResendOtp);
        tvResendTimer = root.findViewById(R.id.tvResendTimer);
        tvManualOtp = root.findViewById(R.id.tvManualOtp);
        tvOr = root.findViewById(R.id.tvOr);
        tvErrorInfo = root.findViewById(R.id.tvErrorInfo);
    }

    public View getRoot() {
        return root;
    }

    /**
     * With attachToParent true, LayoutInflater returns parent itself rather than the layout's
     * root, so getRoot then gives the parent and the id lookups search its whole tree.
     */
    public static FragmentOtpBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return new FragmentOtpBinding(inflater.inflate(R.layout.fragment_otp, parent, attachToParent));
    }
}
