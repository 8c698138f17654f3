/*
 * Gives typed access to the three child views of the fragment_item layout. Both inflate overloads
 * inflate the layout without attaching it. When asked, they add the root to parent by hand, then
 * pass it to bind, which looks up each view by id and builds the binding.
 */
package com.zenlalin.knowncalls.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenlalin.knowncalls.R;

/**
 * Typed references to the views of R.layout.fragment_item. All three are required, and bind
 * refuses a layout missing any of them.
 */
public final class FragmentItemBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView infoDescription;

    @NonNull
    public final ImageView infoImage;

    @NonNull
    public final TextView infoTitle;

    private FragmentItemBinding(@NonNull LinearLayout rootView, @NonNull TextView infoDescription,
            @NonNull ImageView infoImage, @NonNull TextView infoTitle) {
        this.rootView = rootView;
        this.infoDescription = infoDescription;
        this.infoImage = infoImage;
        this.infoTitle = infoTitle;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentItemBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentItemBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Attaching is done below instead of by the inflater, so attachToParent true needs a
        // non-null parent.
        View root = inflater.inflate(R.layout.fragment_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentItemBinding bind(@NonNull View rootView) {
        // id always holds the id being searched, so after a break it names the view that was
        // missing.
        int id;
        // Labeled block: each failed lookup breaks out to the throw below, and only a complete set
        // of views reaches the constructor.
        missingId: {
            id = R.id.info_description;
            TextView infoDescription = ViewBindings.findChildViewById(rootView, id);
            if (infoDescription == null) {
                break missingId;
            }

            id = R.id.info_image;
            ImageView infoImage = ViewBindings.findChildViewById(rootView, id);
            if (infoImage == null) {
                break missingId;
            }

            id = R.id.info_title;
            TextView infoTitle = ViewBindings.findChildViewById(rootView, id);
            if (infoTitle == null) {
                break missingId;
            }

            // The root is cast to LinearLayout, so a root of another type fails here with a
            // ClassCastException.
            return new FragmentItemBinding((LinearLayout) rootView, infoDescription, infoImage,
                    infoTitle);
        }
        // Turns the id number into its resource name so the message shows which view is absent.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
