/*
 * Supplies the instance from MeetingConfig.getInstance, fetched anew on each call.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import livesession.MeetingConfig

internal val config: () -> MeetingConfig =
    { MeetingConfig.getInstance() }
