package co.valmera.app.data.model.chatV2.events;

/** A socket event meant for the whole app rather than one conversation. */
public class GlobalSocketEvent extends BaseSocketEvent {
}
