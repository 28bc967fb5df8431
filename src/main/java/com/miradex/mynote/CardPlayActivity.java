package com.miradex.mynote;

import android.support.v4.app.Fragment;

import com.miradex.mynote.ui.CardPlayFragment;

/**
 * Plays cards full screen with no action bar (see its theme in the manifest); a tap closes it.
 */
public class CardPlayActivity extends CardPagerActivity {

    @Override
    protected Fragment newPage(long cardId) {
        return CardPlayFragment.newInstance(cardId);
    }
}
