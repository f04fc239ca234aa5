package drawer

/** A screen that shows the in-app update: told when a newer APK is available. */
interface DrawerListener {
    fun showUpdateLabel()
}
