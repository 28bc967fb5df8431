/*
 * Drives the app's viewers under Robolectric: each test saves photos, cards and articles through
 * DatabaseUtil, then opens the screen it checks. Most tests reach that screen as a user would, by
 * tapping a row in a newly built HomeActivity and building the next activity from the intent
 * Robolectric recorded. The helpers chain the same way: openArticle gives the reader, play taps an
 * image in it to get the player, and openCardInTable gives the card viewer. longPressMenu and
 * share reach dialog fragments by their tag. Shares end up in the static request lists of the
 * WeChat and Weibo SDK classes, which the share test clears first.
 */
package com.miradex.mynote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.miradex.mynote.database.Article;
import com.miradex.mynote.database.Card;
import com.miradex.mynote.database.ContentContract;
import com.miradex.mynote.database.ContentUtil;
import com.miradex.mynote.database.DatabaseUtil;
import com.miradex.mynote.database.Image;
import com.miradex.mynote.grid.util.DynamicHeightImageView;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

public class ViewerTest extends AppTestCase {

    @Test
    public void readArticleThenPlayItsImage() throws Exception {
        // Two image cards, a and b, sit around a card that has only text. This lets the player's
        // id array show that cards without an image are skipped: it holds a and b only.
        Card a = imageCard("a", ContentContract.CardType.IN_ARTICLE, "湖边", null);
        Card text = Card.newInstance(app(), "只有文字");
        DatabaseUtil.process(text, ContentContract.RecordAction.INSERT_OR_UPDATE);
        Card b = imageCard("b", ContentContract.CardType.IN_ARTICLE, "山顶", SOURCE);
        // The trip is dated before the article saved next, so in the reader it comes one page
        // after that newer article.
        Article trip = saveArticle("2015-01-01 10:00:00", "游记", a, text, b);
        // a newer article above it in the list, a page before it in the reader
        saveArticle("2015-02-01 10:00:00", "新文章", imageCard("c", ContentContract.CardType.IN_ARTICLE, null, null));

        // The page check below reads the visible pager page, not the first one, so this confirms
        // the reader opened on the tapped article.
        ArticleActivity reader = openArticle(trip);
        assertEquals("游记", pageText(reader, R.id.title_in_article_detail));
        // The source button is looked up in the image's parent row, since it is a sibling of the
        // image view rather than a child of it.
        View rowOfB = (View) imageInArticle(reader, b).getParent();
        rowOfB.findViewById(R.id.image_source_in_article_detail).performClick();
        // getNextStartedActivity returns the intent the tap started. Its url extra must equal b's
        // source, the only card given one.
        assertEquals(SOURCE, shadowOf(reader).getNextStartedActivity().getStringExtra("url"));

        // The player is the activity started by tapping b's image, built from that recorded
        // intent.
        CardPlayActivity player = play(reader, b);
        // only the image cards are played, b is the second
        assertArrayEquals(new long[]{a.getId(), b.getId()}, player.getIntent().getLongArrayExtra("cardIdArray"));
        // A null support action bar shows that the player runs without an action bar.
        assertNull(player.getSupportActionBar());
        assertEquals("山顶", pageText(player, R.id.desc_below_image_in_card_play));
        DynamicHeightImageView image = (DynamicHeightImageView) page(player).findViewById(R.id.image_in_card_play);
        // the image loader hands out its responses in batches, 100 ms apart
        idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return image.getDrawable() != null;
        });
        // A tap on the shown page closes the player, which leaves the activity finishing.
        page(player).performClick();
        assertTrue(player.isFinishing());
    }

    @Test
    public void pageThroughCardsOfTheTable() throws Exception {
        // Both cards are INDIVIDUAL, so they appear in the home card table rather than only inside
        // an article.
        Card c1 = imageCard("c1", ContentContract.CardType.INDIVIDUAL, "第一张", null);
        // older than c2, newer than the guide card: second in the table
        c1.setCreateDate("2015-01-01 10:00:00");
        // imageCard has already stored c1, so INSERT_OR_UPDATE here rewrites the same record with
        // the older date. That date sets c1's place in the table.
        DatabaseUtil.process(c1, ContentContract.RecordAction.INSERT_OR_UPDATE);
        imageCard("c2", ContentContract.CardType.INDIVIDUAL, "第二张", SOURCE);

        // The viewer opens on c1. Page 0 is c2, the newest card, so setCurrentItem(0) moves back
        // one page.
        CardActivity viewer = openCardInTable(c1);
        assertEquals("第一张", pageText(viewer, R.id.text_in_card_detail));
        ((ViewPager) viewer.findViewById(R.id.card_pager)).setCurrentItem(0);
        idleUntil(() -> true);
        assertEquals("第二张", pageText(viewer, R.id.text_in_card_detail));
        // Only c2 has a source, so this also checks that the source button belongs to the page now
        // shown.
        page(viewer).findViewById(R.id.image_source_in_card_detail).performClick();
        assertEquals(SOURCE, shadowOf(viewer).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void shareCardToWeChatAndWeibo() throws Exception {
        // A single INDIVIDUAL card, so the viewer's pager holds exactly the page that is checked.
        Card card = imageCard("s", ContentContract.CardType.INDIVIDUAL, "分享这张", null);
        // Both request lists are static and persist from one test to the next in the same JVM.
        // Clearing them makes the counts below start at zero.
        WXAPIFactory.sentRequests.clear();
        WeiboShareSDK.sentRequests.clear();
        CardActivity viewer = openCardInTable(card);
        View image = page(viewer).findViewById(R.id.image_in_card_detail);

        // The card viewer's long-press menu is the DialogFragment tagged CardFragment. Here it is
        // only inspected, not used.
        Dialog menu = longPressMenu(viewer, image, "CardFragment");
        // no collecting in the read-only viewer
        assertEquals(View.GONE, menu.findViewById(R.id.collect_card_in_operation_menu).getVisibility());
        // The menu is dismissed because share() opens its own menu with a fresh long press.
        menu.dismiss();
        share(viewer, image, R.id.share_to_weixin_message);
        // Each share is waited for by count before the next one starts. That fixes the list order:
        // index 0 is the chat share and index 1 is the timeline share, matching scenes below.
        idleUntil(() -> WXAPIFactory.sentRequests.size() == 1);
        share(viewer, image, R.id.share_to_weixin_timeline);
        idleUntil(() -> WXAPIFactory.sentRequests.size() == 2);
        share(viewer, image, R.id.share_to_weibo);
        idleUntil(() -> WeiboShareSDK.sentRequests.size() == 1);

        int[] scenes = {SendMessageToWX.Req.WXSceneSession, SendMessageToWX.Req.WXSceneTimeline};
        for (int i = 0; i < 2; i++) {
            SendMessageToWX.Req req = WXAPIFactory.sentRequests.get(i);
            assertEquals(scenes[i], req.scene);
            assertEquals("分享这张", req.message.description);
            // Both requests must carry the full image bytes and the card's description as text.
            assertTrue(req.message.mediaObject.imageData.length > 0);
            // The thumbnail must stay within ContentUtil.maxWxThumbDataSize bytes.
            assertTrue(req.message.thumbData.length <= ContentUtil.maxWxThumbDataSize);
        }
        SendMultiMessageToWeiboRequest wb = WeiboShareSDK.sentRequests.get(0);
        assertEquals("分享这张", wb.multiMessage.textObject.text);
        // The Weibo stub's ImageObject stores JPEG bytes for the image and for the thumbnail
        // separately. Both being non-empty shows the app set each bitmap.
        assertTrue(wb.multiMessage.mediaObject.imageData.length > 0);
        assertTrue(wb.multiMessage.mediaObject.thumbData.length > 0);
    }

    @Test
    public void collectCardWhilePlaying() throws Exception {
        // The collect option adds the card to the logged-in user's card list, and the final check
        // expects it to have been uploaded.
        registerAndLogin();
        Card a = imageCard("a", ContentContract.CardType.IN_ARTICLE, "收藏我", null);
        CardPlayActivity player = play(openArticle(saveArticle("2015-01-01 10:00:00", "游记", a)), a);

        // The player's menu is tagged CardPlayFragment, unlike the viewer's CardFragment. That is
        // the menu where collecting is offered.
        longPressMenu(player, page(player), "CardPlayFragment")
                .findViewById(R.id.collect_card_in_operation_menu).performClick();
        idleUntil(() -> "已添加至卡片列表".equals(ShadowToast.getTextOfLatestToast()));

        // A new HomeActivity reads the card table fresh, so the collected card must have been
        // stored, not only shown.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idleUntil(() -> true);
        AdapterView<?> table = (AdapterView<?>) home.findViewById(R.id.card_table);
        // Item 0 is expected to be the collected card, newer than any other in the table.
        Card collected = (Card) table.getAdapter().getItem(0);
        assertEquals("收藏我", collected.getDescription());
        // The collected card points at a's stored image, not at a copy of it.
        assertEquals(a.getImage().getId(), collected.getImage().getId());
        // uploaded before the toast
        assertEquals(ContentContract.RecordStatus.IN_CLOUD, collected.getRecordStatus());
    }

    @Test
    public void saveImageAndVisitSourceWhilePlaying() throws Exception {
        // The card has a source but no description, so both the save and the visit options have
        // something to act on.
        Card a = imageCard("a", ContentContract.CardType.IN_ARTICLE, null, SOURCE);
        CardPlayActivity player = play(openArticle(saveArticle("2015-01-01 10:00:00", "游记", a)), a);

        longPressMenu(player, page(player), "CardPlayFragment")
                .findViewById(R.id.save_image_in_operation_menu).performClick();
        idleUntil(() -> "已保存".equals(ShadowToast.getTextOfLatestToast()));
        // Saved images go to the pinote folder of external storage. With one image saved, exactly
        // one file must be there.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "pinote").listFiles();
        assertEquals(1, saved.length);
        // The decoded width of 400 matches the photo imageCard writes (400 by 300), so the image
        // is saved at full size.
        assertEquals(400, BitmapFactory.decodeFile(saved[0].getPath()).getWidth());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved[0].getPath())); // into the gallery

        longPressMenu(player, page(player), "CardPlayFragment")
                .findViewById(R.id.visit_image_source_in_operation_menu).performClick();
        // The web page activity is built from the intent the visit option started, and it must
        // load the card's source.
        WebPageActivity web = Robolectric.buildActivity(WebPageActivity.class,
                shadowOf(player).getNextStartedActivity()).setup().get();
        // The WebView is taken as the first child of the content view, the view the activity sets
        // as its content.
        WebView webView = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(SOURCE, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void articleReloadsWhenTheReaderComesBack() throws Exception {
        Card a = imageCard("a", ContentContract.CardType.IN_ARTICLE, "湖边", null);
        Article trip = saveArticle("2015-01-01 10:00:00", "游记", a);
        // The reader is built directly, not through HomeActivity, so that its controller can later
        // drive pause, stop, start and resume.
        ActivityController<ArticleActivity> reader = Robolectric.buildActivity(ArticleActivity.class,
                new Intent(app(), ArticleActivity.class).putExtra("articleIdArray", new long[]{trip.getId()})).setup();
        ListView body = (ListView) page(reader.get()).findViewById(R.id.article_details);
        idleUntil(() -> body.getCount() == 3); // header, a, footer

        // a card came meanwhile (a sync); the reader comes back from the player
        trip.getCards().add(imageCard("b", ContentContract.CardType.IN_ARTICLE, "山顶", null));
        // The article is saved again with b appended to its card list, as a sync would store it.
        DatabaseUtil.process(trip, ContentContract.RecordAction.INSERT_OR_UPDATE);
        // Tasks started from here on are held back until runHeld, so the reload's result can be
        // checked before it is delivered.
        holdTasks();
        // This is the lifecycle of coming back from another activity, and it is what makes the
        // reader load the article again.
        reader.pause().stop().start().resume();
        runHeld();
        // the reload is read, its result not delivered yet: the adapter still holds what the list
        // shows
        assertEquals(3, body.getAdapter().getCount());
        // Four rows once the reload is delivered: header, a, b, footer.
        idleUntil(() -> body.getCount() == 4);
    }

    @Test
    public void leaveArticleBeforeItLoads() throws Exception {
        Article trip = saveArticle("2015-01-01 10:00:00", "游记", imageCard("a", ContentContract.CardType.IN_ARTICLE, null, null));
        // The load is held back before the activity exists, so it cannot finish before the
        // activity is destroyed.
        holdTasks();
        Robolectric.buildActivity(ArticleActivity.class, new Intent(app(), ArticleActivity.class)
                .putExtra("articleIdArray", new long[]{trip.getId()})).setup().pause().stop().destroy();
        // The held load runs only after destroy. The test passes if that delivery to a gone page
        // throws nothing.
        runHeld();
        idleUntil(() -> true); // the load ends for a page that is gone
    }

    @Test
    public void cardMenuOpenWhenTheScreenTurns() throws Exception {
        Card card = imageCard("r", ContentContract.CardType.INDIVIDUAL, "转屏", SOURCE);
        // The viewer is built directly so that its controller can recreate it, as a screen
        // rotation does.
        ActivityController<CardActivity> viewer = Robolectric.buildActivity(CardActivity.class,
                new Intent(app(), CardActivity.class).putExtra("cardIdArray", new long[]{card.getId()})).setup();
        longPressMenu(viewer.get(), page(viewer.get()).findViewById(R.id.image_in_card_detail), "CardFragment");
        // recreate() rebuilds the activity while the CardFragment menu is still open.
        viewer.recreate();
        idleUntil(() -> true);
        // the menu, recreated without its card, is closed; a long press opens it again
        assertNull(viewer.get().getSupportFragmentManager().findFragmentByTag("CardFragment"));
        assertTrue(longPressMenu(viewer.get(), page(viewer.get()).findViewById(R.id.image_in_card_detail), "CardFragment")
                .isShowing());

        // the share dialog open as the screen turns closes too
        longPressMenu(viewer.get(), page(viewer.get()).findViewById(R.id.image_in_card_detail), "CardFragment")
                .findViewById(R.id.share_card_in_operation_menu).performClick();
        // This waits until the share dialog is shown before the next recreate.
        idleUntil(() -> viewer.get().getSupportFragmentManager().findFragmentByTag("ShareCard") != null);
        viewer.recreate();
        idleUntil(() -> true);
        assertNull(viewer.get().getSupportFragmentManager().findFragmentByTag("ShareCard"));
    }

    /**
     * Built from the mynote.server system property. This file only compares it with url extras and
     * with the WebView's last loaded URL.
     */
    private static final String SOURCE = System.getProperty("mynote.server") + "/pn/page/source";

    /** HomeActivity's article list, the article's row tapped: the reader it starts, loaded. */
    private static ArticleActivity openArticle(Article article) throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The article list is the home screen's first view. tap only reaches rows that are
        // currently laid out.
        tap((AdapterView<?>) home.findViewById(R.id.article_list), article.getId());
        ArticleActivity reader = Robolectric.buildActivity(ArticleActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        // More than one child means the list has laid out a row beyond its header.
        idleUntil(() -> ((ListView) page(reader).findViewById(R.id.article_details)).getChildCount() > 1);
        return reader;
    }

    /** The card's image in the article, scrolled to. */
    private static View imageInArticle(ArticleActivity reader, Card card) throws Exception {
        ListView body = (ListView) page(reader).findViewById(R.id.article_details);
        // The first loop scrolls the row whose adapter item id equals the card's id into view.
        // Only laid-out children can be searched afterwards.
        for (int i = 0; i < body.getAdapter().getCount(); i++) {
            if (body.getAdapter().getItemId(i) == card.getId()) {
                body.setSelection(i);
            }
        }
        idleUntil(() -> true);
        for (int i = 0; i < body.getChildCount(); i++) {
            View image = body.getChildAt(i).findViewById(R.id.card_image_in_article_detail);
            // Rows without an image give null here. The tag check tells the wanted card's image
            // apart from other image rows.
            if (image != null && image.getTag() instanceof Card && ((Card) image.getTag()).getId() == card.getId()) {
                return image;
            }
        }
        // Reached when no laid-out row shows the card's image.
        throw new AssertionError("image not in article");
    }

    /** Taps the card's image in the article: the player it starts. */
    private static CardPlayActivity play(ArticleActivity reader, Card card) throws Exception {
        imageInArticle(reader, card).performClick();
        CardPlayActivity player = Robolectric.buildActivity(CardPlayActivity.class,
                shadowOf(reader).getNextStartedActivity()).setup().get();
        return player;
    }

    /** HomeActivity's card tab, the card's item tapped: the viewer it starts. */
    private static CardActivity openCardInTable(Card card) throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((ViewPager) home.findViewById(R.id.home_viewpager)).setCurrentItem(1);
        idleUntil(() -> true);
        tap((AdapterView<?>) home.findViewById(R.id.card_table), card.getId());
        return Robolectric.buildActivity(CardActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
    }

    private static void tap(AdapterView<?> list, long id) {
        // Only laid-out children are checked, so an item scrolled out of view is not tapped. The
        // caller then finds no started activity for it.
        for (int i = 0; i < list.getChildCount(); i++) {
            // Child i stands at adapter position firstVisible + i. For example, with the first
            // visible position 3, child 0 is position 3.
            int position = list.getFirstVisiblePosition() + i;
            if (list.getItemIdAtPosition(position) == id) {
                list.performItemClick(list.getChildAt(i), position, id);
            }
        }
    }

    private static Dialog longPressMenu(FragmentActivity activity, View target, String tag) throws Exception {
        target.performLongClick();
        idleUntil(() -> true);
        // Gives a NullPointerException when no fragment carries the tag.
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** The card menu's 分享, then this option of the share dialog. */
    private static void share(FragmentActivity activity, View image, int option) throws Exception {
        longPressMenu(activity, image, "CardFragment").findViewById(R.id.share_card_in_operation_menu).performClick();
        idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("ShareCard") != null);
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ShareCard"))
                .getDialog().findViewById(option).performClick();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A card of a new photo, saved as GalleryContainerActivity saves a picked one. */
    private static Card imageCard(String name, int type, String desc, String source) throws Exception {
        // The photo file is 400 by 300. The Image record is given the same size, so the record and
        // the file agree.
        File photo = writePhoto("Camera", name, 400, 300);
        Image image = Image.newInstance(app(), Uri.fromFile(photo).toString());
        image.setWidth(400);
        image.setHeight(300);
        image.setSource(source);
        DatabaseUtil.process(image, ContentContract.RecordAction.INSERT_OR_UPDATE);
        Card card = Card.newInstance(app(), image, desc);
        // The type is set before the card is saved, so the stored card already belongs to the
        // article or to the table.
        card.setCardType(type);
        DatabaseUtil.process(card, ContentContract.RecordAction.INSERT_OR_UPDATE);
        return card;
    }

    /** An article of these cards, saved as EditArticleActivity saves one. */
    private static Article saveArticle(String date, String title, Card... cards) throws Exception {
        Article article = new Article(app());
        article.setCreateDate(date);
        article.setTitle(title);
        article.getCards().addAll(Arrays.asList(cards));
        // The cover is a new card made from the first card and saved before the article. At least
        // one card is therefore needed, or cards[0] throws.
        article.setCoverCard(Card.newInstance(app(), cards[0]));
        DatabaseUtil.process(article.getCoverCard(), ContentContract.RecordAction.INSERT_OR_UPDATE);
        DatabaseUtil.process(article, ContentContract.RecordAction.INSERT_OR_UPDATE);
        return article;
    }

    /** The view of the page the pager shows. */
    private static View page(FragmentActivity activity) {
        // Only the visible page has its user-visible hint set. The first visible fragment with a
        // view counts as the page shown.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f != null && f.getUserVisibleHint() && f.getView() != null) {
                return f.getView();
            }
        }
        throw new AssertionError("no page shown");
    }

    private static String pageText(FragmentActivity activity, int id) {
        return ((TextView) page(activity).findViewById(id)).getText().toString();
    }
}
