/*
 * A share menu dialog pinned to the bottom of the screen; each tapped option becomes a result code
 * passed to onSelect, and then the dialog dismisses itself. onSelect does nothing here, so a
 * subclass must override it to act on the choice. The copy-link and poster-mode rows appear only
 * when their flags are set. The flags must be set before the dialog is created, because initView
 * reads them once.
 */
package com.miradex.mynote.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.miradex.mynote.R;

public class ShareOptionDialogFragment extends DialogFragment
{
    /**
     * Result codes passed to onSelect, one per menu row, with RESULT_CANCEL for the cancel row.
     */
    public static final int RESULT_CANCEL = 0;
    public static final int RESULT_WX_MSG = 1;
    public static final int RESULT_WX_TIMELINE = 2;
    public static final int RESULT_WB = 3;
    public static final int RESULT_COPY_LINK = 4;
    public static final int RESULT_POSTER_MODE = 5;
    /**
     * Copy link starts on and poster mode starts off; in initView each flag decides whether its
     * row gets the click listener or is hidden.
     */
    private boolean mCopyLinkEnable = true;
    private boolean mPosterModeEnable = false;

    /**
     * Called once for the tapped row, before the dialog dismisses.
     */
    public void onSelect(int resultCode)
    {

    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // 构造Dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.view_share_option_menu, null);
        initView(view);
        builder.setView(view);
        Dialog dialog = builder.create();
        // These attributes are edited on the window's own attribute object before the dialog is
        // returned.
        WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
        wmlp.gravity = Gravity.BOTTOM;  // 显示在底部
        wmlp.width = ViewGroup.LayoutParams.MATCH_PARENT; // 宽度占满屏幕
        wmlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.black); // 背景
        wmlp.windowAnimations = R.style.SnackbarAnimation; // 动画
        return dialog;
    }

    private void initView(View view)
    {
        View cancelView = view.findViewById(R.id.social_share_cancel);
        cancelView.setOnClickListener(mClickListener);

        View wxMsgView = view.findViewById(R.id.share_to_weixin_message);
        wxMsgView.setOnClickListener(mClickListener);

        View wxTimelineView = view.findViewById(R.id.share_to_weixin_timeline);
        wxTimelineView.setOnClickListener(mClickListener);

        View wbView = view.findViewById(R.id.share_to_weibo);
        wbView.setOnClickListener(mClickListener);

        View copyLinkView = view.findViewById(R.id.copy_link);
        if (mCopyLinkEnable)
            copyLinkView.setOnClickListener(mClickListener);
        else
            copyLinkView.setVisibility(View.GONE);

        View posterModeView = view.findViewById(R.id.poster_mode);
        if (mPosterModeEnable)
            posterModeView.setOnClickListener(mClickListener);
        else
            posterModeView.setVisibility(View.GONE);
    }

    private View.OnClickListener mClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Each of the six rows that get this listener maps to exactly one result code.
            switch (v.getId())
            {
                case R.id.share_to_weixin_message:
                    onSelect(RESULT_WX_MSG);
                    break;
                case R.id.share_to_weixin_timeline:
                    onSelect(RESULT_WX_TIMELINE);
                    break;
                case R.id.share_to_weibo:
                    onSelect(RESULT_WB);
                    break;
                case R.id.copy_link:
                    onSelect(RESULT_COPY_LINK);
                    break;
                case R.id.poster_mode:
                    onSelect(RESULT_POSTER_MODE);
                    break;
                case R.id.social_share_cancel:
                    onSelect(RESULT_CANCEL);
                    break;
            }
            // Dismisses after onSelect returns, whichever row was tapped.
            ShareOptionDialogFragment.this.dismiss();
        }
    };

    /**
     * Only takes effect if called before onCreateDialog runs initView.
     */
    public void setCopyLinkEnable(boolean enable)
    {
        mCopyLinkEnable = enable;
    }

    /**
     * Like setCopyLinkEnable, this only takes effect before the dialog is created.
     */
    public void setmPosterModeEnable(boolean mPosterModeEnable)
    {
        this.mPosterModeEnable = mPosterModeEnable;
    }
}
