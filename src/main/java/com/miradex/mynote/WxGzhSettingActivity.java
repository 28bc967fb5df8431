/*
 * Builds a single TextView in code and fills it from the current user once, in onCreate. A null id
 * shows the unbound label instead, and the text is not refreshed later.
 */
package com.miradex.mynote;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.miradex.mynote.database.CurrentUser;

/**
 * Shows the WeChat id of the current user.
 */
public class WxGzhSettingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView wxId = new TextView(this);
        String id = CurrentUser.getInstance(this).getWxId();
        wxId.setText("微信号：" + (id == null ? "未绑定" : id));
        setContentView(wxId);
    }
}
