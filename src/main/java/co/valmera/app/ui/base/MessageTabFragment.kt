/*
 * A base for home tabs that show one fixed message: a subclass passes the string resource, and the
 * inflated layout's empty-state text shows it.
 */
package co.valmera.app.ui.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import databinding.FragmentHomeTabBinding

/** A home tab whose area is still to come: it shows one line that says so. */
abstract class MessageTabFragment(@StringRes private val messageRes: Int) : BaseFragment() {

    private var binding: FragmentHomeTabBinding? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentHomeTabBinding.inflate(inflater, container, false)
        this.binding = binding
        return binding.root
    }

    /**
     * This runs from BaseFragment's onViewCreated, after onCreateView has stored the binding.
     */
    override fun setUpViews(view: View) {
        binding?.tvEmpty?.apply {
            setText(messageRes)
            visibility = View.VISIBLE
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding lets the old view go while the fragment itself lives on.
        binding = null
    }
}
