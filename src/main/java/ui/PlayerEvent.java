package ui;

import constants.AppConstants;

/**
 * Posted on the app's primary bus to tell the media player what to do (pause, resume, stop),
 * with an optional value for the action.
 */
public class PlayerEvent {

    private final AppConstants.PlayerAction action;
    private final Object data;

    public PlayerEvent(AppConstants.PlayerAction action, Object data) {
        this.action = action;
        this.data = data;
    }

    public AppConstants.PlayerAction getAction() {
        return action;
    }

    public Object getData() {
        return data;
    }
}
