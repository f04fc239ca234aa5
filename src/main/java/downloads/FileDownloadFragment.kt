package downloads

import androidx.fragment.app.Fragment

/** A list of files that downloads them: it is told where each download ended up, or that it failed. */
abstract class FileDownloadFragment : Fragment() {

    abstract fun onDownloadFailed(path: String)

    abstract fun onDownloadComplete(path: String)
}
