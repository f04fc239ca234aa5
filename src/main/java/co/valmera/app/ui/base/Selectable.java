package co.valmera.app.ui.base;

import android.os.Parcelable;

/** An item of a selection list: it has an id and a name, and knows whether it is selected. */
public interface Selectable extends Parcelable {
    String getItemId();

    String getItemName();

    boolean isSelected();

    void setIsSelected(boolean selected);
}
