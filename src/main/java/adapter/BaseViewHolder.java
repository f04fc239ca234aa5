package adapter;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

/** A list row that keeps its context, to tell the user a short message from a click on the row. */
public class BaseViewHolder extends RecyclerView.ViewHolder {

    private final Context context;

    public BaseViewHolder(Context context, View itemView) {
        super(itemView);
        this.context = context;
    }

    public void showMessageRes(int res) {
        Toast.makeText(context, res, Toast.LENGTH_SHORT).show();
    }
}
