/*
 * Lists each fee record as its title above an instalments_paid_of line, counted from the
 * instalments' isPaid flags. records is refilled together with the rows, so a tapped position
 * indexes its record. That record's instalments open in PaymentsListingActivity, and a RESULT_OK
 * from there reloads the tab.
 */
package co.valmera.app.ui.shared.profile.payments

import android.app.Activity
import android.content.Intent
import co.valmera.app.data.model.studentprofile.MetaData
import co.valmera.app.data.model.studentprofile.Tab
import co.valmera.app.data.model.studentprofile.payments.PaymentsResponseModel
import co.valmera.app.ui.common.userprofile.paymentsfragment.paymentslisting.PaymentsListingActivity
import co.valmera.app.ui.shared.profile.tabs.ProfileTabItem
import co.valmera.app.ui.shared.profile.tabs.ProfileTabItem.Companion.withArguments
import co.valmera.mark.R

/** The profile tab listing the user's fee records; a tap opens the record's instalments. */
class PaymentsTabFragment : ProfileTabItem() {

    private val records = ArrayList<PaymentsResponseModel.Data.ResponseData>()

    override fun fetch() {
        call(api().payments(metaData.userId)) { answer ->
            records.clear()
            records.addAll(answer.data?.feeRecords.orEmpty())
            // For example, instalments with isPaid 1, 0 and 1 format instalments_paid_of with 2
            // and 3. A null feeRecords list shows the empty text.
            showItems(records.map { record ->
                "${record.title}\n" + getString(R.string.instalments_paid_of, record.instalments.count { it.isPaid == 1 }, record.instalments.size)
            })
        }
    }

    override fun onRowClicked(position: Int) {
        val record = records[position]
        @Suppress("DEPRECATION")
        startActivityForResult(PaymentsListingActivity.newIntent(requireContext(), position, record.title.orEmpty(), record.instalments), PAYMENTS_REQUEST)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == PAYMENTS_REQUEST && resultCode == Activity.RESULT_OK) fetch()
    }

    companion object {
        const val PAYMENTS_REQUEST = 4102

        fun newInstance(metaData: MetaData, tab: Tab) = PaymentsTabFragment().withArguments(metaData, tab)
    }
}
