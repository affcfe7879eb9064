/*
 * Holds an item's data binding so binding code can reach its views; the item view is the binding's
 * root.
 */
package com.ixnerio.ellamai;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;

public class DashboardViewHolder extends RecyclerView.ViewHolder {
    public final ViewDataBinding binding;

    public DashboardViewHolder(ViewDataBinding binding) {
        super(binding.getRoot());
        this.binding = binding;
    }
}
