/*
 * Hosts the login fragment declared in the layout and passes it the optional "mode" intent extra.
 * Options menu selections and activity results are forwarded to that fragment. A local receiver is
 * registered for the login-success action in onCreate and removed in onDestroy.
 */
package com.altatro.recite.activity.user;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.actionbarsherlock.view.MenuItem;
import com.altatro.recite.R;
import com.altatro.recite.activity.BaseFragmentActivity;
import com.altatro.recite.activity.fragment.LoginFragment;

public class LoginActivity extends BaseFragmentActivity {
    private LoginFragment loginFragment;

    private BroadcastReceiver loginReceiver = new BroadcastReceiver() {
        public final void onReceive(Context context,
                Intent intent) {
            new StringBuilder("LoginActivity userChangeReceiver ").append(intent.getAction());
            // Compares the broadcast action with the login-success action and stores the outcome
            // in a local flag.
            boolean loginSuccess = "com.altatro.login_success".equals(intent.getAction());
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        IntentFilter intentFilter = new IntentFilter("com.altatro.login_success");
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(this.loginReceiver, intentFilter);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.loginReceiver);
    }

    @Override
    public final void initViews() {
        // Reads the fragment only while the activity is not finishing. A mode of 0, which is also
        // the default when the extra is missing, leaves the fragment's own mode unchanged.
        if (!this.isFinishing()) {
            int mode = this.getIntent().getIntExtra("mode", 0);
            loginFragment = (LoginFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.fragment_login);
            if (mode != 0) {
                loginFragment.setMode(mode);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including home, is handled by the fragment, and its return value is
        // passed back as is.
        return this.loginFragment.onOptionsItemSelected(item);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The fragment sees the result first, then the superclass runs its usual dispatch.
        this.loginFragment.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }
}
