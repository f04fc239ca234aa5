/*
 * Binds student rows showing name and mobile. One view type, fixed at construction, applies to
 * every row: VIEW_TYPE_CURRENT marks current students, and any other value marks request rows.
 * Request rows show accept and decline buttons only when canManageStudents is set. Taps go to one
 * of three separately set listeners, and a tap whose listener is absent is ignored. addStudents
 * appends at the end and notifies only the inserted range.
 */
package co.valmera.app.ui.tutor.batchdetails.students;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import co.valmera.app.data.model.base.StudentBaseModel;

import java.util.ArrayList;

import databinding.ItemBatchStudentBinding;

/**
 * The rows of BatchStudentsFragment: each student's name and mobile. In the current-students list
 * (VIEW_TYPE_CURRENT) a tap opens the student and a long press offers the actions; in the other
 * lists (join requests) tutors who may manage students get accept and decline buttons.
 */
public class StudentsAdapter extends RecyclerView.Adapter<StudentsAdapter.StudentViewHolder> {

    /**
     * Any other value passed to the constructor makes every row a request row.
     */
    public static final int VIEW_TYPE_CURRENT = 98;

    private final Context context;
    private final ArrayList<StudentBaseModel> students;
    private final int viewType;
    /**
     * Read when a row is tapped rather than when it is bound, so setOnlineCourse changes tap
     * routing without a redraw.
     */
    private boolean isOnlineCourse;
    private boolean canManageStudents;
    private StudentsAdapterListener listener;
    private OnStudentClickListener onStudentClickListener;
    private OnStudentActionListener onStudentActionListener;

    public StudentsAdapter(Context context, ArrayList<StudentBaseModel> students, int viewType) {
        this.context = context;
        this.students = students;
        this.viewType = viewType;
    }

    public void setOnlineCourse(boolean onlineCourse) {
        isOnlineCourse = onlineCourse;
    }

    public void setCanManageStudents(boolean canManageStudents) {
        this.canManageStudents = canManageStudents;
        // All rows are redrawn because the request buttons' visibility is set only in
        // onBindViewHolder.
        notifyDataSetChanged();
    }

    public void setListener(StudentsAdapterListener listener) {
        this.listener = listener;
    }

    public void setOnStudentClickListener(OnStudentClickListener onStudentClickListener) {
        this.onStudentClickListener = onStudentClickListener;
    }

    public void setOnStudentActionListener(OnStudentActionListener onStudentActionListener) {
        this.onStudentActionListener = onStudentActionListener;
    }

    public void addStudents(ArrayList<StudentBaseModel> newStudents) {
        // Null or empty input returns early, so no empty range is notified. With 10 rows and 5 new
        // ones, the range inserted is 5 items starting at position 10.
        if (newStudents == null || newStudents.isEmpty()) return;
        int start = students.size();
        students.addAll(newStudents);
        notifyItemRangeInserted(start, newStudents.size());
    }

    public void clearStudents() {
        students.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Every position returns the same value, so onCreateViewHolder ignores its viewType and
        // always inflates the one layout.
        return viewType;
    }

    @Override
    public int getItemCount() {
        return students.size();
    }

    @NonNull
    @Override
    public StudentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new StudentViewHolder(ItemBatchStudentBinding.inflate(LayoutInflater.from(context), parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull StudentViewHolder holder, int position) {
        StudentBaseModel student = students.get(position);
        holder.binding.tvName.setText(student.getName());
        holder.binding.tvMobile.setText(student.getMobile());
        boolean isRequest = viewType != VIEW_TYPE_CURRENT;
        holder.binding.llRequestActions.setVisibility(isRequest && canManageStudents ? View.VISIBLE : View.GONE);
        // Listeners are set again on every bind because rows are recycled; each one acts on the
        // student at this position when the row was bound.
        holder.binding.btnAccept.setOnClickListener(v -> {
            if (onStudentActionListener != null) onStudentActionListener.onAcceptRequest(student);
        });
        holder.binding.btnDecline.setOnClickListener(v -> {
            if (onStudentActionListener != null) onStudentActionListener.onDeclineRequest(student);
        });
        holder.itemView.setOnClickListener(v -> {
            // A course's buyers open straight away; a batch's students go through the screen's
            // edit-permission check.
            if (isOnlineCourse) {
                if (onStudentClickListener != null) onStudentClickListener.onItemClick(student);
            } else if (listener != null) {
                listener.onStudentClick(student);
            }
        });
        holder.itemView.setOnLongClickListener(v -> {
            // Returning false leaves the long press unconsumed for request rows, course rows,
            // tutors without manage rights, or when no listener is set. For example, a current
            // batch student with canManageStudents on and a listener set gets onStudentLongPress.
            if (isRequest || isOnlineCourse || !canManageStudents || listener == null) return false;
            listener.onStudentLongPress(student);
            return true;
        });
    }

    static class StudentViewHolder extends RecyclerView.ViewHolder {
        final ItemBatchStudentBinding binding;

        StudentViewHolder(ItemBatchStudentBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }

    public interface StudentsAdapterListener {
        void onStudentClick(StudentBaseModel student);

        void onStudentLongPress(StudentBaseModel student);
    }

    public interface OnStudentClickListener {
        void onItemClick(StudentBaseModel student);
    }

    public interface OnStudentActionListener {
        void onDeclineRequest(StudentBaseModel student);

        void onAcceptRequest(StudentBaseModel student);
    }
}
