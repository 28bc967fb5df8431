/*
 * Builds a User whose remote id and nickname are both the account text, and passes it to
 * CurrentUser.login or CurrentUser.register inside an AsyncTask. The answer comes back on the main
 * thread in onPostExecute. On success the screen closes with RESULT_OK, and on failure it shows a
 * toast. Login's failure code arrives through an error listener that writes a field of the task.
 */
package com.miradex.mynote;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.miradex.mynote.database.CurrentUser;
import com.miradex.mynote.database.User;
import com.miradex.mynote.network.RemoteContentManager;
import com.umeng.analytics.MobclickAgent;

/**
 * Logs in or registers with an account and a password. Both talk to the server, so they run off
 * the main thread; on success the result is RESULT_OK and the caller syncs.
 */
public class LoginActivity extends AppCompatActivity {
    private static final String TAG = "LoginActivity";
    private EditText account;
    private EditText password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        account = (EditText) findViewById(R.id.login_account);
        password = (EditText) findViewById(R.id.login_password);
        findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        findViewById(R.id.register_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register();
            }
        });
    }

    /**
     * A new User is made on each call, so a retry picks up the current field text.
     */
    private User readUser() {
        User user = new User(this);
        user.setRemoteId(account.getText().toString());
        user.setNickName(account.getText().toString());
        user.setPassword(password.getText().toString());
        return user;
    }

    private void login() {
        final User user = readUser();
        // THREAD_POOL_EXECUTOR runs the task alongside other AsyncTasks instead of queuing it
        // behind them on the default serial executor.
        new AsyncTask<Void, Void, String>() {
            // Written by the listener during doInBackground and read in onPostExecute, which
            // AsyncTask runs after the background work. It stays 0 if login fails without calling
            // the listener.
            private int errorCode;

            @Override
            protected String doInBackground(Void... params) {
                return CurrentUser.login(LoginActivity.this, user, new RemoteContentManager.ErrorListener() {
                    @Override
                    public void onError(int code) {
                        errorCode = code;
                    }
                });
            }

            @Override
            protected void onPostExecute(String token) {
                // A null token means login failed, and the toast shows errorCode.
                if (token != null) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    Toast.makeText(getApplicationContext(), "登录失败，错误号：" + errorCode, Toast.LENGTH_SHORT).show();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void register() {
        final User user = readUser();
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                return CurrentUser.register(LoginActivity.this, user);
            }

            @Override
            protected void onPostExecute(Boolean registered) {
                // Registration ends the same way as a successful login, with RESULT_OK.
                if (registered) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    Toast.makeText(getApplicationContext(), "注册失败", Toast.LENGTH_SHORT).show();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(TAG);
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(TAG);
        MobclickAgent.onPause(this);
    }
}
