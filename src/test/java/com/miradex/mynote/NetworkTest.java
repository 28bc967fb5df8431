package com.miradex.mynote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.GridView;

import com.miradex.mynote.database.ContentContract;
import com.miradex.mynote.database.Image;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class NetworkTest extends AppTestCase {

    @Test
    public void pickedPhotoIsUploaded() throws Exception {
        registerAndLogin();
        File photo = writePhoto("Camera", "p1", 800, 600);
        DeviceMediaStore.register(photo);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GalleryContainerActivity.class)
                .putExtra(GalleryContainerActivity.ARG_ACTION_TYPE, GalleryContainerActivity.ACTION_PICK);
        GalleryContainerActivity activity = Robolectric.buildActivity(GalleryContainerActivity.class, intent).setup().get();
        GridView grid = (GridView) activity.findViewById(R.id.photo_gallery_gridview);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        long[] cardIds = org.robolectric.Shadows.shadowOf(activity).getResultIntent()
                .getLongArrayExtra(GalleryContainerActivity.RESULT_CARD_ID_ARRAY);
        final long imageId = com.miradex.mynote.database.Card.from(activity, cardIds[0]).getImage().getId();
        idleUntil(() -> Image.from(activity, imageId).getRecordStatus() == ContentContract.RecordStatus.IN_CLOUD);
        Image image = Image.from(activity, imageId);
        assertEquals(800, image.getWidth());
        assertTrue(image.getUrlLarge().startsWith(System.getProperty("mynote.server")));
        try (InputStream in = new URL(image.getUrlLarge()).openStream()) {
            assertTrue(in.readAllBytes().length > 1000);
        }
    }
}
