package co.valmera.app.ui.tutor.upgradepro

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import co.valmera.mark.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/** Tells a tutor whose plan is not premium that the feature needs the premium plan. */
class UpgradeProTutorFragment : BottomSheetDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.sheet_upgrade_pro, container, false).apply {
            findViewById<View>(R.id.btn_upgrade_pro_close).setOnClickListener { dismiss() }
        }

    companion object {
        const val TAG = "UpgradeProTutorFragment"
    }
}
