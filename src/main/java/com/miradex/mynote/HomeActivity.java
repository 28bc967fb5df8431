/*
 * Runs the main screen: a two-tab pager with an article list and a card table, plus an add button
 * whose menu opens the gallery picker. Gallery results are chained into the article or card
 * editor, and returning from the editors switches to the matching tab. Data is synced with
 * SyncWorker after a successful login and, after logging in again, whenever connectivity changes
 * while online; both lists are refreshed on every resume. initView must run before the receiver is
 * built, since sync and the receiver use the af and cf fragments it sets.
 */
package com.miradex.mynote;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miradex.mynote.database.ContentContract;
import com.miradex.mynote.database.CurrentUser;
import com.miradex.mynote.database.User;
import com.miradex.mynote.network.SyncWorker;
import com.miradex.mynote.ui.AddContentMenuFragment;
import com.miradex.mynote.ui.ArticleListFragment;
import com.miradex.mynote.ui.CardTableFragment;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用主界面，包含文章和卡片两个Tab页面
 */
public class HomeActivity extends AppCompatActivity {
  private static final String TAG = "HomeActivity";
  /**
   * Request codes sent with startActivityForResult and told apart in onActivityResult.
   */
  public static final int REQUEST_NEW_ARTICLE = 4;
  public static final int REQUEST_EDIT_CARD = 13;
  public static final int REQUEST_LOGIN = 12;
  public static final int REQUEST_GALLERY_FOR_CARD = 10;
  public static final int REQUEST_GALLERY_FOR_ARTICLE = 3;

  private ViewPager mTabPager;
  private TabLayout mTabLayout;
  /**
   * Tab 0 and tab 1 of the pager; set once in initView and used by sync, the network receiver and
   * onResume.
   */
  private ArticleListFragment af;
  private CardTableFragment cf;

  private BroadcastReceiver networkStateReceiver;

  private void initView() {
    mTabPager = (ViewPager) findViewById(R.id.home_viewpager); //获取ID
    mTabLayout = (TabLayout) findViewById(R.id.home_tab_layout); //获取ID
    View addButton = findViewById(R.id.add_content_button);

    mTabPager.setOffscreenPageLimit(2);
    List<Fragment> fragments = new ArrayList<>();
    List<String> titles = new ArrayList<>();


    // Titles are indexed like the fragments list: 0 is the article list, 1 the card table.
    titles.add("文章");
    titles.add("卡片");

    // After a recreation the fragment manager already holds both tabs (under the pager's tags) and
    // the adapter shows those, so af and cf point at them.
    Fragment kept = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.home_viewpager + ":0");
    af = kept != null ? (ArticleListFragment) kept : new ArticleListFragment();
    fragments.add(af);

