/*
 * Shows one locally stored article as a list: a header with title, date, author and summary, one
 * row per card with its text and image, and a footer with the read count. onCreateView loads the
 * article from the database on a background thread and builds the list only after the load
 * finishes. onStart then fetches the article from the server, reloads it and refreshes the
 * adapter. The adapter and the image click listener both read the shared article field, and an
 * image tap opens a player over every card that has an image. Scrolling pauses the shared network
 * request queue during flings and switches the action bar background once the header starts to
 * scroll off.
 */
package com.miradex.mynote.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.miradex.mynote.CardPlayActivity;
import com.miradex.mynote.R;
import com.miradex.mynote.WebPageActivity;
import com.miradex.mynote.database.Article;
import com.miradex.mynote.database.Card;
import com.miradex.mynote.database.ContentContract;
import com.miradex.mynote.database.ContentObject;
import com.miradex.mynote.database.CurrentUser;
import com.miradex.mynote.database.DatabaseUtil;
import com.miradex.mynote.grid.ImageSizeWorker;
import com.miradex.mynote.grid.util.DynamicHeightImageView;
import com.miradex.mynote.network.NetworkSingleton;
import com.miradex.mynote.network.RemoteArticleManager;
import com.miradex.mynote.network.RemoteImageManager;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * The fragment is itself the list's scroll listener, registered only once the first load has built
 * the list.
 */
public class ArticleFragment extends Fragment implements AbsListView.OnScrollListener{
    /**
     * Holds the article's local database id as a long. initData reads it and passes it to
     * Article.from.
     */
    public static final String ARG_ARTICLE_ID = "articleId";
    private static final String TAG = "ArticleFragment";
    private static final int REQUEST_CARD_DETAIL = 1;

    /**
     * Stays null until the first load posts. onStart uses that null to tell whether the list
     * exists yet.
     */
    private ArticleDetailAdapter adapter;
    private ListView listView;

    /**
     * The background load in onCreateView writes this field, and onStart's onPostExecute replaces
     * it. The adapter and mClickImage read it on the main thread.
     */
    private Article article;
    private NetworkSingleton networkSingleton;

    public ArticleFragment() {
    }

    /**
     * The id goes into the arguments bundle, which the framework keeps when it recreates the
     * fragment, so initData can always read it back.
     */
    public static final ArticleFragment newInstance(long articleId) {
        ArticleFragment af = new ArticleFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_ARTICLE_ID, articleId);
        af.setArguments(args);
        return af;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set before the load starts, so it is ready before the adapter or the scroll listener can
        // use it.
        networkSingleton = NetworkSingleton.getInstance(getActivity().getApplicationContext());

        final View rootView = inflater.inflate(R.layout.fragment_article, container, false);

        // Runs on the thread pool (see the executeOnExecutor call), so the load does not wait
        // behind other AsyncTasks on the serial executor.
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Nothing reads article before onPostExecute: the list is not built yet.
                article = initData();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // The user may have left the screen before the load finished: the fragment is then
                // detached and initData may have loaded nothing.
                if (getActivity() == null || article == null)
                    return;
                // The list is found only here, so listView stays null until a load succeeds.
                listView = (ListView) rootView.findViewById(R.id.article_details);

                View headerView = getActivity().getLayoutInflater().inflate(R.layout.view_article_header, listView, false);
                View footerView = getActivity().getLayoutInflater().inflate(R.layout.view_article_footer, listView, false);

                TextView title = (TextView)headerView.findViewById(R.id.title_in_article_detail);
                TextView date = (TextView)headerView.findViewById(R.id.date_in_article_detail);
                TextView author = (TextView)headerView.findViewById(R.id.author_in_article_detail);
                TextView summary = (TextView)headerView.findViewById(R.id.summary_in_article_detail);

                // A null or empty title falls back to the no_title string.
                if (article.getTitle() != null && !article.getTitle().equals(""))
                    title.setText(article.getTitle());
                else
                    title.setText(R.string.no_title);

                // The pattern prints the month and day without leading zeros. The locale is fixed,
                // so the output does not change with the device locale.
                date.setText(new SimpleDateFormat("yyyy-M-d", Locale.CHINA).format(article.getCreateDate()));
                author.setText(article.getCreator().getNickName());

                // The summary is the cover card's description. Without one the view is hidden and
                // cleared.
                if (article.getCoverCard() != null
                        && !TextUtils.isEmpty(article.getCoverCard().getDescription())) {
                    summary.setText(article.getCoverCard().getDescription());
                    summary.setVisibility(View.VISIBLE);
                } else {
                    summary.setVisibility(View.GONE);
                    summary.setText("");
                }

                TextView readNum = (TextView) footerView.findViewById(R.id.read_num_in_article_footer);
                readNum.setText(String.valueOf(article.getReadNum()));

                // The third argument false makes the header and footer unselectable. Because they
                // are added before setAdapter, the list wraps the adapter and offsets its
                // positions past the header.
                listView.addHeaderView(headerView, listView, false);
                listView.addFooterView(footerView, listView, false);

