package chat;

import android.util.Log;

import com.google.gson.JsonObject;

import api.ApiService;
import io.reactivex.schedulers.Schedulers;

/**
 * Sends chat read receipts ("receive" when a message reached this device) to the backend as the
 * user it was initialised with; after reset() nothing is sent until init() is called again.
 */
public class MessageReceiptHelper {

    private static final String TAG = "MessageReceiptHelper";
    private final ApiService dataManager;
    private int userId = -1;
    private String authToken;

    public MessageReceiptHelper(ApiService dataManager) {
        this.dataManager = dataManager;
    }

    public void init(int userId, String authToken) {
        this.userId = userId;
        this.authToken = authToken;
    }

    public void reset() {
        userId = -1;
        authToken = null;
    }

    public void sendReceipt(String conversationId, String messageId, String type) {
        if (authToken == null || conversationId == null || messageId == null) return;
        JsonObject body = new JsonObject();
        body.addProperty("conversationId", conversationId);
        body.addProperty("messageId", messageId);
        body.addProperty("type", type);
        body.addProperty("userId", userId);
        dataManager.sendMessageReceipt(authToken, body)
                .subscribeOn(Schedulers.io())
                .subscribe(response -> { }, error -> Log.w(TAG, "Receipt not sent: " + error.getMessage()));
    }
}
