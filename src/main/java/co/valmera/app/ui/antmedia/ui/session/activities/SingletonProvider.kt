package co.valmera.app.ui.antmedia.ui.session.activities

import z7.HmsSessionManager

object SingletonProvider : () -> HmsSessionManager {
    /**
     * Each call asks HmsSessionManager.get(), so nothing is cached here.
     */
    override fun invoke(): HmsSessionManager = HmsSessionManager.get()
}
