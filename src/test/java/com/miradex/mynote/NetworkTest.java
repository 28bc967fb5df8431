/*
 * These tests talk to the notes server whose address is in the mynote.server system property. They
 * cover uploading a photo picked in the gallery, showing a card whose image is only a local file,
 * and keeping a WeChat share request within its size limits. Each test waits with idleUntil or
 * inBackground for the background work, then checks database records, view drawables or the
 * request's bytes.
 */
package com.miradex.mynote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.miradex.mynote.database.Card;
import com.miradex.mynote.database.ContentContract;
import com.miradex.mynote.database.ContentUtil;
import com.miradex.mynote.database.Image;
import com.miradex.mynote.grid.StaggeredGridView;
import com.miradex.mynote.grid.util.DynamicHeightImageView;
import com.miradex.mynote.network.NetworkSingleton;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

public class NetworkTest extends AppTestCase {

    @Test
    public void pickedPhotoIsUploaded() throws Exception {
        // A logged-in user is needed, since the test waits for the image to reach the cloud.
        registerAndLogin();
        File photo = writePhoto("Camera", "p1", 800, 600);
        // Registering the file in the media store makes it show up in the gallery grid.
        DeviceMediaStore.register(photo);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GalleryContainerActivity.class)
                .putExtra(GalleryContainerActivity.ARG_ACTION_TYPE, GalleryContainerActivity.ACTION_PICK);
        GalleryContainerActivity activity = Robolectric.buildActivity(GalleryContainerActivity.class, intent).setup().get();
        GridView grid = (GridView) activity.findViewById(R.id.photo_gallery_gridview);
        // In ACTION_PICK mode, one tap on the first cell finishes the activity with a result
        // holding the new card's id.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        long[] cardIds = org.robolectric.Shadows.shadowOf(activity).getResultIntent()
                .getLongArrayExtra(GalleryContainerActivity.RESULT_CARD_ID_ARRAY);
        final long imageId = com.miradex.mynote.database.Card.from(activity, cardIds[0]).getImage().getId();
        // The upload runs in the background. The image's status turns IN_CLOUD only after the
        // server has the file and its URL has been saved.
        idleUntil(() -> Image.from(activity, imageId).getRecordStatus() == ContentContract.RecordStatus.IN_CLOUD);
        Image image = Image.from(activity, imageId);
        assertEquals(800, image.getWidth());
        assertTrue(image.getUrlLarge().startsWith(System.getProperty("mynote.server")));
        // Fetching the stored URL proves the server serves the file. More than 1000 bytes rules
        // out an empty or error body.
        try (InputStream in = new URL(image.getUrlLarge()).openStream()) {
            assertTrue(in.readAllBytes().length > 1000);
        }
    }

    @Test
    public void cardTableShowsACardWhoseImageIsALocalFile() throws Exception {
        photoCard("local", 640, 480, ContentContract.CardType.INDIVIDUAL);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((ViewPager) home.findViewById(R.id.home_viewpager)).setCurrentItem(1);
        StaggeredGridView grid = (StaggeredGridView) home.findViewById(R.id.card_table);
        // Two cells: the new card and the guide card.
        idleUntil(() -> grid.getChildCount() == 2);
        View cell = grid.getChildAt(0);
        assertEquals("卡片 local", ((TextView) cell.findViewById(R.id.text_in_card_table)).getText().toString());
        DynamicHeightImageView image = (DynamicHeightImageView) cell.findViewById(R.id.thumbnail_in_card_table);
        // Until the loader delivers, Volley's NetworkImageView shows a BitmapDrawable of no bitmap.
        idleUntil(() -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap() != null);
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // The view height follows the photo's 640x480 proportion, so a width of 640 gives a height
        // of 480.
        assertEquals(image.getWidth() * 480 / 640, image.getHeight(), 1);
        assertEquals(480f / 640, (float) bitmap.getHeight() / bitmap.getWidth(), 0.01);
    }

    /**
     * NATIVE graphics: Android's own decoder, scaler and JPEG encoder, so the sizes are a device's
     * (Robolectric's default, LEGACY, decodes and encodes through Java's ImageIO instead).
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void weChatShareOfALargePhotoKeepsWithinTheLimits() throws Exception {
        // A 4000x3000 photo is well over both byte limits checked below, so it must be scaled
        // down.
        Card card = photoCard("large", 4000, 3000, ContentContract.CardType.INDIVIDUAL);
        NetworkSingleton singleton = NetworkSingleton.getInstance(RuntimeEnvironment.getApplication());
        // getWxShareReq is run through inBackground, off the main thread.
        SendMessageToWX.Req req = inBackground(() -> ContentUtil.getWxShareReq(singleton, card,
                SendMessageToWX.Req.WXSceneSession));
        byte[] imageData = req.message.mediaObject.imageData;
        byte[] thumbData = req.message.thumbData;
        // The share limits are 260 KB for the image and 32 KB for the thumbnail.
        assertTrue(imageData.length + " bytes", imageData.length <= 260 * 1024);
        assertTrue(thumbData.length + " bytes", thumbData.length <= 32 * 1024);
        Bitmap image = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
        Bitmap thumb = BitmapFactory.decodeByteArray(thumbData, 0, thumbData.length);
        // At 4000x3000, a width of 300 gives an image of 300x225. A thumbnail height of 100 gives
        // a width of about 133.
        assertEquals(300, image.getWidth());
        assertEquals(100, thumb.getHeight());
        assertEquals("卡片 large", req.message.description);
    }
}
