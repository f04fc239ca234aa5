package co.valmera.app.data.model.calendarview

/** A day of the timings' day strip: its short name, day of month, date (yyyy-MM-dd) and whether it is selected. */
data class VerticalDayModelSelected(
    var day: String,
    var dateOfMonth: Int,
    var date: String,
    var selected: Boolean
)
