package droidninja.filepicker.models.sort

/** How the picker orders documents (stand-in of the droidninja file picker's). */
enum class SortingTypes {
    NAME, NONE
}
