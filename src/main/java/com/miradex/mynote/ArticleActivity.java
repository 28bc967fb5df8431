/*
 * Builds a pager over the article ids handed in through the intent. Each page is an
 * ArticleFragment, created by a FragmentStatePagerAdapter when the pager asks for it. The pager
 * then jumps to the requested start page, and the activity reports resume and pause to the
 * analytics agent.
 */
package com.miradex.mynote;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.miradex.mynote.ui.ArticleFragment;
import com.umeng.analytics.MobclickAgent;

/**
 * Pages through the articles of "articleIdArray", opened at "position". ArticleFragment restyles
 * the action bar as its list scrolls.
 */
public class ArticleActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article);
        // The caller must supply this extra, because getCount reads its length when the pager
        // first asks for its count.
        final long[] articleIds = getIntent().getLongArrayExtra("articleIdArray");
        ViewPager pager = (ViewPager) findViewById(R.id.article_pager);
        pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return ArticleFragment.newInstance(articleIds[position]);
            }

            @Override
            public int getCount() {
                return articleIds.length;
            }
        });
        // Without the extra the pager opens on index 0. The adapter is set first so that the pager
        // has a page count for this index.
        pager.setCurrentItem(getIntent().getIntExtra("position", 0));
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
