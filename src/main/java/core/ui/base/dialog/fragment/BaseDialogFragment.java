package core.ui.base.dialog.fragment;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/** Base of the app's dialogs that slide up from the bottom of the screen. */
public abstract class BaseDialogFragment extends BottomSheetDialogFragment {
}
