/*
 * Zero-argument supplier that returns whatever HandRaiseFragment.getInstance() gives.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import livesession.HandRaiseFragment

object SessionManagerFactory : Function0<HandRaiseFragment> {
    override fun invoke(): HandRaiseFragment = HandRaiseFragment.getInstance()
}
