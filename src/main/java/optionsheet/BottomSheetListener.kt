package optionsheet

import co.valmera.app.ui.common.bottomSheet.MyBottomSheetDTO

/** Told which option of a BottomSheetHelper's sheet was picked, with the sheet's tag. */
interface BottomSheetListener {
    fun onBottomSheetItemClick(item: MyBottomSheetDTO, tag: String?)
}
