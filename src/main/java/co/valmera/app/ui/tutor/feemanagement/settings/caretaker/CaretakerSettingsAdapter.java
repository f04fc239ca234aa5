/*
 * Binds a list of caretaker models to rows that show a loaded profile image, the name and the
 * mobile number. A tapped row's model is reported through CaretakerClickListener. The list given
 * to the constructor is held as is and changed in place by addCaretakers and clearCaretakers, and
 * each of these calls redraws every row.
 */
package co.valmera.app.ui.tutor.feemanagement.settings.caretaker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import co.valmera.app.data.model.base.TutorBaseModel;

import java.util.ArrayList;

import utils.ImageLoader;

import databinding.ItemCaretakerBinding;

public class CaretakerSettingsAdapter extends RecyclerView.Adapter<CaretakerSettingsAdapter.CaretakerViewHolder> {

    public LayoutInflater inflater;
    public ArrayList<TutorBaseModel> caretakers;
    public CaretakerClickListener listener;

    public CaretakerSettingsAdapter(Context context, ArrayList<TutorBaseModel> caretakers, CaretakerClickListener listener) {
        this.caretakers = caretakers;
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return caretakers.size();
    }

    /**
     * Appends rather than replaces. Callers that want a fresh list call clearCaretakers first.
     */
    public void addCaretakers(ArrayList<TutorBaseModel> caretakers) {
        this.caretakers.addAll(caretakers);
        notifyDataSetChanged();
    }

    public void clearCaretakers() {
        caretakers.clear();
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull CaretakerViewHolder holder, int position) {
        final TutorBaseModel caretakerData = caretakers.get(position);
        // The name is passed to the image loader as well as being shown in nameText.
        ImageLoader.load(holder.binding.profileImage, caretakerData.getImageUrl(), caretakerData.getName());
        holder.binding.nameText.setText(caretakerData.getName());
        holder.binding.mobileText.setText((caretakerData.getMobile()));
    }

    @NonNull
    @Override
    public CaretakerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ItemCaretakerBinding binding = ItemCaretakerBinding.inflate(inflater, parent, false);
        return new CaretakerViewHolder(binding);
    }

    public class CaretakerViewHolder extends RecyclerView.ViewHolder {
        public ItemCaretakerBinding binding;

        public CaretakerViewHolder(ItemCaretakerBinding binding) {
            super(binding.getRoot());
            this.binding = binding;

            // The listener is set once per holder, not on every bind, so the position is read at
            // click time rather than captured when the row is bound.
            itemView.setOnClickListener(this::onItemClicked);
        }

        private void onItemClicked(View v) {
            // -1 is RecyclerView.NO_POSITION, which is seen when the row is being removed or the
            // data changed before layout. Such clicks are ignored.
            if (getAdapterPosition() == -1) return;
            listener.onCaretakerSelected(caretakers.get(getAdapterPosition()));
        }
    }

    public interface CaretakerClickListener{
        void onCaretakerSelected(TutorBaseModel caretaker);
    }
}
