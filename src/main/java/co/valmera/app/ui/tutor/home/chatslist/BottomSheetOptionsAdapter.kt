/*
 * Lists bottom sheet options as rows showing each option's text and an icon loaded with Glide. A
 * tap on a row passes that option's deeplink, which may be null, to the OptionInteraction given at
 * construction. Acting on the deeplink is left to that callback.
 */
package co.valmera.app.ui.tutor.home.chatslist

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import co.valmera.app.data.model.chatV2.BottomSheetOption
import co.valmera.app.data.model.common.deeplink.DeeplinkModel

import com.bumptech.glide.Glide

import databinding.ItemBottomSheetOptionBinding

class BottomSheetOptionsAdapter(
    val options: ArrayList<BottomSheetOption>,
    val interaction: OptionInteraction
) : RecyclerView.Adapter<BottomSheetOptionsAdapter.OptionViewHolder>() {

    interface OptionInteraction {
        fun onDeeplinkSelected(deeplink: DeeplinkModel?)
    }

    override fun getItemCount(): Int {
        return options.size
    }

    override fun onBindViewHolder(holder: OptionViewHolder, position: Int) {
        holder.bind(options[position])
        // The listener is set again on each bind, replacing the one a recycled row held. It reads
        // options[position] with the position captured at bind time.
        holder.itemView.setOnClickListener {
            interaction.onDeeplinkSelected(options[position].deeplink)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OptionViewHolder {
        val binding =
            ItemBottomSheetOptionBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return OptionViewHolder(binding)
    }

    class OptionViewHolder(val binding: ItemBottomSheetOptionBinding) :
        RecyclerView.ViewHolder(binding.root) {

        var titleView: TextView = binding.tvOptionTitle
        var iconView: ImageView = binding.ivOptionIcon

        /**
         * The icon load is asynchronous. Loading into the same ImageView makes Glide drop the
         * earlier request from the row's previous use.
         */
        fun bind(option: BottomSheetOption) {
            titleView.text = option.text

            //set option icon
            Glide.with(itemView.context)
                .load(option.icon)
                .into(iconView)
        }
    }
}
