/*
 * Builds drawer rows with the base ArrayAdapter and adds to each row an icon that is looked up by
 * name when the row is drawn.
 */
package com.drasania.simpleguitartuner;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

/**
 * One drawer row a label; icons holds, at the same position, the name of the row's drawable.
 */
public class DrawerArrayAdapter extends ArrayAdapter<String> {

    /**
     * Must be at least as long as the labels array, because getView indexes it by the same
     * position.
     */
    private final String[] icons;

    public DrawerArrayAdapter(Context context, String[] labels, String[] icons) {
        super(context, R.layout.drawer_item, R.id.tvDrawerLabel, labels);
        this.icons = icons;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base class inflates or reuses the row and sets its label; the icon is set on every
        // call, so a recycled row never keeps another row's image.
        View row = super.getView(position, convertView, parent);
        ImageView icon = (ImageView) row.findViewById(R.id.ivDrawerIcon);
        icon.setImageResource(getContext().getResources().getIdentifier(icons[position], "drawable", getContext().getPackageName()));
        return row;
    }
}
