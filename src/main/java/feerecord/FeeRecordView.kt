package feerecord

import mvp.BasePresenter2

/** The new fee record screen as its presenter sees it (the fee settings come through BasePresenter2). */
interface FeeRecordView : BasePresenter2
