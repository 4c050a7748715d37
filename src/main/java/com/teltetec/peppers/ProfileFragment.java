/*
 * Shows the signed-in user's profile and search settings and writes each edit straight into the
 * shared user object. onCreateView binds the gender radios, about-me text, age, men/women
 * switches, an 18 to 99 age range bar and the main picture to that user. The static edit helpers
 * then unlock or lock those views for editing. Picking a new main picture goes through an album
 * activity whose result comes back to onActivityResult, and onPause pushes any changes to the
 * server and preferences.
 */
package com.teltetec.peppers;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;

import org.florescu.android.rangeseekbar.RangeSeekBar;

public class ProfileFragment extends Fragment {

    private View fragmentView;
    private TextView nameView;
    /**
     * Static so fabEditProfile and fabDisableEditProfile can reach them; they hold the views of
     * the most recent onCreateView, which must have run before those helpers are called.
     */
    private static ImageButton delPicMain;
    private static ImageView picMain;
    private static RadioGroup radioGender;
    private static EditText aboutMe;

    private static final String TAG = "Profile Fragment";

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {

        fragmentView = inflater.inflate(R.layout.fragment_profile, container, false);

        radioGender = ((RadioGroup)fragmentView.findViewById(R.id.radioGender));
		nameView = (TextView)fragmentView.findViewById(R.id.profile_first_name);
		aboutMe = (EditText)fragmentView.findViewById(R.id.profile_about_me_input);
        delPicMain = (ImageButton)fragmentView.findViewById(R.id.profile_delete_pic_1);


        picMain = (ImageView)fragmentView.findViewById(R.id.profile_main_pic);

        Switch menSwitch = (Switch)fragmentView.findViewById(R.id.group_settings_men_switch);
        Switch womenSwitch = (Switch)fragmentView.findViewById(R.id.group_settings_women_switch);

        CardView ageCard = (CardView)fragmentView.findViewById(R.id.group_settings_age_card);


        // The picture button starts hidden; fabEditProfile shows it when a main picture exists.
        delPicMain.setVisibility(View.INVISIBLE);

		delPicMain.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                // Opens AlbumActivity to choose a new main picture; the answer arrives in
                // onActivityResult with request code PICK_FACEBOOK_ALBUM.
                startActivityForResult(new Intent(getContext(), AlbumActivity.class), GroupSettingsActivity.PICK_FACEBOOK_ALBUM);
			}
		});

        if(PeppersApplication.user != null){

            String gender = PeppersApplication.user.getGender();

            // A switch on a String throws NullPointerException for null, so getGender must be
            // non-null. For male or female the other radio is disabled, and any other value
            // selects male without disabling either.
            switch (gender) {
                case "male":
                    radioGender.check(R.id.radioMale);
                    radioGender.getChildAt(0).setEnabled(true);
                    radioGender.getChildAt(1).setEnabled(false);
                    break;
                case "female":
                    radioGender.getChildAt(0).setEnabled(false);
                    radioGender.getChildAt(1).setEnabled(true);
                    radioGender.check(R.id.radioFemale);
                    break;
                default:
                    radioGender.check(R.id.radioMale);
                    break;
            }

            // Registered after the initial check so setting up the view does not call setGender;
            // any later selection writes male or female into the user.
            radioGender.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {

                    switch(group.getCheckedRadioButtonId()) {
                        case R.id.radioMale:
                            PeppersApplication.user.setGender("male");
                            break;
                        case R.id.radioFemale:
                            PeppersApplication.user.setGender("female");
                            break;
                        default:
                            break;

                    }

                }
            });


            aboutMe.setText(PeppersApplication.user.getDescription());

            // Added after setText, so loading the stored description does not write it back; each
            // edit then replaces the user's description.
            aboutMe.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }
                @Override
                public void afterTextChanged(Editable s) {
                    PeppersApplication.user.setDescription(s.toString());
                }
            });

            TextView ageView = (TextView)fragmentView.findViewById(R.id.profile_age);
            try {
                // getAge may throw ParseException, which is printed and leaves the age text as the
                // layout had it.
                ageView.setText(PeppersApplication.user.getAge());
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // The switches may be absent from the layout, so each is wired only if found; as with
            // the radios, the listener comes after the initial setChecked.
            if(menSwitch != null){
                menSwitch.setChecked(PeppersApplication.user.getFindMen());
                menSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
                        PeppersApplication.user.setFindMen(isChecked);
                    }
                });
            }

            if(womenSwitch != null){
                womenSwitch.setChecked(PeppersApplication.user.getFindWomen());
                womenSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
                        PeppersApplication.user.setFindWomen(isChecked);
                    }
                });
            }

            RangeSeekBar<Integer> rangeSeekBar = new RangeSeekBar<>(getContext());

            rangeSeekBar.setRangeValues(18, 99);
            rangeSeekBar.setSelectedMinValue(PeppersApplication.user.getFindMinAge());
            rangeSeekBar.setSelectedMaxValue(PeppersApplication.user.getFindMaxAge());
            rangeSeekBar.setTextAboveThumbsColorResource(R.color.colorPrimaryDark);

            ageCard.addView(rangeSeekBar);

            // Each thumb move writes both limits into the user, e.g. dragging the upper thumb to
            // 35 stores the min unchanged and max 35.
            rangeSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
                @Override
                public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
                    // handle changed range values
                    PeppersApplication.user.setFindMinAge(minValue);
                    PeppersApplication.user.setFindMaxAge(maxValue);
                }
            });

            // Hands picMain and the name view to the user object; fabEditProfile later checks
            // whether picMain holds a drawable.
            PeppersApplication.user.setUserView(getContext(), picMain, nameView);

        }
        return fragmentView;
    }


    /**
     * Unlocks editing. With no main picture it shows a centered add icon whose click forwards to
     * delPicMain to pick one; otherwise it shows delPicMain. Then both gender radios and the
     * about-me field become editable.
     */
    public static void fabEditProfile (View view){


        if(picMain.getDrawable() == null){
            picMain.setImageResource(R.drawable.ic_add_white_48dp);
            picMain.setScaleType(ImageView.ScaleType.CENTER);
            picMain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    delPicMain.performClick();
                }
            });
            delPicMain.setVisibility(View.INVISIBLE);
        }
        else{
            delPicMain.setVisibility(View.VISIBLE);
        }

        for (int i=0; i<radioGender.getChildCount();i++) radioGender.getChildAt(i).setEnabled(true);
        radioGender.setEnabled(true);

        aboutMe.setFocusableInTouchMode(true);
        aboutMe.setFocusable(true);

        Snackbar.make(view, "Editing profile", Snackbar.LENGTH_LONG)
                .setAction("Action", null).show();
    }

    /**
     * Locks the view again: hides the picture button, disables both radios and makes about-me
     * unfocusable; the add-icon click set by fabEditProfile stays.
     */
    public static void fabDisableEditProfile (){

        delPicMain.setVisibility(View.INVISIBLE);
        for (int i=0; i<radioGender.getChildCount();i++) radioGender.getChildAt(i).setEnabled(false);
        radioGender.setEnabled(false);

        aboutMe.setFocusableInTouchMode(false);
        aboutMe.setFocusable(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On RESULT_OK the intent must carry pictureUrl and a picture bitmap; both are stored on
        // the user and the bitmap replaces the shown picture.
        if (requestCode == GroupSettingsActivity.PICK_FACEBOOK_ALBUM && resultCode == Activity.RESULT_OK) {
            PeppersApplication.user.setPictureURL(data.getExtras().getString("pictureUrl"));
            PeppersApplication.user.setPicture((Bitmap) data.getExtras().getParcelable("picture"));
            picMain.setImageBitmap(PeppersApplication.user.getPicture());
        }
    }

    @Override
    public void onStart(){
        super.onStart();
    }

    @Override
    public void onPause(){
        super.onPause();
        // Order matters: changes are sent and saved before resetChanges clears the flag, so
        // leaving the screen with no edits does nothing.
        if(PeppersApplication.user != null && PeppersApplication.user.hasChanged()) {
            PeppersApplication.user.updateUserOnServer();
            PeppersApplication.saveUser();
            PeppersApplication.user.resetChanges();
            Toast.makeText(getContext(), "Profile Updated", Toast.LENGTH_SHORT).show();
        }

    }
}
