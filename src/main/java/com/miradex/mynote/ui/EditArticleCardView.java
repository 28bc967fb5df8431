/*
 * Compound view for one card in the article editor. It inflates its layout into itself and
 * forwards taps on six child controls to a single OnActionListener. Each callback carries the
 * position last stored with setPosition, so the owner must keep that index current whenever cards
 * are reordered, inserted or removed. The raise, drop, image and text callbacks pass this card
 * view, while the insert and delete callbacks pass the tapped child view. When no listener is set,
 * taps are ignored.
 */
package com.miradex.mynote.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.miradex.mynote.R;

/**
 * 文本、图片组成的card view
 */
public class EditArticleCardView extends RelativeLayout {

    /**
     * Index reported with every callback; it changes only through setPosition.
     */
    private int position;
    private NetworkImageView cardImage;
    private TextView textBody;
    private OnActionListener actionListener;

    public EditArticleCardView(Context context) {
        super(context);
        initView(context);
    }

    public EditArticleCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public EditArticleCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }


    /**
     * All three constructors call this, so the layout and listeners exist however the view is
     * created.
     */
    private void initView(Context context) {
        // Inflating with this view as the root attaches the layout's children to this
        // RelativeLayout, which findViewById then searches.
        LayoutInflater.from(context).inflate(R.layout.view_edit_article_card, this);
        ImageView insertView = (ImageView)findViewById(R.id.insert_card_in_body);
        ImageView raiseUp = (ImageView)findViewById(R.id.raise_up);
        ImageView dropDown = (ImageView)findViewById(R.id.drop_down);
        cardImage = (NetworkImageView)findViewById(R.id.edit_card_image_in_aricle);
        textBody = (TextView)findViewById(R.id.edit_card_text_in_article);
        TextView delete = (TextView)findViewById(R.id.edit_article_delete_card);
        raiseUp.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each handler reads position at tap time, so a later setPosition takes effect
                // without rebinding the listeners.
                if (actionListener != null) {
                    actionListener.onRaiseUp(EditArticleCardView.this, position);
                }
            }
        });
        dropDown.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (actionListener != null) {
                    actionListener.onDropDown(EditArticleCardView.this, position);
                }
            }
        });
        cardImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (actionListener != null) {
                    actionListener.onClickImage(EditArticleCardView.this, position);
                }
            }
        });
        textBody.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (actionListener != null) {
                    actionListener.onClickText(EditArticleCardView.this, position);
                }
            }
        });
        insertView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (actionListener != null) {
                    // Unlike the handlers above, this one and the delete handler pass the tapped
                    // child view, not the card view.
                    actionListener.onClickInsert(view, position);
                }
            }
        });
        delete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (actionListener != null) {
                    actionListener.onClickDelete(view, position);
                }
            }
        });
    }

    public void setActionListener(OnActionListener listener) {
        // Only one listener is kept; setting another one replaces it, and passing null makes every
        // tap a no-op.
        actionListener = listener;
    }

    public void setCardTextBody(String text) {
        textBody.setText(text);
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Exposed so the owner can load the card's image into it; this class never sets the image
     * itself.
     */
    public NetworkImageView getCardImage() {
        return cardImage;
    }


    /**
     * Implemented by the owner of the cards. The position argument is whatever setPosition last
     * stored when the tap happened.
     */
    public interface OnActionListener {

        void onRaiseUp(EditArticleCardView cardView, int position);

        void onDropDown(EditArticleCardView cardView, int position);

        void onClickImage(EditArticleCardView cardView, int position);

        void onClickText(EditArticleCardView cardView, int position);

        void onClickInsert(View removeAbleView, int position);

        void onClickDelete(View removeAbleView, int position);
    }
}
