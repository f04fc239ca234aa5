/*
 * Maps one level of a folder tree: "data" holds the subfolders and attachments at that level,
 * their counts, and a study-material object. The lists and the counts are separate JSON fields,
 * and nothing here derives one from the other. The nested class is inner and non-static, and each
 * of its fields is public as well as reachable through accessors.
 */
package co.valmera.app.data.model.freeresources;

import co.valmera.app.data.model.base.BaseResponseModel;
import co.valmera.app.data.model.notices.history.Attachment;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class MultilevelFolderResponse extends BaseResponseModel {
    /**
     * Null when the response has no "data" key.
     */
    @Expose
    @SerializedName("data")
    public MultilevelFolder multilevelFolder;


    public MultilevelFolder getMultilevelFolder() {
        return multilevelFolder;
    }

    public class MultilevelFolder {
        @Expose
        @SerializedName("folders")
        public ArrayList<FolderModel> folders;

        @Expose
        @SerializedName("attachments")
        public ArrayList<Attachment> attachments;

        @Expose
        @SerializedName("studyMaterialUrl")
        public StudyMaterialModel studyMaterialUrl;

        /**
         * Stays 0 when the JSON omits the key; read as sent, not computed from folders.
         */
        @Expose
        @SerializedName("foldersCount")
        public int foldersCount = 0;

        @Expose
        @SerializedName("attachmentsCount")
        public int attachmentsCount = 0;



        /**
         * Null, not empty, when the JSON has no "attachments" key.
         */
        public ArrayList<Attachment> getAttachments() {
            return attachments;
        }

        public int getAttachmentsCount() {
            return attachmentsCount;
        }

        public ArrayList<FolderModel> getFolders() {
            return folders;
        }

        public int getFoldersCount() {
            return foldersCount;
        }

        public void setAttachments(ArrayList<Attachment> attachments) {
            this.attachments = attachments;
        }

        public void setAttachmentsCount(int attachmentsCount) {
            this.attachmentsCount = attachmentsCount;
        }

        public void setFolders(ArrayList<FolderModel> folders) {
            this.folders = folders;
        }

        public void setFoldersCount(int foldersCount) {
            this.foldersCount = foldersCount;
        }


        public StudyMaterialModel getStudyMaterialUrl() {
            return studyMaterialUrl;
        }

        public void setStudyMaterialUrl(StudyMaterialModel studyMaterialUrl) {
            this.studyMaterialUrl = studyMaterialUrl;
        }
    }
}
