/*
 * Writes the current countdown value into the session's count text view. It uses the view model's
 * formatter when that is enabled, and otherwise writes a plain number adjusted for self-counting.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

internal class CountdownTextUpdater(
    private val activity: LiveSessionActivity,
    private val seconds: Int
) : () -> Unit {
    override fun invoke() {
        if (LiveSessionActivity.getLiveSessionViewModel(activity).shouldFormatCount()) {
            LiveSessionActivity.getBinding(activity)?.countLayout?.tvCount?.text =
                LiveSessionActivity.getLiveSessionViewModel(activity).formatCount(seconds, 1)
        } else {
            if (activity.isSelfCounted()) {
                // When self-counted, the shown value is one less and never below zero: seconds 3
                // shows "2", while 1 or below shows "0".
                if (seconds <= 1) {
                    LiveSessionActivity.getBinding(activity)?.countLayout?.tvCount?.text = "0"
                } else {
                    LiveSessionActivity.getBinding(activity)?.countLayout?.tvCount?.text = (seconds - 1).toString()
                }
            } else {
                LiveSessionActivity.getBinding(activity)?.countLayout?.tvCount?.text = seconds.toString()
            }
        }
    }
}
