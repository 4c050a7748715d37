/*
 * Binds each Group to an item_group row: its title, the bitmap it already holds, and a picture
 * download when the group has media. A row tap passes the whole Group to the listener. The more
 * button passes only the id to the subclass's moreClicked. addItems merges fetched groups into the
 * shared list by id and then redraws every row.
 */
package com.teltetec.peppers;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Lists the user's groups. The list is the caller's own, not a copy. A row tap goes to the
 * listener, the row's more button to moreClicked.
 */
public abstract class GroupListRecyclerAdapter extends RecyclerView.Adapter<GroupListRecyclerAdapter.ViewHolder> {
    private final static String TAG = "Group List Adapter";

    private Context context;
    private ArrayList<Group> mGroups;
    private RecyclerViewClickListener listener;

    /**
     * Looks up the three child views once per inflated row, so binding does not search the view
     * tree again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView title;
        private ImageView picture;
        private View more;

        public ViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.group_list_title);
            picture = (ImageView) view.findViewById(R.id.group_list_picture);
            more = view.findViewById(R.id.group_list_more);
        }
    }

    public GroupListRecyclerAdapter(Context context, ArrayList<Group> mGroups, RecyclerViewClickListener listener) {
        this.context = context;
        this.mGroups = mGroups;
        this.listener = listener;
    }

    public abstract void moreClicked(String groupId);

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent only
        // supplies the layout params.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_group, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Group group = mGroups.get(position);
        holder.title.setText(group.getTitle());
        // Replaces a recycled row's image with this group's current bitmap before any download
        // starts.
        holder.picture.setImageBitmap(group.getPicture());
        // Only groups with media start a download, and it is handed this row's ImageView.
        if (group.getMedia() != null) group.downloadPicture(context, holder.picture);
        // The listeners are set again on every bind, and each captures the final group, so a
        // recycled row reports the group it now shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.recyclerViewListClicked(v, group);
            }
        });
        holder.more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moreClicked(group.getId());
            }
        });
    }

    @Override
    public int getItemCount() {
        return mGroups.size();
    }

    /**
     * A group with the same id as a listed one replaces it; the others are appended.
     */
    public void addItems(ArrayList<Group> groups) {
        // Each incoming group is found by a linear scan. For example, with [a, b] held and [b', c]
        // incoming, the list becomes [a, b', c].
        for (Group group : groups) {
            int i = 0;
            while (i < mGroups.size() && !mGroups.get(i).getId().equals(group.getId())) i++;
            if (i < mGroups.size()) mGroups.set(i, group);
            else mGroups.add(group);
        }
        // Redraws the whole list because one call can both replace and append.
        notifyDataSetChanged();
    }
}
