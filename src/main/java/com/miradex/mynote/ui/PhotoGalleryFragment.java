/*
 * Shows the device's external-storage images in a grid, with a slide-up list of folders (buckets)
 * that narrows the grid. initData reads every image from the media store, newest first, into all.
 * It also builds one filter per bucket name, plus a leading show-all filter. The grid adapter
 * reads filtered, which a bucket click replaces by running currentFilter over all. Tapping a photo
 * flips its isSelected flag and tells the host activity when it implements GalleryListener.
 * Tapping the bucket name slides the list and a touch-catching mask in or out, and flinging the
 * grid pauses the shared network request queue.
 */
package com.miradex.mynote.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.miradex.mynote.R;
import com.miradex.mynote.network.NetworkSingleton;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class PhotoGalleryFragment extends Fragment
{
    private static final String TAG = "PhotoGalleryFragment";
    protected GridView gridView;
    /**
     * Every image found by initData, in descending date-taken order; it is not changed after
     * loading, so each filter runs over the full set.
     */
    protected List<PhotoCandidate> all;
    /**
     * The list the grid shows. For the show-all filter it is the very same object as all; for a
     * bucket filter it is a new list.
     */
    protected List<PhotoCandidate> filtered;
    /**
     * Filters shown in the bucket list: index 0 is the show-all filter and the rest are sorted by
     * descending count.
     */
    protected List<PhotoCandidateFilter> filters;
    protected PhotoCandidateAdapter adapter;
    protected View gridMask; // 半透明的蒙版，显示BucketList时显示，用于半透明效果并拦截列表View上的单击事件
    protected ListView bucketListView;
    protected TextView bucketNameView;
    /**
     * Filter whose result is held in filtered and whose label is shown in bucketNameView; it
     * starts as the show-all filter.
     */
    protected PhotoCandidateFilter currentFilter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState)
    {
        initData();
        View view = inflater.inflate(R.layout.fragment_photo_gallery, container, false);
        gridView = (GridView) view.findViewById(R.id.photo_gallery_gridview);
        adapter = new PhotoCandidateAdapter();
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(mClickPhoto);
        gridView.setOnScrollListener(mScrollGridView);
        gridMask = view.findViewById(R.id.photo_gallery_gridview_mask);
        // The mask starts fully transparent; showBucketList and hideBucketList switch its alpha
        // between 0 and 1 rather than its visibility.
        gridMask.setAlpha(0.0f);
        bucketListView = (ListView) view.findViewById(R.id.photo_gallery_bucket_list);
        bucketListView.setAdapter(new PhotoCandidateFilterAdapter());
        bucketListView.setOnItemClickListener(mClickBucket);
        // mClickBucketName treats GONE as the closed state, so the list must start GONE.
        bucketListView.setVisibility(View.GONE);
        bucketNameView = (TextView) view.findViewById(R.id.photo_gallary_bucket);
        bucketNameView.setText(currentFilter.toString());
        bucketNameView.setOnClickListener(mClickBucketName);
        return view;
    }

    /**
     * Runs the media store query on the calling thread, so its time grows with the image count. It
     * builds all and the filters in one pass. A HashMap keyed by bucket display name counts the
     * images per bucket and keeps the first URL seen, which is the newest image because of the
     * DESC order. Example: rows from buckets A, B, A give filter A with count 2 and the first A's
     * URL, and filter B with count 1.
     */
    protected void initData()
    {
        List<PhotoCandidate> tmpList = new LinkedList<>();
        String[] projections = { MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.ImageColumns.DATA,
                // 因为没有Group By，下面这些列是针对ListView的一个Item而言
                MediaStore.Images.Media._ID, MediaStore.Images.ImageColumns.DATE_TAKEN, MediaStore.Images.ImageColumns.SIZE, MediaStore.Images.ImageColumns.WIDTH,
                MediaStore.Images.ImageColumns.HEIGHT, MediaStore.Images.ImageColumns.MIME_TYPE };

        Cursor mCursor = null;
        HashMap<String, PhotoCandidateFilter> filterTmp = new HashMap<>();

        try
        {
            String orderByClause = MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC";
            // Newest first, so index 0 of all is the latest photo and each bucket's first hit
            // becomes its thumbnail.
            mCursor = getActivity().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projections, null, null, orderByClause);
            while (mCursor.moveToNext())
            {
                String imageUri = "file://" + mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
                String bucketName = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME));
                PhotoCandidate candi = new PhotoCandidate(bucketName);
                candi.url = imageUri;
                // The bucket display name is both the grouping key and the filter match, so two
                // folders with the same display name merge into one bucket.
                candi.filterKey = bucketName;
                candi.width = mCursor.getInt(mCursor.getColumnIndex(MediaStore.Images.ImageColumns.WIDTH));
                candi.height = mCursor.getInt(mCursor.getColumnIndex(MediaStore.Images.ImageColumns.HEIGHT));
                tmpList.add(candi);

                PhotoCandidateFilter filter = filterTmp.get(candi.filterKey);
                if (filter != null)
                {
                    filter.count += 1;
                }
                else
                {
                    filter = new PhotoCandidateFilter(candi.filterKey);
                    filter.count = 1;
                    filter.thumbUrl = candi.url;
                    filterTmp.put(candi.filterKey, filter);
                }
            }
        }
        finally
        {
            // The cursor is released even if reading throws; the exception still propagates.
            if (mCursor != null)
            {
                mCursor.close();
            }
        }

        all = new ArrayList<>();
        all.addAll(tmpList);

        filters = new ArrayList<>();
        // A null key means show-all: filter() then returns all itself and sets this filter's count
        // and thumbnail from it.
        currentFilter = new PhotoCandidateFilter(null);
        filtered = currentFilter.filter(all);
        filters.addAll(filterTmp.values());
        // Sorting happens before the show-all filter is inserted, so that filter stays at index 0
        // whatever its count.
        Collections.sort(filters);
        filters.add(0, currentFilter);
    }

    /**
     * Positions map straight into filters because the bucket list adapter shows filters in the
     * same order. The handler recomputes filtered, relabels the header, refreshes the grid and
     * then slides the list away.
     */
    public AdapterView.OnItemClickListener mClickBucket = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            currentFilter = filters.get(position);
            filtered = currentFilter.filter(all);
            bucketNameView.setText(currentFilter.toString());
            adapter.notifyDataSetChanged();
            hideBucketList();
        }
    };

    public View.OnClickListener mClickBucketName = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) {
            // A tap while the hide animation is running still sees VISIBLE, because GONE is set
            // only when that animation ends, so the tap calls hideBucketList again.
            if (bucketListView.getVisibility() == View.GONE)
                showBucketList();
            else
                hideBucketList();
        }
    };

    /**
     * Toggles the tapped photo's selection. The host activity is told before the flag flips, and
     * only if it implements GalleryListener; the flag flips either way. The check mark is updated
     * on the tapped cell directly instead of through notifyDataSetChanged.
     */
    private AdapterView.OnItemClickListener mClickPhoto = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // position indexes filtered, the same list the grid adapter draws from.
            PhotoCandidate candi = filtered.get(position);
            if (candi.isSelected) {
                Activity activity = getActivity();
                if (activity instanceof GalleryListener)
                {
                    GalleryListener listener = (GalleryListener) activity;
                    listener.removeFromSelectedList(candi);
                }
                candi.isSelected = false;
            } else {
                Activity activity = getActivity();
                if (activity instanceof GalleryListener)
                {
                    GalleryListener listener = (GalleryListener) activity;
                    listener.addInSelectedList(candi);
                }
                candi.isSelected = true;
            }
            ImageView checkView = (ImageView) view.findViewById(R.id.check_for_card_selection);
            checkView.setVisibility(candi.isSelected ? View.VISIBLE : View.INVISIBLE);
        }
    };

    private AbsListView.OnScrollListener mScrollGridView = new AbsListView.OnScrollListener()
    {
        // Any state other than a fling, whether idle or touch scrolling, restarts the queue, so
        // image requests queued during a fling resume once it ends.
        @Override
        public void onScrollStateChanged(AbsListView absListView, int scrollState)
        {
            //当GridView滑动的时候，不去加载网络图片，但要加载本地的图片或者是Memory Cache里面的图片
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING)
            {
                //滑动状态
                NetworkSingleton.getInstance(getActivity().getApplicationContext()).getRequestQueue().stop();
            }
            else
            {
                NetworkSingleton.getInstance(getActivity().getApplicationContext()).getRequestQueue().start();
            }
        }

        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount)
        {

        }
    };

    /**
     * Adds the bucket name used for filtering to the inherited url, width, height and isSelected
     * fields used in this class.
     */
    protected class PhotoCandidate extends GalleryListener.Candidate
    {
        public PhotoCandidate(String key)
        {
            this.filterKey = key;
        }

        protected String filterKey;
    }

    /**
     * One row of the bucket list. key is the bucket name, or null or empty for show-all. count and
     * thumbUrl are display values that every filter() call rewrites.
     */
    protected class PhotoCandidateFilter implements Comparable<PhotoCandidateFilter>
    {
        public PhotoCandidateFilter(String key)
        {
            this.key = key;
        }

        public String key;
        public int count;
        public String thumbUrl;

        /**
         * An empty or null key returns the input list itself, not a copy. Any other key copies the
         * matching candidates in input order. In both cases count and thumbUrl are reset from the
         * result, but an empty result leaves thumbUrl unchanged. Example: key A over [A1, B1, A2]
         * gives [A1, A2], count 2, and thumbUrl taken from A1.
         */
        public List<PhotoCandidate> filter(List<PhotoCandidate> list)
        {
            List<PhotoCandidate> result = list;
            if (TextUtils.isEmpty(key))
            {
                count = list.size();
                if (count > 0)
                    thumbUrl = list.get(0).url;
            }
            else
            {
                result = new ArrayList<>();
                for (PhotoCandidate candi : list)
                {
                    if (candi.filterKey.equals(key))
                        result.add(candi);
                }
                count = result.size();
                if (count > 0)
                    thumbUrl = result.get(0).url;
            }
            return result;
        }

        @Override
        public int compareTo(@NonNull PhotoCandidateFilter another)
        {
            // Reversed subtraction puts larger counts first: counts 5 and 2 give 2 - 5 = -3 for
            // the filter with 5, so it sorts before the one with 2.
            return another.count - this.count;
        }

        @Override
        public String toString()
        {
            // The show-all filter shows a fixed label in place of its empty key.
            return TextUtils.isEmpty(key) ? "所有照片" : key;
        }
    }

    /**
     * Keeps a grid cell's child views in the cell's tag, so recycled cells skip findViewById.
     */
    static class CandidateViewHolder
    {
        NetworkImageView imageView;
        View checkView;
    }

    private class PhotoCandidateAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            // Reads the fragment's filtered field on each call, so assigning a new filtered and
            // calling notifyDataSetChanged is enough to switch buckets.
            return filtered == null ? 0 : filtered.size();
        }

        @Override
        public Object getItem(int position)
        {
            return filtered == null ? null : filtered.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // Ids are just positions, so the same id points to a different photo after a bucket
            // change.
            return filtered == null ? 0 : position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            CandidateViewHolder holder = null;
            // New cells inflate the item layout and store a holder in their tag; recycled cells
            // reuse the holder from their tag.
            if(convertView == null)
            {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.view_item_in_photo_selection, null);
                if (convertView != null)
                {
                    holder = new CandidateViewHolder();
                    holder.imageView = (NetworkImageView) convertView.findViewById(R.id.image_for_card_selection);
                    holder.checkView = convertView.findViewById(R.id.check_for_card_selection);
                    convertView.setTag(holder);
                }
            }
            else if (convertView.getTag() != null && convertView.getTag() instanceof CandidateViewHolder)
            {
                holder = (CandidateViewHolder) convertView.getTag();
            }

            PhotoCandidate candi = filtered.get(position);
            // The check mark is rebound from the candidate on every bind, because a recycled cell
            // may still show another photo's state.
            holder.checkView.setVisibility(candi.isSelected ? View.VISIBLE : View.INVISIBLE);
            // On a recycled cell this points the NetworkImageView at the new candidate's URL
            // through the shared image loader.
            holder.imageView.setImageUrl(candi.url, NetworkSingleton.getInstance(getActivity().getApplicationContext()).getImageLoader());

            return convertView;
        }
    }

    /**
     * Keeps a bucket row's thumbnail, name and count views in the row's tag for reuse.
     */
    static class FilterViewHolder
    {
        NetworkImageView imageView;
        TextView bucketNameView;
        TextView countView;
    }

    private class PhotoCandidateFilterAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return filters == null ? 0 : filters.size();
        }

        @Override
        public Object getItem(int position)
        {
            return filters == null ? null : filters.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return filters == null ? 0 : position;
        }

        /**
         * Binds the thumbnail, label and count from the filter. These come from initData's tally
         * or the last filter() run, and since all never changes both give the same values.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FilterViewHolder holder = null;
            if (convertView == null)
            {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.view_item_bucket_list, null);
                holder = new FilterViewHolder();
                holder.imageView = (NetworkImageView) convertView.findViewById(R.id.bucket_item_thumbnail);
                holder.bucketNameView = (TextView) convertView.findViewById(R.id.bucket_item_name);
                holder.countView = (TextView) convertView.findViewById(R.id.bucket_item_image_count);
                convertView.setTag(holder);
            }
            else if (convertView.getTag() != null && convertView.getTag() instanceof FilterViewHolder)
            {
                holder = (FilterViewHolder) convertView.getTag();
            }

            if (holder != null) {
                PhotoCandidateFilter filter = filters.get(position);
                if (filter != null) {
                    holder.imageView.setImageUrl(filter.thumbUrl, NetworkSingleton.getInstance(getActivity().getApplicationContext()).getImageLoader());
                    holder.bucketNameView.setText(filter.toString());
                    // The count is shown as the number followed by a unit suffix.
                    holder.countView.setText(filter.count + "张");
                }
            }
            return convertView;
        }
    }

    /**
     * Sets the list height to show at most five rows, capped by the grid height, by measuring one
     * row built from position 0 with unspecified specs. Example: 8 buckets, 120 px rows and a 500
     * px grid give min(5 * 120, 500) = 500. It then shows the list and the opaque mask and makes
     * the mask close the list on any touch. Last, it slides the list up from params.height below
     * into place over 200 ms.
     */
    private void showBucketList() {
        // Every row is taken to have the height of this freshly built row.
        View view = bucketListView.getAdapter().getView(0, null, bucketListView);
        view.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int bucketItemHeight = view.getMeasuredHeight();
        int gridViewHeight = gridView.getHeight();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bucketListView.getLayoutParams();
        params.height = Math.min(Math.min(filters.size(), 5) * bucketItemHeight, gridViewHeight); // 最多显示5个Bucket
        bucketListView.setVisibility(View.VISIBLE);
        gridMask.setAlpha(1.0f);
        // Returning true consumes the touch, so it never reaches the grid under the mask.
        gridMask.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                hideBucketList();
                return true;
            }
        });

        // Moves from an offset of params.height down to 0, so the list rises into place.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(bucketListView, "TranslationY", new float[] { params.height, 0.0f });
        objectAnimator.setDuration(200);
        objectAnimator.start();
    }

    /**
     * Hides the mask at once and slides the list down by its own height over 200 ms. Only when
     * that ends does it set the list GONE and give the mask a listener returning false, so touches
     * pass through to the grid again.
     */
    private void hideBucketList()
    {
        gridMask.setAlpha(0.0f);
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(bucketListView, "TranslationY", new float[] { 0.0f, bucketListView.getHeight()});
        objectAnimator.setDuration(200);
        objectAnimator.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation) {
                bucketListView.setVisibility(View.GONE);
                gridView.setVerticalScrollBarEnabled(true);
                gridMask.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        return false;
                    }
                });
            }
        });
        objectAnimator.start();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports this screen's start to the analytics agent; onPause reports the matching end.
        MobclickAgent.onPageStart("PhotoGalleryFragment");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("PhotoGalleryFragment");
    }
}
