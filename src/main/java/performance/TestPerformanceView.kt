package performance

import co.valmera.app.data.model.tests.stats.BatchStats
import mvp.BaseMvpView

/** The test performance screen: a test's results, its marks upload and its deletion. */
interface TestPerformanceView : BaseMvpView {
    fun onStatsFetched(batchStats: BatchStats)
    fun onStatsFetchError()
    fun onMarksUploaded(status: Boolean)
    fun onTestDeleted()
}
