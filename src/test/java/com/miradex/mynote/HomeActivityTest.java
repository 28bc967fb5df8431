/*
 * These Robolectric tests cover the home screen. Each test builds HomeActivity with setup() and
 * uses idleUntil to wait for the article list or card grid to load from the database. It then
 * checks the rows, the menus and the Intents that taps start. Articles go straight into the
 * database through the article helper, each with a cover card over a small photo file. A
 * pull-to-refresh is driven by reading the SwipeRefreshLayout's private listener and calling it.
 * The reload tests use pause/resume and the inherited holdTasks/runHeld pair to inspect the
 * adapters after a reload's reading is done but before its results are delivered.
 */
package com.miradex.mynote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.miradex.mynote.database.Article;
import com.miradex.mynote.database.Card;
import com.miradex.mynote.database.ContentContract;
import com.miradex.mynote.database.DatabaseUtil;
import com.miradex.mynote.database.Image;
import com.miradex.mynote.database.User;
import com.miradex.mynote.grid.StaggeredGridView;
import com.miradex.mynote.grid.util.DynamicHeightImageView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class HomeActivityTest extends AppTestCase {

    @Test
    public void showsTabsUserMenuAndAddMenu() throws Exception {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.home_tab_layout);
        // The second tab's title sits in a custom view, so the text is read from its tab_title
        // child rather than from the tab itself.
        assertEquals(2, tabs.getTabCount());
        assertEquals("卡片", ((TextView) tabs.getTabAt(1).getCustomView().findViewById(R.id.tab_title)).getText().toString());
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.user_info));

        activity.findViewById(R.id.add_content_button).performClick();
        // The add menu is a dialog that appears only once the main looper has run, so the test
        // idles until ShadowDialog reports one.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog menu = ShadowDialog.getLatestDialog();
        menu.findViewById(R.id.add_article_button_in_menu).performClick();
        // getNextStartedActivity hands back the Intent that the tap started. The article button
        // must open the gallery in its multiple-pick mode.
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        assertEquals(GalleryContainerActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals(GalleryContainerActivity.ACTION_PICK_MULTIPLE,
                gallery.getIntExtra(GalleryContainerActivity.ARG_ACTION_TYPE, -1));
    }

    @Test
    public void articleListShowsArticlesNewestFirstAndOpensTheTappedOne() throws Exception {
        // The article is made before the activity, so the first load shows exactly one row. Its
        // read count of 7 is checked later in that row.
        Article old = article("旧文章", "2015-01-01 10:00:00", 7);
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.article_list);
        idleUntil(() -> list.getChildCount() == 1);

        // A pull on the list shows an article made meanwhile.
        Article untitled = article(null, "2015-02-01 10:00:00", 0);
        // Calling the listener read from the private mListener field runs the same reload a pull
        // would, without simulating the touch gesture.
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) activity.findViewById(R.id.refresh_article_list);
        ((SwipeRefreshLayout.OnRefreshListener) field(refresh, "mListener")).onRefresh();
        idleUntil(() -> list.getChildCount() == 2);
        // The list is newest first, so the February article comes before the January one. Its null
        // title is shown as the placeholder 无标题.
        assertEquals("无标题", text(list.getChildAt(0), R.id.title_in_article_list));
        assertEquals("旧文章", text(list.getChildAt(1), R.id.title_in_article_list));
        // Only month and day are shown: 2015-01-01 10:00:00 becomes 1月1日.
        assertEquals("1月1日", text(list.getChildAt(1), R.id.date_in_article_list));
        assertEquals("7", text(list.getChildAt(1), R.id.read_num_in_article_list));

        // The tap passes position 1 and the old article's id, as a real click on the second row
        // would.
        list.performItemClick(list.getChildAt(1), 1, old.getId());
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(ArticleActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(1, detail.getIntExtra("position", -1));
        // The extras carry the tapped position and the ids in list order, so index 0 holds the
        // untitled article's id.
        assertEquals(untitled.getId(), detail.getLongArrayExtra("articleIdArray")[0]);
    }

    @Test
    public void recycledArticleRowShowsNoCoverOrAuthorOfTheRowBefore() throws Exception {
        Article mine = article("我的", "2015-01-01 10:00:00", 0); // the default user's, who is named
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.article_list);
        idleUntil(() -> list.getChildCount() == 1);

        // in its place comes an article of the user whose articles everyone sees, unnamed here
        DatabaseUtil.process(mine, ContentContract.RecordAction.DELETE);
        // The new creator has only a remote id and no name. The pushed article has no title, no
        // cover card and no read count set.
        User pushing = new User(RuntimeEnvironment.getApplication());
        pushing.setRemoteId("5684cb37e11d");
        DatabaseUtil.process(pushing, ContentContract.RecordAction.INSERT_OR_UPDATE);
        Article pushed = new Article(RuntimeEnvironment.getApplication());
        pushed.setCreator(pushing);
        DatabaseUtil.process(pushed, ContentContract.RecordAction.INSERT_OR_UPDATE);
        ((SwipeRefreshLayout.OnRefreshListener) field(activity.findViewById(R.id.refresh_article_list), "mListener"))
                .onRefresh();
        // The wait is on the title rather than the child count, because the count stays at 1 while
        // the existing row view is rebound to the new article.
        idleUntil(() -> "无标题".equals(text(list.getChildAt(0), R.id.title_in_article_list)));
        View row = list.getChildAt(0);
        // The author view stays visible but empty, and the image view has no URL left over from
        // the deleted article's cover.
        assertEquals(View.VISIBLE, row.findViewById(R.id.author_in_article_list).getVisibility());
        assertEquals("", text(row, R.id.author_in_article_list));
        assertNull(EditCardTest.url(row.findViewById(R.id.image_in_article_list)));
    }

    @Test
    public void listsTakeReloadedItemsOnlyWithTheirNotice() throws Exception {
        article("旧文章", "2015-01-01 10:00:00", 0);
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        AdapterView<?> list = (AdapterView<?>) home.get().findViewById(R.id.article_list);
        AdapterView<?> grid = (AdapterView<?>) home.get().findViewById(R.id.card_table);
        // AdapterView.getCount is what the view last took from its adapter. The later asserts
        // compare it with the adapter's own count.
        idleUntil(() -> list.getCount() == 1 && grid.getCount() == 1);

        article("新文章", "2015-02-01 10:00:00", 0);
        // The grid already holds one card, the guide card, so this photo card brings it to two.
        photoCard("new", 40, 30, ContentContract.CardType.INDIVIDUAL);
        holdTasks();
        home.pause().resume(); // both lists reload
        // runHeld lets the reload tasks stopped by holdTasks do their reading. Their results still
        // wait on the main looper for idleUntil.
        runHeld();
        // the reloads are read, their results not delivered yet: the adapters still hold what the
        // lists show
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, grid.getAdapter().getCount());
        idleUntil(() -> list.getCount() == 2 && grid.getCount() == 2);
    }

    @Test
    public void cardTableShowsTheGuideCardAndOpensIt() throws Exception {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.home_viewpager)).setCurrentItem(1);
        // The pager is moved to the card tab first, so the grid gets laid out and fills.
        StaggeredGridView grid = (StaggeredGridView) activity.findViewById(R.id.card_table);
        // A fresh install has only the guide card.
        idleUntil(() -> grid.getChildCount() == 1);
        View cell = grid.getChildAt(0);
        assertTrue(text(cell, R.id.text_in_card_table).startsWith("1张图 + 1段文字 = 1张卡片"));
        DynamicHeightImageView image = cell.findViewById(R.id.thumbnail_in_card_table);
        // The thumbnail height follows a 639:420 proportion, within one pixel of rounding. For
        // example, a width of 639 gives a height of 420.
        assertEquals(image.getWidth() * 420 / 639, image.getHeight(), 1);

        grid.performItemClick(cell, 0, 0);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(CardActivity.class.getName(), detail.getComponent().getClassName());
        // The int extra named cardId equals the tapped position, 0. cardIdArray holds the guide
        // card's database id, looked up by its key.
        assertEquals(0, detail.getIntExtra("cardId", -1));
        assertEquals(Card.from(activity, "guideCard").getId(), detail.getLongArrayExtra("cardIdArray")[0]);
    }

    @Test
    public void turnedWithTheAddMenuOpenTheHomeScreenStillReloadsItsLists() throws Exception {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        controller.get().findViewById(R.id.add_content_button).performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        // recreate() destroys and rebuilds the activity while the add menu is still showing. The
        // list is then taken from the new instance that get() returns.
        controller.recreate();
        ListView list = (ListView) controller.get().findViewById(R.id.article_list);

        article("新文章", "2015-03-01 10:00:00", 0);
        // pause/resume must still start a reload in the recreated activity. The article made just
        // before is its only row.
        controller.pause().resume();
        idleUntil(() -> list.getChildCount() == 1);
    }

    /**
     * Saves an image for a new photo file, then a cover card over that image, then the article
     * holding the card. Each record is saved before the record that refers to it.
     */
    private static Article article(String title, String date, int readNum) throws Exception {
        Image image = Image.newInstance(RuntimeEnvironment.getApplication(),
                "file://" + writePhoto("Camera", "cover" + date.hashCode(), 40, 30).getAbsolutePath());
        DatabaseUtil.process(image, ContentContract.RecordAction.INSERT_OR_UPDATE);
        Card cover = Card.newInstance(RuntimeEnvironment.getApplication(), image);
        DatabaseUtil.process(cover, ContentContract.RecordAction.INSERT_OR_UPDATE);
        Article article = new Article(RuntimeEnvironment.getApplication());
        article.setTitle(title);
        article.setCreateDate(date);
        article.setReadNum(readNum);
        article.setCoverCard(cover);
        DatabaseUtil.process(article, ContentContract.RecordAction.INSERT_OR_UPDATE);
        return article;
    }

    private static String text(View row, int id) {
        // Throws a ClassCastException if the id does not name a TextView, and a
        // NullPointerException if the row has no such view.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, not its superclasses. A field
        // declared higher up gives NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
