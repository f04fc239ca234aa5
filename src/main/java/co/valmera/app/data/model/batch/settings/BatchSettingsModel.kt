package co.valmera.app.data.model.batch.settings

/** A batch's settings as the create test screen reads them: its owners and its co-owners' permissions. */
class BatchSettingsModel {

    class BatchSettings(
        val owner: List<Owner>?,
        val batchCoownerSettings: List<CoownerSetting>?
    )

    class Owner(val id: Int)

    /** A co-owner permission by its type (e.g. "BATCH"). */
    class CoownerSetting(val type: String?)
}
