package co.valmera.app.data.model.hms.responseModel

/** How many students are in a hybrid session. */
data class HybridSessionStudentCount(val data: Data) {
    data class Data(val activeStudents: Int)
}
