/*
 * Fills a dashboard item with its title and a solid placeholder colour in place of an image.
 */
package com.ixnerio.ellamai;

import android.databinding.ViewDataBinding;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;

import com.ixnerio.ellamai.databinding.DashboardItemBinding;

/**
 * Shows the title over a plain colour, the placeholder of an item without an image.
 */
public class DefaultItemBindingUtils implements ItemBindingUtils {
    @Override
    public void bind(ViewDataBinding binding, String title) {
        // Only works with DashboardItemBinding; any other binding type makes this cast throw.
        DashboardItemBinding item = (DashboardItemBinding) binding;
        item.itemTitle.setText(title);
        item.itemImage.setImageDrawable(new ColorDrawable(ContextCompat.getColor(item.getRoot().getContext(), R.color.dashboard_item_placeholder)));
    }
}
