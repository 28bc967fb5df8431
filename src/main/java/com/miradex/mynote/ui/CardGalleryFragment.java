/*
 * Lists cards in a staggered grid, headed by a tile for adding a new card. initData fills the
 * shared list all, the adapter renders it, and item clicks either start the add flow or toggle a
 * card's selection, reporting it to a host that implements GalleryListener. The add flow chains
 * two activities through onActivityResult: a pick in GalleryContainerActivity, then editing the
 * first picked card in EditCardActivity, after which the new card is inserted behind the add tile.
 * When a row's image size is unknown, it is measured, saved and passed to RemoteImageManager.
 */
package com.miradex.mynote.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.miradex.mynote.EditCardActivity;
import com.miradex.mynote.GalleryContainerActivity;
import com.miradex.mynote.R;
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
import java.util.LinkedList;
import java.util.List;

/**
 * shows the current user's image cards
 */
public class CardGalleryFragment extends Fragment {
    private static final String TAG = "CardGalleryFragment";
    private static final int REQUEST_EDIT_CARD = 0;
    private static final int REQUEST_GALLERY_FOR_CARD = 1;

    /**
     * Read by the adapter on each bind; a change takes effect only as rows are bound again.
     */
    protected boolean showText = true;
    public void setShowText(boolean showText) {
        this.showText = showText;
    }

