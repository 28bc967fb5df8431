/*
 * Shows who is signed in and offers sign-in, sign-out, sync, feedback and cache clearing on one
 * screen. A user id of 0 from CurrentUser counts as signed out. initView redraws the header and
 * the button visibility from that id when the fragment's view is created, on each resume, after
 * sign-out and after a successful return from login. Sync and feedback both ask
 * CurrentUser.getToken for a token first and open the login screen when it yields null. A
 * successful sign-in started for REQUEST_LOGIN refreshes the view and then starts a sync by
 * clicking the sync button.
 */
package com.miradex.mynote.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.NetworkImageView;
import com.miradex.mynote.LoginActivity;
import com.miradex.mynote.R;
import com.miradex.mynote.WxGzhSettingActivity;
import com.miradex.mynote.database.CurrentUser;
import com.miradex.mynote.database.User;
import com.miradex.mynote.network.NetworkSingleton;
import com.miradex.mynote.network.RemoteUserManager;
import com.miradex.mynote.network.SyncWorker;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

public class UserFragment extends Fragment {
    private static final String TAG = "UserFragment";
    /**
     * Null until onCreateView runs; initView does nothing while it is null, so a refresh before
     * then has no effect.
     */
    View rootView;

    NetworkSingleton networkSingleton;
    View loginButton;
    View logoutButton;
    View syncButton;
    /**
     * Overlay shown while a sync runs; it is hidden only when the sync icon's rotation ends.
     */
    View loading;

