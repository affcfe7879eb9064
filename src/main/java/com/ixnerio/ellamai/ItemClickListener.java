/*
 * Receives taps on dashboard items together with the tapped item's holder.
 */
package com.ixnerio.ellamai;

import android.view.View;

public interface ItemClickListener {
    void onItemClick(View view, DashboardViewHolder holder);
}
