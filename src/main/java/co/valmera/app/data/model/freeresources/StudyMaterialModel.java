package co.valmera.app.data.model.freeresources;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/** A folder level's study material link ("studyMaterialUrl" of a MultilevelFolderResponse). */
public class StudyMaterialModel {
    @Expose
    @SerializedName("url")
    public String url;
}
