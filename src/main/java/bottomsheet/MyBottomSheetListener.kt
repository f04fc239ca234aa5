package bottomsheet

import co.valmera.app.ui.common.bottomSheet.MyBottomSheetDTO

/** Told which upload option of a MyBottomSheetFragment was picked, with the sheet's tag. */
interface MyBottomSheetListener {
    fun onUploadOptionSelected(item: MyBottomSheetDTO, tag: String)
}
