/*
 * Binds the views of the fragment_main layout to typed fields, so callers reach each widget
 * without repeated lookups. Either inflate overload creates the layout tree and passes its root to
 * bind. bind can also be called on a view that is already inflated. It finds every required child
 * by ID in a fixed order and builds an immutable holder through the private constructor. If any
 * child is absent, bind throws a NullPointerException naming the first missing ID, so a holder
 * exists only with every field set.
 */
package com.zenlalin.knowncalls.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenlalin.knowncalls.R;

/**
 * Implements ViewBinding so getRoot works wherever a generic binding is expected; all fields are
 * final, so the view references never change after bind.
 */
public final class FragmentMainBinding implements ViewBinding {
    /**
     * Exposed only through getRoot; it is the same object passed to bind, cast to
     * ConstraintLayout.
     */
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final TextView appStatus;

    @NonNull
    public final TextView appStatusDescription;

    @NonNull
    public final SwitchCompat blockCallNotIntFavoritesSwitch;

    @NonNull
    public final TextView blockCallNotIntFavoritesTextview;

    @NonNull
    public final SwitchCompat callDropSwitch;

    @NonNull
    public final TextView callDropTextview;

    @NonNull
    public final View divider3;

    @NonNull
    public final View divider4;

    @NonNull
    public final View divider5;

    @NonNull
    public final View divider9;

    @NonNull
    public final ImageButton helpButtonPhone;

    @NonNull
    public final TextView noBlockInfoDescriptionTextview;

    @NonNull
    public final TextView noBlockInfoTextview;

    @NonNull
    public final SwitchCompat notInContactSwitch;

    @NonNull
    public final TextView notInContactTextview;

    @NonNull
    public final RecyclerView permission;

    @NonNull
    public final TextView permissionsTextview;

    @NonNull
    public final ScrollView scrollViewId;

    @NonNull
    public final TextView singleCallerIdAllowedWarning;

    /**
     * Private, so the only way to get an instance is bind, which has already rejected every null;
     * the constructor just stores each reference without checks.
     */
    private FragmentMainBinding(@NonNull ConstraintLayout rootView, @NonNull TextView appStatus,
            @NonNull TextView appStatusDescription,
            @NonNull SwitchCompat blockCallNotIntFavoritesSwitch,
            @NonNull TextView blockCallNotIntFavoritesTextview,
            @NonNull SwitchCompat callDropSwitch, @NonNull TextView callDropTextview,
            @NonNull View divider3, @NonNull View divider4, @NonNull View divider5,
            @NonNull View divider9, @NonNull ImageButton helpButtonPhone,
            @NonNull TextView noBlockInfoDescriptionTextview,
            @NonNull TextView noBlockInfoTextview, @NonNull SwitchCompat notInContactSwitch,
            @NonNull TextView notInContactTextview, @NonNull RecyclerView permission,
            @NonNull TextView permissionsTextview, @NonNull ScrollView scrollViewId,
            @NonNull TextView singleCallerIdAllowedWarning) {
        this.rootView = rootView;
        this.appStatus = appStatus;
        this.appStatusDescription = appStatusDescription;
        this.blockCallNotIntFavoritesSwitch = blockCallNotIntFavoritesSwitch;
        this.blockCallNotIntFavoritesTextview = blockCallNotIntFavoritesTextview;
        this.callDropSwitch = callDropSwitch;
        this.callDropTextview = callDropTextview;
        this.divider3 = divider3;
        this.divider4 = divider4;
        this.divider5 = divider5;
        this.divider9 = divider9;
        this.helpButtonPhone = helpButtonPhone;
        this.noBlockInfoDescriptionTextview = noBlockInfoDescriptionTextview;
        this.noBlockInfoTextview = noBlockInfoTextview;
        this.notInContactSwitch = notInContactSwitch;
        this.notInContactTextview = notInContactTextview;
        this.permission = permission;
        this.permissionsTextview = permissionsTextview;
        this.scrollViewId = scrollViewId;
        this.singleCallerIdAllowedWarning = singleCallerIdAllowedWarning;
    }

    /**
     * Returns the layout's top view; repeated calls give the same instance.
     */
    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates without a parent, so the root gets no layout parameters from a container and is not
     * attached.
     */
    @NonNull
    public static FragmentMainBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * parent must be non-null when attachToParent is true, because addView is called on it; when
     * non-null but not attaching, it only supplies layout parameters for the root.
     */
    @NonNull
    public static FragmentMainBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Always inflates with attachToRoot false, so the returned view is the layout root itself
        // and not the parent; attaching by hand below keeps the object handed to bind the
        // ConstraintLayout in both cases.
        View root = inflater.inflate(R.layout.fragment_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // Binding happens after attaching, so if bind throws for a missing view, the root is
        // already in parent.
        return bind(root);
    }

