/*
 * Holds one Card and shows its image, text and source. The user changes the text or the source
 * through EditTextActivity, which stores the change itself. After each edit the card is read again
 * from the database and redrawn. A card made from an image is saved at once in onCreate, so it
 * already has an id when an edit or the confirm result asks for it.
 */
package com.miradex.mynote;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.miradex.mynote.database.Card;
import com.miradex.mynote.database.ContentContract;
import com.miradex.mynote.database.ContentObject;
import com.miradex.mynote.database.DatabaseUtil;
import com.miradex.mynote.database.Image;
import com.miradex.mynote.grid.util.DynamicHeightImageView;
import com.miradex.mynote.network.NetworkSingleton;
import com.umeng.analytics.MobclickAgent;

/**
 * Edits the text and the image source of one card. "actionType" 21 edits the card of "cardId";
 * 20 first makes and saves an individual card from the image of "imageId". Confirm saves the card
 * and returns its id as "cardId".
 */
public class EditCardActivity extends AppCompatActivity {
    /**
     * Values of the "actionType" extra. A missing extra counts as ACTION_EDIT.
     */
    public static final int ACTION_NEW_FROM_IMAGE = 20;
    public static final int ACTION_EDIT = 21;
    private static final String TAG = "EditCardActivity";
    private static final int REQUEST_EDIT_TEXT = 1;

    /**
     * Replaced by a fresh read after every edit, so only the id carries over between edits.
     */
    private Card card;
    private DynamicHeightImageView imageView;
    private TextView textView;
    private TextView sourceView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_card);
        imageView = (DynamicHeightImageView) findViewById(R.id.edit_card_image);
        textView = (TextView) findViewById(R.id.edit_card_text);
        sourceView = (TextView) findViewById(R.id.edit_card_source);

        // Any value other than ACTION_NEW_FROM_IMAGE edits an existing card.
        if (getIntent().getIntExtra("actionType", ACTION_EDIT) == ACTION_NEW_FROM_IMAGE) {
            card = Card.newInstance(this, Image.from(this, getIntent().getLongExtra("imageId", 0)));
            card.setCardType(ContentContract.CardType.INDIVIDUAL);
            // Saved before show and the click listeners run, so card.getId() is set by the time
            // they use it.
            save();
        } else {
            // A missing "cardId" reads as 0.
            card = Card.from(this, getIntent().getLongExtra("cardId", 0));
        }
        show();

        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), EditTextActivity.class);
                // The text is written to the card, which is addressed by its id.
                intent.putExtra(EditTextActivity.ARG_WHERE_TO_SAVE, EditTextActivity.SAVE_AS_CARD_TEXT);
                intent.putExtra(EditTextActivity.ARG_CARD_ID, card.getId());
                intent.putExtra(EditTextActivity.KEY_PRE_TEXT, card.getDescription());
                intent.putExtra(EditTextActivity.KEY_HINT, getString(R.string.click_to_add_text));
                startActivityForResult(intent, REQUEST_EDIT_TEXT);
            }
        });
        sourceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), EditTextActivity.class);
                // The source belongs to the image, so it is saved under the image's id, not the
                // card's.
                intent.putExtra(EditTextActivity.ARG_WHERE_TO_SAVE, EditTextActivity.SAVE_AS_IMAGE_URL);
                intent.putExtra(EditTextActivity.ARG_IMAGE_ID, card.getImage().getId());
                intent.putExtra(EditTextActivity.KEY_PRE_TEXT, card.getImage().getSource());
                intent.putExtra(EditTextActivity.KEY_HINT, getString(R.string.source));
                startActivityForResult(intent, REQUEST_EDIT_TEXT);
            }
        });
        findViewById(R.id.edit_card_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The card is saved again before returning. A save error is printed, and RESULT_OK
                // is still returned with the id.
                save();
                Intent intent = new Intent();
                intent.putExtra("cardId", card.getId());
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    private void save() {
        try {
            DatabaseUtil.process(card, ContentContract.RecordAction.INSERT_OR_UPDATE);
        } catch (ContentObject.RecordStatusException e) {
            e.printStackTrace();
        }
    }

    private void show() {
        Image image = card.getImage();
        // The ratio sets the view's height from its width before the picture arrives. Example:
        // ratio 1.5 on a 400 px wide view gives a height of 600 px.
        imageView.setHeightRatio(image.getHWRatio());
        imageView.setImageUrl(image.getUriLarge(), NetworkSingleton.getInstance(getApplicationContext()).getImageLoader());
        textView.setText(card.getDescription());
        sourceView.setText(image.getSource());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The card is reread whatever the result code, so a cancel only redraws the stored values.
        if (requestCode == REQUEST_EDIT_TEXT) {
            // EditTextActivity has stored the text; read the card again to show it.
            card = Card.from(this, card.getId());
            show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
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
