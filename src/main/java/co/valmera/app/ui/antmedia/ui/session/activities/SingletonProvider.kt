package co.valmera.app.ui.antmedia.ui.session.activities

import z7.SessionManager

object SingletonProvider : () -> SessionManager {
    /**
     * Each call asks HmsSessionManager.get(), so nothing is cached here.
     */
    override fun invoke(): SessionManager = SessionManager.getInstance()
}
