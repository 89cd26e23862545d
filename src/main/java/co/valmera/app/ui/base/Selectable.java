package co.valmera.app.ui.base;

import android.os.Parcelable;

/** A list item the user can pick in a multi-select screen. */
public interface Selectable extends Parcelable {

    String getItemId();

    String getItemName();

    boolean isSelected();

    void setIsSelected(boolean isSelected);
}
