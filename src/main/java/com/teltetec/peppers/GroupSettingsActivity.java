/*
 * Lets the user edit one group and save it to the server. onCreate fills the title, description,
 * picture and member grid from that Group. It also wires listeners that write each edit straight
 * back into the same _group object, so nothing reaches the server until the floating button is
 * pressed. Every picture choice goes through AlbumActivity with request code PICK_FACEBOOK_ALBUM
 * and comes back in onActivityResult, which stores the new media URL and updates the image. The
 * floating button saves only once the group has media; otherwise it asks for a picture first.
 */
package com.teltetec.peppers;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

public class GroupSettingsActivity extends AppCompatActivity {
    private final static String TAG = "Group Settings Activity";
    final static int PICK_FACEBOOK_ALBUM = 1;
    /**
     * The group being edited, taken from PeppersApplication's groups; every listener and both view
     * methods read and change this one object.
     */
    private Group _group;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_settings);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN); // Prevent keyboard from popping up

        Bundle extras = getIntent().getExtras();

        // The launching Intent must carry a "group_id" extra; it is the key used to fetch the
        // group from the application-wide list.
        final String group_id = extras.getString("group_id");
        _group = PeppersApplication.getGroupById(group_id);

        GridView memberList = (GridView) findViewById(R.id.group_settings_members);
        final ImageView groupPicture = (ImageView) findViewById(R.id.group_settings_picture);
        final EditText groupTitle = (EditText) findViewById(R.id.group_settings_name_input);
        final EditText aboutUs = (EditText) findViewById(R.id.group_settings_about_us_input);

        final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.group_settings_fab);
        if (fab != null) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Check if user has set picture for the group
                    if (_group.getMedia() != null && !_group.getMedia().isEmpty()) {
                        // An empty id marks a group the server has not created yet, so it is
                        // created; any other id updates the existing one.
                        if (_group.getId().isEmpty()) {
                            _group.createGroupOnServer();
                        } else {
                            _group.updateGroupOnServer();
                        }
                        // Go back to main screen
                        Intent intent = new Intent(GroupSettingsActivity.this, MainActivity.class);
                        // MainActivity is started right after the save call is made; the save's
                        // result is not awaited here.
                        startActivity(intent);
                    } else { // Show dialog telling user that he has to add a picture for the group
                        AlertDialog.Builder builder = new AlertDialog.Builder(GroupSettingsActivity.this);
                        builder.setTitle(R.string.missing_picture_title)
                                .setMessage(R.string.missing_picture_message)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Pressing OK goes straight to the album picker with the
                                        // same request code, so the pick is handled by
                                        // onActivityResult just like a tap on the picture.
                                        startActivityForResult(new Intent(GroupSettingsActivity.this, AlbumActivity.class), PICK_FACEBOOK_ALBUM);
                                    }
                                });
                        AlertDialog missingPictureDialog = builder.create();
                        missingPictureDialog.show();
                    }
                }
            });
        }

        // Show about us info
        if (aboutUs != null) {
            String aboutUsText = _group.getDescription();
            // A null or empty description leaves the field as the layout defines it.
            if (aboutUsText != null && !aboutUsText.isEmpty()) {
                aboutUs.setText(aboutUsText);
            }
            // The listener is attached after setText, so filling the field from the group does not
            // write the same text back.
            aboutUs.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Every change, including clearing the field, replaces the group's description
                    // right away.
                    _group.setDescription(s.toString());
                }
            });
        }
        // Show group title
        if (groupTitle != null) {
            String groupNameText = _group.getTitle();
            // A group that already has a non-empty title can be saved as it is, so the button
            // appears at once.
            if (groupNameText != null && !groupNameText.isEmpty() && fab != null) {
                fab.show();
                groupTitle.setText(groupNameText);
            }
            groupTitle.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    _group.setTitle(s.toString());
                    // Any edit shows the button, even one that leaves the title empty.
                    fab.show(); // The user can now create the group
                }
            });
        }

        // Show group picture
        if (groupPicture != null) {
            final ImageButton delPic = (ImageButton) findViewById(R.id.group_settings_picture_delete);
            // With a picture, the delete button's handler reopens the album picker, so the old
            // picture is replaced by the next pick rather than removed on its own.
            if (_group.hasPicture()) {
                groupPicture.setImageBitmap(_group.getPicture());
                if (delPic != null) {
                    delPic.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivityForResult(new Intent(GroupSettingsActivity.this, AlbumActivity.class), PICK_FACEBOOK_ALBUM);
                        }
                    });
                }
            } else {
                // Without a picture the delete button is hidden and the image becomes an add icon,
                // centred rather than cropped, whose tap opens the picker.
                delPic.setVisibility(View.INVISIBLE);
                // The user can now add a picture
                groupPicture.setImageResource(R.drawable.ic_add_white_48dp);
                groupPicture.setScaleType(ImageView.ScaleType.CENTER);
                groupPicture.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(GroupSettingsActivity.this, AlbumActivity.class);
                        startActivityForResult(intent, PICK_FACEBOOK_ALBUM);
                    }
                });
            }
        }

        if (memberList != null) {
            // The adapter is backed by the group's member list, so the grid shows one cell per
            // member.
            final MemberListAdapter membersListAdapter = new MemberListAdapter();
            memberList.setAdapter(membersListAdapter);
            // Each copy shares its member's pictures, downloads the missing one and redraws the grid.
            for (User member : _group.getAllMembers()) {
                new User() {
                    @Override
                    public void downloadEnded() {
                        // The adapter must be notified on the UI thread, so the refresh is posted
                        // there.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                membersListAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                }.setUser(member);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful pick with this request code is handled; a cancelled pick leaves the
        // picture and media as they were.
        if (requestCode == PICK_FACEBOOK_ALBUM && resultCode == RESULT_OK) {
            final ImageButton delPic = (ImageButton) findViewById(R.id.group_settings_picture_delete);
            if (delPic != null) {
                // The group now has a picture, so the delete button is shown and given the same
                // reopen-picker handler as in onCreate.
                delPic.setVisibility(View.VISIBLE);
                delPic.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivityForResult(new Intent(GroupSettingsActivity.this, AlbumActivity.class), PICK_FACEBOOK_ALBUM);
                    }
                });
            }
            // The result Intent is expected to carry "pictureUrl", kept as the group's media, and
            // "picture", a Bitmap shown at once.
            _group.setMedia(data.getExtras().getString("pictureUrl"));
            ImageView groupPicture = (ImageView) findViewById(R.id.group_settings_picture);
            groupPicture.setImageBitmap((Bitmap) data.getExtras().getParcelable("picture"));
            // The stored picture is cleared before downloadPicture is asked to load the one behind
            // the new media into this view.
            _group.setPicture(null);
            _group.downloadPicture(getApplicationContext(), groupPicture);
            // CENTER_CROP replaces the CENTER scale that was set for the add icon.
            groupPicture.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
    }

    /**
     * Deletes on the server, then from the in-memory list, then persists that list; the Toast is
     * shown before any of these calls.
     */
    public void deleteGroup(View view) {
        Toast.makeText(getApplicationContext(), "Group Deleted", Toast.LENGTH_LONG).show();
        Group.deleteGroupFromServer(_group.getId());
        PeppersApplication.removeGroup(_group.getId());
        PeppersApplication.saveGroups();
    }

    public void editMembers(View view) {
        Intent intent = new Intent(this, MembersActivity.class);
        // The whole group is passed as an extra, so Group must be Serializable or Parcelable for
        // this putExtra to compile.
        intent.putExtra("group", _group);
        startActivity(intent);
    }

    class MemberListAdapter extends ArrayAdapter<User> {

        public MemberListAdapter() {
            // The member list becomes the adapter's backing data, which gives the grid its item
            // count.
            super(GroupSettingsActivity.this, R.layout.item_members, _group.getAllMembers());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = convertView;
            if (itemView == null) {
                itemView = getLayoutInflater().inflate(R.layout.item_members, parent, false);
            }

            // Find the member to work with
            User user = _group.getAllMembers().get(position);

            // Get user picture
            ImageView imageView = (ImageView) itemView.findViewById(R.id.item_member_picture);
            // The picture is read again on every redraw, so pictures that finish downloading show
            // up once notifyDataSetChanged runs.
            imageView.setImageBitmap(user.getPicture());

            return itemView;
        }
    }
}
