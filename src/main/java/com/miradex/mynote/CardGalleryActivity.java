/*
 * Shows the current user's image cards in a staggered grid so the caller can pick one or several
 * of them, and returns their ids. onCreate loads the list through initData, whose first entry is a
 * placeholder card that the click handler and adapter treat as the add tile when its id is 0.
 * Tapping that tile opens image picking and then card editing, after which the list is reloaded
 * and earlier selections are marked again. Taps on real cards toggle their selection. clickConfirm
 * packs the selected ids into the result intent; in single-pick mode the first tap confirms at
 * once.
 */
package com.miradex.mynote;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.miradex.mynote.database.Card;
import com.miradex.mynote.database.ContentContract;
import com.miradex.mynote.database.ContentObject;
import com.miradex.mynote.database.CurrentUser;
import com.miradex.mynote.database.DatabaseHelper;
import com.miradex.mynote.database.DatabaseUtil;
import com.miradex.mynote.database.Image;
import com.miradex.mynote.grid.ImageSizeWorker;
import com.miradex.mynote.grid.StaggeredGridView;
import com.miradex.mynote.grid.util.DynamicHeightImageView;
import com.miradex.mynote.network.NetworkSingleton;
import com.miradex.mynote.network.RemoteImageManager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class CardGalleryActivity extends AppCompatActivity{
    public static final int RESULT_CONFIRM = 0;
    public static final int RESULT_CANCEL = 1;
    /**
     * Values for the KEY_ACTION extra: ACTION_PICK hides the count and confirm button and finishes
     * on the first tap, while ACTION_PICK_MULITPLE lets the user collect several cards before
     * confirming.
     */
    public static final int ACTION_PICK = 10;
    /**
     * Values for the KEY_SHOW_TEXT extra; any other value, or no extra, leaves descriptions shown.
     */
    public static final int SHOW_TEXT = 20;
    public static final int ACTION_PICK_MULITPLE = 11;
    public static final int HIDE_TEXT = 21;
    public static final String KEY_ACTION = "action";
    public static final String KEY_SHOW_TEXT = "showText";

    /**
     * Request codes that let onActivityResult tell the image picker's reply from the card
     * editor's.
     */
    private static final int REQUEST_PICK_IMAGE = 1;
    private static final int REQUEST_EDIT_CARD = 2;

    public static final String KEY_RESULT_CARD_ID_ARRAY = "resultCardIds";

    protected DatabaseHelper dbHelper;
    /**
     * Indexed exactly like the grid positions, with the add tile at 0; replaced as a whole when
     * the list is reloaded.
     */
    private List<GalleryCard> displayedCards;
    /**
     * Holds GalleryCard objects in tap order, which is also the order of the returned ids. After a
     * reload these may be the old objects, so matching against the list is done by card id rather
     * than by identity.
     */
    private List<GalleryCard> selectedCards = new LinkedList<GalleryCard>();

    private CardGalleryAdapter adapter;
    private TextView count;
    private ImageView confirm;

    private NetworkSingleton networkSingleton;
    private int mAction = ACTION_PICK;
    protected boolean mShowText = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_gallery);
        dbHelper = DatabaseHelper.getInstance(getApplicationContext());
        // A back press returns this, as the cancel button does; the platform's RESULT_CANCELED
        // would equal RESULT_CONFIRM.
        setResult(RESULT_CANCEL);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.hide();

        networkSingleton = NetworkSingleton.getInstance(this.getApplicationContext());

        displayedCards = initData();
        adapter = new CardGalleryAdapter();

        StaggeredGridView grid = (StaggeredGridView)findViewById(R.id.card_for_selection);
        grid.setAdapter(adapter);

        grid.setOnItemClickListener(cardSelectListener);
        // Stops the network request queue while the grid is flung, so images are not fetched for
        // rows flying past, and restarts it on every other scroll state.
        grid.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    networkSingleton.getRequestQueue().stop();
                } else {
                    networkSingleton.getRequestQueue().start();
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        count = (TextView) findViewById(R.id.card_gallery_select_count);
        confirm = (ImageView) findViewById(R.id.card_gallery_complete);
        confirm.setOnClickListener(clickConfirm);
        View cancel = findViewById(R.id.card_gallery_cancel);
        cancel.setOnClickListener(clickCancel);
        
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // getInt yields 0 for a missing key, so an absent or zero action keeps the ACTION_PICK
            // default.
            int action = extras.getInt(KEY_ACTION);
            if (action != 0) {
                mAction = action;
            }
            int showText = extras.getInt(KEY_SHOW_TEXT);
            if (showText == HIDE_TEXT) {
                mShowText = false;
            } else if (showText == SHOW_TEXT) {
                mShowText = true;
            }
        }

        // In single-pick mode the tap itself confirms, so the counter and confirm button have no
        // use.
        if (mAction == ACTION_PICK) {
            confirm.setVisibility(View.GONE);
            count.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_select_card, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs the query on the calling thread, which is the UI thread from onCreate and
     * onActivityResult. The join with CardImage on _id keeps only cards that have an image row;
     * the list is also filtered by cardType, recordStatus and creator, and sorted newest first.
     * Each row's card is then loaded by id through Card.from, one load per row.
     */
    protected List<GalleryCard> initData() {
        List<GalleryCard> result = new ArrayList<GalleryCard>();
        GalleryCard addCard = new GalleryCard();
        addCard.card = new Card(this);
        result.add(addCard);

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.rawQuery("select c._id from Card c, CardImage ci " +
                "where c._id = ci._id and c.cardType = 1 and c.recordStatus <> 3 and c.creatorId = ? order by c.createDate desc",
                new String[]{String.valueOf(CurrentUser.getInstance(this).getId())});

        while(c.moveToNext()) {
            GalleryCard gc = new GalleryCard();
            long cardId = c.getLong(0);
            gc.card = Card.from(this, cardId);
            result.add(gc);
        }
        c.close();

        return result;
    }

    private AdapterView.OnItemClickListener cardSelectListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            GalleryCard card = displayedCards.get(position);
            // The add tile starts the chain: GalleryActivity picks an image, then onActivityResult
            // hands it to EditCardActivity.
            if (card.card.getId() == 0) {//add new
                Intent intent = new Intent(getBaseContext(), GalleryActivity.class);
                intent.putExtra(GalleryActivity.KEY_ACTION, GalleryActivity.ACTION_PICK);
                startActivityForResult(intent, REQUEST_PICK_IMAGE);
            } else {
                ImageView check = (ImageView) view.findViewById(R.id.check_for_card_selection);
                if (card.isSelected) {
                    card.isSelected = false;
                    check.setVisibility(View.GONE);
                    // Removes by id, not by reference, because a reload may have left an older
                    // object for the same card in selectedCards.
                    for (Iterator<GalleryCard> it = selectedCards.iterator(); it.hasNext();) {
                        GalleryCard gc = it.next();
                        if (gc.card.getId() == card.card.getId()) {
                            it.remove();
                            break;
                        }
                    }
                } else {
                    card.isSelected = true;
                    check.setVisibility(View.VISIBLE);
                    selectedCards.add(card);
                }
                count.setText(String.valueOf(selectedCards.size()));
                // In single-pick mode no card is selected before the first tap, so that tap
                // selects one card and clickConfirm finishes with exactly that one id.
                if (mAction == ACTION_PICK) {
                    confirm.performClick();
                }
            }
        }
    };

    private View.OnClickListener clickConfirm = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent();
            // With nothing selected in multiple mode the array is empty, yet the result is still
            // RESULT_CONFIRM.
            long[] result = new long[selectedCards.size()];
            for (int i = 0; i < selectedCards.size(); i++) {
                result[i] = selectedCards.get(i).card.getId();
            }
            intent.putExtra(KEY_RESULT_CARD_ID_ARRAY, result);
            setResult(RESULT_CONFIRM, intent);
            finish();
        }
    };

    private View.OnClickListener clickCancel = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            setResult(RESULT_CANCEL);
            finish();
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_PICK_IMAGE:
                // Here the child reply is compared with the platform's RESULT_OK, not with this
                // class's own result codes. Only the first id of the returned array is passed to
                // the editor; an empty array starts nothing.
                if (resultCode == RESULT_OK) {
                    long[] result = data.getLongArrayExtra("imageIdArray");
                    if (result.length > 0) {
                        Intent intent = new Intent(getBaseContext(), EditCardActivity.class);
                        intent.putExtra("imageId", result[0]);
                        intent.putExtra("actionType", EditCardActivity.ACTION_NEW_FROM_IMAGE);
                        startActivityForResult(intent, REQUEST_EDIT_CARD);
                    }
                }
                break;
            case REQUEST_EDIT_CARD:
                if (resultCode == RESULT_OK) {
                    // Reloads the whole list so a newly saved card appears. The reload builds new
                    // GalleryCard objects, so the selected cards get their isSelected flag back.
                    displayedCards = initData();
                    for (GalleryCard gc : displayedCards)
                        for (GalleryCard selected : selectedCards)
                            gc.isSelected |= gc.card.getId() == selected.card.getId();
                    adapter.notifyDataSetChanged();
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    private class CardGalleryAdapter extends BaseAdapter{
        /**
         * onlyImage sets all eight values to the corner radius; imageWithText zeroes the last four
         * and is used when the description is shown.
         */
        private float[] onlyImage ;
        private float[] imageWithText;

        public CardGalleryAdapter() {
            float radius = getResources().getDimension(R.dimen.corner_radius);
            this.onlyImage = new float[]{radius, radius, radius, radius, radius, radius, radius, radius};
            this.imageWithText = new float[]{radius, radius, radius, radius, 0, 0, 0, 0};
        }
        @Override
        public int getCount() {
            return displayedCards.size();
        }

        @Override
        public Object getItem(int i) {
            return displayedCards.get(i);
        }

        @Override
        public long getItemId(int i) {
            return displayedCards.get(i).card.getId();
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            final Card card = displayedCards.get(i).card;
            if (card.getId() == 0) {//add card
                // Recycled views are told apart by their root id, and a view of the other layout
                // is replaced by a new inflation. A height ratio of 1.0 keeps the add tile square.
                if (convertView ==null|| convertView.getId() == R.id.card_view_in_grid) {
                    convertView = LayoutInflater.from(CardGalleryActivity.this).inflate(R.layout.view_add_card, null);
                    DynamicHeightImageView cardView = (DynamicHeightImageView) convertView.findViewById(R.id.add_card_image);
                    cardView.setHeightRatio(1.0);
                }
            } else {
                if (convertView == null || convertView.getId() == R.id.view_add_card) {
                    convertView = LayoutInflater.from(CardGalleryActivity.this).inflate(R.layout.view_item_in_card_table, null);
                }
                DynamicHeightImageView cardView = (DynamicHeightImageView) convertView.findViewById(R.id.thumbnail_in_card_table);
                TextView textview = (TextView) convertView.findViewById(R.id.text_in_card_table);
                // Recycled views keep their old check icon, so it is reset from the entry's
                // isSelected flag on every bind.
                convertView.findViewById(R.id.check_for_card_selection).setVisibility(displayedCards.get(i).isSelected ? View.VISIBLE : View.GONE);
                String desc = card.getDescription();
                // An empty or missing description hides the text and rounds all corners, exactly
                // as when mShowText is off.
                if (desc == null || desc.equals("") || !mShowText) {
                    textview.setVisibility(View.GONE);
                    cardView.setCornerRadius(onlyImage);
                } else {
                    textview.setVisibility(View.VISIBLE);
                    textview.setText(desc);
                    cardView.setCornerRadius(imageWithText);
                }

                String uri = card.getImage().getUriSmall();
                // A getHWRatio of 0 means the size is not known yet. ImageSizeWorker decodes it
                // from the small uri on the pool. onPostExecute stores the height and width, saves
                // the image with INSERT_OR_UPDATE and uploads it, so later binds of the same image
                // take the setHeightRatio branch. A RecordStatusException only skips the save and
                // the upload.
                if (card.getImage().getHWRatio() == 0) {
                    ImageSizeWorker task = new ImageSizeWorker(CardGalleryActivity.this, cardView) {
                        @Override
                        protected void onPostExecute(BitmapFactory.Options options) {
                            super.onPostExecute(options);
                            card.getImage().setHeight(options.outHeight);
                            card.getImage().setWidth(options.outWidth);
                            try {
                                DatabaseUtil.process(card.getImage(), ContentContract.RecordAction.INSERT_OR_UPDATE);
                                final RemoteImageManager mgr = new RemoteImageManager(CardGalleryActivity.this);
                                // The upload waits for the server, so it runs on the pool.
                                new AsyncTask<Void, Void, Void>() {
                                    @Override
                                    protected Void doInBackground(Void... params) {
                                        mgr.updateSync(new Image[]{card.getImage()});
                                        return null;
                                    }
                                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } catch (ContentObject.RecordStatusException e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, card.getImage().getUriSmall());

                } else {
                    cardView.setHeightRatio(card.getImage().getHWRatio());
                }
                // Runs in both branches, so the image request is made before the measuring task
                // has finished.
                cardView.setImageUrl(uri, networkSingleton.getImageLoader());
            }
            return convertView;
        }
    }

    /**
     * Pairs a card with its selection flag. The flag on the displayedCards entry drives the check
     * icon, while selectedCards holds the same objects in tap order.
     */
    public class GalleryCard {
        public Card card;
        public boolean isSelected = false;
    }

}
