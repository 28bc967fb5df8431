/*
 * Lets the user pick one or several device images from the MediaStore, browsed by folder, and
 * returns the database ids of the chosen images. onCreate queries every image newest first into
 * allUris, groups them into buckets and filters the grid's list, currentUris, by the chosen
 * bucket. Tapping a grid cell toggles the DisplayUri's selection and adds it to or removes it from
 * selectedUris; in single-pick mode the first tap confirms at once. Confirming stores each
 * selected image through DatabaseUtil and returns their ids as a long array. The bucket list
 * slides over the grid behind a touch mask, and flinging pauses the shared image request queue.
 */
package com.miradex.mynote;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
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
import com.miradex.mynote.database.ContentContract;
import com.miradex.mynote.database.ContentObject;
import com.miradex.mynote.database.DatabaseUtil;
import com.miradex.mynote.database.Image;
import com.miradex.mynote.network.NetworkSingleton;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * @see MediaStore
 * @see android.provider.MediaStore.Images.ImageColumns
 */
public class GalleryActivity extends AppCompatActivity {

    /**
     * Intent extra holding an int, ACTION_PICK or ACTION_PICK_MULITPLE; when it is absent or 0 the
     * single-pick default stays.
     */
    public static final String KEY_ACTION = "action";
    /**
     * Result extra holding a long[] of image ids in the order the images were selected.
     */
    public static final String KEY_RESULT_IMAGE_ID_ARRAY = "imageIdArray";
    public static final int ACTION_PICK = 10;
    public static final int ACTION_PICK_MULITPLE = 11;

    private static final String TAG = "GalleryActivity";

    /**
     * Every image row from the MediaStore query, newest first; filled once in onCreate and never
     * filtered.
     */
    private List<DisplayUri> allUris;
    /**
     * The subset of allUris shown by the grid and rebuilt by getDisplayList; grid positions index
     * this list, not allUris.
     */
    private List<DisplayUri> currentUris;
    /**
     * Selected entries in tap order; deselection removes an entry through its iterator in
     * clickItem.
     */
    private List<DisplayUri> selectedUris = new LinkedList<DisplayUri>();
    /**
     * After initBuckets, index 0 is always the all-photos entry, followed by the folders sorted by
     * image count, largest first.
     */
    private List<Bucket> buckets;
    private ListView bucketList;
    private NetworkSingleton networkSingleton;
    private GridView gridView;
    private GalleryAdapter adapter;
    /**
     * Overlay above the grid that is opaque and swallows touches only while the bucket list is
     * shown.
     */
    private View gridMask;
    TextView bucket;
    private View confirm;
    private View cancel;
    TextView selectCount;
    private int mAction = ACTION_PICK;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        networkSingleton = NetworkSingleton.getInstance(getApplicationContext());
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // The order matters: initBuckets reads the filled allUris, and getDisplayList must set
        // currentUris before the adapter asks for its count; adapter is still null here, so no
        // notify happens.
        allUris = new LinkedList<DisplayUri>();
        buckets = new ArrayList<Bucket>();
        initData(allUris);
        initBuckets();
        getDisplayList(null);