                adapter = new ArticleDetailAdapter();
                listView.setAdapter(adapter);

                // onScroll is therefore only called once the header exists as child 0 at the top.
                listView.setOnScrollListener(ArticleFragment.this);
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        MobclickAgent.onEvent(getActivity(), "view_article_detail");

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // On the first start the initial load may not have finished and adapter can still be null.
        // In that case the remote refresh is skipped.
        if (getActivity() == null || adapter == null)
            return;

        // Captured on the main thread while the activity is known to exist, since the background
        // thread may run after detach.
        final Context context = getActivity().getApplicationContext();
        AsyncTask<Void, Void, Article> task = new AsyncTask<Void, Void, Article>() {
            @Override
            protected Article doInBackground(Void... params) {
                // Fetches the latest copy from the server on this background thread. initData then
                // re-reads it from the database, so the new copy reflects the update.
                RemoteArticleManager articleManager = new RemoteArticleManager(context);
                // This is safe only because adapter is non-null, and the first load sets adapter
                // only when article is non-null.
                articleManager.retrieveSync(article.getRemoteId());

                return initData();
            }

            @Override
            protected void onPostExecute(Article reloaded) {
                // The adapter reads article on every call, so handing it the new copy here, on the
                // main thread, and notifying is enough to show the reloaded cards. A detached
                // fragment loads nothing and keeps the old copy.
                if (reloaded != null)
                    article = reloaded;
                // Notifies even when nothing was reloaded, which just redraws the old copy.
                adapter.notifyDataSetChanged();
            }
        };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Called on background threads. Returns a fresh database copy of the article with its cards
     * filtered, for the caller to hand to article. Returns null once the fragment is detached.
     */
    private Article initData() {
        if (getActivity() == null)
            return null;

        // The arguments always exist when the fragment was made through newInstance.
        long id = getArguments().getLong(ARG_ARTICLE_ID);

        Article article = Article.from(getActivity(), id);

        // drop cards whose record status is 3
        Iterator<Card> ite = article.getCards().iterator();
        while (ite.hasNext()) {
            Card card = ite.next();
            // Removing through the iterator avoids the ConcurrentModificationException that
            // calling remove on the list inside the for-each would throw.
            if (card.getRecordStatus() == ContentContract.RecordStatus.TO_BE_DELETED)
                ite.remove();
        }

        return article;
    }

