/*
 * Maps a response of the form {"data":{"list":[...]}} into a TagsList of NameId entries, on top of
 * whatever BaseResponseModel carries.
 */
package co.valmera.app.data.model.freeresources;

import co.valmera.app.data.model.base.BaseResponseModel;
import co.valmera.app.data.model.base.NameId;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class TagsListModel extends BaseResponseModel {

    @Expose
    @SerializedName("data")
    private TagsList tagsList;


    public TagsListModel.TagsList getTagsList(){
         return tagsList;
    }

    public void setTagsList(TagsListModel.TagsList tagsList) {
        this.tagsList = tagsList;
    }

    /**
     * Inner, non-static class; Gson fills list from the "list" key and leaves it null when that
     * key is absent.
     */
    public class TagsList {
        @Expose
        @SerializedName("list")
        private ArrayList<NameId> list;

        public ArrayList<NameId> getList() {
            return list;
        }

        public void setList(ArrayList<NameId> list) {
            this.list = list;
        }
    }
}
