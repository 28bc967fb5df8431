/*
 * Lists the articles made by the current user or by one fixed remote user, newest first, with
 * pull-to-refresh. Only the article ids are kept in memory: onCreate queries them once, and the
 * adapter loads each Article from the database when its row is bound. Tapping a row opens
 * ArticleActivity with the whole id array and the tapped position. On return, a host that
 * implements UserFragment.OnUserStateChangedListener is told. refresh re-runs the query in the
 * background and swaps in the new ids.
 */
package com.miradex.mynote.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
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
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.miradex.mynote.ArticleActivity;
import com.miradex.mynote.R;
import com.miradex.mynote.database.Article;
import com.miradex.mynote.database.CurrentUser;
import com.miradex.mynote.database.DatabaseHelper;
import com.miradex.mynote.network.NetworkSingleton;
import com.umeng.analytics.MobclickAgent;

public class ArticleListFragment extends Fragment {
    private static final String TAG = "ArticleListFragment";
    private static final int REQUEST_VIEW_DETAIL = 1;

    private ArticleListAdapter adapter;
    private SwipeRefreshLayout refresh;

    /**
     * Holds the ids in query order, so the array index equals the list position. The click
     * listener passes this same array to the detail screen.
     */
    private long[] articleIds;
    private NetworkSingleton singleton;

    /**
     * Sends the whole array plus the tapped index, so the detail screen gets every listed article
     * id and which one was tapped.
     */
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent = new Intent(getActivity().getBaseContext(), ArticleActivity.class);
            intent.putExtra("position", position);
            intent.putExtra("articleIdArray", articleIds);

