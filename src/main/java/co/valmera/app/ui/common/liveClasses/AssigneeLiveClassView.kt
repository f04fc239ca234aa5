/*
 * Declares what a live-class assignee screen's presenter contract exposes: loading state, choosing
 * and showing assignees with a running count, scheduling or creating a live class, date and time
 * pickers, and error display.
 */
package co.valmera.app.ui.common.liveClasses

import co.valmera.app.data.model.common.deeplink.ParamList
import co.valmera.app.data.model.liveClasses.AssigneeData
import mvp.BaseMvpView
import mvp.DetachablePresenter

interface AssigneeLiveClassView<V : BaseMvpView> :DetachablePresenter<V> {
    fun showLoading(shouldShow:Int)
    fun showAssigneeSelection(courseId:Long,assigneeIds:List<Int>,folderId:Long,classroomId:Int?)
    fun showParams(params:ParamList)
    /**
     * scheduleClass defaults to true when the caller leaves it out.
     */
    fun getAssigneeList(paramList:ArrayList<Int>, scheduleClass:Boolean=true)
    fun showAssignees(selectedAssigneeId:Long,assigneeIds:List<Int>,autoRefresh:Boolean)
    fun updateAssignee(position: Int, assigneeCount: Int)
    fun setAssigneeCount(assigneeCount: Int)
    fun getAssigneeCount():Int
    fun removeAssignee(assigneeCount: Int)
    fun showEmptyState()
    fun getSelectedAssignee():AssigneeData?
    fun showAssigneeDetails(assigneeData: AssigneeData?)
    /**
     * Takes its extra values as a ParamList, while createLiveClass below takes the assignee ids
     * and the chosen assignee directly.
     */
    fun scheduleLiveClass(
        courseId: Int,
        folderId: Int,
        description: String,
        scheduleTime: Long?,
        duration: Int,
        waitingRoomStatus: Int,
        autoAccept: Boolean,
        recordingPlayersStatus: Int,
        recordingCoPlayersStatus: Boolean,
        isRecorded: Boolean,
        paramList: ParamList
    )

    /**
     * Adds timezone, day and schedule selections to the scheduling fields, each nullable so it can
     * be left unset.
     */
    fun createLiveClass(
        assigneeIds: IntArray,
        courseId: Int,
        folderId: Int,
        description: String,
        scheduleTime: Long?,
        duration: Int,
        waitingRoomStatus: Int,
        autoAccept: Boolean,
        recordingPlayersStatus: Int,
        recordingCoPlayersStatus: Boolean,
        isRecorded: Boolean,
        assignee: AssigneeData?,
        selectedTimezoneId:Int?,
        selectedDayId:Int?,
        selectedScheduleId:Long?
    )

    fun showDatePicker(
        tag: String,
        pickerType: Int?,
        days: Int?
    )
    fun showTimePicker(
        tag: String,
        pickerType: Int?,
        days: Int?
    )
    fun isEnabled():Boolean
    fun isLoading():Boolean
    fun showError(error:String)
}
