/*
 * A function object that returns SessionManager.getInstance() each time it is invoked.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import livesession.SessionManager

object SingletonProvider : () -> SessionManager {
    override fun invoke(): SessionManager = SessionManager.getInstance()
}
