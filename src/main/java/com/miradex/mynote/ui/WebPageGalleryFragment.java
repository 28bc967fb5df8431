/*
 * Turns a link copied to the clipboard into a grid of that page's larger pictures for the user to
 * pick from. On each resume the clipboard is read. When its text is a whole web address, the
 * page's HTML is fetched in the background and absolute addresses are pulled out of its img tags.
 * Only addresses whose server reports an image content type are kept, and each one's pixel size is
 * then checked in a parallel task. Pictures larger than 200 by 200 are added to the list all,
 * which the grid adapter reads. Tapping an item toggles its selection and reports it to the
 * activity when that activity is a GalleryListener. Each new link gets a fresh list, and every
 * task compares the list it started with against all, so results for an older link are dropped.
 */
package com.miradex.mynote.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.miradex.mynote.R;
import com.miradex.mynote.network.NetworkSingleton;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebPageGalleryFragment extends Fragment {
    private static final String TAG = "WebPageGalleryFragment";
    /**
     * Read by the adapter and changed only on the main thread. A new link replaces it rather than
     * clearing it, and the tasks test for that replacement.
     */
    private List<WebPageCandidate>  all = new ArrayList<>();
    /**
     * The bounds are exclusive: an image must be wider than 200 and taller than 200 pixels, so 200
     * by 400 is rejected.
     */
    private static final int minWidth = 200;
    private static final int minHeight = 200;
    /**
     * The link being shown, with a scheme added when needed; each candidate's srcUrl is copied
     * from it.
     */
    CharSequence webPageUrl;
    private WebPageGalleryAdapter adapter;
    private TextView msgView;
    private TextView urlView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_webpage_gallery, container, false);
        GridView gridView = (GridView)rootView.findViewById(R.id.webpage_gallery_gridview);
        adapter = new WebPageGalleryAdapter();
        gridView.setAdapter(adapter);
        gridView.setOnScrollListener(mScrollGridView);
        gridView.setOnItemClickListener(mClickItem);
        urlView = (TextView)rootView.findViewById(R.id.webpage_gallary_url_string);
        msgView = (TextView)rootView.findViewById(R.id.webpage_gallary_message);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("WebPageGalleryFragment");
        final View rootView = getView();
        if(rootView != null) {
            ClipboardManager cmb = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            final View loading = rootView.findViewById(R.id.webpage_image_loading);
            msgView.setVisibility(View.VISIBLE);
            boolean hasUrl = false;
            // Only the first item of the current clip is examined, and only its text.
            if(cmb != null && cmb.getPrimaryClip() != null) {
                ClipData.Item item = cmb.getPrimaryClip().getItemAt(0);
                if(item != null && item.getText() !=null) {
                    // matches requires the whole text to be an address, so a link with words
                    // around it is not taken.
                    if(Patterns.WEB_URL.matcher(item.getText()).matches()) {
                        hasUrl = true;
                        loading.setVisibility(View.VISIBLE);
                        // A new list, told to the grid at once: the checks still running for an
                        // earlier page keep to the old one.
                        all = new ArrayList<>();
                        adapter.notifyDataSetChanged();
                        webPageUrl = item.getText();
                        // An address copied without its scheme, which the pattern accepts, is read
                        // over http.
                        if(!Pattern.matches("(?i)[a-z]+://.*", webPageUrl))
                            webPageUrl = "http://" + webPageUrl;
                        urlView.setText(webPageUrl);
                        AsyncTask<String, Void, List<String>> task =
                                new AsyncTask<String, Void, List<String>>() {
                            // Captured when the task is built on the main thread, for the
                            // comparison in onPostExecute.
                            private final List<WebPageCandidate> page = all;

                            @Override
                            protected List<String> doInBackground(String... params) {
                                String html = null;
                                try {
                                    // On a read failure html stays null; getAllMatches then
                                    // returns null and the task yields an empty list.
                                    html = getHTML(params[0]);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                // Each whole img tag is taken with its attributes, so the
                                // addresses can then be searched inside it.
                                List<String> tagList = getAllMatches(html, "<img[^>]*>");
                                List<String> imgList = new LinkedList<>();
                                Set<String> imgSet = new HashSet<>();


                                if(tagList != null) {
                                    for(String s : tagList) {
                                        // Finds only absolute http, https or ftp addresses, each
                                        // running up to the next double quote; relative paths give
                                        // no match and are left out.
                                        List<String> urls = getAllMatches(s,"(http(s)?|ftp)://[^\"]*");

                                        if(urls != null) {
                                            for(String url : urls) {
                                                try {
                                                    // Each address costs one network request here, made
                                                    // one after another on this background thread.
                                                    if(isImage(url)) {
                                                        // The set drops repeats, such as one picture used
                                                        // twice on the page, but it also loses page order,
                                                        // so the grid does not follow the page.
                                                        imgSet.add(url);
                                                    }
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    }
                                }
                                imgList.addAll(imgSet);
                                return imgList;
                            }

                            @Override
                            protected void onPostExecute(List<String> strings) {
                                // A later page has replaced this one.
                                if(page != all)
                                    return;
                                loading.setVisibility(View.GONE);
                                // A null or empty list, from a failed read or a page without
                                // matching pictures, ends here with the no-pictures message.
                                if(strings != null
                                        && strings.size() > 0) {
                                    msgView.setVisibility(View.GONE);
                                    // Countdown of outstanding size checks, shared by all of them;
                                    // each check decrements it when it finishes, so the last one
                                    // can tell that nothing was kept. With three addresses that
                                    // are all too small it goes 3, 2, 1, 0, and the check that
                                    // reaches 0 sets the low-resolution text.
                                    AtomicInteger ai = new AtomicInteger(strings.size());
                                    for(String url : strings) {
                                        // Run on the thread pool, so the size checks proceed side
                                        // by side instead of queueing on AsyncTask's default
                                        // serial executor.
                                        new CheckImageSize(url, ai).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    }
                                } else {
                                    msgView.setText("所复制链接中没有图片");
                                }
                            }
                        };
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, webPageUrl.toString());
                        // Empties the clipboard once loading has started, so the next resume does
                        // not load the same link again and sets the no-link text instead.
                        cmb.setPrimaryClip(ClipData.newPlainText("", ""));
                    }
                }
            }
            // Covers an empty clipboard, a clip without text and text that is not an address.
            if(!hasUrl) {
                msgView.setText("还未复制链接");
            }
        }
    }

    /**
     * Fetches one image and keeps it only when it is big enough; the list itself is changed only
     * in onPostExecute.
     */
    private class CheckImageSize extends AsyncTask<Void, Void, Boolean> {
        private String strUrl;
        private AtomicInteger counter;
        /**
         * Initialised when the task object is built, which happens on the main thread in the page
         * task's onPostExecute, so it names the list that task saw.
         */
        private List<WebPageCandidate> page = all;
        private WebPageCandidate found;
        public CheckImageSize(String url, AtomicInteger count) {
            strUrl = url;
            counter = count;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = false;
            try {
                URL url = new URL(strUrl);
                BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
                // Reads only the image header for width and height and allocates no pixels;
                // undecodable data leaves outWidth and outHeight at -1, which fails the size test.
                decodeOptions.inJustDecodeBounds = true;
                InputStream in = url.openStream();
                try {
                    BitmapFactory.decodeStream(in, null, decodeOptions);
                } finally {
                    in.close();
                }
                if(decodeOptions.outHeight > minHeight
                        && decodeOptions.outWidth > minWidth) {
                    WebPageCandidate c = new WebPageCandidate();
                    c.url = strUrl;
                    c.width = decodeOptions.outWidth;
                    c.height = decodeOptions.outHeight;
                    if(webPageUrl != null)
                        c.srcUrl = webPageUrl.toString();
                    // The candidate joins the list in onPostExecute, on the main thread that the
                    // grid reads it on.
                    found = c;
                    result = true;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // A later page has replaced the one this image came from.
            if(page != all)
                return;
            if(aBoolean) {
                all.add(found);
                adapter.notifyDataSetChanged();
            }
            // The counter goes down for every finished check of the current page, whether the
            // image was kept, too small or failed to load.
            if(counter.decrementAndGet() == 0
                    && all.size() == 0) {
                msgView.setText("所复制链接中图片清晰度太低");
            }
        }
    }

    private AbsListView.OnScrollListener mScrollGridView = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            if(scrollState == SCROLL_STATE_FLING) {
                // The Volley queue comes from the shared singleton, so while a fling lasts none of
                // its queued requests run, thumbnails included; any other scroll state restarts
                // it.
                NetworkSingleton.getInstance(getActivity().getApplicationContext()).getRequestQueue().stop();
            } else {
                NetworkSingleton.getInstance(getActivity().getApplicationContext()).getRequestQueue().start();
            }
        }

        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }
    };

    private AdapterView.OnItemClickListener mClickItem = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ImageView check = (ImageView)view.findViewById(R.id.check_for_card_selection);
            // position indexes all directly, matching the adapter's getItem.
            GalleryListener.Candidate c = all.get(position);
            GalleryListener listener = null;
            if(getActivity() instanceof GalleryListener) {
                listener = (GalleryListener)getActivity();
            }
            // Flips the flag on the candidate and the tick on the tapped view itself. getView
            // redraws the tick from isSelected, so a recycled view shows the right state later.
            // Without a GalleryListener activity, only the flag and the tick change.
            if(c.isSelected) {
                c.isSelected = false;
                check.setVisibility(View.INVISIBLE);
                if(listener != null)
                    listener.removeFromSelectedList(c);
            } else {
                c.isSelected = true;
                check.setVisibility(View.VISIBLE);
                if(listener != null)
                    listener.addInSelectedList(c);
            }
        }
    };

    private class WebPageGalleryAdapter  extends BaseAdapter {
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if(convertView == null) {
                // Inflated without a parent; the holder is built once per new view and kept as its
                // tag for reuse.
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.view_item_in_photo_selection, null);
                holder = new ViewHolder();
                holder.imageView = (NetworkImageView)convertView.findViewById(R.id.image_for_card_selection) ;
                holder.checkView = (ImageView)convertView.findViewById(R.id.check_for_card_selection);
                convertView.setTag(holder);
            } else {
                if(convertView.getTag() != null
                        && convertView.getTag() instanceof ViewHolder) {
                    holder = (ViewHolder)convertView.getTag();
                }
            }
            GalleryListener.Candidate c = all.get(position);

            // Set on every bind, because a recycled view may still carry the tick of another
            // candidate.
            holder.checkView.setVisibility(
                    c.isSelected? View.VISIBLE: View.INVISIBLE);

            // Replaces whatever image the recycled view held with this candidate's picture.
            holder.imageView.setImageUrl(c.url,
                    NetworkSingleton.getInstance(getActivity().getApplicationContext()).getImageLoader());
            return convertView;
        }
    }

    static class ViewHolder{
        NetworkImageView imageView;
        ImageView checkView;
    }

    /**
     * A candidate that also records the page it was found on; url, width, height and isSelected
     * come from GalleryListener.Candidate.
     */
    public class WebPageCandidate extends GalleryListener.Candidate {
        public String srcUrl;// 复制网址的源网址
    }

    /**
     * Judges the address by the Content-Type header alone, which reading opens the connection to
     * get. For example, image/png passes, while text/html or a missing header fails.
     */
    private boolean isImage(String url) throws IOException {
        URL uc = new URL(url);
        URLConnection connection = uc.openConnection();
        String contentType = connection.getHeaderField("Content-Type");
        // Only the header is needed, so the connection is let go at once.
        if(connection instanceof HttpURLConnection)
            ((HttpURLConnection) connection).disconnect();
        return contentType != null && contentType.startsWith("image/");
    }

    /**
     * Returns every non-overlapping match in order, duplicates kept. It returns null rather than
     * an empty list when text or regex is null or empty, which is why callers test for null.
     */
    public static List<String> getAllMatches(
            String text, String regex) {
        List<String> list = null;
        if (!TextUtils.isEmpty(text) && !TextUtils.isEmpty(regex)) {
            list = new ArrayList<>();
            Matcher m = Pattern.compile(regex).matcher(text);
            while (m.find()) {
                list.add(m.group());
            }
        }
        return list;
    }

    /**
     * Returns the body as one string and passes IOException to the caller. readLine drops line
     * breaks, so lines are joined with nothing between them, and bytes are decoded with the
     * platform default charset.
     */
    public static String getHTML(String url) throws IOException {
        // Build the request.
        URLConnection connection = (new URL(url)).openConnection();
        connection.addRequestProperty("User-Agent", "Foo?");

        // Read and store the result line by line then return the entire string.
        InputStream in = connection.getInputStream();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder html = new StringBuilder();
        try {
            for (String line; (line = reader.readLine()) != null; ) {
                html.append(line);
            }
        } finally {
            // Closing in finally releases the stream even when a read fails.
            in.close();
        }

        return html.toString();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with onPageStart in onResume, so the analytics page time covers only the visible
        // period.
        MobclickAgent.onPageEnd("WebPageGalleryFragment");
    }
}
