/*
 * Shows a small dialog anchored to the bottom of the screen with two buttons, one to add an
 * article and one to add a card. Each click calls an empty hook and then dismisses the dialog, so
 * a subclass or anonymous instance overrides onAddArticle or onAddCard to act on the choice.
 */
package com.miradex.mynote.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.miradex.mynote.R;

public class AddContentMenuFragment extends DialogFragment {
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        View v = getActivity().getLayoutInflater().inflate(R.layout.view_add_content_menu, null);
        View addArticle = v.findViewById(R.id.add_article_button_in_menu);
        addArticle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The hook runs before dismiss, so it executes while the dialog is still open.
                onAddArticle();
                dismiss();
            }
        });
        View addCard = v.findViewById(R.id.add_card_button_in_menu);
        addCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddCard();
                dismiss();
            }
        });

        builder.setView(v);
        Dialog dialog = builder.create();
        // set the dialog as having bottom gravity
        WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
        wmlp.gravity = Gravity.BOTTOM;
        // With bottom gravity, y counts up from the bottom edge, so the menu sits one action bar
        // height above it.
        wmlp.y = getResources().getDimensionPixelOffset(R.dimen.custom_actionbar_size);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
        int width = getResources().getDimensionPixelSize(R.dimen.add_content_menu_width);
        int height = getResources().getDimensionPixelSize(R.dimen.add_content_menu_height);
        // A fixed pixel size from dimens replaces the size AlertDialog would otherwise choose for
        // itself.
        dialog.getWindow().setLayout(width, height);
        wmlp.windowAnimations = R.style.SnackbarAnimation;
        return dialog;
    }
    /**
     * Empty by default; override it to react to the article button.
     */
    public void onAddArticle(){}
    public void onAddCard(){}
}
