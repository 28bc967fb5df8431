/*
 * Tests the card editor and the picker's sources: device photos grouped by folder bucket, images
 * found on the page whose link is on the clipboard, and stored cards, including the add tile in
 * both card galleries. Navigation is simulated: a click records a started intent in the
 * Robolectric shadow, next builds that activity from it, and returnTo feeds the finished
 * activity's result code and intent back to its caller. Pages are served by a local HttpServer
 * from servePage. The static helpers below are also imported by EditArticleTest.
 */
package com.miradex.mynote;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.miradex.mynote.database.Card;
import com.miradex.mynote.database.ContentContract;
import com.miradex.mynote.database.DatabaseUtil;
import com.miradex.mynote.database.Image;
import com.miradex.mynote.ui.CardGalleryFragment;
import com.miradex.mynote.ui.GalleryListener;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class EditCardTest extends AppTestCase {

    @Test
    public void cardFromPhotoInBucket() throws Exception {
        File photo = writePhoto("Trip", "t1", 640, 480);
        // Registered as c1, t1, c2, so the newest photo is c2.
        DeviceMediaStore.register(writePhoto("Camera", "c1", 320, 240), photo, writePhoto("Camera", "c2", 300, 300));
        HomeActivity home = home();
        GalleryContainerActivity picker = openPicker(home, R.id.add_card_button_in_menu);
        picker.findViewById(R.id.photo_gallary_bucket).performClick();
        // The Trip bucket holds only the photo, so grid position 0 in it is that photo.
        click(picker, R.id.photo_gallery_bucket_list, 2); // all photos, Camera (2), Trip (1)
        click(picker, R.id.photo_gallery_gridview, 0);

        // Picking one photo returns to home, which starts EditCardActivity with the new card's id
        // in "cardId".
        EditCardActivity editor = next(returnTo(home, picker), EditCardActivity.class);
        Card card = Card.from(editor, editor.getIntent().getLongExtra("cardId", 0));
        // A photo card has type 1, and its size comes from the media store's width and height
        // columns.
        assertEquals(1, card.getCardType());
        assertEquals("file://" + photo, card.getImage().getUriLocal());
        assertEquals("640x480", card.getImage().getWidth() + "x" + card.getImage().getHeight());
        assertEquals("file://" + photo, url(editor.findViewById(R.id.edit_card_image)));
    }

    @Test
    public void cardFromWebPageImage() throws Exception {
        // big.png is 300x250 and edge.png is 200x200. Only one tile is expected, so edge.png and
        // the address that is not an image are both left out.
        String page = servePage("<p><img src=\"%1$s/big.png\"> <img class=\"x\" src=\"%1$s/edge.png\"/>"
                + "<img src=\"%1$s/page.html\"></p>"); // the last is no image
        // The picker reads the clipboard when it opens and loads the page whose address it finds
        // there.
        copy(page);
        HomeActivity home = home();
        GalleryContainerActivity picker = openPicker(home, R.id.add_card_button_in_menu);
        idleUntil(() -> ((AdapterView<?>) picker.findViewById(R.id.webpage_gallery_gridview)).getChildCount() == 1);
        click(picker, R.id.webpage_gallery_gridview, 0);

        EditCardActivity editor = next(returnTo(home, picker), EditCardActivity.class);
        assertEquals(page, text(editor, R.id.edit_card_source));
        Image image = Card.from(editor, editor.getIntent().getLongExtra("cardId", 0)).getImage();
        assertEquals("300x250", image.getWidth() + "x" + image.getHeight());
        assertEquals(page, image.getSource());
        // The image's source is the page, and its large address is big.png on the same server.
        assertEquals(page.replace("page.html", "big.png"), image.getUriLarge());
    }

    @Test
    public void webPageTabMessages() throws Exception {
        // Text that contains a link but is not only a link counts as no link.
        copy("看看 " + servePage("")); // not a link by itself
        ActivityController<GalleryContainerActivity> picker = Robolectric.buildActivity(
                GalleryContainerActivity.class, menuEntry(home(), R.id.add_card_button_in_menu)).setup();
        assertEquals("还未复制链接", text(picker.get(), R.id.webpage_gallary_message));
        copy(servePage("<p>no pictures</p>"));
        // Pausing and resuming makes the picker read the clipboard again.
        picker.pause().resume();
        idleUntil(() -> text(picker.get(), R.id.webpage_gallary_message).equals("所复制链接中没有图片"));
        // Both images here (200x200 and 150x400) are turned down, which gives the low-resolution
        // message.
        copy(servePage("<img src=\"%1$s/edge.png\"><img src=\"%1$s/small.png\">"));
        picker.pause().resume();
        idleUntil(() -> text(picker.get(), R.id.webpage_gallary_message).equals("所复制链接中图片清晰度太低"));
    }

    @Test
    public void webPageTabShowsOnlyTheLastCopiedPage() throws Exception {
        copy(servePage("<img src=\"%1$s/big.png\">"));
        Intent entry = menuEntry(home(), R.id.add_card_button_in_menu);
        // Tasks are held before the picker starts, so the test can release the page read and the
        // image-size read with runHeld at chosen points.
        holdTasks();
        ActivityController<GalleryContainerActivity> picker = Robolectric.buildActivity(
                GalleryContainerActivity.class, entry).setup();
        AdapterView<?> grid = (AdapterView<?>) picker.get().findViewById(R.id.webpage_gallery_gridview);
        runHeld(); // the page is read
        idleUntil(() -> true);
        runHeld(); // its image's size is read, the result not delivered yet
        // The size check has run, but its result has not reached the grid yet.
        assertEquals(0, grid.getAdapter().getCount());
        idleUntil(() -> grid.getChildCount() == 1);

        // a second page, then a third while the second one's image is still being checked
        copy(servePage("<img src=\"%1$s/big.png\">"));
        picker.pause().resume();
        runHeld();
        idleUntil(() -> true);
        copy(servePage("<p>no pictures</p>"));
        picker.pause().resume();
        runHeld();
        // The message and the empty grid reflect only the third page; the second page's image
        // check that was still pending adds no tile.
        idleUntil(() -> text(picker.get(), R.id.webpage_gallary_message).equals("所复制链接中没有图片"));
        assertEquals(0, grid.getAdapter().getCount());
    }

    @Test
    public void editTextAndSource() throws Exception {
        // A type-1 card edited with action type 21.
        Card card = Card.from(RuntimeEnvironment.getApplication(), card("e1", null, 1));
        EditCardActivity editor = Robolectric.buildActivity(EditCardActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                EditCardActivity.class).putExtra("cardId", card.getId()).putExtra("actionType", 21)).setup().get();
        editor.findViewById(R.id.edit_card_text).performClick();
        returnTo(editor, type(next(editor, EditTextActivity.class), "日落"));
        assertEquals("日落", text(editor, R.id.edit_card_text));
        editor.findViewById(R.id.edit_card_source).performClick();
        returnTo(editor, type(next(editor, EditTextActivity.class), "http://127.0.0.1/trip"));
        assertEquals("http://127.0.0.1/trip", text(editor, R.id.edit_card_source));
        editor.findViewById(R.id.edit_card_text).performClick();
        // Opening the text editor again fills it with the card's current text.
        assertEquals("日落", text(next(editor, EditTextActivity.class), R.id.edit_text));

        editor.findViewById(R.id.edit_card_confirm).performClick();
        // The result intent carries the edited card's id.
        assertEquals(card.getId(), shadowOf(editor).getResultIntent().getLongExtra("cardId", 0));
        AdapterView<?> table = (AdapterView<?>) home().findViewById(R.id.card_table);
        idleUntil(() -> table.getChildCount() == 2); // and the guide card
        // In home's card table the edited card comes first, ahead of the guide card.
        assertEquals("日落", text(table.getChildAt(0), R.id.text_in_card_table));
    }

    @Test
    public void cardGalleryTabAddTile() throws Exception {
        File photo = writePhoto("Camera", "g1", 500, 400);
        DeviceMediaStore.register(photo);
        GalleryContainerActivity articlePicker = openPicker(
                home(), R.id.add_article_button_in_menu);
        AdapterView<?> cards = cardTab(articlePicker);
        assertEquals(2, cards.getCount()); // the add tile and the guide card
        // The add tile opens a second photo picker from the article picker; once a photo is
        // picked, control returns to the article picker, which starts the card editor.
        cards.performItemClick(cards.getChildAt(0), 0, 0);
        GalleryContainerActivity photoPicker = next(articlePicker, GalleryContainerActivity.class);
        click(photoPicker, R.id.photo_gallery_gridview, 0);
        EditCardActivity editor = next(returnTo(articlePicker, photoPicker), EditCardActivity.class);
        editor.findViewById(R.id.edit_card_confirm).performClick();
        returnTo(articlePicker, editor);

        // The new card appears at position 1, just after the add tile.
        assertEquals(3, cards.getCount());
        // Items in the card tab are GalleryListener.Candidate objects that hold the card id.
        Card card = Card.from(editor, ((GalleryListener.Candidate) cards.getItemAtPosition(1)).cardId);
        assertEquals(1, card.getCardType());
        assertEquals("file://" + photo, card.getImage().getUriLocal());
    }

    @Test
    public void oldCardGalleryAddTile() throws Exception {
        File photo = writePhoto("Camera", "o1", 360, 240);
        DeviceMediaStore.register(photo);
        CardGalleryActivity gallery = Robolectric.buildActivity(CardGalleryActivity.class, new Intent()
                .putExtra(CardGalleryActivity.KEY_ACTION, CardGalleryActivity.ACTION_PICK_MULITPLE)).setup().get();
        click(gallery, R.id.card_for_selection, 1); // the guide card is picked first
        click(gallery, R.id.card_for_selection, 0);
        GalleryActivity photos = next(gallery, GalleryActivity.class);
        click(photos, R.id.gallery_gridview, 0); // before its thumbnail shows
        ActivityController<EditCardActivity> editing = Robolectric.buildActivity(EditCardActivity.class,
                shadowOf(returnTo(gallery, photos)).getNextStartedActivity()).setup();
        RuntimeEnvironment.setQualifiers("+land");
        EditCardActivity editor = editing.configurationChange().get(); // turned, it makes no second card
        editor.findViewById(R.id.edit_card_confirm).performClick();
        returnTo(gallery, editor);

        // The editor's result carries the id of the single card it made.
        long id = shadowOf(editor).getResultIntent().getLongExtra("cardId", 0);
        assertEquals("file://" + photo, Card.from(editor, id).getImage().getUriLocal());
        AdapterView<?> cards = (AdapterView<?>) gallery.findViewById(R.id.card_for_selection);
        assertEquals(3, cards.getCount()); // the add tile, the new card and the guide card
        // The new card takes position 1, and its item id is its card id.
        assertEquals(id, cards.getItemIdAtPosition(1));
        // The guide card, now at 2, is still picked and shows it; a second tap unpicks it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the grid lays out anew
        // The check mark moves with the guide card to position 2, not with the position, and the
        // new card is not marked.
        assertEquals(View.GONE, cards.getChildAt(1).findViewById(R.id.check_for_card_selection).getVisibility());
        assertEquals(View.VISIBLE, cards.getChildAt(2).findViewById(R.id.check_for_card_selection).getVisibility());
        click(gallery, R.id.card_for_selection, 2);
        // The second tap on the guide card brings the selection count to "0".
        assertEquals("0", text(gallery, R.id.card_gallery_select_count));
        gallery.onBackPressed();
        // Leaving with back gives RESULT_CANCEL.
        assertEquals(CardGalleryActivity.RESULT_CANCEL, shadowOf(gallery).getResultCode());
    }

    /** Serves the page (%1$s: the server's address) and its images on 127.0.0.1. */
    private static String servePage(String html) throws Exception {
        // Port 0 lets the system choose a free port, which is read back to build the base address.
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        String base = "http://127.0.0.1:" + http.getAddress().getPort();
        // %1$s in the page is replaced by the base address. The PNGs have fixed sizes: big
        // 300x250, edge 200x200, small 150x400.
        Map<String, byte[]> files = Map.of("/page.html", String.format(html, base).getBytes("UTF-8"),
                "/big.png", png(300, 250), "/edge.png", png(200, 200), "/small.png", png(150, 400));
        http.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Content-Type follows the extension: image/png for .png paths, text/html for every
            // other path.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".png") ? "image/png" : "text/html");
            // The declared length is the file's byte count, sent before the body is written.
            exchange.sendResponseHeaders(200, files.get(path).length);
            exchange.getResponseBody().write(files.get(path));
            exchange.close();
        });
        http.start();
        return base + "/page.html";
    }

    /**
     * Encodes a blank RGB image as PNG; only the width and height matter to these tests.
     */
    private static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /**
     * Puts the text on the clipboard as the primary clip with an empty label.
     */
    private static void copy(String text) {
        ((ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("", text));
    }

    /** A stored card of a new photo of known size, as the picker makes them; returns its id. */
    static long card(String photo, String text, int type) throws Exception {
        // The photo is written at 320x240, and the same size is set on the Image before it is
        // stored. The image is stored before the card, so the card can link it.
        Context context = RuntimeEnvironment.getApplication();
        Image image = Image.newInstance(context, "file://" + writePhoto("Camera", photo, 320, 240));
        image.setWidth(320);
        image.setHeight(240);
        DatabaseUtil.process(image, ContentContract.RecordAction.INSERT_OR_UPDATE);
        Card card = Card.newInstance(context, image, text);
        card.setCardType(type);
        DatabaseUtil.process(card, ContentContract.RecordAction.INSERT_OR_UPDATE);
        return card.getId();
    }

    static HomeActivity home() {
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    static GalleryContainerActivity openPicker(HomeActivity home, int entry) throws Exception {
        return Robolectric.buildActivity(GalleryContainerActivity.class, menuEntry(home, entry)).setup().get();
    }

    /** Taps an entry of the home screen's add menu; returns the intent it starts. */
    static Intent menuEntry(HomeActivity home, int entry) throws Exception {
        // Opens the add menu and waits until its DialogFragment, tagged "HomeActivity", is added,
        // then clicks the entry in its dialog.
        home.findViewById(R.id.add_content_button).performClick();
        idleUntil(() -> home.getSupportFragmentManager().findFragmentByTag("HomeActivity") != null);
        ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("HomeActivity")).getDialog()
                .findViewById(entry).performClick();
        return shadowOf(home).getNextStartedActivity();
    }

    static AdapterView<?> cardTab(GalleryContainerActivity picker) {
        // Looks through the picker's fragments for the CardGalleryFragment and returns its root
        // view as the grid. Returns null if there is none.
        for (Fragment tab : picker.getSupportFragmentManager().getFragments()) {
            if (tab instanceof CardGalleryFragment) {
                return (AdapterView<?>) tab.getView();
            }
        }
        return null;
    }

    /** Builds the activity that the caller started last. */
    static <T extends Activity> T next(Activity caller, Class<T> type) {
        Intent intent = shadowOf(caller).getNextStartedActivity();
        // Checks the started activity's class first, so a wrong navigation fails here rather than
        // later.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Hands a finished activity's result back to the caller that started it; returns the caller. */
    static <T extends Activity> T returnTo(T caller, Activity finished) {
        // Delivers the result with the finished activity's own starting intent, along with its
        // result code and result intent.
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        return caller;
    }

    /**
     * Sets the text and confirms it. Returns the editor so the call can sit inside returnTo.
     */
    static EditTextActivity type(EditTextActivity edit, String text) {
        ((TextView) edit.findViewById(R.id.edit_text)).setText(text);
        edit.findViewById(R.id.edit_text_confirm).performClick();
        return edit;
    }

    static void click(Activity activity, int list, int position) {
        AdapterView<?> view = (AdapterView<?>) activity.findViewById(list);
        // Passes the adapter's item id along with the position, so handlers that read the id get
        // the stored one.
        view.performItemClick(view.getChildAt(position), position, view.getItemIdAtPosition(position));
    }

    /** The address a NetworkImageView was told to show. */
    static String url(View image) throws Exception {
        // Reads NetworkImageView's private field mUrl by reflection to get the address the view
        // was given.
        Field field = NetworkImageView.class.getDeclaredField("mUrl");
        field.setAccessible(true);
        return (String) field.get(image);
    }

    static String text(Object activityOrView, int id) {
        // Takes either an activity or a view and looks up the TextView by id in it.
        return ((TextView) (activityOrView instanceof Activity ? ((Activity) activityOrView).findViewById(id)
                : ((View) activityOrView).findViewById(id))).getText().toString();
    }
}
