/*
 * Drives the article editor from start to finish under Robolectric. Photos come from files
 * registered with DeviceMediaStore, and the picker is opened from the home menu. Navigation uses
 * helpers from EditCardTest: next builds the activity its caller last started, and returnTo hands
 * a result back. Checks cover what the editor shows (image addresses are read with url), what
 * confirm stores (savedArticle) and, in the first test, what a SyncWorker run leaves after the
 * server's answer.
 */
package com.miradex.mynote;

import static com.miradex.mynote.EditCardTest.card;
import static com.miradex.mynote.EditCardTest.cardTab;
import static com.miradex.mynote.EditCardTest.click;
import static com.miradex.mynote.EditCardTest.next;
import static com.miradex.mynote.EditCardTest.openPicker;
import static com.miradex.mynote.EditCardTest.returnTo;
import static com.miradex.mynote.EditCardTest.text;
import static com.miradex.mynote.EditCardTest.type;
import static com.miradex.mynote.EditCardTest.url;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.miradex.mynote.database.Article;
import com.miradex.mynote.database.Card;
import com.miradex.mynote.database.DatabaseHelper;
import com.miradex.mynote.network.SyncWorker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class EditArticleTest extends AppTestCase {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void articleFromTwoPhotosAndASavedCard() throws Exception {
        // a1 is landscape and a2 portrait. Registered in this order, a2 is the newest and shows
        // first in the grid.
        File a1 = writePhoto("Camera", "a1", 640, 480), a2 = writePhoto("Camera", "a2", 480, 640);
        DeviceMediaStore.register(a1, a2);
        // saved is the image address of a stored type-1 card with the text "收藏".
        String first = "file://" + a1, second = "file://" + a2, saved = image(card("s1", "收藏", 1));
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        GalleryContainerActivity picker = openPicker(home.get(), R.id.add_article_button_in_menu);
        // Position 1 is a1 and position 0 is a2, so the photos are picked as first and then
        // second, and the editor lists them in that order.
        click(picker, R.id.photo_gallery_gridview, 1); // the photos come newest first
        click(picker, R.id.photo_gallery_gridview, 0);
        // Position 0 of the card tab is the add tile, so position 1 is the saved card.
        cardTab(picker).performItemClick(cardTab(picker).getChildAt(1), 1, 1);
        picker.findViewById(R.id.gallary_container_complete).performClick();
        // Completing the picker returns to home, which then starts the editor; its intent is taken
        // from home's started activities.
        ActivityController<EditArticleActivity> editing = Robolectric.buildActivity(EditArticleActivity.class,
                shadowOf(returnTo(home.get(), picker)).getNextStartedActivity()).setup();
        EditArticleActivity editor = editing.get();
        assertEquals(List.of(first, second, saved), shownImages(editor));

        editor.findViewById(R.id.edit_article_title).performClick();
        EditTextActivity titleEditor = next(editor, EditTextActivity.class);
        // With no title yet, the title editor shows the hint "点击添加标题".
        assertEquals("点击添加标题", text(titleEditor, R.id.edit_text_hint));
        returnTo(editor, type(titleEditor, "海边"));
        editor.findViewById(R.id.edit_article_summary).performClick();
        returnTo(editor, type(next(editor, EditTextActivity.class), "一日"));
        // Raising card 2 (saved) gives first, saved, second; deleting card 0 then leaves saved,
        // second.
        tap(editor, 2, R.id.raise_up);
        tap(editor, 0, R.id.edit_article_delete_card);
        RuntimeEnvironment.setQualifiers("+land");
        editing.configurationChange(); // turned, the editor keeps the draft
        assertEquals(List.of(saved, second), shownImages(editing.get()));
        editor.findViewById(R.id.edit_article_confirm).performClick();
        returnTo(home.get(), editor);
        // Pausing and resuming home makes it reload its article list.
        home.pause().resume();

        ListView list = (ListView) home.get().findViewById(R.id.article_list);
        idleUntil(() -> list.getChildCount() == 1);
        assertEquals("海边", text(list.getChildAt(0), R.id.title_in_article_list));
        // The list thumbnail shows first's image, although that card was deleted from the body,
        // because the cover was made from the first pick.
        assertEquals(first, url(list.getChildAt(0).findViewById(R.id.image_in_article_list)));
        list.performItemClick(list.getChildAt(0), 0, 0);
        ListView rows = (ListView) next(home.get(), ArticleActivity.class).findViewById(R.id.article_details);
        idleUntil(() -> rows.getChildCount() > 1);
        assertEquals("海边", text(rows.getChildAt(0), R.id.title_in_article_detail));
        assertEquals("一日", text(rows.getChildAt(0), R.id.summary_in_article_detail));
        // The header row carries the title and summary, so the cards sit at positions 1 and 2.
        assertEquals(4, rows.getCount()); // header, two cards, footer
        assertEquals("收藏", ((Card) rows.getItemAtPosition(1)).getDescription());
        assertEquals(second, image((Card) rows.getItemAtPosition(2)));

        registerAndLogin();
        // postSync is overridden to set a flag, which idleUntil polls, so the test waits for the
        // whole sync.
        AtomicBoolean synced = new AtomicBoolean();
        new SyncWorker(home.get()) {
            @Override
            protected void postSync() {
                synced.set(true);
            }
        }.sync();
        idleUntil(synced::get);
        Article article = savedArticle(); // as the server answered it
        assertEquals(1, article.getRecordStatus()); // IN_CLOUD
        assertEquals("海边", article.getTitle());
        // The summary typed in the editor is stored as the cover card's description.
        assertEquals("一日", article.getCoverCard().getDescription());
        assertEquals(List.of(saved, second), images(article));
        assertEquals(0, article.getCards().get(0).getCardType()); // a copy of the saved card, in the article
    }

    @Test
    public void changeCover() throws Exception {
        // c1 has the text "第一" and c2 has none; both have type 0.
        long c1 = card("c1", "第一", 0), c2 = card("c2", null, 0);
        EditArticleActivity editor = editor(c1, c2, 0); // the picker pads its ids with 0
        // The body holds the cover part and one view per card, so the padding 0 adds no card.
        assertEquals(3, ((ViewGroup) editor.findViewById(R.id.edit_article_body)).getChildCount());
        // With no summary typed yet, the editor shows the first card's text as the summary.
        assertEquals("第一", text(editor, R.id.edit_article_summary));
        editor.findViewById(R.id.edit_article_summary).performClick();
        returnTo(editor, type(next(editor, EditTextActivity.class), "摘要"));

        editor.findViewById(R.id.edit_article_change_cover).performClick();
        ImageGalleryActivity gallery = next(editor, ImageGalleryActivity.class);
        // The cover gallery gets the article's card ids without the padding 0.
        assertArrayEquals(new long[] {c1, c2}, gallery.getIntent().getLongArrayExtra(ImageGalleryActivity.KEY_ALTER_CARD_ID_ARRAY));
        // Position 1 picks c2 as the new cover.
        click(gallery, R.id.card_for_selection, 1);
        returnTo(editor, gallery);
        editor.findViewById(R.id.edit_article_change_cover).performClick();
        gallery = next(editor, ImageGalleryActivity.class);
        gallery.onBackPressed(); // RESULT_CANCELED, the same code as a choice, but no card: cover kept
        returnTo(editor, gallery);
        // After the cancelled second visit the cover is still c2's image, and the summary typed
        // before is kept.
        assertEquals(image(c2), url(editor.findViewById(R.id.edit_article_cover_image)));
        assertEquals("摘要", text(editor, R.id.edit_article_summary));

        editor.findViewById(R.id.edit_article_confirm).performClick();
        assertEquals(-1, shadowOf(editor).getResultCode()); // RESULT_OK
        Card cover = savedArticle().getCoverCard();
        assertEquals(3, cover.getCardType()); // COVER
        // The cover takes c2's image and the typed summary as its description.
        assertEquals(image(c2), image(cover));
        assertEquals("摘要", cover.getDescription());
    }

    @Test
    public void reorderInsertAndEditCards() throws Exception {
        long c1 = card("r1", null, 0), c2 = card("r2", null, 0);
        File r3 = writePhoto("Camera", "r3", 320, 200);
        DeviceMediaStore.register(r3);
        String p3 = "file://" + r3;
        EditArticleActivity editor = editor(c1, c2);
        // Moving card 0 down gives c2, c1.
        tap(editor, 0, R.id.drop_down);
        // Inserting at card 0 places the picked photo after c2: c2, p3, c1. insert_first_card then
        // puts another p3 in front: p3, c2, p3, c1.
        tap(editor, 0, R.id.insert_card_in_body);
        pickPhoto(editor);
        editor.findViewById(R.id.insert_first_card).performClick();
        pickPhoto(editor);
        assertEquals(List.of(p3, image(c2), p3, image(c1)), shownImages(editor));

        tap(editor, 1, R.id.edit_card_text_in_article);
        returnTo(editor, type(next(editor, EditTextActivity.class), "第二"));
        assertEquals("第二", text(cardView(editor, 1), R.id.edit_card_text_in_article));
        // Tapping the image of card 3 starts CardPlayActivity. Its "cardId" extra carries the
        // position, 3, and "cardIdArray" carries the ids in body order, so index 3 is c1.
        tap(editor, 3, R.id.edit_card_image_in_aricle);
        Intent play = shadowOf(editor).getNextStartedActivity();
        assertEquals(CardPlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(3, play.getIntExtra("cardId", -1));
        assertEquals(c1, play.getLongArrayExtra("cardIdArray")[3]);

        editor.findViewById(R.id.edit_article_confirm).performClick();
        // Confirm stores the cards in the order shown, with the text edit kept on card 1.
        assertEquals(List.of(p3, image(c2), p3, image(c1)), images(savedArticle()));
        assertEquals("第二", savedArticle().getCards().get(1).getDescription());
    }

    @Test
    public void withoutUsableCardsTheEditorReportsBack() {
        // With only the padding id 0 there is no usable card. The editor finishes at once with the
        // result code REQUEST_EDIT_CARD.
        EditArticleActivity editor = editor(0);
        assertEquals(true, editor.isFinishing());
        assertEquals(HomeActivity.REQUEST_EDIT_CARD, shadowOf(editor).getResultCode());
    }

    /** Picks the one photo in the picker the editor opened, in multi-pick mode, and confirms. */
    private static void pickPhoto(EditArticleActivity editor) {
        GalleryContainerActivity picker = next(editor, GalleryContainerActivity.class);
        // The editor asks the picker for card type 0.
        assertEquals(0, picker.getIntent().getIntExtra(GalleryContainerActivity.ARG_CARD_TYPE, -1));
        click(picker, R.id.photo_gallery_gridview, 0);
        picker.findViewById(R.id.gallary_container_complete).performClick();
        returnTo(editor, picker);
    }

    /**
     * Starts the editor the way the picker does, with the card ids in "cardIdArray" and action 20.
     */
    private EditArticleActivity editor(long... cardIds) {
        return Robolectric.buildActivity(EditArticleActivity.class, new Intent(context, EditArticleActivity.class)
                .putExtra("cardIdArray", cardIds).putExtra("action", 20)).setup().get();
    }

    /**
     * Child 0 of the body is not a card, so card positions are offset by one. Past the last card
     * getChildAt returns null.
     */
    private static View cardView(EditArticleActivity editor, int position) {
        return ((ViewGroup) editor.findViewById(R.id.edit_article_body)).getChildAt(position + 1);
    }

    private static void tap(EditArticleActivity editor, int position, int id) {
        cardView(editor, position).findViewById(id).performClick();
    }

    /**
     * Stops at the first position whose view is null, which is one past the last card.
     */
    private static List<String> shownImages(EditArticleActivity editor) throws Exception {
        List<String> urls = new ArrayList<>();
        for (int i = 0; cardView(editor, i) != null; i++) {
            urls.add(url(cardView(editor, i).findViewById(R.id.edit_card_image_in_aricle)));
        }
        return urls;
    }

    private static List<String> images(Article article) {
        List<String> urls = new ArrayList<>();
        for (Card card : article.getCards()) {
            urls.add(image(card));
        }
        return urls;
    }

    private String image(long cardId) {
        return image(Card.from(context, cardId));
    }

    /**
     * The card's local image address, the form compared throughout these tests.
     */
    private static String image(Card card) {
        return card.getImage().getUriLocal();
    }

    /**
     * Reads the stored article with the lowest _id; each test here confirms a single article.
     * try-with-resources closes the cursor.
     */
    private Article savedArticle() {
        try (Cursor c = DatabaseHelper.getInstance(context).getReadableDatabase().rawQuery("select _id from Article order by _id", null)) {
            c.moveToFirst();
            return Article.from(context, c.getLong(0));
        }
    }
}
