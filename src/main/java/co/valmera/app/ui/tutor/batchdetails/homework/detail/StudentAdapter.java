package co.valmera.app.ui.tutor.batchdetails.homework.detail;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import co.valmera.app.data.model.homework.AssignmentStudentDetail;
import co.valmera.app.data.model.notices.history.Attachment;

import java.util.ArrayList;
import java.util.List;

import databinding.ItemHomeworkStudentBinding;

/** A homework's students with the state of their submission; a tap opens the student's submission. */
public class StudentAdapter extends RecyclerView.Adapter<StudentAdapter.ViewHolder> {

    /** The detail screen: opens a student's submission or one of its files. */
    public interface AttachmentClickListener {
        void onAttachmentClicked(Attachment attachment);

        void openStudentHomework(int hwStudentId);
    }

    private final Context context;
    private final int homeworkId;
    private final ArrayList<AssignmentStudentDetail> students;
    private final AttachmentClickListener listener;

    public StudentAdapter(Context context, int homeworkId, ArrayList<AssignmentStudentDetail> students, AttachmentClickListener listener) {
        this.context = context;
        this.homeworkId = homeworkId;
        this.students = students;
        this.listener = listener;
    }

    public void setStudents(List<AssignmentStudentDetail> list) {
        students.clear();
        students.addAll(list);
        notifyDataSetChanged();
    }

    public void addStudents(List<AssignmentStudentDetail> list) {
        int start = students.size();
        students.addAll(list);
        notifyItemRangeInserted(start, list.size());
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(ItemHomeworkStudentBinding.inflate(LayoutInflater.from(context), parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        AssignmentStudentDetail student = students.get(position);
        holder.binding.tvStudentName.setText(student.getStudentName());
        holder.binding.tvStudentStatus.setText(student.getStatusValueToShow());
        if (!TextUtils.isEmpty(student.getStatusColor())) {
            holder.binding.tvStudentStatus.setTextColor(Color.parseColor(student.getStatusColor()));
        }
        int answers = student.getAnswers() == null ? 0 : student.getAnswers().size();
        holder.binding.tvAnswersCount.setText(String.valueOf(answers));
        holder.binding.getRoot().setOnClickListener(v -> listener.openStudentHomework(student.getStudentHwId()));
    }

    @Override
    public int getItemCount() {
        return students.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ItemHomeworkStudentBinding binding;

        ViewHolder(ItemHomeworkStudentBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }
}
