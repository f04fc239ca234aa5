package ui;

/** Sent when a course was removed, so that the lists that show it reload. */
public class CourseDeletedEvent {
}
