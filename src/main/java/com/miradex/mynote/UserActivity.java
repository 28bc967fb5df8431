/*
 * Adds a UserFragment to the content view only on the first creation. On recreation the fragment
 * manager restores the fragment, and the savedInstanceState check keeps a second copy from being
 * added.
 */
package com.miradex.mynote;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.miradex.mynote.ui.UserFragment;
import com.umeng.analytics.MobclickAgent;

/**
 * Hosts the user screen.
 */
public class UserActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new UserFragment())
                    .commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Analytics sessions follow the activity's resume and pause.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
