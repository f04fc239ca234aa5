package common

import api.ApiService

/**
 * Keeps the given courses for offline use before an unauthenticated logout. The data manager has
 * no offline store yet (media area), and the course lists it hands out are empty until then.
 */
fun ApiService.saveCourses(courses: List<Any?>) {
}
