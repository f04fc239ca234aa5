package ui;

import constants.AppConstants;

/** Sent on the app's primary bus to the media player: pause, resume or stop, with optional data. */
public class PlayerEvent {

    private final AppConstants.PlayerActionType action;
    private final Object data;

    public PlayerEvent(AppConstants.PlayerActionType action, Object data) {
        this.action = action;
        this.data = data;
    }

    public AppConstants.PlayerActionType getAction() {
        return action;
    }

    public Object getData() {
        return data;
    }
}
