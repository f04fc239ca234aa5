package feerecord

import mvp.BaseMvpView

/** The new fee record screen as its presenter sees it (the fee settings come through BaseMvpView). */
interface FeeRecordView : BaseMvpView
