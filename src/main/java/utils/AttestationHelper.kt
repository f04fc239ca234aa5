package utils

import androidx.lifecycle.MutableLiveData
import co.valmera.app.data.model.safetynet.DeviceAttestationData

/** Carries the latest device attestation result to the open screens, which act on its status. */
object AttestationHelper {
    val attestationLiveData: MutableLiveData<DeviceAttestationData> = MutableLiveData()
}
