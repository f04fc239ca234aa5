package performance

import co.valmera.app.data.model.tests.stats.BatchStats
import mvp.BasePresenter2

/** The test performance screen: a test's results, its marks upload and its deletion. */
interface TestPerformanceView : BasePresenter2 {
    fun onStatsFetched(batchStats: BatchStats)
    fun onStatsFetchError()
    fun onMarksUploaded(status: Boolean)
    fun onTestDeleted()
}
