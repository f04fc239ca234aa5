/*
 * Lists folders with a checkbox for picking one and an arrow for opening those that have
 * subfolders. One selected position is shared by all rows: tapping the checkbox or the name moves
 * it, rebinds every row and reports the folder, while the arrow only asks the listener to open the
 * folder. A folder id given at construction is checked once, when its row is first bound, and the
 * list can grow page by page or be cleared.
 */
package co.valmera.app.ui.common.liveClasses

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.liveClasses.FolderDetailsResult
import extensions.ViewUtils
import databinding.ItemGlobalFolderBinding

/**
 * selectedFolderId of -1 means no folder is waiting to be pre-checked.
 */
class FolderStructureAdapter(private val folderDetailsResultList: ArrayList<FolderDetailsResult>, private val folderStructureAdapterListener: FolderSelectionListener,private var selectedFolderId:Int?) :
    RecyclerView.Adapter<FolderStructureAdapter.FolderViewHolder>() {

        /**
         * -1 means no row is picked yet.
         */
        private var selectedPosition:Int = -1

    inner class FolderViewHolder(val globalFolderBinding: ItemGlobalFolderBinding) : RecyclerView.ViewHolder(globalFolderBinding.root) {

        /**
         * Same rules as onNameClick: a tap on the already picked row is ignored; otherwise every
         * row is rebound so only the new one shows as checked.
         */
        private fun onCheckClick(folderDetailsResult: FolderDetailsResult, view: View) {
            if(selectedPosition== absoluteAdapterPosition){
                return
            }
            selectedPosition= absoluteAdapterPosition
            notifyItemRangeChanged(0,folderDetailsResultList.size)
            folderStructureAdapterListener.onFolderSelected(folderDetailsResult)
        }

        private fun onNameClick(folderDetailsResult: FolderDetailsResult, view: View) {
            if(selectedPosition== absoluteAdapterPosition){
                return
            }
            selectedPosition= absoluteAdapterPosition
            notifyItemRangeChanged(0,folderDetailsResultList.size)
            folderStructureAdapterListener.onFolderSelected(folderDetailsResult)
        }

        /**
         * Opening is only reported for folders flagged as having subfolders, matching the arrow
         * being hidden for the rest.
         */
        private fun onArrowClick(folderDetailsResult: FolderDetailsResult, view: View) {
            if (ViewUtils.isTrue(folderDetailsResult.hasSubFolders)) {
                folderStructureAdapterListener.onFolderOpened(folderDetailsResult)
            }
        }

        fun bind(folderDetailsResult: FolderDetailsResult) {
            globalFolderBinding.tvFolderName.text = folderDetailsResult.folderName
            // Checked only when this row's position is the picked one, so a recycled view never
            // keeps a stale check.
            globalFolderBinding.cbSelect.isChecked = absoluteAdapterPosition == selectedPosition
            globalFolderBinding.ivArrow.visibility=ViewUtils.toVisibility(ViewUtils.isTrue(folderDetailsResult.hasSubFolders))
            globalFolderBinding.cbSelect.setOnClickListener { onCheckClick(folderDetailsResult, it) }
            globalFolderBinding.tvFolderName.setOnClickListener { onNameClick(folderDetailsResult, it) }
            globalFolderBinding.ivArrow.setOnClickListener { onArrowClick(folderDetailsResult, it) }
            // Check the initially selected folder once, as the picked row, then forget it
            if(selectedFolderId != -1 && !globalFolderBinding.cbSelect.isChecked && selectedFolderId==folderDetailsResult.folderId){
                globalFolderBinding.cbSelect.isChecked=true
                selectedPosition=absoluteAdapterPosition
                selectedFolderId=-1
            }
        }
    }

    /**
     * The parameter has the same name as the field, so this.folderDetailsResultList is the
     * adapter's list and the bare name is the incoming page.
     */
    fun addFolders(folderDetailsResultList:ArrayList<FolderDetailsResult>){
        val start=this.folderDetailsResultList.size
        this.folderDetailsResultList.addAll(folderDetailsResultList)
        // The added folders are announced as inserted at the old end of the list.
        notifyItemRangeInserted(start,folderDetailsResultList.size)
    }

    fun clearFolders(){
        val size=folderDetailsResultList.size
        folderDetailsResultList.clear()
        // The picked row went with the list
        selectedPosition=-1
        notifyItemRangeRemoved(0,size)
    }

    override fun getItemCount(): Int = folderDetailsResultList.size

    override fun onBindViewHolder(holder: FolderViewHolder, position: Int) {
        holder.bind(folderDetailsResultList[position])
    }

    /**
     * Requires a picked row; with selectedPosition at -1 the list lookup throws, so callers can
     * check getSelectedPosition first.
     */
    fun getSelectedFolder():FolderDetailsResult{
        return folderDetailsResultList[selectedPosition]
    }

    fun getSelectedPosition():Int{
        return selectedPosition
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FolderViewHolder {
        val binding = ItemGlobalFolderBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return FolderViewHolder(binding)
    }

    interface FolderSelectionListener {
        fun onFolderSelected(folderDetailsResult: FolderDetailsResult)
        fun onFolderOpened(folderDetailsResult: FolderDetailsResult)
    }
}
