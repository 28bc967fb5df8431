/*
 * Shows one card full screen. It reads the card id from its arguments, loads the card, and sizes
 * the image so its height-to-width ratio never exceeds the screen's. The description is hidden
 * when empty; otherwise it is placed inside or below the image, depending on how tall the image is
 * relative to the screen. A tap finishes the host activity, and a long press opens the card
 * operation menu for the loaded card.
 */
package com.miradex.mynote.ui;

import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miradex.mynote.R;
import com.miradex.mynote.database.Card;
import com.miradex.mynote.grid.util.DynamicHeightImageView;
import com.miradex.mynote.network.NetworkSingleton;
import com.umeng.analytics.MobclickAgent;

/**
 * 卡片播放，全屏状态，点击可退出。
 * 图片高宽比超过屏幕时，按屏幕高宽比显示。
 */
public class CardPlayFragment extends Fragment {


    /**
     * Arguments key for the card id; newInstance writes it and onCreateView reads it back.
     */
    public static final String ARG_CARD_ID = "cardId";

    private static final String TAG = "CardPlayFragment";

    /**
     * 当前展示的卡片
     */
    private Card card;

    /**
     * The id goes into the fragment arguments rather than a field, so it is still there when the
     * system recreates the fragment.
     */
    public static CardPlayFragment newInstance(long cardId) {
        CardPlayFragment f = new CardPlayFragment();

        // Supply cardId as an argument.
        Bundle args = new Bundle();
        args.putLong(ARG_CARD_ID, cardId);
        f.setArguments(args);

        return f;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        NetworkSingleton networkSingleton = NetworkSingleton.getInstance(getActivity().getApplicationContext());
        View rootView = inflater.inflate(R.layout.fragment_card_play, container, false);
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        // Returning true consumes the long press, so it is not also handled as the tap that would
        // finish the activity.
        rootView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                CardOperationMenuFragment newFragment = new CardOperationMenuFragment();
                // card is only assigned further down when cardId is positive, so for any other id
                // the menu receives null.
                newFragment.setCard(card);
                newFragment.show(getActivity().getSupportFragmentManager(), "CardPlayFragment");
                return true;
            }
        });

        final long cardId = getArguments().getLong(ARG_CARD_ID);
        // Ids of zero or below skip all loading and binding, leaving the layout as inflated.
        if (cardId > 0) {
            card = Card.from(getActivity(), cardId);
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            // Ratios are height divided by width; for example, a 1080x1920 portrait screen gives
            // 1920/1080 ≈ 1.78.
            float screenHeightRatio = size.y * 1f / size.x;
            float imageHeightRatio = card.getImage().getHWRatio();
            //处理图片
            DynamicHeightImageView imageView = (DynamicHeightImageView)rootView.findViewById(R.id.image_in_card_play);
            imageView.setImageUrl(card.getImage().getUriLarge(), networkSingleton.getImageLoader());
            // On that screen an image ratio of 2.5 is clamped to 1.78, while a ratio of 1.0 is
            // kept as is.
            imageView.setHeightRatio(imageHeightRatio < screenHeightRatio ? imageHeightRatio : screenHeightRatio);
            //处理描述
            TextView descInImage = (TextView)rootView.findViewById(R.id.desc_in_image_in_card_play);
            TextView descBelowImage = (TextView)rootView.findViewById(R.id.desc_below_image_in_card_play);
            if (card.getDescription() == null || card.getDescription().equals("")) {
                descInImage.setVisibility(View.GONE);
                descBelowImage.setVisibility(View.GONE);
            } else if (imageHeightRatio > screenHeightRatio * 0.8) {//图片太长，描述在图片里面
                descBelowImage.setVisibility(View.GONE);
                descInImage.setVisibility(View.VISIBLE);
                descInImage.setText(card.getDescription());
            } else {
                descInImage.setVisibility(View.GONE);
                descBelowImage.setVisibility(View.VISIBLE);
                descBelowImage.setText(card.getDescription());
            }
            MobclickAgent.onEvent(getActivity(), "view_card_detail");
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPageEnd in onPause under the same TAG, so the analytics agent can time
        // this page.
        MobclickAgent.onPageStart(TAG);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(TAG);
    }
}
