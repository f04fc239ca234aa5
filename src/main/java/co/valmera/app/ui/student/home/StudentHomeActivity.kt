package co.valmera.app.ui.student.home

import co.valmera.app.ui.tutor.home.HomeActivity

/**
 * The student's home: the tutor home's screen (its binding and StudentHomeViewModel), showing the
 * tabs that the backend gives a student.
 */
class StudentHomeActivity : HomeActivity()
