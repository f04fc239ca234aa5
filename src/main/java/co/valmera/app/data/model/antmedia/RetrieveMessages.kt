/*
 * Acts as a list of message items while also wrapping a separate arrayList; its size and contains
 * read the inherited list, not arrayList.
 */
package co.valmera.app.data.model.antmedia

data class RetrieveMessages(
    val arrayList: ArrayList<RetrieveMessagesItem>
) : ArrayList<RetrieveMessagesItem>(){
    override val size: Int get() = super.size
    override fun contains(element: RetrieveMessagesItem): Boolean {
        return super.contains(element)
    }
}
