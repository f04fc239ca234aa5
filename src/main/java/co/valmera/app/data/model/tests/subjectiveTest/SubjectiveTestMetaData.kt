package co.valmera.app.data.model.tests.subjectiveTest

/** The subjective test an answer sheet is for: the test, the student's attempt and the content that holds the test. */
data class SubjectiveTestMetaData(
    val testId: Int? = null,
    val studentTestId: Int? = null,
    val contentId: Int? = null
)
