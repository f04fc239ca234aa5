package common

import api.ApiService
import models.CourseItem

/**
 * Keeps the given downloaded items in the offline store before an unauthenticated logout, so
 * they are there after the next sign-in.
 */
fun ApiService.saveCourses(courses: List<Any?>) {
    courses.filterIsInstance<CourseItem>().forEach { saveOfflineItem(it) }
}
