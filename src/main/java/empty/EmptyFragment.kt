package empty

import co.valmera.app.R
import co.valmera.app.ui.base.MessageTabFragment

/** The page of a home tab whose screen the app does not know: it shows that there is nothing here yet. */
class EmptyFragment : MessageTabFragment(R.string.tab_name_empty)
