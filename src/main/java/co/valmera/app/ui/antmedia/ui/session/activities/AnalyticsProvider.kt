/*
 * Supplies the AppAnalytics instance on demand, fetching it through getInstance on each call.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import livesession.AppAnalytics

internal val analytics: () -> AppAnalytics =
    { AppAnalytics.getInstance() }
