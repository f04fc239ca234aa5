package co.valmera.app.data.model.common.deeplink

/** The parameters a live session link carries on to the session (PARAM_LIST, as JSON). */
class ParamList
