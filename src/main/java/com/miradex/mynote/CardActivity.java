/*
 * Each card id becomes a CardFragment that receives the id in its argument bundle rather than
 * through a constructor, so the fragment manager can recreate the page on its own.
 */
package com.miradex.mynote;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.miradex.mynote.ui.CardFragment;

/**
 * Pages through cards read-only, with the action bar.
 */
public class CardActivity extends CardPagerActivity {

    @Override
    protected Fragment newPage(long cardId) {
        CardFragment fragment = new CardFragment();
        Bundle args = new Bundle();
        args.putLong(CardFragment.ARG_CARD_ID, cardId);
        fragment.setArguments(args);
        return fragment;
    }
}
