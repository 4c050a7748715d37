/*
 * Shows one Bitmap in a fragment's ImageView. setBitmapImage only stores the image and sets a
 * flag, and onCreateView applies it when the view is inflated. It must therefore be called before
 * the view is created; a later call does not change a view already shown.
 */
package com.teltetec.peppers;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class ImageFragment extends Fragment {
    private final static String TAG = "Image Fragment";
    private View fragmentView;
    private Bitmap image;
    private Boolean imageSet = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_image, container, false);
        if (imageSet){
            ImageView imageView = (ImageView) fragmentView.findViewById(R.id.image_view);
            imageView.setImageBitmap(image);
        }

        return fragmentView;
    }

    public void setBitmapImage(Bitmap image){
        this.image = image;
        imageSet = true;
    }
}
