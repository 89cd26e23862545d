package co.valmera.app.data.model.payments.feerecord

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/** A fee record as the fee screens are opened with it: its id. */
@Parcelize
class FeeRecord(var id: Int = 0) : Parcelable
