/*
 * Keeps one in-memory Article as the editing state and rebuilds the whole view list from it after
 * every change, through showArticle. Card views report their index back through the listener
 * methods, which edit the card list and redraw. Text edits, cover changes and insertions go
 * through child activities and return in onActivityResult, where pendingPosition says which slot a
 * result belongs to. Nothing reaches the database until confirm calls save.
 */
package com.miradex.mynote;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;

import com.miradex.mynote.database.Article;
import com.miradex.mynote.database.Card;
import com.miradex.mynote.database.ContentContract;
import com.miradex.mynote.database.ContentObject;
import com.miradex.mynote.database.DatabaseUtil;
import com.miradex.mynote.network.NetworkSingleton;
import com.miradex.mynote.ui.EditArticleCardView;
import com.miradex.mynote.ui.EditArticleCoverView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Makes a new article of the cards in "cardIdArray": a cover (the first image card's picture),
 * title and summary, then the cards, which can be inserted, moved, deleted and edited. Confirm
 * saves the article. Without a usable card id the result is HomeActivity.REQUEST_EDIT_CARD.
 */
public class EditArticleActivity extends AppCompatActivity
        implements EditArticleCoverView.OnActionListener, EditArticleCardView.OnActionListener {
    private static final String TAG = "EditArticleActivity";
    /**
     * Request codes tell onActivityResult which child activity answered, so each value must differ
     * from the others.
     */
    private static final int REQUEST_TITLE = 1;
    private static final int REQUEST_SUMMARY = 2;
    private static final int REQUEST_CHANGE_COVER = 3;
    private static final int REQUEST_INSERT = 4;
    private static final int REQUEST_CARD_TEXT = 5;

    /**
     * The article being built. The order of its card list is the display order, and view positions
     * index straight into that list.
     */
    private Article article;
    /**
     * Rebuilt from scratch by showArticle: the cover view is the first child, followed by one view
     * per card.
     */
    private LinearLayout body;
    /**
     * Supplies the image loader for every network image shown on this screen.
     */
    private NetworkSingleton networkSingleton;
    /**
     * Where picked cards go (REQUEST_INSERT) or which card's text is edited (REQUEST_CARD_TEXT).
     */
    private int pendingPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_article);
        networkSingleton = NetworkSingleton.getInstance(getApplicationContext());
        body = (LinearLayout) findViewById(R.id.edit_article_body);
        // save catches the record error itself, so this listener returns RESULT_OK whether or not
        // the writes succeeded.
        findViewById(R.id.edit_article_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
                setResult(RESULT_OK);
                finish();
            }
        });

        // A fresh article starts with no cards. The intent's cards are placed from index 0 in the
        // order given.
        article = new Article(this);
        addCards(getIntent().getLongArrayExtra("cardIdArray"), 0);
        // The activity hands its own intent back as the result data and stops before any view is
        // built.
        if (article.getCards().isEmpty()) {
            setResult(HomeActivity.REQUEST_EDIT_CARD, getIntent());
            finish();
            return;
        }
        // With no image card the article gets no cover, and onClickSummary then ignores taps on
        // the summary.
        List<Card> imageCards = getImageCards();
        if (!imageCards.isEmpty()) {
            article.setCoverCard(Card.newInstance(this, imageCards.get(0)));
        }
        showArticle();
    }

    /**
     * Ids of 0 or less (GalleryContainerActivity pads its result with 0) are skipped.
     */
    private void addCards(long[] cardIds, int position) {
        // A missing extra reads as null, which adds nothing.
        if (cardIds == null) {
            return;
        }
        for (long id : cardIds) {
            // position advances only for accepted ids, so picked cards stay together in their
            // given order. Example: ids {7, 0, 9} at position 2 put card 7 at index 2 and card 9
            // at index 3, and later cards move down by two.
            if (id > 0) {
                article.getCards().add(position++, Card.from(this, id));
            }
        }
    }

    /**
     * Returns the image cards in article order. The cover choice, getImageCardIds and onClickImage
     * all depend on this order.
     */
    private List<Card> getImageCards() {
        List<Card> imageCards = new ArrayList<>();
        for (Card card : article.getCards()) {
            if (card.getImage() != null) {
                imageCards.add(card);
            }
        }
        return imageCards;
    }

    /**
     * Rebuilds every view instead of patching them, so each card view's stored position matches
     * its list index after any swap, insert or delete.
     */
    private void showArticle() {
        body.removeAllViews();
        EditArticleCoverView coverView = new EditArticleCoverView(this);
        coverView.setActionListener(this);
        coverView.setTitle(article.getTitle());
        Card cover = article.getCoverCard();
        // Without a cover the cover view shows only the title.
        if (cover != null) {
            coverView.setSummary(cover.getDescription());
            coverView.getCoverImageView().setImageUrl(cover.getImage().getUriLarge(), networkSingleton.getImageLoader());
        }
        body.addView(coverView);

        List<Card> cards = article.getCards();
        for (int i = 0; i < cards.size(); i++) {
            Card card = cards.get(i);
            EditArticleCardView cardView = new EditArticleCardView(this);
            // This index is what the listener callbacks pass back, and it holds only until the
            // next rebuild.
            cardView.setPosition(i);
            cardView.setActionListener(this);
            cardView.setCardTextBody(card.getDescription());
            // Text-only cards hide the image with GONE so it takes no space.
            if (card.getImage() != null) {
                cardView.getCardImage().setImageUrl(card.getImage().getUriSmall(), networkSingleton.getImageLoader());
            } else {
                cardView.getCardImage().setVisibility(View.GONE);
            }
            body.addView(cardView);
        }
    }

    /**
     * Both writes use INSERT_OR_UPDATE. If the cover write throws, the article write is skipped,
     * and the exception is printed and not passed on.
     */
    private void save() {
        try {
            // The new cover card is stored first, so that it has the remoteId and id the article
            // refers to.
            if (article.getCoverCard() != null) {
                DatabaseUtil.process(article.getCoverCard(), ContentContract.RecordAction.INSERT_OR_UPDATE);
            }
            DatabaseUtil.process(article, ContentContract.RecordAction.INSERT_OR_UPDATE);
        } catch (ContentObject.RecordStatusException e) {
            e.printStackTrace();
        }
    }

    /**
     * Title and summary pass NOT_SAVE and id 0, and read the text back from the result. Card text
     * passes SAVE_AS_CARD_TEXT with the card's id, and the card is read back afterwards.
     */
    private void editText(int requestCode, String preText, int whereToSave, long cardId, int hint) {
        Intent intent = new Intent(getBaseContext(), EditTextActivity.class);
        intent.putExtra(EditTextActivity.KEY_HINT, getString(hint));
        intent.putExtra(EditTextActivity.KEY_PRE_TEXT, preText);
        intent.putExtra(EditTextActivity.ARG_WHERE_TO_SAVE, whereToSave);
        intent.putExtra(EditTextActivity.ARG_CARD_ID, cardId);
        startActivityForResult(intent, requestCode);
    }

    /**
     * pendingPosition must be set before the picker starts, because onActivityResult reads it to
     * place the picked cards. The cover view inserts at 0, and a card view inserts at its index
     * plus one.
     */
    private void insertAt(int position) {
        pendingPosition = position;
        Intent intent = new Intent(getBaseContext(), GalleryContainerActivity.class);
        // The picker offers only IN_ARTICLE cards and allows several picks.
        intent.putExtra(GalleryContainerActivity.ARG_CARD_TYPE, ContentContract.CardType.IN_ARTICLE);
        intent.putExtra(GalleryContainerActivity.ARG_ACTION_TYPE, GalleryContainerActivity.ACTION_PICK_MULTIPLE);
        startActivityForResult(intent, REQUEST_INSERT);
    }

    /**
     * The ids come in the same order as getImageCards, so an index into one is an index into the
     * other.
     */
    private long[] getImageCardIds() {
        List<Card> imageCards = getImageCards();
        long[] ids = new long[imageCards.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = imageCards.get(i).getId();
        }
        return ids;
    }

    /**
     * Only the article's own image cards are offered as cover choices. The answer returns under
     * REQUEST_CHANGE_COVER.
     */
    @Override
    public void onChangeImage(View removeAbleView) {
        Intent intent = new Intent(getBaseContext(), ImageGalleryActivity.class);
        intent.putExtra(ImageGalleryActivity.KEY_ALTER_CARD_ID_ARRAY, getImageCardIds());
        startActivityForResult(intent, REQUEST_CHANGE_COVER);
    }

    @Override
    public void onClickTitle(View removeAbleView) {
        editText(REQUEST_TITLE, article.getTitle(), EditTextActivity.NOT_SAVE, 0, R.string.click_to_add_title);
    }

    @Override
    public void onClickSummary(View removeAbleView) {
        // With no cover there is nowhere to keep a summary, so the tap does nothing.
        if (article.getCoverCard() != null) {
            editText(REQUEST_SUMMARY, article.getCoverCard().getDescription(), EditTextActivity.NOT_SAVE, 0, R.string.click_to_add_summary);
        }
    }

    @Override
    public void onClickInsert(View removeAbleView) {
        insertAt(0);
    }

    @Override
    public void onRaiseUp(EditArticleCardView cardView, int position) {
        // The first card cannot move up. Example: raising index 2 swaps cards 2 and 1, and the
        // rebuild renumbers the views.
        if (position > 0) {
            Collections.swap(article.getCards(), position, position - 1);
            showArticle();
        }
    }

    @Override
    public void onDropDown(EditArticleCardView cardView, int position) {
        // The last card, at index size - 1, cannot move down.
        if (position < article.getCards().size() - 1) {
            Collections.swap(article.getCards(), position, position + 1);
            showArticle();
        }
    }

    @Override
    public void onClickImage(EditArticleCardView cardView, int position) {
        // Plays only the image cards, starting at the tapped card's index among them. Example: for
        // cards [text, imageA, text, imageB], tapping index 3 sends ids [A, B] and start page 1.
        Intent intent = new Intent(getBaseContext(), CardPlayActivity.class);
        intent.putExtra("cardIdArray", getImageCardIds());
        intent.putExtra("cardId", getImageCards().indexOf(article.getCards().get(position)));
        startActivity(intent);
    }

    @Override
    public void onClickText(EditArticleCardView cardView, int position) {
        // The slot is remembered so that REQUEST_CARD_TEXT replaces the same card, because
        // EditTextActivity writes the new text to the card itself.
        pendingPosition = position;
        Card card = article.getCards().get(position);
        editText(REQUEST_CARD_TEXT, card.getDescription(), EditTextActivity.SAVE_AS_CARD_TEXT, card.getId(), R.string.click_to_add_text);
    }

    @Override
    public void onClickInsert(View removeAbleView, int position) {
        insertAt(position + 1);
    }

    @Override
    public void onClickDelete(View removeAbleView, int position) {
        // Only the in-memory list changes here. Nothing is written until save.
        article.getCards().remove(position);
        showArticle();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The cover request is handled apart from the others because a confirmed choice arrives
        // with a code equal to RESULT_CANCELED, which the RESULT_OK test below would reject.
        if (requestCode == REQUEST_CHANGE_COVER) {
            // CardGalleryActivity.RESULT_CONFIRM equals RESULT_CANCELED; a back press answers
            // CardGalleryActivity.RESULT_CANCEL, and a choice carries the ids.
            long[] ids = data == null ? null
                    : data.getLongArrayExtra(CardGalleryActivity.KEY_RESULT_CARD_ID_ARRAY);
            // Only the first picked id is used. A missing or empty array leaves the cover
            // unchanged.
            if (resultCode == CardGalleryActivity.RESULT_CONFIRM && ids != null && ids.length > 0) {
                // A new picture, not a new summary: the summary typed so far stays.
                String summary = article.getCoverCard() == null ? null : article.getCoverCard().getDescription();
                // As in onCreate, the cover is made with Card.newInstance from the chosen card,
                // and then it receives the saved summary.
                article.setCoverCard(Card.newInstance(this, Card.from(this, ids[0])));
                article.getCoverCard().setDescription(summary);
                showArticle();
            }
        } else if (resultCode == RESULT_OK && data != null) {
            // Every other request needs RESULT_OK and data, so a back press from the editor or the
            // picker changes nothing.
            String text = data.getStringExtra(EditTextActivity.KEY_RESULT);
            switch (requestCode) {
                case REQUEST_TITLE:
                    article.setTitle(text);
                    break;
                case REQUEST_SUMMARY:
                    // REQUEST_SUMMARY starts only when a cover exists, and the cover is only ever
                    // replaced with a non-null card, so it is never null here.
                    article.getCoverCard().setDescription(text);
                    break;
                case REQUEST_CARD_TEXT:
                    // EditTextActivity has stored the text: read the card again.
                    Card card = article.getCards().get(pendingPosition);
                    // The slot recorded by onClickText gets a fresh read of the same card id.
                    article.getCards().set(pendingPosition, Card.from(this, card.getId()));
                    break;
                case REQUEST_INSERT:
                    // Picked cards go in at the slot recorded by insertAt. addCards skips the zero
                    // ids used as padding.
                    addCards(data.getLongArrayExtra(GalleryContainerActivity.RESULT_CARD_ID_ARRAY), pendingPosition);
                    break;
            }
            // Redraws in every case so the screen matches the changed title, summary or card list.
            showArticle();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Page tracking under TAG is paired with onPageEnd in onPause.
        MobclickAgent.onPageStart(TAG);
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(TAG);
        MobclickAgent.onPause(this);
    }
}
