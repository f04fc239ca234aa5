package co.valmera.app.ui.tutor.batchdetails.homework.detail;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import co.valmera.app.data.model.notices.history.Attachment;

import java.util.ArrayList;
import java.util.List;

import databinding.ItemHomeworkAttachmentBinding;

/**
 * The files of a homework (its attachments, a student's answers, the tutor's remarks): collapsed,
 * the first two; editable, each with a remove button that tells the listener.
 */
public class AttachmentAdapter extends RecyclerView.Adapter<AttachmentAdapter.ViewHolder> {

    /** Told when a file is removed from an editable list. */
    public interface OnAttachmentRemovedListener {
        default void removeAttachment(Attachment attachment) {
            onAttachmentRemoved(attachment);
        }

        default void onAttachmentRemoved(Attachment attachment) {
        }
    }

    private static final int COLLAPSED_COUNT = 2;

    private final Context context;
    private final ArrayList<Attachment> attachments;
    private final String batchId;
    private OnAttachmentRemovedListener listener;
    private String homeworkId;
    private String studentHwId;
    private boolean expanded;
    private boolean editable;

    public AttachmentAdapter(Context context, ArrayList<Attachment> attachments, String batchId, OnAttachmentRemovedListener listener) {
        this.context = context;
        this.attachments = attachments;
        this.batchId = batchId;
        this.listener = listener;
    }

    /** The homework (and the student's submission, or null) the files belong to. */
    public void setIds(String homeworkId, String studentHwId) {
        this.homeworkId = homeworkId;
        this.studentHwId = studentHwId;
    }

    public void setHomeworkIds(String homeworkId, String studentHwId) {
        setIds(homeworkId, studentHwId);
    }

    public void setHomeworkInfo(String homeworkId, String studentHwId) {
        setIds(homeworkId, studentHwId);
    }

    public void setAttachmentRemovedListener(OnAttachmentRemovedListener listener) {
        this.listener = listener;
    }

    public void clear() {
        attachments.clear();
        notifyDataSetChanged();
    }

    public void addAttachments(List<Attachment> list) {
        attachments.addAll(list);
        notifyDataSetChanged();
    }

    /** Replaces the files with these. */
    public void updateAnswers(List<Attachment> list) {
        attachments.clear();
        attachments.addAll(list);
        notifyDataSetChanged();
    }

    public void clearItems() {
        clear();
    }

    public void addItems(List<Attachment> list) {
        if (list != null) addAttachments(list);
    }

    public ArrayList<Attachment> getItems() {
        return attachments;
    }

    public void updateItem(int index, Attachment attachment) {
        attachments.set(index, attachment);
        notifyItemChanged(index);
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        notifyDataSetChanged();
    }

    public void setCollapsed(boolean collapsed) {
        setExpanded(!collapsed);
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(ItemHomeworkAttachmentBinding.inflate(LayoutInflater.from(context), parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Attachment attachment = attachments.get(position);
        holder.binding.tvFileName.setText(attachment.getFileName() != null ? attachment.getFileName() : attachment.getUrl());
        holder.binding.ivRemove.setVisibility(editable ? View.VISIBLE : View.GONE);
        holder.binding.ivRemove.setOnClickListener(v -> {
            int index = holder.getAdapterPosition();
            if (index == RecyclerView.NO_POSITION) return;
            Attachment removed = attachments.remove(index);
            notifyItemRemoved(index);
            // Collapsed, the file that was third now shows as the second.
            if (!expanded && attachments.size() >= COLLAPSED_COUNT) notifyItemInserted(COLLAPSED_COUNT - 1);
            if (listener != null) listener.removeAttachment(removed);
        });
    }

    @Override
    public int getItemCount() {
        return expanded ? attachments.size() : Math.min(attachments.size(), COLLAPSED_COUNT);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ItemHomeworkAttachmentBinding binding;

        ViewHolder(ItemHomeworkAttachmentBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }
}
