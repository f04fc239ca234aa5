package feesettings

import mvp.BaseMvpView

/** The fee reminder settings screen: told when the settings are saved. */
interface PaymentNotificationsView : BaseMvpView {
    fun onSettingsSaved()
}
