package com.miradex.mynote;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: HomeActivity launched in Robolectric against the notes server stand-in
 * on this machine, with two photos in the device's media store; the two tabs are saved as
 * target/home.png and target/home-cards.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestCase {

    @Test
    public void start() throws Exception {
        DeviceMediaStore.register(writePhoto("Camera", "photo1", 640, 480), writePhoto("Download", "photo2", 480, 640));
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idleUntil(() -> true);
        save(activity, "target/home.png");
        ((ViewPager) activity.findViewById(R.id.home_viewpager)).setCurrentItem(1);
        idleUntil(() -> true);
        save(activity, "target/home-cards.png");
        System.out.println("Home screen saved to target/home.png and target/home-cards.png; notes server at "
                + System.getProperty("mynote.server"));
    }

    private static void save(Activity activity, String path) throws Exception {
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
