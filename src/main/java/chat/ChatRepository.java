package chat;

import javax.inject.Inject;
import javax.inject.Singleton;

/** Holds the chat data of the signed-in user; reads it through the data manager. */
@Singleton
public class ChatRepository {

    @Inject
    public ChatRepository() {
    }
}
