package co.valmera.app.ui.antmedia.ui.session.activities

import z7.AppAnalytics

/**
 * Resolves the AppAnalytics instance on each call.
 */
internal val analytics: () -> AppAnalytics =
    { AppAnalytics.getInstance() }
