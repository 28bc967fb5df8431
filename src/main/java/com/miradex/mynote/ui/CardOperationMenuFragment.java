/*
 * Shows a bottom-anchored dialog of actions for one card: share, collect, save image, visit the
 * image source, and cancel. Callers set the card and any enabled flags before showing it; initView
 * hides each disabled option, and the visit option also when the image has no source. A tap maps
 * the view id to a RESULT_ code, onSelect runs the matching ContentUtil call or opens
 * WebPageActivity, and the dialog is then dismissed.
 */
package com.miradex.mynote.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.miradex.mynote.R;
import com.miradex.mynote.WebPageActivity;
import com.miradex.mynote.database.Card;
import com.miradex.mynote.database.ContentUtil;

public class CardOperationMenuFragment extends DialogFragment {
    /**
     * Option codes passed to onSelect; only the click listener maps views to them.
     */
    public static final int RESULT_CANCEL = 0;
    public static final int RESULT_SHARE = 1;
    public static final int RESULT_COLLECT = 2;
    public static final int RESULT_SAVE = 3;
    public static final int RESULT_VISIT_SRC = 4;

    /**
     * Must be set through setCard before show; initView reads card.getImage() without a null
     * check, so the card needs an image, which CardFragment ensures by offering the menu only
     * then.
     */
    private Card card;
    private boolean shareCardEnabled = true;
    private boolean collectCardEnabled = true;
    private boolean saveImageEnabled = true;
    private boolean visitImageSrcEnabled = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system (a rotation, a restored process), the menu has no card and its
        // flags are back at their defaults: it closes instead of showing.
        if (card == null) {
            // With showsDialog off the fragment builds no dialog, so initView never reaches the
            // missing card.
            setShowsDialog(false);
            dismiss();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View v = getActivity().getLayoutInflater().inflate(R.layout.view_card_operation_menu, null);
        initView(v);
        builder.setView(v);
        Dialog dialog = builder.create();
        // The live attributes are changed before the dialog is shown, placing it at the bottom,
        // full width and only as tall as its content.
        WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();

        wmlp.gravity = Gravity.BOTTOM;
        wmlp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        wmlp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.black);
        wmlp.windowAnimations = R.style.SnackbarAnimation;
        return dialog;
    }

    private void initView(View v) {
        View cancel = v.findViewById(R.id.cancel_card_operation_menu);
        // Cancel is shown and wired whatever the flags say.
        cancel.setOnClickListener(mClickListener);

        View share = v.findViewById(R.id.share_card_in_operation_menu);
        if (shareCardEnabled) {
            share.setOnClickListener(mClickListener);
        } else {
            share.setVisibility(View.GONE);
        }

        View collect = v.findViewById(R.id.collect_card_in_operation_menu);
        if (collectCardEnabled) {
            collect.setOnClickListener(mClickListener);
        } else {
            collect.setVisibility(View.GONE);
        }

        View saveImage = v.findViewById(R.id.save_image_in_operation_menu);
        if (saveImageEnabled) {
            saveImage.setOnClickListener(mClickListener);
        } else {
            saveImage.setVisibility(View.GONE);
        }

        View visitSrc = v.findViewById(R.id.visit_image_source_in_operation_menu);
        // TextUtils.isEmpty covers both a null and an empty source.
        if (!visitImageSrcEnabled || TextUtils.isEmpty(card.getImage().getSource())) {
            visitSrc.setVisibility(View.GONE);
        } else {
            visitSrc.setOnClickListener(mClickListener);
        }
    }

    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.share_card_in_operation_menu:
                    onSelect(RESULT_SHARE);
                    break;
                case R.id.collect_card_in_operation_menu:
                    onSelect(RESULT_COLLECT);
                    break;
                case R.id.save_image_in_operation_menu:
                    onSelect(RESULT_SAVE);
                    break;
                case R.id.visit_image_source_in_operation_menu:
                    onSelect(RESULT_VISIT_SRC);
                    break;
                case R.id.cancel_card_operation_menu:
                    onSelect(RESULT_CANCEL);
                    break;
                default:
                    break;
            }
            // Runs after every click, including cancel and unknown ids, so any tap closes the
            // menu.
            dismiss();
        }
    };

    /**
     * Public and null-checked so it can be called directly; RESULT_CANCEL and unknown codes reach
     * the default and do nothing.
     */
    public void onSelect(int optionCode) {
        if (card == null)
            return;
        switch (optionCode) {
            case RESULT_SHARE:
                // Sharing needs the host to be an AppCompatActivity.
                ContentUtil.shareCard((AppCompatActivity) getActivity(), card, null);
                break;
            case RESULT_COLLECT:
                ContentUtil.collectCard(getActivity(), card);
                break;
            case RESULT_SAVE:
                ContentUtil.saveImage(getActivity(), card.getImage());
                break;
            case RESULT_VISIT_SRC:
                // Same destination and extra key as the source row in CardFragment.
                Intent intent = new Intent(getActivity().getBaseContext(), WebPageActivity.class);
                intent.putExtra("url", card.getImage().getSource());
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * Held only in this field, not in the arguments bundle.
     */
    public void setCard(Card card) {
        this.card = card;
    }

    /**
     * Flag setters matter only before the dialog is created, since initView reads them once.
     */
    public void setShareCardEnabled(boolean shareCardEnabled) {
        this.shareCardEnabled = shareCardEnabled;
    }

    public void setCollectCardEnabled(boolean collectCardEnabled) {
        this.collectCardEnabled = collectCardEnabled;
    }

    public void setSaveImageEnabled(boolean saveImageEnabled) {
        this.saveImageEnabled = saveImageEnabled;
    }

    public void setVisitImageSrcEnabled(boolean visitImageSrcEnabled) {
        this.visitImageSrcEnabled = visitImageSrcEnabled;
    }
}
