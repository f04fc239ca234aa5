/*
 * Wraps a server response whose JSON data object Gson reads into the nested ConversationDetail,
 * which holds a conversation id and an isExisting value. The other response fields come from
 * BaseResponseModel.
 */
package co.valmera.app.data.model.chat;

import co.valmera.app.data.model.base.BaseResponseModel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CreateConversationResponse extends BaseResponseModel {

    @Expose @SerializedName("data") private ConversationDetail conversationDetail;

    public ConversationDetail getConversationDetail() {
        return conversationDetail;
    }

    public class ConversationDetail {
        @Expose @SerializedName("_conversationId") private String conversationId;
        /**
         * Kept as the raw int from the JSON; a missing key leaves it at 0.
         */
        @Expose @SerializedName("isExisting") private int isExisting;

        public String getConversationId() {
            return conversationId;
        }

        public int getIsExisting() {
            return isExisting;
        }

        public void setConversationId(String conversationId) {
            this.conversationId = conversationId;
        }

        public void setIsExisting(int isExisting) {
            this.isExisting = isExisting;
        }
    }
}
