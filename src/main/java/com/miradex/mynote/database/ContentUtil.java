/*
 * Helpers around cards and images: getBitmap downloads an image synchronously through Volley, and
 * the share builders turn a card's large image and description into a SendMessageToWX.Req or a
 * SendMultiMessageToWeiboRequest. saveImage and the saveBitmap methods write a downloaded bitmap
 * as a PNG to external storage. collectCard stores a copy of a card locally and then sends it to
 * RemoteCardManager. shareCard and share show the option dialog and hand the chosen option to the
 * activity on a background thread while screen touch is disabled.
 */
package com.miradex.mynote.database;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.RequestFuture;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.miradex.mynote.network.ImageUtil;
import com.miradex.mynote.network.NetworkConstants;
import com.miradex.mynote.network.NetworkSingleton;
import com.miradex.mynote.network.RemoteCardManager;
import com.miradex.mynote.ui.ShareOptionDialogFragment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class ContentUtil {
    /**
     * Implemented by the activity passed to share; shareCard is called from an AsyncTask
     * background thread, not the main thread, with the option code chosen in the dialog.
     */
    public interface ShareCardListener {
        void shareCard(Card card, int option);
    }
    private static final String TAG = "ContentUtil";
    public static final int maxWxImageDataSize = 1024 * 260;//微信消息的图片大小最大260KB
    public static final int maxWxThumbDataSize = 1024 * 32;//微信消息的缩略图大小最大32KB

    /**
     * Blocks the calling thread for up to NetworkConstants.TIME_OUT_THRESHOLD seconds. The future
     * serves as both listener and error listener, so a failed request surfaces as
     * ExecutionException and a missing response as TimeoutException. maxSize bounds both width and
     * height, and RGB_565 uses 2 bytes per pixel with no alpha.
     */
    public static Bitmap getBitmap(NetworkSingleton networkSingleton, String uri, final int maxSize, ImageView.ScaleType scaleType)
            throws InterruptedException, ExecutionException, TimeoutException {
        RequestFuture<Bitmap> future = RequestFuture.newFuture();
        ImageRequest ir = new ImageRequest(uri, future, maxSize, maxSize, scaleType,
                Bitmap.Config.RGB_565, future);
        networkSingleton.addToRequestQueue(ir);
        return future.get(NetworkConstants.TIME_OUT_THRESHOLD, TimeUnit.SECONDS);
    }

    public static SendMessageToWX.Req getWxShareReq(NetworkSingleton networkSingleton, Card card, int mTargetScene) {
        WXMediaMessage msg = new WXMediaMessage();
        WXImageObject imageObj = new WXImageObject();
        try {
            Log.i("resize bitmap", "get imageData");
            // The image is fetched at 300 px at most and compressed to fit maxWxImageDataSize
            // (266,240 bytes); the thumbnail is a 100 px centre crop fitting maxWxThumbDataSize
            // (32,768 bytes). If a fetch fails, the fields not yet set stay unset and the request
            // is still built.
            imageObj.imageData = ImageUtil.bmpToByteArrayInSize(getBitmap(networkSingleton, card.getImage().getUriLarge(), 300, ImageView.ScaleType.CENTER_INSIDE), maxWxImageDataSize, true);
            Log.i("resize bitmap", "get thumbData");
            msg.thumbData = ImageUtil.bmpToByteArrayInSize(getBitmap(networkSingleton, card.getImage().getUriLarge(), 100, ImageView.ScaleType.CENTER_CROP), maxWxThumbDataSize, true);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            e.printStackTrace();
        }
        msg.mediaObject = imageObj;
        msg.description = card.getDescription();
        // 构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time in milliseconds serves as the transaction string.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = mTargetScene;
        return req;
    }
    public static SendMultiMessageToWeiboRequest  getWbShareCardReq(NetworkSingleton networkSingleton, Card card) {
        // 1. 初始化微博的分享消息
        ImageObject imageObject = new ImageObject();
        try {
            // One variable holds the 500 px image and then the 200 px thumbnail, each recycled
            // right after being handed to imageObject; if the first fetch fails, the thumbnail is
            // not requested.
            Bitmap b = getBitmap(networkSingleton, card.getImage().getUriLarge(), 500, ImageView.ScaleType.CENTER_INSIDE);
            imageObject.setImageObject(b);
            b.recycle();
            b = getBitmap(networkSingleton, card.getImage().getUriLarge(), 200, ImageView.ScaleType.CENTER_INSIDE);
            imageObject.setThumbImage(b);
            b.recycle();
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            e.printStackTrace();
        }
        TextObject textObject = new TextObject();
        // A null or empty description falls back to the fixed share text.
        textObject.text = (card.getDescription() == null || card.getDescription().equals(""))?
                "分享自拼图笔记" : card.getDescription();

        // 2. 初始化从第三方到微博的消息请求
        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
        request.transaction = String.valueOf(System.currentTimeMillis());
        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
        weiboMessage.mediaObject = imageObject;
        weiboMessage.textObject = textObject;
        request.multiMessage = weiboMessage;
        return request;
    }
    public static void shareCard(final AppCompatActivity activity,
                                 final Card card,
                                 final View loading) {
        // Only choices other than cancel reach share; copy-link is switched off after the dialog
        // has been shown.
        ShareOptionDialogFragment newFragment = new ShareOptionDialogFragment() {
            @Override
            public void onSelect(final int optionCode) {
                if (optionCode != ShareOptionDialogFragment.RESULT_CANCEL) {
                    share(activity, card, optionCode, loading);
                }
            }
        };
        newFragment.show(activity.getSupportFragmentManager(), "ShareCard");
        newFragment.setCopyLinkEnable(false);
    }
    public static void collectCard(final Context context, final Card c) {
        // Works on a copy from Card.newInstance marked INDIVIDUAL. The local write runs on the
        // calling thread; only when it succeeds is the remote createSync started in the
        // background, followed by the toast. A RecordStatusException is logged, and nothing is
        // synced.
        final Card card = Card.newInstance(context, c);
        card.setCardType(ContentContract.CardType.INDIVIDUAL);
        try {
            DatabaseUtil.process(card, ContentContract.RecordAction.INSERT_OR_UPDATE);
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                @Override
                public Void doInBackground(Void... v) {
                    RemoteCardManager m = new RemoteCardManager(context);
                    m.createSync(new Card[]{card});
                    return null;
                }

                @Override
                public void onPostExecute(Void v) {
                    Toast.makeText(context.getApplicationContext(), "已添加至卡片列表", Toast.LENGTH_SHORT).show();
                }
            };
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (ContentObject.RecordStatusException e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
        }
    }
    public static Uri saveBitmapSync(Context context, Bitmap bmp, boolean speakToUser) {
        File file = saveBitmapAsFileSync(context, bmp, speakToUser);
        return file == null ? null : Uri.fromFile(file);
    }
    /**
     * Writes a PNG named by a random UUID into a pinote folder under external storage and returns
     * that File; null is returned only when the folder neither exists nor can be created. Quality
     * 100 has no effect, since PNG is lossless. With speakToUser the media scanner is asked to
     * index the file so that gallery apps can list it; its callback only logs.
     */
    public static File saveBitmapAsFileSync(Context context, Bitmap bmp, boolean speakToUser){
        String root = Environment.getExternalStorageDirectory().toString();
        File myDir = new File(root + "/pinote");
        File file = null;
        if (myDir.exists() || myDir.mkdirs()) {
            file = new File(myDir, UUID.randomUUID() + ".png");

            FileOutputStream out = null;
            try {
                out = new FileOutputStream(file);
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (out != null) {
                        // Flush and close sit in finally so that the stream is closed whether or
                        // not compress succeeded.
                        out.flush();
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (speakToUser) {
                MediaScannerConnection.scanFile(context,
                        new String[] { file.toString() }, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            public void onScanCompleted(String path, Uri uri) {
                                Log.i("ExternalStorage", "Scanned " + path + ":");
                                Log.i("ExternalStorage", "-> uri=" + uri);
                            }
                        });
            }
        }
        return file;
    }
    public static void saveImage(Context context, final Image image) {
        saveImage(context, image, true);
    }
    /**
     * Size 0 downloads the image at full size. The toast is shown only when the image was saved.
     */
    public static void saveImage(final Context context, final Image image, final boolean updateGallery) {
        // saved is set in doInBackground and read in onPostExecute, which AsyncTask runs
        // afterwards on the main thread. A failed download leaves it false, so no toast appears.
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            private boolean saved;

            @Override
            public Void doInBackground(Void... v) {
                try {
                    Bitmap b = ContentUtil.getBitmap(NetworkSingleton.getInstance(
                            context.getApplicationContext()),
                            image.getUriLarge(),
                            0,
                            ImageView.ScaleType.CENTER_INSIDE);
                    saved = ContentUtil.saveBitmapSync(context, b, updateGallery) != null;
                    b.recycle();
                } catch (InterruptedException | ExecutionException | TimeoutException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            public void onPostExecute(Void v) {
                if (saved) {
                    Toast.makeText(context.getApplicationContext(), "已保存", Toast.LENGTH_SHORT).show();
                }
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    /**
     * Sets FLAG_NOT_TOUCHABLE on the activity window; each call must be paired with
     * enableScreenTouch, or the window stays untouchable.
     */
    public static void disableScreenTouch(Activity activity, View loading) {
        // Disable touch
        activity.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        if (loading != null) {
            loading.setVisibility(View.VISIBLE);
        }
    }
    public static void enableScreenTouch(Activity activity, View loading) {
        // Enable touch again
        if (loading != null) {
            loading.setVisibility(View.GONE);
        }

        activity.getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }
    /**
     * Touch is disabled before the task starts and restored in onPostExecute. An activity that
     * does not implement ShareCardListener shares nothing, but touch still comes back. The Boolean
     * result is always true and is not used.
     */
    public static void share(final Activity activity,
                             final Card card,
                             int optionCode, final View loading) {
        disableScreenTouch(activity, loading);
        AsyncTask<Integer, Void, Boolean> shareTask = new AsyncTask<Integer, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Integer... params) {
                if (activity instanceof ContentUtil.ShareCardListener) {
                    ((ContentUtil.ShareCardListener) activity).shareCard(card, params[0]);
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                enableScreenTouch(activity, loading);
            }
        };
        shareTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, optionCode);
    }
}
