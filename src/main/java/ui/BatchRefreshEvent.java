package ui;

/** Sent when a batch's screens should reload it. */
public class BatchRefreshEvent {
}