    /**
     * Request code that onActivityResult matches; results for any other code are ignored there.
     */
    private static final int REQUEST_LOGIN = 10;
    private View.OnClickListener clickLogin = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity().getBaseContext(), LoginActivity.class);
            // Started from the fragment rather than the activity, so the result comes back to this
            // fragment's onActivityResult.
            startActivityForResult(intent, REQUEST_LOGIN);

        }
    };

    private View.OnClickListener clickSync = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Passes the clicked view on, because sync looks for the sync_icon child inside it to
            // spin.
            sync(v);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched with the application context; initView needs its image loader, and onCreate runs
        // before onCreateView, which is the first caller of initView.
        networkSingleton = NetworkSingleton.getInstance(getActivity().getApplicationContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_user, container, false);
        loginButton = rootView.findViewById(R.id.user_login);
        logoutButton = rootView.findViewById(R.id.user_logout);
        syncButton = rootView.findViewById(R.id.sync_button);

        View feedback = rootView.findViewById(R.id.feedback);
        View clearCache = rootView.findViewById(R.id.clear_cache);
        View gzhSeting = rootView.findViewById(R.id.wx_gzh_setting);

        loginButton.setOnClickListener(clickLogin);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CurrentUser.logout(getActivity());
                // Redraws at once, so the header shows the signed-out state without waiting for
                // the next resume.
                initView();
            }
        });
        // The entry is hidden, but its listener keeps the same rule as elsewhere: id 0 goes
        // through the login button's click, any other id opens the settings screen.
        gzhSeting.setVisibility(View.GONE);
        gzhSeting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(0 == CurrentUser.getInstance(getActivity()).getId()) {
                    loginButton.performClick();
                } else {
                    Intent intent = new Intent(getActivity().getBaseContext(), WxGzhSettingActivity.class);
                    startActivity(intent);
                }
            }
        });
        syncButton.setOnClickListener(clickSync);
        feedback.setOnClickListener(mClickFeedback);
        clearCache.setOnClickListener(mClickClearCache);
        loading = rootView.findViewById(R.id.sync_loading);
        // Must run after loginButton and logoutButton are assigned, because initView toggles their
        // visibility.
        initView();
        MobclickAgent.onEvent(getActivity(), "view_user_info");
        return rootView;
    }

    public void refresh() {
        initView();
    }

    /**
     * With id 0 the icon and nickname become login triggers and only the login button shows.
     * Otherwise the portrait loads from its URL through the shared image loader, those taps are
     * removed and only the logout button shows.
     */
    private void initView() {
        if(rootView != null ) {
            NetworkImageView userIcon = (NetworkImageView)rootView.findViewById(R.id.user_icon_thumbnail);
            TextView nickName = (TextView)rootView.findViewById(R.id.nickname_value);
            User user = CurrentUser.getInstance(getActivity());
            if(user.getId() == 0) {
                userIcon.setImageDrawable(null);
                userIcon.setOnClickListener(clickLogin);
                nickName.setText("未登录");
                nickName.setOnClickListener(clickLogin);
                loginButton.setVisibility(View.VISIBLE);
                logoutButton.setVisibility(View.GONE);

            } else {
                userIcon.setImageUrl(user.getPortraitUri(),
                        networkSingleton.getImageLoader());
                userIcon.setOnClickListener(null);

                nickName.setText(user.getNickName());
                nickName.setOnClickListener(null);
                loginButton.setVisibility(View.GONE);
                logoutButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == REQUEST_LOGIN) {
            if(resultCode == Activity.RESULT_OK) {
                // Only a successful login refreshes; a cancelled one leaves the screen as it was.
                initView();
                // performClick runs clickSync with syncButton as the view, so the new session
                // syncs at once with the spinner shown.
                syncButton.performClick();
            }
        }
    }

    /**
     * Fetches a token, then on the main thread either opens the login screen for a null token or
     * starts a sync. With a null v the token is still fetched, but nothing is synced or shown.
     */
    public  void sync(final View v) {
        CurrentUser.PostGetToken postGetToken = new CurrentUser.PostGetToken() {
            @Override
            public void execute(String token) {
                // getToken calls back on a pool thread when the token has to be refreshed first,
                // and views may only be touched on the main thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(token == null ) {
                            Intent in = new Intent(getActivity().getBaseContext(), LoginActivity.class);
                            startActivity(in);
                        } else {
                            if(v != null) {
                                // Blocks every touch on the window for the length of the sync.
                                // Only onAnimationEnd clears the flag, so the screen stays
                                // untouchable until the rotation is allowed to finish.
                                getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                loading.setVisibility(View.VISIBLE);
                                View syncIcon = v.findViewById(R.id.sync_icon);
                                final Animation rotation = AnimationUtils.loadAnimation(getActivity(), R.anim.sync_rotation);
                                // Spins without end until postSync lowers the repeat count.
                                rotation.setRepeatCount(Animation.INFINITE);
                                rotation.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {
                                        Toast.makeText(getActivity().getApplicationContext(),"同步开始", Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        loading.setVisibility(View.GONE);
                                        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

                                        Toast.makeText(getActivity().getApplicationContext(),"同步完成", Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {
                                    }
                                });

                                // Drops any rotation still on the icon, so the new one starts from
                                // its first frame.
                                syncIcon.clearAnimation();
                                syncIcon.startAnimation(rotation);
                                SyncWorker worker = new SyncWorker(getActivity()) {
                                    @Override
                                    protected void postSync() {
                                        // After the sync, a finite repeat count lets the running
                                        // rotation come to an end. That fires onAnimationEnd,
                                        // which hides the overlay, restores touch and shows the
                                        // completion toast.
                                        rotation.setRepeatCount(1);
                                    }
                                };
                                worker.sync();
                            }
                        }

                    }
                });
            }
        };
        CurrentUser.getToken(getActivity(), postGetToken);
    }

    /**
     * Feedback also needs a token. With one, the dialog opens. Without one, the login screen opens
     * for REQUEST_LOGIN, and a successful login then starts a sync rather than reopening this
     * dialog.
     */
    public View.OnClickListener mClickFeedback = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CurrentUser.PostGetToken postGetToken = new CurrentUser.PostGetToken() {
                @Override
                public void execute(String token) {
                    // getToken calls back on a pool thread when the token has to be refreshed first,
                    // and views may only be touched on the main thread.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(token != null) {
                                FeedbackFragment f = new FeedbackFragment();
                                f.show(getActivity().getSupportFragmentManager(), TAG);
                            } else {
                                Intent intent = new Intent(getActivity().getBaseContext(), LoginActivity.class);
                                startActivityForResult(intent, REQUEST_LOGIN);
                            }
                        }
                    });
                }
            };
            CurrentUser.getToken(getActivity(), postGetToken);
        }
    };

    public static class FeedbackFragment extends DialogFragment {

        @Override
        @NonNull
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            View v = getActivity().getLayoutInflater().inflate(R.layout.view_feedback_dialog, null);
            final EditText et = (EditText)v.findViewById(R.id.edittext_feedback);
            builder.setView(v)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            RemoteUserManager rum = new RemoteUserManager(getActivity());
                            // Sends the text exactly as typed, including an empty string when
                            // nothing was entered.
                            rum.feedback(et.getText().toString());
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // User cancelled the dialog
                        }
                    });
            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

    public View.OnClickListener mClickClearCache = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            clearApplicationData();
            // The toast appears without checking whether each deletion succeeded.
            Toast.makeText(getActivity().getApplicationContext(), "已清除", Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Takes the parent of the cache directory as the app's data directory and deletes every entry
     * in it except lib. Everything stored there besides lib goes, not only the cache.
     */
    public void clearApplicationData() {
        File cache = getActivity().getApplication().getCacheDir();
        File appDir = new File(cache.getParent());
        if (appDir.exists()) {
            String[] children = appDir.list();
            for (String s : children) {
                if (!s.equals("lib")) {
                    deleteDir(new File(appDir, s));
                    Log.i("TAG", "**************** File /data/data/APP_PACKAGE/" + s + " DELETED *******************");
                }
            }
        }
    }

    /**
     * Deletes depth first, because File.delete removes only empty directories. It returns false at
     * the first child that fails, leaving the remaining entries in place, and false for a null
     * argument; a plain file is simply deleted.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (String child : children) {
                boolean success = deleteDir(new File(dir, child));
                if (!success) {
                    return false;
                }
            }
        }
        return dir != null && dir.delete();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws on every resume, so a sign-in or sign-out made on another screen shows here.
        // LoginActivity opened from sync without a result is one such case.
        refresh();
        MobclickAgent.onPageStart("UserFragment");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ends the page view opened in onResume, so the analytics page time covers only the
        // visible period.
        MobclickAgent.onPageEnd("UserFragment");
    }

    public interface OnUserStateChangedListener{
        void onUserStateChanged();
    }
}
