/*
 * Hosts up to three gallery tabs for photos, stored cards and web pages, which report picks back
 * through the GalleryListener methods into one ordered selection list. On confirm each selected
 * candidate is turned into a new card of the requested type, its image stored first and handed to
 * RemoteImageManager on a background thread, and the ids of the stored cards go back to the caller
 * as a long array. In ACTION_PICK mode the first pick confirms at once; in ACTION_PICK_MULTIPLE
 * the user picks several and presses confirm. Cancel ends with RESULT_CANCELED and no data.
 */
package com.miradex.mynote;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.miradex.mynote.database.Card;
import com.miradex.mynote.database.ContentContract;
import com.miradex.mynote.database.ContentObject;
import com.miradex.mynote.database.DatabaseUtil;
import com.miradex.mynote.database.Image;
import com.miradex.mynote.network.RemoteImageManager;
import com.miradex.mynote.ui.CardGalleryFragment;
import com.miradex.mynote.ui.GalleryListener;
import com.miradex.mynote.ui.PhotoGalleryFragment;
import com.miradex.mynote.ui.WebPageGalleryFragment;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class GalleryContainerActivity extends AppCompatActivity implements GalleryListener{

  private static final String TAG = "GalleryContainerActivity";
  // result extra
  public static final String RESULT_CARD_ID_ARRAY = "cardIdArr";

  // input parameter
  public static final String ARG_CARD_TYPE = "cardType";
  public static final String ARG_ENABLE_PHOTO_GALLERY = "photoGallery";
  public static final String ARG_ENABLE_CARD_GALLERY = "cardGallery";
  public static final String ARG_ENABLE_WEB_PAGE_GALLERY = "webPageGallery";
  public static final String ARG_ACTION_TYPE = "actionType";

  public static final int ACTION_PICK = 0;
  public static final int ACTION_PICK_MULTIPLE = 1;

  /**
   * Card type given to every card built by newCard; defaults to INDIVIDUAL when the caller sends
   * none.
   */
  private int cardType;
  /**
   * Each gallery tab is shown unless the caller passes false for its flag.
   */
  private boolean enablePhoto;
  private boolean enableCard;
  private boolean enableWebPage;
  private TextView count;
  private View confirm;

  /**
   * Kept in selection order, which is also the order of the returned ids. Removal and lookup go by
   * Candidate equality, and adding does not reject a candidate already present.
   */
  private List<Candidate> selected = new LinkedList<>();

  /**
   * ACTION_PICK or ACTION_PICK_MULTIPLE, with ACTION_PICK when the extra is missing.
   */
  private int mAction;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.hide();
    }
    cardType = getIntent().getIntExtra(ARG_CARD_TYPE, ContentContract.CardType.INDIVIDUAL);
    mAction = getIntent().getIntExtra(ARG_ACTION_TYPE, ACTION_PICK);

    enableCard = getIntent().getBooleanExtra(ARG_ENABLE_CARD_GALLERY, true);
    enablePhoto = getIntent().getBooleanExtra(ARG_ENABLE_PHOTO_GALLERY, true);
    enableWebPage = getIntent().getBooleanExtra(ARG_ENABLE_WEB_PAGE_GALLERY, true);

    setContentView(R.layout.activity_gallery_container);

    View cancel = findViewById(R.id.gallery_container_cancel);
    cancel.setOnClickListener(mClickCancel);

    confirm = findViewById(R.id.gallary_container_complete);
    confirm.setOnClickListener(mClickConfirm);
    count = (TextView) findViewById(R.id.gallery_container_select_count);
    // With a single pick the count and confirm button are hidden, because addInSelectedList
    // presses confirm itself.
    if (mAction == ACTION_PICK) {
      count.setVisibility(View.GONE);
      confirm.setVisibility(View.GONE);
    }
    TabLayout mTabLayout = (TabLayout) findViewById(R.id.gallery_container_tab_layout); //获取ID
    ViewPager mTabPager = (ViewPager) findViewById(R.id.gallery_container_view_pager); //获取ID
    loadFragments(mTabLayout, mTabPager);
  }

  private View.OnClickListener mClickCancel = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // No result intent is set, so the caller gets null data.
      setResult(RESULT_CANCELED);
      finish();
    }
  };


  private View.OnClickListener mClickConfirm = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // Ids follow selection order. The array has one slot per candidate, but i only advances when
      // a card is built and written. Candidates that yield no card therefore leave zeros at the
      // end, e.g. 3 selected with 1 failing gives [id, id, 0].
      long[] cardIds = new long[selected.size()];
      int i = 0;
      for (Candidate candidate : selected) {
        Card target = newCard(candidate);
        if (target != null) {
          try {
            // newCard has already stored the card's image, so the card is written last and can
            // refer to it.
            DatabaseUtil.process(target, ContentContract.RecordAction.INSERT_OR_UPDATE);
            // Only a card that was written is returned.
            cardIds[i++] = target.getId();
          } catch (ContentObject.RecordStatusException e) {
            e.printStackTrace();
          }
        }
      }

      Intent intent = new Intent();
      intent.putExtra(RESULT_CARD_ID_ARRAY, cardIds);
      setResult(RESULT_OK, intent);
      finish();
    }
  };

  protected void loadFragments(TabLayout tabLayout, ViewPager tabPager) {
    // A limit of 2 keeps up to two pages on each side of the current one alive, so with at most
    // three tabs none of them is destroyed when switching.
    tabPager.setOffscreenPageLimit(2);
    List<Fragment> fragments = new ArrayList<>();
    List<String> titles = new ArrayList<>();

    // Fragments and titles are added in pairs so index i of one list matches index i of the other;
    // the tab order is photos, cards, web pages.
    if (enablePhoto) {
      fragments.add(new PhotoGalleryFragment());
      titles.add("相册");
    }

    if (enableCard) {
      fragments.add(new CardGalleryFragment());
      titles.add("卡片");
    }

    if (enableWebPage) {
      fragments.add(new WebPageGalleryFragment());
      titles.add("网页");
    }

    // With every gallery disabled no adapter is set and the pager stays empty.
    if(fragments.size() > 0) {
      tabPager.setAdapter(new TabFragmentAdapter(getSupportFragmentManager(), fragments, titles));
      tabLayout.setupWithViewPager(tabPager);
      tabLayout.setTabMode(TabLayout.MODE_FIXED);
      if (fragments.size() == 0) {
        tabLayout.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Serves the fixed fragment list to the pager, with the title at the same index as each tab's
   * label.
   */
  protected class TabFragmentAdapter extends FragmentPagerAdapter {

    private List<Fragment> list;
    private List<String> mTitles;

    public TabFragmentAdapter(FragmentManager fm, List<Fragment> list, List<String> titles) {
      super(fm);
      this.list = list;
      this.mTitles = titles;
    }

    @Override
    public Fragment getItem(int position) {
      return list.get(position);
    }

    @Override
    public int getCount() {
      return list.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
      return mTitles.get(position);
    }
  }

  /**
   * A non-empty url wins over cardId and creates a new image and card. Otherwise a cardId other
   * than 0 builds the new card from that stored card. Returns null when neither is set, or when
   * the card's image could not be stored.
   */
  private Card newCard(Candidate preview) {
    Card target = null;
    if (!TextUtils.isEmpty(preview.url)) {
      Image image = Image.newInstance(this, preview.url);
      image.setWidth(preview.width);
      image.setHeight(preview.height);

      target = Card.newInstance(this, image);
      target.setCardType(cardType);
      // For a web page candidate the new image's source is set to the candidate's srcUrl after the
      // image was built from url.
      if (preview instanceof WebPageGalleryFragment.WebPageCandidate) {
        target.getImage().setSource(((WebPageGalleryFragment.WebPageCandidate) preview).srcUrl);
      }
    } else if (preview.cardId != 0) {
      target = Card.newInstance(this, Card.from(this, preview.cardId));
      target.setCardType(cardType);
    }

    if(target != null && target.getImage() != null) {
      try {
        DatabaseUtil.process(target.getImage(), ContentContract.RecordAction.INSERT_OR_UPDATE);
        // The image is stored synchronously, then passed to RemoteImageManager.createSync on the
        // shared thread pool; the card is returned without waiting for that task.
        new AsyncTask<Image, Void, Void>() {
          @Override
          protected Void doInBackground(Image... params) {
            new RemoteImageManager(getApplicationContext()).createSync(
                new Image[]{params[0]});
            return null;
          }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, target.getImage());

      } catch (ContentObject.RecordStatusException e) {
        e.printStackTrace();
        // No card refers to an image that was not stored.
        target = null;
      }
    }


    return target;

  }

  @Override
  public boolean addInSelectedList(Candidate candidate) {
    // LinkedList.add always returns true, so callers always get true here.
    boolean result = selected.add(candidate);
    count.setText(String.valueOf(selected.size()));
    // performClick runs mClickConfirm right away, which builds the card, sets the result and
    // finishes with a one-element id array.
    if (mAction == ACTION_PICK) {
      confirm.performClick();
    }

    return result;
  }

  @Override
  public boolean removeFromSelectedList(Candidate candidate) {
    // Removes only the first equal candidate and returns false when none was present; the count
    // shows the size after removal.
    boolean result = selected.remove(candidate);
    count.setText(String.valueOf(selected.size()));
    return result;
  }

  @Override
  public boolean inSelectedList(Candidate candidate) {
    return selected.contains(candidate);
  }

  @Override
  protected void onResume() {
    super.onResume();
    MobclickAgent.onResume(this);
  }

  @Override
  protected void onPause() {
    super.onPause();
    MobclickAgent.onPause(this);
  }
}
