package co.valmera.app.ui.tutor.batchdetails.homework.detail;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import co.valmera.app.data.model.homework.StatusFilterModel;

import java.util.ArrayList;

import databinding.ItemStatusFilterBinding;

/** The status filters of a homework's students, one chosen at a time (position 0: no filter). */
public class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.ViewHolder> {

    public interface FilterSelectionListener {
        void onFilterSelected(int position);
    }

    private final ArrayList<StatusFilterModel> filters;
    private final FilterSelectionListener listener;
    private int selectedPosition = 0;

    public FilterAdapter(ArrayList<StatusFilterModel> filters, FilterSelectionListener listener) {
        this.filters = filters;
        this.listener = listener;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /** The chosen filter, or null when the list is empty. */
    public StatusFilterModel getSelectedFilter() {
        return selectedPosition >= 0 && selectedPosition < filters.size() ? filters.get(selectedPosition) : null;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(ItemStatusFilterBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.binding.rbFilter.setText(filters.get(position).getName());
        holder.binding.rbFilter.setChecked(position == selectedPosition);
        holder.binding.rbFilter.setOnClickListener(v -> {
            selectedPosition = holder.getAdapterPosition();
            notifyDataSetChanged();
            listener.onFilterSelected(selectedPosition);
        });
    }

    @Override
    public int getItemCount() {
        return filters.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ItemStatusFilterBinding binding;

        ViewHolder(ItemStatusFilterBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }
}
