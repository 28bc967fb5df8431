/*
 * Compound view for the article cover in the editor, holding the cover image, a change-cover
 * control, the title and summary text, and an insert control. On creation the image height is
 * fixed at 0.618 of its width. Taps on the four controls are forwarded, each with the tapped view,
 * to an optional OnActionListener and are ignored when none is set. Title and summary are pushed
 * in through setters and read back as plain strings from their text views.
 */
package com.miradex.mynote.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.miradex.mynote.R;
import com.miradex.mynote.grid.util.DynamicHeightImageView;

/**
 * 编辑封面
 */
public class EditArticleCoverView extends FrameLayout {

    private DynamicHeightImageView coverImageView;
    private ImageView changeCoverView;
    private TextView editTitle;
    private ImageView insertView;
    private TextView editSummary;
    private OnActionListener actionListener;

    public EditArticleCoverView(Context context) {
        super(context);
        initView(context);
    }

    public EditArticleCoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public EditArticleCoverView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Called by all three constructors, so the children and listeners exist however the view is
     * created.
     */
    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_edit_article_cover, this);
        coverImageView = (DynamicHeightImageView)findViewById(R.id.edit_article_cover_image);
        changeCoverView = (ImageView)findViewById(R.id.edit_article_change_cover);
        editTitle = (TextView)findViewById(R.id.edit_article_title);
        insertView = (ImageView)findViewById(R.id.insert_first_card);
        editSummary = (TextView)findViewById(R.id.edit_article_summary);
        // Height is 0.618 of the width: a cover 1000 pixels wide is shown 618 pixels tall.
        coverImageView.setHeightRatio(0.618);
        changeCoverView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each handler checks the listener at tap time, so one set after creation still
                // receives taps.
                if (actionListener != null) {
                    actionListener.onChangeImage(v);
                }
            }
        });

        editTitle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null) {
                    actionListener.onClickTitle(v);
                }
            }
        });
        editSummary.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null) {
                    actionListener.onClickSummary(v);
                }
            }
        });
        insertView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null) {
                    actionListener.onClickInsert(v);
                }
            }
        });
    }

    public void setTitle(String text) {
        // A null argument leaves the current title in place, while an empty string still clears
        // it.
        if (text != null)
            editTitle.setText(text);
    }

    public String getTitle() {
        // Returns whatever the title view currently shows, converted to a String.
        return editTitle.getText().toString();
    }

    public void setSummary(String summary) {
        // As with setTitle, null keeps the existing summary.
        if (summary != null)
            editSummary.setText(summary);
    }

    public String getSummary() {
        return editSummary.getText().toString();
    }


    public void setCoverBitmap(Bitmap bitmap) {
        // Sets the bitmap directly; the 0.618 ratio from initView still decides the view's height.
        coverImageView.setImageBitmap(bitmap);
    }

    public void setActionListener(OnActionListener listener) {
        actionListener = listener;
    }

    /**
     * Exposed for callers that need to load or inspect the cover image themselves.
     */
    public DynamicHeightImageView getCoverImageView() {
        return coverImageView;
    }

    /**
     * Every callback receives the tapped child view. There is one listener per cover view, and
     * setActionListener replaces it.
     */
    public interface OnActionListener{
        void onChangeImage(View removeAbleView);
        void onClickTitle(View removeAbleView);
        void onClickSummary(View removeAbleView);
        void onClickInsert(View removeAbleView);
    }
}