    @NonNull
    public static FragmentMainBinding bind(@NonNull View rootView) {
        // Holds the ID currently being looked up; it is written before each lookup, so after a
        // break it still names the one that failed.
        int id;
        // Each failed lookup breaks out to the error path after this block, while full success
        // returns from inside it, so the code after the block runs only on failure.
        missingId: {
            // Lookups run in this order and stop at the first miss; for example, if app_status is
            // found but app_status_description is not, id holds R.id.app_status_description when
            // the block is left and later IDs are never checked.
            id = R.id.app_status;
            // findChildViewById searches beneath rootView and returns null when no view carries
            // the ID; the result is assigned to the declared widget type, so a view of another
            // class under that ID fails with ClassCastException rather than null.
            TextView appStatus = ViewBindings.findChildViewById(rootView, id);
            if (appStatus == null) {
                break missingId;
            }

            id = R.id.app_status_description;
            TextView appStatusDescription = ViewBindings.findChildViewById(rootView, id);
            if (appStatusDescription == null) {
                break missingId;
            }

            id = R.id.block_call_not_int_favorites_switch;
            SwitchCompat blockCallNotIntFavoritesSwitch = ViewBindings.findChildViewById(rootView, id);
            if (blockCallNotIntFavoritesSwitch == null) {
                break missingId;
            }

            id = R.id.block_call_not_int_favorites_textview;
            TextView blockCallNotIntFavoritesTextview = ViewBindings.findChildViewById(rootView, id);
            if (blockCallNotIntFavoritesTextview == null) {
                break missingId;
            }

            id = R.id.call_drop_switch;
            SwitchCompat callDropSwitch = ViewBindings.findChildViewById(rootView, id);
            if (callDropSwitch == null) {
                break missingId;
            }

            id = R.id.call_drop_textview;
            TextView callDropTextview = ViewBindings.findChildViewById(rootView, id);
            if (callDropTextview == null) {
                break missingId;
            }

            // The dividers are bound as plain View, so any view class under these IDs is accepted.
            id = R.id.divider3;
            View divider3 = ViewBindings.findChildViewById(rootView, id);
            if (divider3 == null) {
                break missingId;
            }

            id = R.id.divider4;
            View divider4 = ViewBindings.findChildViewById(rootView, id);
            if (divider4 == null) {
                break missingId;
            }

            id = R.id.divider5;
            View divider5 = ViewBindings.findChildViewById(rootView, id);
            if (divider5 == null) {
                break missingId;
            }

            id = R.id.divider9;
            View divider9 = ViewBindings.findChildViewById(rootView, id);
            if (divider9 == null) {
                break missingId;
            }

            id = R.id.help_button_phone;
            ImageButton helpButtonPhone = ViewBindings.findChildViewById(rootView, id);
            if (helpButtonPhone == null) {
                break missingId;
            }

            id = R.id.no_block_info_description_textview;
            TextView noBlockInfoDescriptionTextview = ViewBindings.findChildViewById(rootView, id);
            if (noBlockInfoDescriptionTextview == null) {
                break missingId;
            }

            id = R.id.no_block_info_textview;
            TextView noBlockInfoTextview = ViewBindings.findChildViewById(rootView, id);
            if (noBlockInfoTextview == null) {
                break missingId;
            }

            id = R.id.not_in_contact_switch;
            SwitchCompat notInContactSwitch = ViewBindings.findChildViewById(rootView, id);
            if (notInContactSwitch == null) {
                break missingId;
            }

            id = R.id.not_in_contact_textview;
            TextView notInContactTextview = ViewBindings.findChildViewById(rootView, id);
            if (notInContactTextview == null) {
                break missingId;
            }

            id = R.id.permission;
            RecyclerView permission = ViewBindings.findChildViewById(rootView, id);
            if (permission == null) {
                break missingId;
            }

            id = R.id.permissions_textview;
            TextView permissionsTextview = ViewBindings.findChildViewById(rootView, id);
            if (permissionsTextview == null) {
                break missingId;
            }

            id = R.id.scrollViewId;
            ScrollView scrollViewId = ViewBindings.findChildViewById(rootView, id);
            if (scrollViewId == null) {
                break missingId;
            }

            id = R.id.single_caller_id_allowed_warning;
            TextView singleCallerIdAllowedWarning = ViewBindings.findChildViewById(rootView, id);
            if (singleCallerIdAllowedWarning == null) {
                break missingId;
            }

            // Reached only when all lookups succeeded; the cast assumes the root is a
            // ConstraintLayout and throws ClassCastException otherwise, including for a view
            // passed to bind directly.
            return new FragmentMainBinding((ConstraintLayout) rootView, appStatus,
                    appStatusDescription, blockCallNotIntFavoritesSwitch,
                    blockCallNotIntFavoritesTextview, callDropSwitch, callDropTextview, divider3,
                    divider4, divider5, divider9, helpButtonPhone, noBlockInfoDescriptionTextview,
                    noBlockInfoTextview, notInContactSwitch, notInContactTextview, permission,
                    permissionsTextview, scrollViewId, singleCallerIdAllowedWarning);
        }
        // getResourceName turns the numeric ID into its full name in the form package:id/entry, so
        // the message names the view instead of giving a number.
        String missingId = rootView.getResources().getResourceName(id);
        // The absence of a required view surfaces here at binding time rather than later as a null
        // field; no partial binding is ever returned.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
