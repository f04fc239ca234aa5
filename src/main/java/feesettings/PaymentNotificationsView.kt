package feesettings

import mvp.BasePresenter2

/** The fee reminder settings screen: told when the settings are saved. */
interface PaymentNotificationsView : BasePresenter2 {
    fun onSettingsSaved()
}
