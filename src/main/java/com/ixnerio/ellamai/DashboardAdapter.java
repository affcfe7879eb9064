/*
 * Builds the dashboard's items up front. The constructor resolves every listed screen's label into
 * titles and works out one image height from the screen width, the span count and the aspect
 * ratio. Binding hands each title to the activity's ItemBindingUtils and applies that height, and
 * taps go to the listener along with the tapped holder.
 */
package com.ixnerio.ellamai;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixnerio.ellamai.databinding.DashboardItemBinding;

/**
 * One item per screen the dashboard lists, titled with that screen's label and as wide as the
 * given aspect ratio ("width:height") makes it tall.
 */
public class DashboardAdapter extends RecyclerView.Adapter<DashboardViewHolder> {
    private final DashboardActivity activity;
    private final ItemClickListener listener;
    private final String[] titles;
    private final int imageHeight;

    public DashboardAdapter(DashboardActivity activity, ItemClickListener listener, String aspectRatio) {
        this.activity = activity;
        this.listener = listener;
        String[] sides = aspectRatio.split(":");
        // The ratio must be two numbers around a colon, or split or parseFloat throws; "4:3" gives
        // 1.333.
        float ratio = Float.parseFloat(sides[0]) / Float.parseFloat(sides[1]);
        // Width per column over the ratio: with 1080px and 3 spans the int division gives 360, and
        // 360 / 1.333 rounds to 270px.
        this.imageHeight = Math.round(activity.getResources().getDisplayMetrics().widthPixels / activity.getSpanCount() / ratio);
        // The activity must also implement ClassNamesProvider, or this cast throws.
        String[] classNames = ((ClassNamesProvider) activity).getClassNamesArray(activity);
        PackageManager packageManager = activity.getPackageManager();
        this.titles = new String[classNames.length];
        for (int i = 0; i < classNames.length; i++) {
            // The class name stays as the title when the package manager has no such activity.
            titles[i] = classNames[i];
            try {
                titles[i] = packageManager.getActivityInfo(new ComponentName(activity, classNames[i]), 0).loadLabel(packageManager).toString();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // Ids are the positions, which stay stable because titles never change after construction.
        setHasStableIds(true);
    }

    @Override
    public DashboardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final DashboardViewHolder holder = new DashboardViewHolder(DashboardItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClick(view, holder);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(DashboardViewHolder holder, int position) {
        activity.getItemBindingUtils().bind(holder.binding, titles[position]);
        ((DashboardItemBinding) holder.binding).itemImage.setMinimumHeight(imageHeight);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return titles.length;
    }
}
