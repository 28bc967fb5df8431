package com.miradex.mynote;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;

import androidx.test.platform.app.InstrumentationRegistry;

import com.android.volley.RequestQueue;

import com.miradex.mynote.database.Card;
import com.miradex.mynote.database.ContentContract;
import com.miradex.mynote.database.CurrentUser;
import com.miradex.mynote.database.DatabaseHelper;
import com.miradex.mynote.database.DatabaseUtil;
import com.miradex.mynote.database.Image;
import com.miradex.mynote.database.User;
import com.miradex.mynote.network.NetworkSingleton;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import notesserver.NotesServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Base of the app's tests: one notes server stand-in on this machine for the whole run of each
 * Robolectric sandbox (the app reads its address once), and a fresh install before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected static final NotesServer server;
    private static final AtomicInteger accounts = new AtomicInteger();
    /** The screens of this test that are not destroyed yet, in the order they were created. */
    private final List<Activity> screens = new ArrayList<>();
    /** This test's AsyncTasks that have not ended yet (their results are posted when they end). */
    private final AtomicInteger tasks = new AtomicInteger();
    /** While not null, the app's AsyncTasks wait here instead of running (holdTasks, runHeld). */
    private volatile List<Runnable> held;

    static {
        try {
            server = NotesServer.start(0);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("mynote.server", "http://127.0.0.1:" + server.getPort());
    }

    /** A fresh install: the app's static state (database helper, user, token, queue) is dropped. */
    @Before
    public void freshInstall() throws Exception {
        // Each sandbox (a test in NATIVE graphics mode gets its own) loads this class and starts a
        // server: point the setting back at this sandbox's one, which its app classes read.
        System.setProperty("mynote.server", "http://127.0.0.1:" + server.getPort());
        setStatic(DatabaseHelper.class, "mInstance", null);
        setStatic(CurrentUser.class, "currentUser", null);
        setStatic(CurrentUser.class, "mToken", null);
        setStatic(CurrentUser.class, "mTokenExpire", 0L);
        setStatic(NetworkSingleton.class, "mInstance", null);
    }

    /**
     * Lists the screens that the test creates, and counts its AsyncTasks (they still run on the
     * app's pool; the pool's own counts miss a task that is being handed to a worker).
     */
    @Before
    public void watchScreensAndTasks() {
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            if (held != null) {
                held.add(task);
                return;
            }
            tasks.incrementAndGet();
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                try {
                    task.run();
                } finally {
                    tasks.decrementAndGet();
                }
            });
        });
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                screens.add(activity);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                screens.remove(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }
        });
    }

    /**
     * Ends the test so that nothing of it reaches the next one (whose database and main looper are
     * new): its background work runs to its end and its results reach its screens (work that a
     * result starts, such as the lists' reload when a sync ends, too), then its screens are paused,
     * stopped and destroyed.
     */
    @After
    public void endTest() throws Exception {
        do {
            idleUntil(this::backgroundWorkDone);
        } while (!backgroundWorkDone());
        List<Activity> open = new ArrayList<>(screens);
        Collections.reverse(open);
        for (Activity screen : open) {
            if (screen.isResumed()) {
                InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
            }
            ReflectionHelpers.callInstanceMethod(Activity.class, screen, "performStop",
                    ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "test ended"));
            InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(screen);
        }
    }

    /** No AsyncTask runs or waits, and no request of the app's queue waits for its delivery. */
    private boolean backgroundWorkDone() throws Exception {
        Field instance = NetworkSingleton.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        NetworkSingleton network = (NetworkSingleton) instance.get(null);
        if (network != null) {
            Field requests = RequestQueue.class.getDeclaredField("mCurrentRequests");
            requests.setAccessible(true);
            Collection<?> current = (Collection<?>) requests.get(network.getRequestQueue());
            synchronized (current) {
                if (!current.isEmpty()) {
                    return false;
                }
            }
        }
        return tasks.get() == 0;
    }

    /** From now on the AsyncTasks that the app starts wait until runHeld runs them. */
    protected void holdTasks() {
        held = Collections.synchronizedList(new ArrayList<>());
    }

    /**
     * Runs the held AsyncTasks' background work to its end on another thread; their results wait
     * for the main looper to run. The tasks started from now on are held again.
     */
    protected void runHeld() throws Exception {
        List<Runnable> work = held;
        held = Collections.synchronizedList(new ArrayList<>());
        Thread thread = new Thread(() -> work.forEach(Runnable::run));
        thread.start();
        thread.join();
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** An account name no other test uses. */
    protected static String newAccount() {
        return "user" + System.nanoTime() % 1000000 + "_" + accounts.incrementAndGet();
    }

    /**
     * Runs the main looper (Volley deliveries, AsyncTask results) until the condition holds; the
     * background work runs on real threads meanwhile, and the looper's clock moves on by the time
     * waited, as on a device (delayed messages, such as the image loader's batched deliveries, run).
     */
    protected static void idleUntil(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs work that blocks on the server (the app does it off the main thread) on another thread,
     * running the main looper meanwhile, and returns its result.
     */
    protected static <T> T inBackground(Callable<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<>(work);
        new Thread(task).start();
        idleUntil(task::isDone);
        return task.get();
    }

    /** Registers a new account through the app (which logs it in) and returns its name. */
    protected static String registerAndLogin() throws Exception {
        String account = newAccount();
        User user = new User(RuntimeEnvironment.getApplication());
        user.setRemoteId(account);
        user.setPassword("secret");
        if (!inBackground(() -> CurrentUser.register(RuntimeEnvironment.getApplication(), user))) {
            throw new AssertionError("register failed");
        }
        return account;
    }

    /** A JPEG photo of the given size in the device's storage, in a folder (bucket) of that name. */
    protected static File writePhoto(String bucket, String name, int width, int height) throws Exception {
        File dir = new File(android.os.Environment.getExternalStorageDirectory(), "DCIM/" + bucket);
        dir.mkdirs();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, new Color((x * 7) % 256, (y * 5) % 256, ((x + y) * 3) % 256).getRGB());
            }
        }
        File file = new File(dir, name + ".jpg");
        ImageIO.write(image, "jpg", file);
        return file;
    }

    /**
     * A card of that type made from a new photo, stored as GalleryContainerActivity stores it
     * (image first, then the card), but not uploaded; its text is "卡片 " + name.
     */
    protected static Card photoCard(String name, int width, int height, int cardType) throws Exception {
        File file = writePhoto("Camera", name, width, height);
        Image image = Image.newInstance(RuntimeEnvironment.getApplication(), "file://" + file.getAbsolutePath());
        image.setWidth(width);
        image.setHeight(height);
        DatabaseUtil.process(image, ContentContract.RecordAction.INSERT_OR_UPDATE);
        Card card = Card.newInstance(RuntimeEnvironment.getApplication(), image, "卡片 " + name);
        card.setCardType(cardType);
        DatabaseUtil.process(card, ContentContract.RecordAction.INSERT_OR_UPDATE);
        return card;
    }
}
