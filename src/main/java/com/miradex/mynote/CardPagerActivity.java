package com.miradex.mynote;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.miradex.mynote.database.Card;
import com.miradex.mynote.database.ContentUtil;
import com.miradex.mynote.network.NetworkSingleton;
import com.miradex.mynote.ui.ShareOptionDialogFragment;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

/**
 * Pages through the cards of "cardIdArray", opened at the position given as "cardId", and shares a
 * card to WeChat or Weibo. CardActivity and CardPlayActivity differ only in the page fragment.
 */
public abstract class CardPagerActivity extends AppCompatActivity implements ContentUtil.ShareCardListener {

    protected abstract Fragment newPage(long cardId);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_pager);
        final long[] cardIds = getIntent().getLongArrayExtra("cardIdArray");
        ViewPager pager = (ViewPager) findViewById(R.id.card_pager);
        pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return newPage(cardIds[position]);
            }

            @Override
            public int getCount() {
                return cardIds.length;
            }
        });
        pager.setCurrentItem(getIntent().getIntExtra("cardId", 0));
    }

    /**
     * Runs on a background thread (ContentUtil.share), so the blocking image fetches are allowed.
     */
    @Override
    public void shareCard(Card card, int option) {
        NetworkSingleton singleton = NetworkSingleton.getInstance(getApplicationContext());
        switch (option) {
            case ShareOptionDialogFragment.RESULT_WX_MSG:
                WXAPIFactory.createWXAPI(this).sendReq(
                        ContentUtil.getWxShareReq(singleton, card, SendMessageToWX.Req.WXSceneSession));
                break;
            case ShareOptionDialogFragment.RESULT_WX_TIMELINE:
                WXAPIFactory.createWXAPI(this).sendReq(
                        ContentUtil.getWxShareReq(singleton, card, SendMessageToWX.Req.WXSceneTimeline));
                break;
            case ShareOptionDialogFragment.RESULT_WB:
                WeiboShareSDK.createWeiboAPI(this).sendRequest(this, ContentUtil.getWbShareCardReq(singleton, card));
                break;
            default:
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The share dialog (ContentUtil.shareCard) is an anonymous class that cannot be recreated
        // from the saved state, so it is closed before the state is saved.
        DialogFragment share = (DialogFragment) getSupportFragmentManager().findFragmentByTag("ShareCard");
        if (share != null) {
            share.dismissAllowingStateLoss();
        }
        super.onSaveInstanceState(outState);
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
