package co.valmera.app.ui.common.freeresources

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import co.valmera.app.R
import databinding.ActivityFreeResourcesBinding

/**
 * The organisation's free study material, opened on a tab (videos, documents, tests) and
 * optionally on one video. The material itself comes with the courses area; until then the
 * screen says which tab and video were asked for.
 */
class FreeResourcesActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityFreeResourcesBinding.inflate(layoutInflater)
        setContentView(binding.root)
        val tab = intent.getStringExtra(PARAM_TAB_NAME)
        val videoId = intent.getStringExtra(PARAM_VIDEO_ID)
        binding.tvFreeResources.text = getString(R.string.free_resources_empty, tab ?: "", videoId ?: "")
    }

    companion object {
        const val PARAM_TAB_NAME = "PARAM_TAB_NAME"
        const val PARAM_VIDEO_ID = "PARAM_VIDEO_ID"

        @JvmStatic
        fun start(context: Context, tabName: String?, videoId: String?) {
            context.startActivity(
                Intent(context, FreeResourcesActivity::class.java)
                    .putExtra(PARAM_TAB_NAME, tabName)
                    .putExtra(PARAM_VIDEO_ID, videoId)
            )
        }
    }
}
