/*
 * Binds each Group to a card view that shows the group's picture, title and description, and a row
 * of round member avatars sized to share the screen width. Tapping an avatar shows that member's
 * name, age, picture and description on the same card, and tapping the big image brings the group
 * back. The list given to the constructor is used directly, and ChooseFragment changes it only
 * through getItem, the addItem overloads, removeItem and isEmpty. Two static helpers decode a
 * drawable resource at a reduced sample size.
 */
package com.teltetec.peppers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mikhaellopez.circularimageview.CircularImageView;

import java.text.ParseException;
import java.util.ArrayList;

public class ChooseRecyclerAdapter extends RecyclerView.Adapter<ChooseRecyclerAdapter.ViewHolder> {
    private final static String TAG = "Choose RecyclerAdapter";

    /**
     * This is the caller's list itself, so the fragment and the adapter see the same contents.
     */
    private ArrayList<Group> mGroups;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private Context context;

        private TextView groupName;
        private ImageView groupImage;
        private LinearLayout members;
        private TextView groupAbout;

        public ViewHolder(View view){
            super(view);
            context = view.getContext();

            groupName = (TextView) view.findViewById(R.id.choose_group_name);
            groupImage = (ImageView) view.findViewById(R.id.choose_group_image);
            members = (LinearLayout) view.findViewById(R.id.choose_group_members);
            groupAbout = (TextView) view.findViewById(R.id.choose_group_description);
        }
    }

    /**
     * The list is stored as given, not copied.
     */
    public ChooseRecyclerAdapter(ArrayList<Group> mGroups){
        this.mGroups = mGroups;
    }

    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.group, parent, false);
        return new ViewHolder(view);
    }

    public void onBindViewHolder(ViewHolder holder, int position){
        final Group group;
        group = mGroups.get(position);

        if(group != null) {
            // Holders are recycled, so avatars and the picture from the last bound group must be
            // cleared before new ones are added.
            holder.members.removeAllViews();

            holder.groupImage.setImageBitmap(null);
            holder.groupName.setText(group.getTitle());
            holder.groupAbout.setText(group.getDescription());
            group.downloadPicture(holder.context, holder.groupImage);
            // The listener captures this group, so a tap after an avatar tap restores the group's
            // picture, title and description.
            holder.groupImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.groupImage.setImageBitmap(group.getPicture());
                    holder.groupName.setText(group.getTitle());
                    holder.groupAbout.setText(group.getDescription());
                }
            });

            WindowManager wm = (WindowManager) holder.context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics metrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(metrics);
            final int margin = 2;
            final int memberCount = group.getAllMembers().size();
            // The screen width is split evenly among the avatars after the margins on both sides
            // are taken off. For example, 1080 px with 4 members gives (1080 - 16) / 4 = 266 px per
            // side. A group with no members has no avatar to size.
            final int width = (metrics.widthPixels - (memberCount * margin * 2)) / Math.max(memberCount, 1);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, width);
            params.gravity = Gravity.CENTER;
            params.setMargins(margin, margin, margin, margin);

            holder.members.setGravity(Gravity.CENTER);

            // Every avatar shares one params object, so all of them get the same size and margins.
            for(final User user : group.getAllMembers()){
                CircularImageView circularImageView = new CircularImageView(holder.context);
                circularImageView.setBorderWidth(0);
                circularImageView.addShadow();
                circularImageView.setLayoutParams(params);
                circularImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // If the age cannot be parsed, only the first name is shown.
                        String name;
                        try {
                            name = user.getFirstName() + ", " + user.getAge();
                        } catch (ParseException e) {
                            e.printStackTrace();
                            name = user.getFirstName();
                        }
                        holder.groupName.setText(name);
                        holder.groupImage.setImageBitmap(user.getPicture());
                        holder.groupAbout.setText(user.getDescription());
                        // If the member's first picture is missing, the avatar is asked to reload
                        // after the tap.
                        if (!user.hasPicture(0))
                            user.reloadView();
                    }
                });
                user.setUserView(holder.context, circularImageView, null);
                holder.members.addView(circularImageView);
            }
        }
    }

    @Override
    public int getItemCount() {
        return mGroups.size();
    }

    public Group getItem(int position){
        return mGroups.get(position);
    }

    public void addItem(Group group){
        mGroups.add(group);
        // Appending always lands at the last index, and that index is what is reported.
        notifyItemInserted(mGroups.size() - 1);
    }

    public void addItem(int position, Group group){
        mGroups.add(position, group);
        notifyItemInserted(mGroups.size());
    }

    public void addItems(ArrayList<Group> groups){
        for(Group group : groups) mGroups.add(group);
        // The inserted range starts at the old size. For example, 3 groups plus 2 new ones reports
        // start 3, count 2.
        notifyItemRangeInserted(mGroups.size() - groups.size(), groups.size());
    }

    /**
     * An empty list is left alone. Otherwise, the positions after the removed one are marked
     * changed so their holders rebind with their new positions.
     */
    public void removeItem(int position){
        if(!mGroups.isEmpty()) {
            mGroups.remove(position);
            notifyItemRemoved(position);
            notifyItemRangeChanged(position, mGroups.size());
            System.gc();
        }
    }

    /**
     * Doubles the sample size while both halves of the image, divided by it, stay above the
     * requested size, so the result keeps each side at least as large as asked. For example, a
     * 2000 x 1000 image with a request of 400 x 200 has halves of 1000 x 500. The factor goes 1,
     * 2, 4 and stops because 500 / 8 = 62 is not above 200, giving a 500 x 250 image.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;

        int inSampleSize = 1;

        // An image already within the requested size keeps a factor of 1.
        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the outHeight and outWidth that calculateInSampleSize needs,
        // without decoding pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // The second pass decodes the pixels at the chosen sample size using the same options
        // object.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    public Boolean isEmpty(){
        return mGroups.isEmpty();
    }
}