    kept = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.home_viewpager + ":1");
    cf = kept != null ? (CardTableFragment) kept : new CardTableFragment();
    fragments.add(cf);
    mTabPager.setAdapter(new TabFragmentAdapter(getSupportFragmentManager(), fragments, titles));
    mTabLayout.setupWithViewPager(mTabPager);
    mTabLayout.setTabMode(TabLayout.MODE_FIXED);

    // Custom tab views replace the default labels; they need the tabs made by setupWithViewPager,
    // so they come after it.
    setTabView(mTabLayout.getTabAt(0), R.drawable.article_icon, "文章", 0);
    setTabView(mTabLayout.getTabAt(1), R.drawable.card_icon, "卡片", 1);
    mTabLayout.setOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(mTabPager) {
      @Override
      public void onTabSelected(TabLayout.Tab tab) {
        super.onTabSelected(tab);
        // Selecting a tab rebuilds the options menu, after the parent listener has switched the
        // pager page.
        invalidateOptionsMenu();
      }
    });

    addButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        AddContentMenuFragment newFragment = new AddContentMenuFragment() {
          @Override
          public void onAddArticle() {
            // Article flow: all galleries, multiple pick, and cards typed IN_ARTICLE; the result
            // comes back under REQUEST_GALLERY_FOR_ARTICLE.
            Intent intent = new Intent(getBaseContext(), GalleryContainerActivity.class);
            intent.putExtra(GalleryContainerActivity.ARG_CARD_TYPE, ContentContract.CardType.IN_ARTICLE);
            intent.putExtra(GalleryContainerActivity.ARG_ACTION_TYPE, GalleryContainerActivity.ACTION_PICK_MULTIPLE);
            HomeActivity.this.startActivityForResult(intent, REQUEST_GALLERY_FOR_ARTICLE);
          }

          @Override
          public void onAddCard() {
            // Card flow: card gallery hidden and no action type, so the picker runs in ACTION_PICK
            // mode and returns after one pick.
            Intent intent = new Intent(getBaseContext(), GalleryContainerActivity.class);
            intent.putExtra(GalleryContainerActivity.ARG_CARD_TYPE, ContentContract.CardType.INDIVIDUAL);
            intent.putExtra(GalleryContainerActivity.ARG_ENABLE_CARD_GALLERY, false);
            HomeActivity.this.startActivityForResult(intent, REQUEST_GALLERY_FOR_CARD);
          }
        };

        // Shown under TAG, which is how onSaveInstanceState finds the menu again.
        newFragment.show(getSupportFragmentManager(), TAG);
      }
    });

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayShowHomeEnabled(true);
      actionBar.setLogo(R.drawable.logo_in_menu);
      actionBar.setDisplayUseLogoEnabled(true);
      actionBar.setDisplayShowTitleEnabled(false);
    }
  }

  private void sync() {
    // Runs only when a token is held. Both lists show the refreshing state first, and postSync
    // refreshes them when the worker is done.
    if (CurrentUser.getTokenSync(this)!= null ) {
      af.setRefreshing(true);
      cf.setRefreshing(true);

      SyncWorker worker = new SyncWorker(this) {
        @Override
        protected void postSync() {
          af.refresh();
          cf.refresh();
        }
      };
      worker.sync();
    }
  }

  private void setTabView(TabLayout.Tab tab, int resId, String title, int position) {
    RelativeLayout v = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.view_tab_item, null);
    ImageView iv = (ImageView) v.findViewById(R.id.tab_icon);
    TextView tv = (TextView) v.findViewById(R.id.tab_title);
    iv.setImageResource(resId);
    tv.setText(title);
    // Each tab is padded by half the add button's size on the side facing the other tab, e.g. a
    // 56px button gives 28px right padding on tab 0 and 28px left padding on tab 1.
    int buttonSize = getResources().getDimensionPixelSize(R.dimen.add_content_button_size);
    if (position == 0) {
      v.setPadding(0, 0, buttonSize/2, 0);
    } else {
      v.setPadding(buttonSize/2, 0, 0, 0);
    }

    tab.setCustomView(v);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_home);
    UmengUpdateAgent.silentUpdate(getApplicationContext());
    initView();

    // Built after initView because onReceive uses af and cf. It runs on every connectivity
    // broadcast; when online it calls CurrentUser.login for the current user in the background and
    // syncs only if login returns a non-null result.
    networkStateReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        if (isOnline()) {
          cf.setRefreshing(true);
          af.setRefreshing(true);
          User user = CurrentUser.getInstance(HomeActivity.this);
          AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
              return CurrentUser.login(HomeActivity.this, user);
            }

            @Override
            protected void onPostExecute(String loginResult) {
              // A null login result ends here by turning off both refreshing indicators, since no
              // sync will follow to refresh the lists.
              if (loginResult != null) {
                // Start time is taken before sync so postSync can log the whole sync duration in
                // milliseconds.
                final long startTime = System.currentTimeMillis();
                SyncWorker worker = new SyncWorker(HomeActivity.this) {
                  @Override
                  protected void postSync() {
                    long endTime = System.currentTimeMillis();
                    Log.i(TAG, "Synchronizing cosumes time: " + (endTime - startTime) + " milliseconds");

                    af.refresh();
                    cf.refresh();
                  }
                };

                worker.sync();
              } else {
                cf.setRefreshing(false);
                af.setRefreshing(false);
              }
            }
          };

          task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
      }
    };
    IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    // Registered in onCreate and removed in onDestroy, so the receiver lives as long as the
    // activity instance.
    registerReceiver(networkStateReceiver, filter);
  }


  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // The add menu is an anonymous class that cannot be recreated from the saved state, so it is
    // closed before the state is saved.
    AddContentMenuFragment menu = (AddContentMenuFragment) getSupportFragmentManager().findFragmentByTag(TAG);
    if (menu != null) {
      menu.dismissAllowingStateLoss();
    }
    super.onSaveInstanceState(outState);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    unregisterReceiver(networkStateReceiver);
  }

  public boolean isOnline() {
    ConnectivityManager cm =
        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo netInfo = cm.getActiveNetworkInfo();
    // A connection that is still being set up counts as online; no active network counts as
    // offline.
    return (netInfo != null && netInfo.isConnectedOrConnecting());
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_home, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    switch (item.getItemId()) {
      case R.id.user_info:
        // User id 0 is treated as logged out and leads to the login screen, whose result starts a
        // sync; any other id opens the user page.
        if (CurrentUser.getInstance(this).getId() == 0) {
          Intent intent = new Intent(getBaseContext(), LoginActivity.class);
          startActivityForResult(intent, REQUEST_LOGIN);
        } else {
          Intent intent = new Intent(getBaseContext(), UserActivity.class);
          startActivity(intent);
        }
        return true;
      default:
        break;
    }
    // Every item is reported as handled, including ones not matched above.
    return true;
  }

  @SuppressLint("NewApi")
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    switch (requestCode) {
      case REQUEST_LOGIN:
        if (RESULT_OK == resultCode) {
          sync();
        }
        break;
      case REQUEST_GALLERY_FOR_ARTICLE:{
        if (resultCode == RESULT_OK) {
          // The whole id array from the gallery is passed on to the article editor, which is
          // opened only when the array is not empty.
          long[] cardIds = data.getLongArrayExtra(GalleryContainerActivity.RESULT_CARD_ID_ARRAY);
          if (cardIds.length > 0) {
            Intent intent = new Intent(getBaseContext(), EditArticleActivity.class);
            intent.putExtra("cardIdArray", cardIds);
            intent.putExtra("action", 20);
            startActivityForResult(intent, REQUEST_NEW_ARTICLE);
          }
        }
        break;
      }
      case REQUEST_NEW_ARTICLE: {
        // A result code equal to REQUEST_EDIT_CARD is reported as an error along with the returned
        // intent; the article tab is shown in every case.
        if (resultCode == REQUEST_EDIT_CARD) {
          MobclickAgent.reportError(this, "Unable to start EditArticleActivity, intent is " + data.toString());
        }
        mTabPager.setCurrentItem(0);
        break;
      }
      case REQUEST_GALLERY_FOR_CARD: {
        if (data != null && resultCode == RESULT_OK) {
          // Only the first id is used, as the card flow picks a single candidate.
          long[] cardIds = data.getLongArrayExtra(GalleryContainerActivity.RESULT_CARD_ID_ARRAY);
          if (cardIds.length > 0) {
            Intent intent = new Intent(getBaseContext(), EditCardActivity.class);
            intent.putExtra("cardId", cardIds[0]);
            intent.putExtra("actionType", EditCardActivity.ACTION_EDIT);
            startActivityForResult(intent, REQUEST_EDIT_CARD);
          }
        }
        break;
      }
      case REQUEST_EDIT_CARD: {
        // Whatever the editor returns, the card tab is shown afterwards.
        mTabPager.setCurrentItem(1);
        break;
      }
    }
  }

  /**
   * Serves the two prebuilt fragments to the pager; the title at each index labels the tab of the
   * fragment at that index.
   */
  private class TabFragmentAdapter extends FragmentPagerAdapter {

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

  @Override
  protected void onResume() {
    super.onResume();
    MobclickAgent.onResume(this);

    // Both lists are refreshed on every resume, which includes returning from the editors and the
    // login screen.
    if (af != null) {
      af.setRefreshing(true);
      af.refresh();
    }
    if (cf != null) {
      cf.setRefreshing(true);
      cf.refresh();
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    MobclickAgent.onPause(this);
  }
}
