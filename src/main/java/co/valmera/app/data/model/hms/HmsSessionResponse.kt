package co.valmera.app.data.model.hms

/** A live session's video room details: whether it is a hybrid session (older and v3 answers). */
class HmsSessionResponse(val data: HmsSessionData)

class HmsSessionData(val hybridSession: Boolean)

class HmsSessionV3Response(val data: HmsSessionV3Data)

class HmsSessionV3Data(val hms: HmsSessionData)
