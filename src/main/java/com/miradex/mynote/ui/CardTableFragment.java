/*
 * Lists the current user's image cards, newest first, in a staggered grid backed by a list of card
 * ids read from the local database. onCreate loads the ids synchronously and creates the adapter.
 * onCreateView wires up the grid, a scroll listener that pauses image requests during flings, and
 * pull-to-refresh. The adapter loads each Card by id as it binds a cell; when an image's ratio is
 * still zero it measures the image asynchronously and, for the user's own cloud images, saves and
 * uploads the size. refresh reloads the ids on a background thread and swaps the list in on the UI
 * thread.
 */
package com.miradex.mynote.ui;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.miradex.mynote.CardActivity;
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

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CardTableFragment extends Fragment {

    private static final String TAG = "CardTableFragment";
    /**
     * Month-day pattern with Chinese characters, fixed to Locale.CHINA so the output does not
     * follow the device locale.
     */
    public static final DateFormat DATEFORMAT = new SimpleDateFormat("M月d日", Locale.CHINA);

    private DatabaseHelper dbHelper;
    private CardTableAdapter adapter;
    /**
     * Card ids in display order. The adapter indexes into it by position, and refresh replaces the
     * whole reference instead of editing it in place.
     */
    private List<Long> cardIdArray;
    private NetworkSingleton networkSingleton;
    private SwipeRefreshLayout refresh;
    /**
     * Sends the tapped position and the whole id list, copied into a long[] because the intent
     * extra takes a primitive array.
     */
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent = new Intent(getActivity().getBaseContext(), CardActivity.class);
            intent.putExtra("cardId", position);
            long [] ids = new long[cardIdArray.size()];
            for (int i=0;i<cardIdArray.size();i++) {
                ids[i] = cardIdArray.get(i);
            }
            intent.putExtra("cardIdArray", ids);
            startActivity(intent);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The first load runs on the calling thread, so the ids exist before the adapter and grid
        // read them; later reloads go through refresh.
        dbHelper = DatabaseHelper.getInstance(getActivity().getApplicationContext());
        cardIdArray = new ArrayList<Long>();
        loadData(cardIdArray);
        // The adapter constructor reads a dimension resource, so it has to be created once the
        // fragment is attached, as it is here.
        adapter = new CardTableAdapter();
        networkSingleton = NetworkSingleton.getInstance(getActivity().getApplicationContext());
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Fires the list-view event each time the fragment is reported visible, not just once.
        if (isVisibleToUser) {
            MobclickAgent.onEvent(getActivity(), "view_card_list");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_card_table, container, false);

        StaggeredGridView gridView = (StaggeredGridView)rootView.findViewById(R.id.card_table);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(onItemClickListener);
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Pause fetcher to ensure smoother scrolling when flinging
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    networkSingleton.getRequestQueue().stop();
                } else {
                    // Start fetcher ensuring it was paused
                    networkSingleton.getRequestQueue().start();
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        refresh = (SwipeRefreshLayout)rootView.findViewById(R.id.refresh_card_table);
        refresh.setColorSchemeResources(R.drawable.blue, R.drawable.blueviolet, R.drawable.cadetblue);
        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
        return rootView;

    }

    /**
     * 重新加载本地数据库
     * The ids go into the given list: refresh fills a new one and hands it to the grid later.
     */
    private void loadData(List<Long> ids) {

        // Selects the ids of cards that have a CardImage row with the same _id, have cardType 1,
        // have a recordStatus other than 3 and were created by the current user, ordered newest
        // createDate first.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = null;

        try {
            c = db.rawQuery(
                    "select c._id from Card c, CardImage ci where c._id = ci._id and c.cardType = 1 and c.recordStatus <> 3 and c.creatorId = ? order by c.createDate desc",
                    new String[]{String.valueOf(CurrentUser.getInstance(getActivity()).getId())});

            // Clears the target first, so reusing a list never appends the new ids after old ones.
            if (ids.size() > 0) {
                ids.clear();
            }
            while (c.moveToNext()) {
                ids.add(c.getLong(0));
            }
        } finally {
            // Closed in finally so the cursor is released even if reading throws; c is still null
            // only when rawQuery itself failed.
            if (c != null)
                c.close();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(TAG);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(TAG);
    }

    static class ViewHolder {
        DynamicHeightImageView imageView;
        TextView textView;
        TextView dateView;
    }

    /**
     * Binds each id to a grid cell. getCount follows cardIdArray, so the adapter always sees
     * whichever list refresh last installed.
     */
    private class CardTableAdapter extends BaseAdapter {

        private float[] onlyImage;
        private float[] imageWithText;

        public CardTableAdapter() {
            initRadius();
        }

        private void initRadius() {
            //圆角半径
            float r = getResources().getDimension(R.dimen.corner_radius);
            // Eight radii: the first four are r and the last four are zero. Every cell in getView
            // shares this one array.
            imageWithText = new float[]{r,r,r,r,0,0,0,0};
        }

        @Override
        public int getCount() {
            return cardIdArray.size();
        }

        @Override
        public Object getItem(int position) {
            // Each call builds the Card anew through Card.from; this adapter keeps no cache, and
            // getItemId does the same lookup just to return the id.
            return Card.from(getActivity(), cardIdArray.get(position));
        }

        @Override
        public long getItemId(int position) {
            return Card.from(getActivity(), cardIdArray.get(position)).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A new cell is inflated and its child views cached in a ViewHolder tag; a recycled
            // cell gets that tag back.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.view_item_in_card_table, parent, false);
                holder = new ViewHolder();
                holder.imageView = (DynamicHeightImageView)convertView.findViewById(R.id.thumbnail_in_card_table);
                holder.imageView.enableRoundedCorner(true);
                holder.imageView.setCornerRadius(imageWithText);
                holder.textView = (TextView)convertView.findViewById(R.id.text_in_card_table);
                holder.dateView = (TextView)convertView.findViewById(R.id.date_in_card_table);
                convertView.setTag(holder);
            } else if (convertView.getTag() != null && convertView.getTag() instanceof ViewHolder) {//重用的view，取出其ViewHolder
                holder = (ViewHolder)convertView.getTag();
            }
            // If a recycled view carries no ViewHolder tag, holder stays null and the view is
            // returned without binding.
            if (holder != null) {
                final Card card = Card.from(getActivity(), cardIdArray.get(position));
                TextView textview = holder.textView;
                final DynamicHeightImageView imageView = holder.imageView;
                TextView dateView = holder.dateView;
                dateView.setText(card.getShortCreateDateString());
                // TextUtils.isEmpty covers both null and empty descriptions, hiding the text row
                // in either case.
                if (TextUtils.isEmpty(card.getDescription())) {
                    textview.setVisibility(View.GONE);
                } else {
                    textview.setVisibility(View.VISIBLE);
                    textview.setText(card.getDescription());
                }
                // A ratio of 0 means the stored image has no size yet. The worker runs on the
                // thread pool with the small image URI; when it finishes, the decoded width and
                // height are written back onto the card's Image.
                if (card.getImage().getHWRatio() == 0f) {//异步地获取图片尺寸
                    ImageSizeWorker task = new ImageSizeWorker(getActivity(), imageView) {
                        @Override
                        protected void onPostExecute(BitmapFactory.Options opts) {
                            super.onPostExecute(opts);
                            card.getImage().setHeight(opts.outHeight);
                            card.getImage().setWidth(opts.outWidth);
                            // Only images created by the current user and in the IN_CLOUD status
                            // are persisted: DatabaseUtil.process saves the size locally, then a
                            // background task uploads it through updateSync.
                            if (card.getImage().getCreator().getId() == CurrentUser.getInstance(getActivity()).getId() && card.getImage().getRecordStatus() == ContentContract.RecordStatus.IN_CLOUD) {
                                try {
                                    DatabaseUtil.process(card.getImage(), ContentContract.RecordAction.INSERT_OR_UPDATE);
                                    new AsyncTask<Void,Void,Void>() {
                                        @Override
                                        protected Void doInBackground(Void... params) {
                                            RemoteImageManager manager = new RemoteImageManager(getActivity());
                                            manager.updateSync(new Image[]{card.getImage()});
                                            return null;
                                        }
                                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } catch (ContentObject.RecordStatusException e) {
                                    // A status error from DatabaseUtil.process is only printed,
                                    // and the upload is skipped because it comes after that call
                                    // in the try block.
                                    e.printStackTrace();
                                }
                            }
                        }
                    };
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, card.getImage().getUriSmall());
                } else {
                    // A known ratio is applied directly, without the asynchronous size lookup.
                    imageView.setHeightRatio(card.getImage().getHWRatio());
                }

                // Runs in both branches, so the thumbnail request is issued even while the size is
                // still being measured.
                imageView.setImageUrl(card.getImage().getUriSmall(), networkSingleton.getImageLoader());
            }

            return convertView;
        }
    }

    /**
     * 刷新数据
     */
    public void refresh() {
        // Does nothing when the fragment is detached or when onCreate has not yet built the
        // adapter.
        if (getActivity() == null || adapter == null) {
            return;
        }
        // refresh is only assigned in onCreateView, so this line relies on the view already having
        // been created.
        refresh.setRefreshing(true);
        new AsyncTask<Void,Void,Void>(){
            // Filled on the background thread; the grid keeps reading the old list until then.
            private final List<Long> ids = new ArrayList<Long>();

            @Override
            protected Void doInBackground(Void... params) {
                // loadData fills the task's own list, so the grid never reads a half-filled list.
                loadData(ids);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Runs on the UI thread after the background reload, so the grid gets the new id
                // list together with the notify.
                cardIdArray = ids;
                adapter.notifyDataSetChanged();
                // Ends the spinner started above, whether this run began from the pull gesture or
                // from a direct refresh() call.
                refresh.setRefreshing(false);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void setRefreshing(boolean isRefresh) {
        // refresh is null until onCreateView runs, so before then this call does nothing.
        if (refresh != null) {
            refresh.setRefreshing(isRefresh);
        }
    }

}
