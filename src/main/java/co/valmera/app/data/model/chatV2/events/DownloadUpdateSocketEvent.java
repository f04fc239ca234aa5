package co.valmera.app.data.model.chatV2.events;

/** The downloads changed (an item finished or was removed): lists of them are read again. */
public class DownloadUpdateSocketEvent extends BaseSocketEvent {
}