            startActivityForResult(intent, REQUEST_VIEW_DETAIL);
        }
    };

    public ArticleListFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // loadData runs synchronously here, so articleIds is non-null before onCreateView attaches
        // the adapter.
        singleton = NetworkSingleton.getInstance(getActivity().getApplicationContext());
        articleIds = loadData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_article_list, container, false);

        ListView listView = (ListView)rootView.findViewById(R.id.article_list);
        listView.setOnItemClickListener(onItemClickListener);

        adapter = new ArticleListAdapter();
        listView.setAdapter(adapter);

        listView.setOnScrollListener(new AbsListView.OnScrollListener(){

            @Override
            public void onScrollStateChanged(AbsListView listView, int scrollState) {
                if (scrollState == SCROLL_STATE_FLING) {
                    singleton.getRequestQueue().stop();
                } else {
                    singleton.getRequestQueue().start();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        refresh = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh_article_list);
        refresh.setColorSchemeResources(R.drawable.blue,
                R.drawable.blueviolet,
                R.drawable.cadetblue);
        // A pull gesture calls the same refresh that the host can call directly.
        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Counts a view event each time the fragment becomes visible to the user, as with a pager.
        if (isVisibleToUser) {
            MobclickAgent.onEvent(getActivity(), "view_article_list");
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

    public void refresh() {
        // Does nothing before the view and adapter exist or after detach. That includes leaving
        // the swipe indicator untouched.
        if (getActivity() == null || adapter == null)
            return;

        AsyncTask<Void, Void, long[]> task = new AsyncTask<Void, Void, long[]>() {
            @Override
            protected long[] doInBackground(Void... params) {
                // The new array is read on the background thread. The adapter gets it on the main
                // thread, together with the notify.
                return loadData();
            }

            @Override
            protected void onPostExecute(long[] ids) {
                // The array swap and the notify happen in the same main-thread step, so getCount
                // and getView always see the same array.
                articleIds = ids;
                adapter.notifyDataSetChanged();
                refresh.setRefreshing(false);
            }
        };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Joins each article to its creator so the creator's remoteId can be tested. It keeps articles
     * whose record status is not 3 and whose creator is either the user bound to the ? parameter
     * (the current user's local id) or the user with the fixed remoteId.
     */
    private static final String sqlQuery = "select a._id from Article a, User u where a.recordStatus <> 3 and a.creatorId = u._id " +
            "and (a.creatorId = ? or u.remoteId = \"5684cb37e11d\") " +
            "order by a.createDate desc";

    public long[] loadData() {
        SQLiteDatabase db = DatabaseHelper.getInstance(getActivity().getApplicationContext()).getReadableDatabase();

        Cursor c = null;
        try {
            c = db.rawQuery(sqlQuery, new String[] {String.valueOf(CurrentUser.getInstance(getActivity()).getId())});

            // The array is sized from the row count. During the loop getPosition runs from 0 to
            // count minus 1, so the ids land in query order. No rows gives an empty array and an
            // empty list.
            long[] ids = new long[c.getCount()];
            while (c.moveToNext()) {
                ids[c.getPosition()] = c.getLong(0);
            }
            return ids;
        } finally {
            // If rawQuery throws, c is still null and there is nothing to close.
            if (c != null)
                c.close();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The host is notified whatever the resultCode, even when the user simply backed out.
        if (requestCode == REQUEST_VIEW_DETAIL){
            Activity act = getActivity();
            if (act instanceof UserFragment.OnUserStateChangedListener) {
                UserFragment.OnUserStateChangedListener listener = (UserFragment.OnUserStateChangedListener) act;
                listener.onUserStateChanged();
            }
        }
    }


    private class ArticleListAdapter extends BaseAdapter{

        public ArticleListAdapter() {
            super();
        }

        @Override
        public int getCount() {
            return articleIds.length;
        }

        @Override
        public Object getItem(int position) {
            // Returns a new Article read from the database on every call.
            return Article.from(getActivity(), articleIds[position]);
        }

        @Override
        public long getItemId(int position) {
            return articleIds[position];
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.view_item_in_article_list, parent, false);
                holder.titleView = (TextView) convertView.findViewById(R.id.title_in_article_list);
                holder.dateView = (TextView) convertView.findViewById(R.id.date_in_article_list);
                holder.coverImageView = (NetworkImageView) convertView.findViewById(R.id.image_in_article_list);
                holder.authorView = (TextView) convertView.findViewById(R.id.author_in_article_list);
                holder.readNumView = (TextView) convertView.findViewById(R.id.read_num_in_article_list);

                convertView.setTag(holder);
            } else {
                // Assumes each recycled view was inflated here and carries a ViewHolder tag.
                holder = (ViewHolder) convertView.getTag();
            }

            if (holder != null) {
                // Each bind reads the full article from the database on the main thread.
                Article article = Article.from(getActivity(), articleIds[position]);

                if (article.getTitle() != null && !article.getTitle().equals(""))
                    holder.titleView.setText(article.getTitle());
                else
                    holder.titleView.setText(R.string.no_title);

                holder.readNumView.setText(String.valueOf(article.getReadNum()));

                // A missing nickname clears the text, so a recycled row does not keep the previous
                // author.
                if (article.getCreator().getNickName() != null)
                    holder.authorView.setText(article.getCreator().getNickName());
                else
                    holder.authorView.setText("");

                // The author is shown only on articles created by someone other than the current
                // user.
                if (article.getCreator().getId() != CurrentUser.getInstance(getActivity()).getId())
                    holder.authorView.setVisibility(View.VISIBLE);
                else
                    holder.authorView.setVisibility(View.GONE);

                holder.dateView.setText(article.getShortCreateDateString());

                if (article.getCoverCard() != null &&
                        article.getCoverCard().getImage() != null &&
                        !TextUtils.isEmpty(article.getCoverCard().getImage().getUriSmall())) {
                    Uri imageUri = Uri.parse(article.getCoverCard().getImage().getUriSmall());
                    holder.coverImageView.setImageUrl(imageUri.toString(), singleton.getImageLoader());
                } else {
                    // A recycled row would keep the previous article's cover.
                    holder.coverImageView.setImageUrl(null, singleton.getImageLoader());
                }
            }

            return convertView;
        }
    }

    /**
     * Caches one row's views in its tag, so recycled rows skip the lookups.
     */
    static class ViewHolder {
        TextView titleView;
        TextView dateView;
        NetworkImageView coverImageView;
        TextView authorView;
        TextView readNumView;
    }

    /**
     * Safe to call before onCreateView, when refresh is still null. The call then does nothing.
     */
    public void setRefreshing(boolean b) {
        if (refresh != null)
            refresh.setRefreshing(b);
    }
}
