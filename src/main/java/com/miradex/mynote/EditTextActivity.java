/*
 * Shows a single text editor, seeded from the launching intent with optional starting text and
 * hint, and returns the edited text to the caller under KEY_RESULT. When the intent names a save
 * target and a positive record id, saveText writes the text into that article's title, card's
 * description or image's source. saveText runs both on confirm and on every pause, so edits reach
 * the database even when the screen is left without confirming.
 */
package com.miradex.mynote;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.miradex.mynote.database.Article;
import com.miradex.mynote.database.Card;
import com.miradex.mynote.database.ContentContract;
import com.miradex.mynote.database.ContentObject;
import com.miradex.mynote.database.DatabaseUtil;
import com.miradex.mynote.database.Image;
import com.umeng.analytics.MobclickAgent;

public class EditTextActivity extends AppCompatActivity {
  public static final int SAVE_AS_ARTICLE_TITLE = 0;
  public static final int SAVE_AS_CARD_TEXT = 2;
  public static final int SAVE_AS_IMAGE_URL = 3;
  public static final int NOT_SAVE = -1;

  public static final String KEY_RESULT = "result";
  public static final String KEY_PRE_TEXT = "preText";
  public static final String KEY_HINT = "hint";

  public static final String ARG_WHERE_TO_SAVE = "whereToSave";
  public static final String ARG_ARTICLE_ID = "articleId";
  public static final String ARG_CARD_ID = "cardId";
  public static final String ARG_IMAGE_ID = "imageId";
  private static final String TAG = "EditTextActivity";

  /**
   * Defaults to NOT_SAVE, which makes saveText return the text without touching the database; any
   * value other than the three SAVE_AS constants acts the same way.
   */
  private int whereToSave = NOT_SAVE;
  /**
   * Ids default to 0 when absent; saveText only writes when the id matching whereToSave is above
   * 0.
   */
  private long articleId;
  private long cardId;
  private long imageId;
  protected EditText text;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_edit_text);
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.hide();
    }

    Intent intent = getIntent();
    if (intent != null) {
      whereToSave = intent.getIntExtra(ARG_WHERE_TO_SAVE, NOT_SAVE);
      articleId = intent.getLongExtra(ARG_ARTICLE_ID, 0);
      cardId = intent.getLongExtra(ARG_CARD_ID, 0);
      imageId = intent.getLongExtra(ARG_IMAGE_ID, 0);
    }

    View ok = findViewById(R.id.edit_text_confirm);
    ok.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onConfirm();
      }
    });

    View clear = findViewById(R.id.edit_text_clear);
    clear.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // An empty field needs no confirmation, so the dialog only appears when there is text to
        // lose.
        if (!TextUtils.isEmpty(text.getText())) {
          onClear();
        }
      }
    });

    text = (EditText) findViewById(R.id.edit_text);
    if (getIntent().hasExtra(KEY_PRE_TEXT)) {
      text.setText(getIntent().getExtras().getString(KEY_PRE_TEXT));
    }

    TextView hint = (TextView) findViewById(R.id.edit_text_hint);
    if (getIntent().hasExtra(KEY_HINT)) {
      hint.setText(getIntent().getExtras().getString(KEY_HINT));
    }
  }

  protected void onClear() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(R.string.confirm_to_clear);
    builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // Clears the editable in place, so an empty text is what the next saveText sees.
        text.getText().clear();
      }
    });
    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {}
    });
    AlertDialog dialog = builder.create();
    dialog.show();
  }

  protected void onConfirm() {
    Intent intent = new Intent();
    // saveText writes the text before it is placed in the result; finish() then leads to onPause,
    // which calls saveText again with the same text.
    intent.putExtra(KEY_RESULT, saveText());
    setResult(RESULT_OK, intent);
    finish();
  }

  /**
   * Loads the target record by id, sets one field to the current text and stores it with
   * INSERT_OR_UPDATE; e.g. SAVE_AS_CARD_TEXT with cardId 7 sets card 7's description. A
   * RecordStatusException is only logged, and the text is returned whether or not the write
   * happened.
   */
  private String saveText() {
    String result =  text.getText().toString();

    try {
      switch (whereToSave) {
        case SAVE_AS_CARD_TEXT:
          if (cardId > 0) {
            Card cardToSave = Card.from(this, cardId);
            cardToSave.setDescription(result);
            DatabaseUtil.process(cardToSave, ContentContract.RecordAction.INSERT_OR_UPDATE);
          }
          break;
        case SAVE_AS_IMAGE_URL:
          if (imageId > 0) {
            Image imageToSave = Image.from(this, imageId);
            imageToSave.setSource(result);
            DatabaseUtil.process(imageToSave, ContentContract.RecordAction.INSERT_OR_UPDATE);
          }
          break;
        case SAVE_AS_ARTICLE_TITLE:
          if (articleId > 0) {
            Article article = Article.from(this, articleId);
            article.setTitle(result);
            DatabaseUtil.process(article, ContentContract.RecordAction.INSERT_OR_UPDATE);
          }
          break;
      }
    } catch (ContentObject.RecordStatusException e) {
      e.printStackTrace();
    }

    return result;
  }

  @Override
  protected void onResume() {
    super.onResume();
    MobclickAgent.onPageStart(TAG); //统计页面
    MobclickAgent.onResume(this);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Saving on each pause keeps edits made before leaving by back or by switching away, not only
    // those confirmed.
    saveText();
    MobclickAgent.onPageEnd(TAG);
    MobclickAgent.onPause(this);
  }
}
