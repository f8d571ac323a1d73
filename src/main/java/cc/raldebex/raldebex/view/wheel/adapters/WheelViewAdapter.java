package cc.raldebex.raldebex.view.wheel.adapters;

import android.view.View;
import android.view.ViewGroup;

public interface WheelViewAdapter {
    int getItemsCount();

    /**
     * The row view for index, reusing convertView when it is not null.
     */
    View getItem(int index, View convertView, ViewGroup parent);
}