    /**
     * Position 0 holds the add tile, recognised by cardId 0, and card entries follow newest first;
     * adapter positions index straight into this list.
     */
    protected List<GalleryListener.Candidate> all;
    private AbsListView.OnScrollListener mScrollGridView = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            // A fling stops the shared request queue so no image requests run mid-fling; every
            // other scroll state starts it again.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                NetworkSingleton.getInstance(getActivity().getApplicationContext()).getRequestQueue().stop();
            } else {
                NetworkSingleton.getInstance(getActivity().getApplicationContext()).getRequestQueue().start();
            }
        }

        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }
    };

    private AdapterView.OnItemClickListener mClickGridViewItem = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, final View view, final int position, long id) {
            // The position indexes all directly, because the adapter maps positions one-to-one
            // onto this list.
            GalleryListener.Candidate c = all.get(position);
            // Add tile: pick an individual card image with the card gallery option turned off; the
            // result returns under REQUEST_GALLERY_FOR_CARD.
            if (c.cardId == 0L) {
                Intent intent = new Intent(getActivity().getBaseContext(), GalleryContainerActivity.class);
                intent.putExtra(GalleryContainerActivity.ARG_ACTION_TYPE, GalleryContainerActivity.ACTION_PICK);
                intent.putExtra(GalleryContainerActivity.ARG_CARD_TYPE, ContentContract.CardType.INDIVIDUAL);
                intent.putExtra(GalleryContainerActivity.ARG_ENABLE_CARD_GALLERY, false);
                startActivityForResult(intent, REQUEST_GALLERY_FOR_CARD);
            } else {
                // The check mark is toggled on the clicked view right away; getView restores it
                // from isSelected whenever the row is bound again.
                ImageView check = (ImageView) view.findViewById(R.id.check_for_card_selection);
                // If the host does not implement GalleryListener, selection still toggles locally
                // and only the callbacks are skipped.
                GalleryListener listener = null;
                if (getActivity() instanceof GalleryListener) {
                    listener = (GalleryListener) getActivity();
                }
                if (c.isSelected) {
                    c.isSelected = false;
                    check.setVisibility(View.GONE);
                    if (listener != null) {
                        listener.removeFromSelectedList(c);
                    }
                } else {
                    c.isSelected = true;
                    check.setVisibility(View.VISIBLE);
                    if (listener != null) {
                        listener.addInSelectedList(c);
                    }
                }
            }
        }
    };
    CardGalleryAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The list is rebuilt on each view creation, so selection flags and cards added through
        // onActivityResult give way to a fresh database read.
        initData();
        StaggeredGridView gridView = (StaggeredGridView) inflater.inflate(R.layout.fragment_card_gallery, container, false);
        adapter = new CardGalleryAdapter();
        gridView.setAdapter(adapter);
        gridView.setOnScrollListener(mScrollGridView);
        gridView.setOnItemClickListener(mClickGridViewItem);
        return gridView;
    }

    protected void initData() {
        all = new ArrayList<>();
        // Rows are gathered here and copied into all only after the cursor is read; if the query
        // throws, all stays empty, without even the add tile.
        List<GalleryListener.Candidate> ll = new LinkedList<>();
        // Given no cardId, this candidate becomes the add tile.
        GalleryListener.Candidate addCard = new GalleryListener.Candidate();
        ll.add(addCard);
        SQLiteDatabase db = DatabaseHelper.getInstance(getActivity().getApplicationContext()).getReadableDatabase();
        Cursor c = null;
        try {
            // Joining Card with CardImage on _id lists only cards that have an image row, filtered
            // to cardType 1, recordStatus other than 3 and the current user as creator, ordered by
            // createDate descending. The user id is bound as a string argument.
            c = db.rawQuery("select c._id from Card c, CardImage ci where c._id = ci._id and c.cardType = 1 and c.recordStatus <> 3 and c.creatorId = ? order by c.createDate desc",
                    new String[]{String.valueOf(CurrentUser.getInstance(getActivity()).getId())});
            while (c.moveToNext()) {
                GalleryListener.Candidate cand = new GalleryListener.Candidate();
                cand.cardId = c.getLong(0);
                ll.add(cand);
            }
        } finally {
            // rawQuery may throw before c is assigned, hence the null check; the cursor is closed
            // whether or not reading succeeds.
            if (c != null) {
                c.close();
            }
        }
        all.addAll(ll);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_GALLERY_FOR_CARD && resultCode == Activity.RESULT_OK) {
            // Only the first picked id is edited; any further ids in the array are ignored.
            long[] cardIds = data.getLongArrayExtra("cardIdArr");
            if (cardIds != null && cardIds.length > 0) {
                Intent intent = new Intent(getActivity().getBaseContext(), EditCardActivity.class);
                intent.putExtra("cardId", cardIds[0]);
                intent.putExtra("actionType", EditCardActivity.ACTION_EDIT);
                // The edit result comes back under REQUEST_EDIT_CARD and is handled by the next
                // branch.
                startActivityForResult(intent, REQUEST_EDIT_CARD);
            }
        } else if (requestCode == REQUEST_EDIT_CARD && resultCode == Activity.RESULT_OK) {
            // An id of 0 or less, including a missing extra, adds nothing.
            long id = data.getLongExtra("cardId", 0L);
            if (id > 0L) {
                GalleryListener.Candidate c = new GalleryListener.Candidate();
                c.cardId = id;
                // Index 1 places the card right after the add tile, in line with the newest-first
                // query; with [add, 7, 5], a returned id 9 gives [add, 9, 7, 5].
                all.add(1, c);
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("CardGalleryFragment");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("CardGalleryFragment");
    }

    /**
     * Cached child views of a card row, stored as the row's tag; add tiles carry no holder.
     */
    static class ViewHolder {
        TextView textview;
        TextView dateView;
        DynamicHeightImageView cardView;
    }

    private class CardGalleryAdapter extends BaseAdapter {
        /**
         * Thumbnail corner radii: the first four entries carry the radius and the last four are
         * zero, unlike the eight equal values CardFragment uses.
         */
        private float[] imageWithText;
        public CardGalleryAdapter() {
            float radius = getResources().getDimension(R.dimen.corner_radius);
            imageWithText = new float[]{radius, radius, radius, radius, 0f, 0f, 0f, 0f};
        }

        @Override
        public int getCount() {
            return all.size();
        }

        @Override
        public Object getItem(int position) {
            return all.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids shift when a card is inserted at index 1.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            GalleryListener.Candidate c = all.get(position);
            if (c.cardId == 0L) {
                // The adapter reports a single view type, so the grid may hand back either kind of
                // row; a recycled card row, known by its id, is replaced with a freshly inflated
                // add tile.
                if (view == null || view.getId() == R.id.card_view_in_grid) {
                    view = LayoutInflater.from(getActivity()).inflate(R.layout.view_add_card, null);
                    DynamicHeightImageView addCardImage = (DynamicHeightImageView) view.findViewById(R.id.add_card_image);
                    // The add tile is kept square.
                    addCardImage.setHeightRatio(1.0);
                }
            } else {
                ViewHolder holder = null;
                // The same check the other way: a recycled add tile is never reused for a card, so
                // the card layout is inflated and its holder built here.
                if (view == null || view.getId() == R.id.view_add_card) {
                    view = LayoutInflater.from(getActivity()).inflate(R.layout.view_item_in_card_table, null);
                    holder = new ViewHolder();
                    holder.cardView = (DynamicHeightImageView) view.findViewById(R.id.thumbnail_in_card_table);
                    holder.cardView.enableRoundedCorner(true);
                    holder.cardView.setCornerRadius(imageWithText);
                    holder.textview = (TextView) view.findViewById(R.id.text_in_card_table);
                    holder.dateView = (TextView) view.findViewById(R.id.date_in_card_table);
                    view.setTag(holder);
                } else {
                    // A recycled view without a ViewHolder tag leaves holder null, and the row is
                    // returned unbound.
                    if (view.getTag() != null && view.getTag() instanceof ViewHolder) {
                        holder = (ViewHolder) view.getTag();
                    }
                }
                if (holder != null) {
                    DynamicHeightImageView cardView = holder.cardView;
                    TextView textview = holder.textview;
                    TextView dateView = holder.dateView;
                    // Loaded again through Card.from on every bind; final because the worker
                    // callback below uses it.
                    final Card card = Card.from(getActivity(), c.cardId);
                    dateView.setText(card.getShortCreateDateString());
                    String desc = card.getDescription();
                    // Visibility is set explicitly in both branches because a recycled row may
                    // have had its text hidden for an earlier card.
                    if (TextUtils.isEmpty(desc) || !showText) {
                        textview.setVisibility(View.GONE);
                    } else {
                        textview.setVisibility(View.VISIBLE);
                        textview.setText(desc);
                    }
                    if (card.getImage() != null) {
                        String uri = card.getImage().getUriSmall();
                        // A ratio of exactly 0 sends the small image to ImageSizeWorker for
                        // measuring instead of setting a height ratio.
                        if (card.getImage().getHWRatio() == 0.0f) {
                            ImageSizeWorker task = new ImageSizeWorker(getActivity(), cardView) {
                                @Override
                                protected void onPostExecute(BitmapFactory.Options options) {
                                    super.onPostExecute(options);
                                    // The measured outHeight and outWidth are stored on the card's
                                    // image and saved with INSERT_OR_UPDATE before the upload
                                    // starts.
                                    card.getImage().setHeight(options.outHeight);
                                    card.getImage().setWidth(options.outWidth);
                                    try {
                                        DatabaseUtil.process(card.getImage(), ContentContract.RecordAction.INSERT_OR_UPDATE);
                                        final RemoteImageManager mgr = new RemoteImageManager(getActivity());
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
                            // Every bind of such a row starts its own worker on the shared pool.
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, card.getImage().getUriSmall());
                        } else {
                            cardView.setHeightRatio(card.getImage().getHWRatio());
                        }
                        // The small image is requested in both branches, whether or not the ratio
                        // was already known.
                        cardView.setImageUrl(uri, NetworkSingleton.getInstance(getActivity().getApplicationContext()).getImageLoader());
                    }
                    View check = view.findViewById(R.id.check_for_card_selection);
                    // Set on every bind, so a recycled row never keeps the previous card's check
                    // mark.
                    check.setVisibility(c.isSelected ? View.VISIBLE : View.GONE);
                }
            }
            return view;
        }
    }
}
