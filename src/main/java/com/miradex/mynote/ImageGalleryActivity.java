/*
 * Shows, with card text hidden, the cards whose ids arrive in the launch intent, reusing the card
 * gallery for image-only display in id order.
 */
package com.miradex.mynote;

import android.os.Bundle;

import com.miradex.mynote.database.Card;

import java.util.ArrayList;
import java.util.List;

public class ImageGalleryActivity extends CardGalleryActivity {

    public static final String KEY_ALTER_CARD_ID_ARRAY = "alterCardIds";

    @Override
    protected List<GalleryCard> initData() {
        List<GalleryCard> displayedCards = new ArrayList<>();
        Bundle bundle = getIntent().getExtras();
        mShowText = false;
        // A missing id array leaves the list empty; each id is loaded through Card.from.
        long[] cardIds = bundle.getLongArray(KEY_ALTER_CARD_ID_ARRAY);
        if (cardIds != null) {
            GalleryCard gc;
            for (long id : cardIds) {
                gc = new GalleryCard();
                gc.card = Card.from(this, id);
                displayedCards.add(gc);
            }
        }
        return displayedCards;
    }

}
