/*
 * Shows one onboarding image: the owner calls setImageId before the view is built, and
 * onCreateView then puts that drawable, center-cropped, into the inflated layout.
 */
package com.teltetec.peppers;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class OnBoardingFragment extends Fragment {
    private int imageId;
    private View fragmentView;
    private static final String TAG = "Image Fragment";
    /**
     * Set by setImageId; it tells an unset fragment apart from one given resource id 0, since
     * imageId alone defaults to 0.
     */
    private Boolean imageSet = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_onboarding, container, false);

        if(imageSet) {
            ImageView imageView = (ImageView) fragmentView.findViewById(R.id.on_boarding_pager);
            imageView.setImageResource(imageId);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        return fragmentView;
    }

    public void setImageId(int imageId) {
        this.imageId = imageId;
        imageSet = true;
    }
}
