/*
 * Binds chat users to member rows and turns taps into listener calls. Tapping a user's image asks
 * for that user to be made admin, and tapping the row asks for removal. Each bind sets the name,
 * picture and optional sub-name. It then uses mode, canEdit and the permission flags to decide
 * which controls show, and picks a coloured label. The users list is the same ArrayList object
 * passed in, and updateList changes it in place.
 */
package co.valmera.app.ui.common.chatV2.createGroup

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.chatV2.ChatUser
import constants.AppConstants
import utils.ImageLoader

class CreateGroupAdapter(
    private var context: Context,
    private var users: ArrayList<ChatUser>,
    private var listener: CreateGroupListener,
    private val mode: Int,
    private val canEdit: Boolean
) : RecyclerView.Adapter<CreateGroupAdapter.MemberViewHolder>() {

    interface CreateGroupListener {
        fun onMakeAdmin(participant: ChatUser)
        fun onRemoveMember(participant: ChatUser)
    }

    override fun getItemCount() = users.size

    override fun onBindViewHolder(holder: MemberViewHolder, position: Int) {
        val user = users[position]

        holder.itemView.visibility = VISIBLE

        holder.imageView.setOnClickListener { onMakeAdminClick(user, it) }

        holder.nameView.text = user.name

        ImageLoader.load(holder.imageView, user.imageUrl, user.name)

        if (TextUtils.isEmpty(user.subName)) {
            holder.descriptionView.visibility = GONE
        } else {
            holder.descriptionView.visibility = VISIBLE
            holder.descriptionView.text = user.subName
        }

        // Permission controls are evaluated for every mode except 1 and 8, and for mode 8 only
        // when canEdit is true; otherwise only the options icon is hidden.
        if ((mode != 1 && mode != 8) || (mode == 8 && canEdit)) {
            // Admins get INVISIBLE rather than GONE, so the icon still reserves its space in the
            // row.
            if (user.permissions?.isAdmin() == AppConstants.YesNo.YES.value) {
                holder.optionsIcon.visibility = INVISIBLE
            } else {
                holder.optionsIcon.visibility = VISIBLE
            }

            // When isAdmin() is -1, or permissions is null, optionsLayout is hidden.
            if (user.permissions?.isAdmin() != -1) {
                // Only an isAdmin() value of exactly 0 shows the options layout; any other value
                // hides it.
                if (user.permissions?.isAdmin() == 0) {
                    holder.optionsLayout.visibility = VISIBLE
                } else {
                    holder.optionsLayout.visibility = GONE
                }
            } else {
                holder.optionsLayout.visibility = GONE
            }

            // Same pattern for canReply: only 0 shows the reply icon. With null permissions the
            // outer test passes because null differs from -1, then the inner test fails, so the
            // icon is hidden.
            if (user.permissions?.canReply != -1) {
                if (user.permissions?.canReply == 0) {
                    holder.replyStatusIcon.visibility = VISIBLE
                } else {
                    holder.replyStatusIcon.visibility = GONE
                }
            } else {
                holder.replyStatusIcon.visibility = GONE
            }
        } else {
            holder.optionsIcon.visibility = INVISIBLE
        }

        // Admin status is checked before user type, so an admin who is also a parent or tutor gets
        // the admin label and colours. labelView comes from findViewById and may be null, in which
        // case every call here is skipped.
        if (user.permissions?.isAdmin() == AppConstants.YesNo.YES.value) {
            holder.labelView?.visibility = VISIBLE
            holder.labelView?.text = context.getString(R.string.admin_caps)
            holder.labelView?.setBackgroundColor(ContextCompat.getColor(context, R.color.admin_background))
            holder.labelView?.setTextColor(ContextCompat.getColor(context, R.color.admin_text))
        } else if (user.userType == AppConstants.PersonType.PARENT.value) {
            holder.labelView?.visibility = VISIBLE
            holder.labelView?.text = user.label
            holder.labelView?.setBackgroundColor(ContextCompat.getColor(context, R.color.parent_background))
            holder.labelView?.setTextColor(ContextCompat.getColor(context, R.color.parent_text))
        } else if (user.userType == AppConstants.PersonType.TUTOR.value) {
            holder.labelView?.visibility = VISIBLE
            holder.labelView?.text = user.label
            holder.labelView?.setBackgroundColor(ContextCompat.getColor(context, R.color.faculty_background))
            holder.labelView?.setTextColor(ContextCompat.getColor(context, R.color.faculty_text))
        } else {
            holder.labelView?.visibility = GONE
        }

        holder.itemView.setOnClickListener { onRemoveClick(user, user, it) }
    }

    /**
     * A removal request goes out for mode 8 with canEdit, whatever the user's role, or for any
     * other mode when the user is not an admin. Example: mode 8 without canEdit never calls the
     * listener, and mode 2 with an admin also does nothing.
     */
    private fun onRemoveClick(user: ChatUser, participant: ChatUser, view: View) {
        if (mode == 8 && canEdit) {
            listener.onRemoveMember(user)
        } else if (mode != 8 && participant.permissions?.isAdmin() != AppConstants.YesNo.YES.value) {
            listener.onRemoveMember(user)
        }
    }

    private fun onMakeAdminClick(user: ChatUser, view: View) {
        listener.onMakeAdmin(user)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MemberViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_group_info_new, parent, false)
        return MemberViewHolder(view)
    }

    /**
     * Null entries are dropped. With clearExisting false the new users are appended, so passing
     * the same users twice lists them twice.
     */
    fun updateList(users: ArrayList<ChatUser?>, clearExisting: Boolean) {
        if (clearExisting) {
            this.users.clear()
        }

        this.users.addAll(users.filterNotNull())
        notifyDataSetChanged()
    }

    /**
     * requireViewById throws if the layout lacks the id, while labelView stays null when its view
     * is missing.
     */
    inner class MemberViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {

        internal val nameView: TextView = itemView.requireViewById(R.id.tv_participants_name)

        internal val imageView: ImageView = itemView.requireViewById(R.id.iv_user_image)

        internal val labelView: TextView? = itemView.findViewById(R.id.tv_permmission_label)

        internal val optionsLayout: LinearLayout = itemView.requireViewById(R.id.ll_options)

        internal val descriptionView: TextView = itemView.requireViewById(R.id.tv_description)

        internal val replyStatusIcon: ImageView = itemView.requireViewById(R.id.ic_reply_status)

        internal val optionsIcon: ImageView = itemView.requireViewById(R.id.ivOptions)
    }
}
