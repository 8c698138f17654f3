/*
 * Binds the views of the fragment_set_password layout, which include the password fields, the set
 * button and the whole-app switch, to typed final fields. The inflate overloads create the tree
 * and hand its root to bind. bind looks up all ten children by ID in a fixed order. It then either
 * returns a complete holder or throws a NullPointerException naming the first ID not found, and
 * getRoot gives the caller the top ConstraintLayout.
 */
package com.zenlalin.knowncalls.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenlalin.knowncalls.R;

/**
 * Instances come only from bind through the private constructor, so every public field is non-null
 * and never reassigned.
 */
public final class FragmentSetPasswordBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final ImageButton btnHelpWholeAppPasswordDescription;

    @NonNull
    public final EditText currentPasswordEdit;

    @NonNull
    public final LinearLayout layoutCurrentPassword;

    @NonNull
    public final LinearLayout layoutWholeAppPassword;

    @NonNull
    public final EditText newPasswordEdit;

    @NonNull
    public final EditText repeatNewPasswordEdit;

    @NonNull
    public final Button setPasswordButton;

    @NonNull
    public final SwitchCompat switchWholeAppPassword;

    @NonNull
    public final TextView textView;

    @NonNull
    public final TextView textWholeAppPasswordDescription;

    /**
     * Stores the references unchecked, because bind is the only caller and has already rejected
     * any null.
     */
    private FragmentSetPasswordBinding(@NonNull ConstraintLayout rootView,
            @NonNull ImageButton btnHelpWholeAppPasswordDescription,
            @NonNull EditText currentPasswordEdit, @NonNull LinearLayout layoutCurrentPassword,
            @NonNull LinearLayout layoutWholeAppPassword, @NonNull EditText newPasswordEdit,
            @NonNull EditText repeatNewPasswordEdit, @NonNull Button setPasswordButton,
            @NonNull SwitchCompat switchWholeAppPassword, @NonNull TextView textView,
            @NonNull TextView textWholeAppPasswordDescription) {
        this.rootView = rootView;
        this.btnHelpWholeAppPasswordDescription = btnHelpWholeAppPasswordDescription;
        this.currentPasswordEdit = currentPasswordEdit;
        this.layoutCurrentPassword = layoutCurrentPassword;
        this.layoutWholeAppPassword = layoutWholeAppPassword;
        this.newPasswordEdit = newPasswordEdit;
        this.repeatNewPasswordEdit = repeatNewPasswordEdit;
        this.setPasswordButton = setPasswordButton;
        this.switchWholeAppPassword = switchWholeAppPassword;
        this.textView = textView;
        this.textWholeAppPasswordDescription = textWholeAppPasswordDescription;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates detached, with no parent to take layout parameters from, by delegating with null
     * and false.
     */
    @NonNull
    public static FragmentSetPasswordBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * When attachToParent is true, parent must not be null, since addView is called on it.
     */
    @NonNull
    public static FragmentSetPasswordBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot stays false so inflate returns the layout root rather than parent;
        // attaching by hand afterwards means bind always receives the root itself.
        View root = inflater.inflate(R.layout.fragment_set_password, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentSetPasswordBinding bind(@NonNull View rootView) {
        int id;
        // Each miss breaks out of this block with id still set to the ID just tried; for instance,
        // if newPasswordEdit is absent, the four lookups before it have succeeded, later ones are
        // skipped, and the error names newPasswordEdit.
        missingId: {
            id = R.id.btnHelpWholeAppPasswordDescription;
            ImageButton btnHelpWholeAppPasswordDescription = ViewBindings.findChildViewById(rootView, id);
            if (btnHelpWholeAppPasswordDescription == null) {
                break missingId;
            }

            id = R.id.currentPasswordEdit;
            EditText currentPasswordEdit = ViewBindings.findChildViewById(rootView, id);
            if (currentPasswordEdit == null) {
                break missingId;
            }

            id = R.id.layoutCurrentPassword;
            LinearLayout layoutCurrentPassword = ViewBindings.findChildViewById(rootView, id);
            if (layoutCurrentPassword == null) {
                break missingId;
            }

            id = R.id.layoutWholeAppPassword;
            LinearLayout layoutWholeAppPassword = ViewBindings.findChildViewById(rootView, id);
            if (layoutWholeAppPassword == null) {
                break missingId;
            }

            id = R.id.newPasswordEdit;
            EditText newPasswordEdit = ViewBindings.findChildViewById(rootView, id);
            if (newPasswordEdit == null) {
                break missingId;
            }

            id = R.id.repeatNewPasswordEdit;
            EditText repeatNewPasswordEdit = ViewBindings.findChildViewById(rootView, id);
            if (repeatNewPasswordEdit == null) {
                break missingId;
            }

            id = R.id.setPasswordButton;
            Button setPasswordButton = ViewBindings.findChildViewById(rootView, id);
            if (setPasswordButton == null) {
                break missingId;
            }

            id = R.id.switchWholeAppPassword;
            SwitchCompat switchWholeAppPassword = ViewBindings.findChildViewById(rootView, id);
            if (switchWholeAppPassword == null) {
                break missingId;
            }

            // The textView ID must exist in this layout too; if it is missing, binding stops like
            // for any other view.
            id = R.id.textView;
            TextView textView = ViewBindings.findChildViewById(rootView, id);
            if (textView == null) {
                break missingId;
            }

            id = R.id.textWholeAppPasswordDescription;
            TextView textWholeAppPasswordDescription = ViewBindings.findChildViewById(rootView, id);
            if (textWholeAppPasswordDescription == null) {
                break missingId;
            }

            // Reached only with all ten views found; the cast requires the layout's root to be a
            // ConstraintLayout and throws ClassCastException otherwise.
            return new FragmentSetPasswordBinding((ConstraintLayout) rootView,
                    btnHelpWholeAppPasswordDescription, currentPasswordEdit,
                    layoutCurrentPassword, layoutWholeAppPassword, newPasswordEdit,
                    repeatNewPasswordEdit, setPasswordButton, switchWholeAppPassword, textView,
                    textWholeAppPasswordDescription);
        }
        // Converts the failing numeric ID to its resource name, in the form package:id/entry, for
        // the exception message, so the missing view is named rather than numbered.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
