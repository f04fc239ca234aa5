/*
 * Models one room participant, pairing display and hand-raise state with an optional peer and
 * metadata; construction derives a name acronym only when no peer image URL is given.
 */
package co.valmera.app.data.model.antmedia

import co.valmera.app.data.model.hms.HMSMetaData
import live.hms.video.sdk.models.HMSPeer
import utils.CurrencyFormatter

data class RoomParticipants (
    var name:String?,
    var connectionID:String?,
    var participantImage:Int,
    var isMuted:Boolean,
    var isHandRaiseRequested:Boolean,
    var requestStatus:Int,
    var userType:Int,
    var uniqueID:Int,
    var hmsUniqueID:String,
    var isStudentCalling:Boolean,
    var hmsPeer: HMSPeer?,
    var studentMetaData: HMSMetaData?,
    val peerImageUrl: String? = null,
) {
   /**
    * Starts null and is kept apart from the isHandRaiseRequested flag.
    */
   var  isHandRaiseStatusAccepted: Boolean? = null
   var countDuplicateTutorSpecific:Int = 1
   /**
    * Stays null if peerImageUrl is set or name is null.
    */
   var nameAcronym: String? = null

   init {
        // Without a peer image, show the name's acronym instead
        if (peerImageUrl.isNullOrEmpty()) {
            name?.let {
                nameAcronym = CurrencyFormatter.getInstance().getInitials(it)
            }
        }
    }

}
