package app.core.main.ui.common.sheets

import co.valmera.app.ui.common.bottomSheet.MyBottomSheetDTO

/** Told which option of a [MyBottomSheetFragment] was picked, and the tag the sheet was shown with. */
interface BottomSheetListener {
    fun onBottomSheetItemClicked(item: MyBottomSheetDTO, tag: String?)
}
