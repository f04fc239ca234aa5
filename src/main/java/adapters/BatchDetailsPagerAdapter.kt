package adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/** The pages of a tabbed screen: fragments with their titles, in the order they were added. */
class BatchDetailsPagerAdapter(fragmentManager: FragmentManager) :
    FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    private val fragments = ArrayList<Fragment>()
    private val titles = ArrayList<String?>()

    /** Adds a page; a null fragment adds nothing. */
    fun addFragment(fragment: Fragment?, title: String?) {
        if (fragment == null) return
        fragments.add(fragment)
        titles.add(title)
        notifyDataSetChanged()
    }

    /** The position of the first page with this title, or -1. */
    fun getPositionByTitle(title: String?): Int = titles.indexOf(title)

    override fun getItem(position: Int): Fragment = fragments[position]

    override fun getCount(): Int = fragments.size

    override fun getPageTitle(position: Int): CharSequence? = titles[position]

    companion object {
        /**
         * The fragment that a FragmentPagerAdapter of the pager viewId put at position and that
         * the fragment manager restored, or null.
         */
        @JvmStatic
        fun findFragment(fragmentManager: FragmentManager, viewId: Int, position: Int): Fragment? {
            if (position < 0) return null
            return fragmentManager.findFragmentByTag("android:switcher:$viewId:$position")
        }
    }
}
