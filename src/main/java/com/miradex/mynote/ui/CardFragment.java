/*
 * Shows one card in detail: onCreateView reads the card id from the arguments, loads the Card, and
 * fills the image, description, author, creation date and image-source row from it. Long-pressing
 * the image opens CardOperationMenuFragment for the same card with collecting turned off. Tapping
 * the source row opens WebPageActivity at the image's source address. Scrolling swaps the host
 * action bar's background, and analytics record the card view and page start and end around resume
 * and pause.
 */
package com.miradex.mynote.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miradex.mynote.R;
import com.miradex.mynote.WebPageActivity;
import com.miradex.mynote.database.Card;
import com.miradex.mynote.grid.util.DynamicHeightImageView;
import com.miradex.mynote.network.NetworkSingleton;
import com.umeng.analytics.MobclickAgent;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * read only
 */
public class CardFragment extends Fragment {
    /**
     * Argument key holding the card id as a long; an id of zero or less leaves the inflated layout
     * unfilled, and getCard then returns null.
     */
    public static final String ARG_CARD_ID = "cardId";
    private static final String TAG = "CardFragment";
    private Card card;
    private DynamicHeightImageView cardImageView;
    /**
     * Image-source row, hidden unless the card has an image with a non-empty source.
     */
    private View source;

    /**
     * Reads the source from the card at click time; it is attached only after the check below
     * found a non-empty source, so card and its image are set when it fires.
     */
    private View.OnClickListener clickImageSrc = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(CardFragment.this.getActivity().getBaseContext(), WebPageActivity.class);
            intent.putExtra("url", card.getImage().getSource());
            startActivity(intent);
        }
    };

    protected PinoteScrollView scrollView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final NetworkSingleton networkSingleton = NetworkSingleton.getInstance(getActivity().getApplicationContext());

        View rootView = inflater.inflate(R.layout.fragment_card, container, false);

        // A missing key makes getLong return 0, which takes the unfilled-layout path.
        long id = getArguments().getLong(ARG_CARD_ID);
        if (id > 0L) {
            card = Card.from(getActivity(), id);
            cardImageView = (DynamicHeightImageView) rootView.findViewById(R.id.image_in_card_detail);
            // Without an image the view keeps its defaults and no long-press menu is attached, so
            // the menu can rely on card.getImage() being non-null.
            if (card.getImage() != null) {
                cardImageView.setHeightRatio(card.getImage().getHWRatio());
                cardImageView.setImageUrl(card.getImage().getUriLarge(), networkSingleton.getImageLoader());
                cardImageView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        CardOperationMenuFragment newFragment = new CardOperationMenuFragment();
                        newFragment.setCard(card);
                        // Only collecting is hidden here; the other menu options keep their
                        // enabled defaults.
                        newFragment.setCollectCardEnabled(false);
                        newFragment.show(getActivity().getSupportFragmentManager(), TAG);
                        // Returning true consumes the long press, so no ordinary click follows it.
                        return true;
                    }
                });
            }

            scrollView = (PinoteScrollView) rootView.findViewById(R.id.card_scrollview);
            scrollView.setScrollViewListener(new PinoteScrollView.PinoteScrollViewListener() {
                @Override
                public void onScrollChanged(PinoteScrollView scrollView, int x, int y, int oldx, int oldy) {
                    // The host is cast to AppCompatActivity, so this fragment needs one; a host
                    // without a support action bar is skipped.
                    ActionBar bar = ((AppCompatActivity) getActivity()).getSupportActionBar();
                    if (bar == null)
                        return;
                    // Any offset below the top (y > 0) gets the stroked background; scrolling back
                    // to y = 0 restores the plain one.
                    if (y > 0) {
                        bar.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.actionbar_background_with_under_stroke));
                    } else {
                        bar.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.whitesmoke));
                    }
                }
            });

            TextView cardTextView = (TextView) rootView.findViewById(R.id.text_in_card_detail);
            String desc = card.getDescription();
            float radius = getResources().getDimension(R.dimen.corner_radius);
            cardImageView.enableRoundedCorner(true);
            // Eight equal values round every corner of the detail image by the same dimension.
            cardImageView.setCornerRadius(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
            // A null or empty description removes the text view from the layout instead of leaving
            // an empty gap.
            if (desc == null || desc.equals("")) {
                cardTextView.setVisibility(View.GONE);
            } else {
                cardTextView.setText(card.getDescription());
            }

            TextView authorView = (TextView) rootView.findViewById(R.id.author_in_card_detail);
            authorView.setText(card.getCreator().getNickName());
            TextView dateView = (TextView) rootView.findViewById(R.id.date_in_card_detail);
            // Year, month and day without zero padding, so month 3 prints as 3, not 03.
            DateFormat sdf = new SimpleDateFormat("yyyy-M-d", Locale.CHINA);
            dateView.setText(sdf.format(card.getCreateDate()));
            source = rootView.findViewById(R.id.image_source_in_card_detail);
            if (card.getImage() == null || TextUtils.isEmpty(card.getImage().getSource())) {
                source.setVisibility(View.GONE);
            } else {
                TextView tv = (TextView) source.findViewById(R.id.image_source_value_in_card_detail);
                tv.setText(card.getImage().getShortSrcUrl());
                source.setVisibility(View.VISIBLE);
                source.setOnClickListener(clickImageSrc);
            }
            // Logged on each onCreateView that found a valid id, so recreating the view logs it
            // again.
            MobclickAgent.onEvent(getActivity(), "view_card_detail");
        }
        return rootView;
    }

    public Card getCard() {
        return card;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPageEnd in onPause, so each resumed stretch counts as one page view.
        MobclickAgent.onPageStart("CardFragment");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("CardFragment");
    }
}
