package ui;

/** Sent when a batch was changed, such as its students. */
public class BatchUpdatedEvent {
}