        adapter = new GalleryAdapter();
        gridView = (GridView) findViewById(R.id.gallery_gridview);
        gridView.setAdapter(adapter);
        gridView.setOnScrollListener(scrollGridView);
        gridView.setOnItemClickListener(clickItem);
        gridMask = findViewById(R.id.gallery_gridview_mask);
        gridMask.setAlpha(0.0f);
        confirm = findViewById(R.id.gallary_complete);
        confirm.setOnClickListener(clickConfirm);
        cancel = findViewById(R.id.gallery_cancel);
        cancel.setOnClickListener(clickCancel);
        bucket = (TextView) findViewById(R.id.gallary_bucket);
        bucket.setText(R.string.all_photos);
        bucket.setOnClickListener(clickBucketName);
        bucketList = (ListView) findViewById(R.id.gallery_bucket_list);
        bucketList.setAdapter(new BucketAdapter());
        bucketList.setVisibility(View.GONE);
        bucketList.setOnItemClickListener(pickBucket);
        selectCount = (TextView) findViewById(R.id.gallery_select_count);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            int action = bundle.getInt(KEY_ACTION);
            // getInt returns 0 for a missing key, so 0 is treated as "not given" and the
            // single-pick default is kept.
            if (action != 0) {
                mAction = action;
            }
        }
        // In single pick a tap confirms immediately, so the confirm button and the selection count
        // have no use and are hidden.
        if (mAction == ACTION_PICK) {
            confirm.setVisibility(View.GONE);
            selectCount.setVisibility(View.GONE);
        }
    }

    private void showBucketList() {
        // Measures row 0 with unspecified specs to learn one row's height; every row is assumed to
        // share it.
        View v = bucketList.getAdapter().getView(0, null, bucketList);
        v.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int bucketItemHeight = v.getMeasuredHeight();
        int gridHeight = gridView.getHeight();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bucketList.getLayoutParams();
        // The list shows at most five rows and never exceeds the grid; e.g. 8 buckets, 120px rows
        // and a 500px grid give min(600, 500) = 500.
        params.height = Math.min(Math.min(buckets.size(), 5) * bucketItemHeight, gridHeight);
        bucketList.setVisibility(View.VISIBLE);
        gridMask.setAlpha(1.0f);
        // Confirm and cancel stay disabled while the list is open; hideBucketList enables them
        // again only after its animation ends.
        confirm.setClickable(false);
        cancel.setClickable(false);
        gridMask.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideBucketList();
                return true;
            }
        });
        // Starting offset by the list's own height makes it slide up from below into place over
        // 200 ms.
        ObjectAnimator anim = ObjectAnimator.ofFloat(bucketList, "TranslationY", params.height, 0);
        anim.setDuration(200);
        anim.start();
    }

    private void hideBucketList() {
        gridMask.setAlpha(0.0f);
        // Slides the list down by its laid-out height; it stays VISIBLE until the animation ends,
        // so a second tap on the bucket name during the slide runs hide again rather than show.
        ObjectAnimator anim = ObjectAnimator.ofFloat(bucketList, "TranslationY", 0, bucketList.getHeight());
        anim.setDuration(200);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                bucketList.setVisibility(View.GONE);
                gridView.setVerticalScrollBarEnabled(true);
                confirm.setClickable(true);
                cancel.setClickable(true);
                // The replacement listener returns false, so touches on the mask pass through to
                // the grid again.
                gridMask.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return false;
                    }
                });
            }
        });
        anim.start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_gallery, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * A null name selects every image; otherwise only images whose folder display name equals it.
     * The entries are the same objects as in allUris, so isSelected and sizes survive switching
     * buckets.
     */
    private void getDisplayList(String bucketName) {
        if (allUris != null) {
            currentUris = new ArrayList<>();
            for (DisplayUri displayUri : allUris) {
                if (bucketName == null) {
                    currentUris.add(displayUri);
                } else if (bucketName.equals(displayUri.bucketName)) {
                    currentUris.add(displayUri);
                }
            }
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Of the requested columns only DATA and BUCKET_DISPLAY_NAME are read; the cursor row index
     * becomes DisplayUri.position, which identifies an image for selection matching.
     */
    public void initData(List<DisplayUri> allUris) {
        String[] columns = new String[]{
                MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATE_TAKEN,
                MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.MIME_TYPE,
                /**
                 * Column名称可自行查阅 {@link MediaStore.Images}
                 */
        };

        //按拍照时间降序
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC");
        while (cursor.moveToNext()) {
            String uri = "file://" + cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            String bucketName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
            allUris.add(new DisplayUri(uri, cursor.getPosition(), bucketName));
        }
        cursor.close();
    }

    /**
     * Groups images by folder display name; because the query is newest first, the first image met
     * for a name becomes that bucket's thumbnail.
     */
    private void initBuckets() {
        Map<String, Bucket> bucketMap = new HashMap<>();
        for (DisplayUri du : allUris) {
            // HashMap allows a null key, so images with no folder name all fall into one bucket.
            if (bucketMap.containsKey(du.bucketName)) {
                Bucket b = bucketMap.get(du.bucketName);
                ++b.imageCount;
            } else {
                Bucket b = new Bucket(du.bucketName, 1, du.uri);
                bucketMap.put(du.bucketName, b);
            }
        }
        buckets.addAll(bucketMap.values());
        // Sorting uses Bucket.compareTo, giving largest count first; e.g. names A, B, A give A(2),
        // B(1), then All(3) is put in front.
        Collections.sort(buckets);
        if (buckets.size() > 0) {
            buckets.add(0, new Bucket(getString(R.string.all_photos), allUris.size(), allUris.get(0).uri));
        } else {
            // With no images, the list still holds one all-photos entry with count 0 and no
            // thumbnail.
            buckets.add(new Bucket(getString(R.string.all_photos), 0, null));
        }
    }

    private AdapterView.OnItemClickListener pickBucket = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            hideBucketList();

            String bucketName = buckets.get(position).bucketName;
            bucket.setText(bucketName);
            // Position 0 is the all-photos entry, so null is passed; passing its label would
            // filter to images in a folder with that name.
            if (position == 0) {
                getDisplayList(null);
            } else {
                getDisplayList(bucketName);
            }
        }
    };
    private View.OnClickListener clickBucketName = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (bucketList.getVisibility() == View.GONE) {
                showBucketList();
            } else {
                hideBucketList();
            }
        }
    };
    /**
     * The cell view is updated directly here; GalleryAdapter.getView restores the check from
     * isSelected when cells are recycled.
     */
    private AdapterView.OnItemClickListener clickItem = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ImageView check = (ImageView) view.findViewById(R.id.check_for_card_selection);
            DisplayUri displayUri = currentUris.get(position);
            if (displayUri.isSelected) {
                displayUri.isSelected = false;
                check.setVisibility(View.INVISIBLE);
                Iterator<DisplayUri> iterator = selectedUris.iterator();
                while (iterator.hasNext()) {
                    DisplayUri du = iterator.next();
                    // Entries are matched by their query row position, which is unique per image.
                    if (du.position == displayUri.position) {
                        iterator.remove();
                        break;
                    }
                }
            } else {
                displayUri.isSelected = true;
                check.setVisibility(View.VISIBLE);
                ImageView iv = (ImageView) view.findViewById(R.id.image_for_card_selection);
                Drawable drawable = iv.getDrawable();
                // getIntrinsic* returns -1 when the drawable has no intrinsic size. This clamps
                // that, and a thumbnail not loaded yet, to 0, the same value an unselected entry
                // holds.
                displayUri.height = drawable != null && drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 0;
                displayUri.width = drawable != null && drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : 0;
                selectedUris.add(displayUri);
            }
            selectCount.setText(String.valueOf(selectedUris.size()));
            if (mAction == ACTION_PICK) {
                // performClick runs the confirm listener even though that button is hidden, so one
                // tap returns a single id and finishes.
                confirm.performClick();
            }
        }
    };
    private AbsListView.OnScrollListener scrollGridView = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            // Stopping the shared request queue during a fling keeps queued thumbnail loads
            // waiting; any other scroll state starts it again.
            if (scrollState == SCROLL_STATE_FLING) {
                networkSingleton.getRequestQueue().stop();
            } else {
                networkSingleton.getRequestQueue().start();
            }
        }

        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }
    };
    private View.OnClickListener clickConfirm = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // index follows selectedUris order, so the result array lists ids in tap order; an
            // empty selection still returns RESULT_OK with an empty array.
            int index = 0;
            long[] arrImageId = new long[selectedUris.size()];
            for (DisplayUri displayUri : selectedUris) {
                Image image = Image.newInstance(GalleryActivity.this, displayUri.uri);
                image.setHeight(displayUri.height);
                image.setWidth(displayUri.width);
                try {
                    // A RecordStatusException is only printed; the loop goes on and still writes
                    // whatever id the image holds afterwards.
                    DatabaseUtil.process(image, ContentContract.RecordAction.INSERT_OR_UPDATE);
                } catch (ContentObject.RecordStatusException e) {
                    e.printStackTrace();
                }
                arrImageId[index++] = image.getId();
            }
            Intent intent = new Intent();
            intent.putExtra(KEY_RESULT_IMAGE_ID_ARRAY, arrImageId);
            setResult(RESULT_OK, intent);
            finish();
        }
    };
    private View.OnClickListener clickCancel = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Finishes without a result intent, so the caller gets no id array.
            setResult(RESULT_CANCELED);
            finish();
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // The analytics agent is told of each resume and its matching pause.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Reads currentUris at call time, so notifyDataSetChanged after getDisplayList shows the new
     * bucket.
     */
    private class GalleryAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return currentUris.size();
        }

        @Override
        public Object getItem(int position) {
            return currentUris.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                // Inflates only when no recycled view is given; a reused view keeps its old image
                // until setImageUrl replaces it.
                view = LayoutInflater.from(GalleryActivity.this).inflate(R.layout.view_item_in_photo_selection, null);
            }
            NetworkImageView iv = (NetworkImageView) view.findViewById(R.id.image_for_card_selection);
            ImageView check = (ImageView) view.findViewById(R.id.check_for_card_selection);
            DisplayUri displayUri = currentUris.get(position);
            check.setVisibility(displayUri.isSelected ? View.VISIBLE : View.INVISIBLE);
            iv.setImageUrl(displayUri.uri, networkSingleton.getImageLoader());
            return view;
        }
    }

    /**
     * Backs the bucket ListView; each row shows a thumbnail, the folder name and its image count.
     */
    private class BucketAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return buckets.size();
        }

        @Override
        public Object getItem(int position) {
            return buckets.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(GalleryActivity.this).inflate(R.layout.view_item_bucket_list, null);
            }
            NetworkImageView iv = (NetworkImageView) view.findViewById(R.id.bucket_item_thumbnail);
            TextView bucketName = (TextView) view.findViewById(R.id.bucket_item_name);
            TextView count = (TextView) view.findViewById(R.id.bucket_item_image_count);
            Bucket b = buckets.get(position);
            // thumbnailUri is null for the all-photos entry when there are no images.
            iv.setImageUrl(b.thumbnailUri, networkSingleton.getImageLoader());
            bucketName.setText(b.bucketName);
            count.setText(b.imageCount + "张");
            return view;
        }
    }

    /**
     * One MediaStore image row; width and height stay 0 until the entry is selected.
     */
    protected class DisplayUri {
        public DisplayUri(String uri, int position, String bucketName) {
            this.uri = uri;
            this.position = position;
            this.bucketName = bucketName;
        }

        public String uri;

        public int height;
        public int width;
        public int position;
        public boolean isSelected = false;
        public String bucketName;
    }

    /**
     * A folder of images with its count and the URI of its newest image.
     */
    private class Bucket implements Comparable<Bucket> {
        public Bucket(String bucketName, int imageCount, String thumbnailUri) {
            this.bucketName = bucketName;
            this.imageCount = imageCount;
            this.thumbnailUri = thumbnailUri;
        }

        public int imageCount;
        public String bucketName;
        public String thumbnailUri;

        @Override
        public int compareTo(@NonNull Bucket another) {
            // Gives descending order by count; e.g. this = 3 and another = 7 gives 4, so the
            // bucket with 7 sorts first.
            return another.imageCount - imageCount;
        }
    }
}