    /**
     * Reacts only to card images that getView tagged with their Card. It collects, in article
     * order, the ids of cards that have an image, and finds the tapped card's index among them.
     * For example, cards [text, imgA, text, imgB] with imgB tapped give arr [idA, idB] and
     * position 1. The "cardId" extra carries that index, not an id.
     */
    private View.OnClickListener mClickImage = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!(v instanceof DynamicHeightImageView))
                return;

            Object obj = v.getTag();
            if (obj == null || !(obj instanceof Card))
                return;

            Card targetCard = (Card) obj;

            List<Long> arr = new LinkedList<>();

            int position = -1;
            for (Card c : article.getCards()) {
                if (c.getImage() != null) {
                    arr.add(c.getId());
                    if (c.getId() == targetCard.getId())
                        position = arr.size() - 1;
                }
            }

            // If the tapped card is no longer among the current cards with images, for example
            // after a reload dropped it, nothing opens.
            if (position < 0 || arr.size() <= 0)
                return;

            // Copied into a primitive array because Intent extras take long[], not List<Long>.
            long[] idarr = new long[arr.size()];
            for (int i = 0; i < arr.size(); ++i) {
                idarr[i] = arr.get(i);
            }

            Intent intent = new Intent(getActivity().getBaseContext(), CardPlayActivity.class);
            intent.putExtra("cardIdArray", idarr);
            intent.putExtra("cardId", position);

            startActivityForResult(intent, REQUEST_CARD_DETAIL);
        }
    };

    /**
     * Keeps no copy of the cards. Every call reads article directly, so swapping article and
     * notifying is enough to show new data.
     */
    private class ArticleDetailAdapter extends BaseAdapter {

        public ArticleDetailAdapter() {
            super();
        }

        @Override
        public int getCount() {
            // Counts only the filtered cards. Header and footer rows are not included here.
            return article.getCards().size();
        }

        @Override
        public Object getItem(int position) {
            return article.getCards().get(position);
        }

        @Override
        public long getItemId(int position) {
            return article.getCards().get(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // If a recycled view's tag is not a ViewHolder, holder stays null and the row is
            // returned without being rebound.
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.view_article_body_item, parent, false);

                holder = new ViewHolder();
                holder.textView = (TextView) convertView.findViewById(R.id.card_text_in_article_detail);
                holder.imageView = (DynamicHeightImageView) convertView.findViewById(R.id.card_image_in_article_detail);
                holder.imageSource = convertView.findViewById(R.id.image_source_in_article_detail);
                holder.urlView = (TextView) convertView.findViewById(R.id.image_source_value_in_article_detail);

                convertView.setTag(holder);
            } else {
                Object obj = convertView.getTag();
                if (obj != null & obj instanceof ViewHolder)
                    holder = (ViewHolder) obj;
            }

            if (holder != null) {
                final Card card = article.getCards().get(position);

                final String desc = card.getDescription();

                // The text is set even when empty, so a recycled row never shows the previous
                // card's description.
                holder.textView.setText(desc);

                if (desc == null || desc.equals("")) {
                    holder.textView.setVisibility(View.GONE);
                } else {
                    holder.textView.setVisibility(View.VISIBLE);
                }

                if (card.getImage() == null) {
                    holder.imageSource.setVisibility(View.GONE);
                    holder.imageView.setVisibility(View.GONE);
                } else {
                    // A ratio of 0.0 is treated as unmeasured. ImageSizeWorker reads the image's
                    // bounds in the background, and the override writes the height and width back
                    // to the card's image, saves them to the database, and updates the server when
                    // the current user created the image.
                    if (card.getImage().getHWRatio() == 0.0f) {

                        ImageSizeWorker task = new ImageSizeWorker(getActivity(), holder.imageView) {
                            @Override
                            protected BitmapFactory.Options doInBackground(String... params) {
                                final BitmapFactory.Options options = super.doInBackground(params);

                                // Runs off the main thread and changes the Card object that
                                // article still holds, so later binds see the new size.
                                card.getImage().setHeight(options.outHeight);
                                card.getImage().setWidth(options.outWidth);

                                try {
                                    DatabaseUtil.process(card.getImage(), ContentContract.RecordAction.INSERT_OR_UPDATE);

                                    if (card.getImage().getCreator().getId() == CurrentUser.getInstance(getActivity()).getId()) {
                                        RemoteImageManager imageManager = new RemoteImageManager(getActivity());
                                        imageManager.updateSync(card.getImage());
                                    }

                                } catch (ContentObject.RecordStatusException e) {
                                    e.printStackTrace();
                                }

                                return options;
                            }
                        };

                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                card.getImage().getUriLarge());
                    } else
                        holder.imageView.setHeightRatio(card.getImage().getHWRatio());

                    // Set on every bind, so a recycled row switches to this card's image. The card
                    // tag is what mClickImage reads back.
                    holder.imageView.setImageUrl(card.getImage().getUriLarge(), networkSingleton.getImageLoader());
                    holder.imageView.setVisibility(View.VISIBLE);
                    holder.imageView.setTag(card);
                    holder.imageView.setOnClickListener(mClickImage);

                    if (!TextUtils.isEmpty(card.getImage().getSource())) {
                        holder.imageSource.setVisibility(View.VISIBLE);

                        // holder.imageSource already has this id, and findViewById matches the
                        // view itself, so srcBtn is the imageSource view.
                        View srcBtn = holder.imageSource.findViewById(R.id.image_source_in_article_detail);
                        // A new listener replaces the previous one on each bind, so a recycled row
                        // opens its current card's source.
                        srcBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(getActivity().getBaseContext(), WebPageActivity.class);
                                intent.putExtra("url", card.getImage().getSource());

                                startActivity(intent);
                            }
                        });

                        // Only the authority (the host part) of the source is shown, underlined. A
                        // source without an authority, such as a bare path, is shown whole.
                        Uri uri = Uri.parse(card.getImage().getSource());
                        if (uri != null) {
                            String urlStr = uri.getAuthority();
                            if (urlStr == null)
                                urlStr = uri.toString();

                            SpannableString content = new SpannableString(urlStr);
                            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                            holder.urlView.setText(content);
                        }

                    } else {
                        holder.imageSource.setVisibility(View.GONE);
                    }
                }
            }

            return convertView;
        }
    }

    /**
     * Caches one row's child views in its tag, so rebinding a recycled row skips findViewById.
     */
    static class ViewHolder {
        DynamicHeightImageView imageView;
        TextView textView;
        View imageSource;
        TextView urlView;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // The shared queue is stopped while flinging, so no new image requests are dispatched, and
        // restarted in any other state, idle or touch scroll.
        if (scrollState == SCROLL_STATE_FLING) {
            networkSingleton.getRequestQueue().stop();
        } else {
            networkSingleton.getRequestQueue().start();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {

        // A first visible item of 0 means the header is child 0. Its top turns negative as it
        // scrolls off, for example -12 selects the stroked background and 0 selects whitesmoke.
        // Past the header, the background is left as it was last set.
        if (firstVisibleItem == 0) {
            int offset = 0;
            if (view.getChildCount() > 0) {
                View header = view.getChildAt(0);
                offset = header.getTop();
            }

            // The cast assumes the host activity is an AppCompatActivity.
            ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
            if (actionBar != null) {
                if (offset < 0) {
                    actionBar.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(),
                            R.drawable.actionbar_background_with_under_stroke));
                } else {
                    actionBar.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(),
                            R.drawable.whitesmoke));
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts timing this page for analytics. onPause ends the timing.
        MobclickAgent.onPageStart(TAG);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(TAG);
    }

}
