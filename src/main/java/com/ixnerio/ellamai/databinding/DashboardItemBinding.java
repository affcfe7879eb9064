/*
 * Looks up the three views of one dashboard card once, when the binding is built, so callers reach
 * them as final fields.
 */
package com.ixnerio.ellamai.databinding;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnerio.ellamai.R;

/**
 * The binding of layout dashboard_item, written by hand as the data binding compiler would
 * generate it.
 */
public class DashboardItemBinding extends ViewDataBinding {
    public final CardView itemRoot;
    public final ImageView itemImage;
    public final TextView itemTitle;

    private DashboardItemBinding(View root) {
        super(root);
        // Each cast assumes the layout's view type; a different widget under one of these ids
        // throws ClassCastException here.
        itemRoot = (CardView) root.findViewById(R.id.item_root);
        itemImage = (ImageView) root.findViewById(R.id.item_image);
        itemTitle = (TextView) root.findViewById(R.id.item_title);
    }

    public static DashboardItemBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        // The view that inflate returns becomes the binding's root and the view the ids are
        // searched under.
        return new DashboardItemBinding(inflater.inflate(R.layout.dashboard_item, root, attachToRoot));
    }
}
