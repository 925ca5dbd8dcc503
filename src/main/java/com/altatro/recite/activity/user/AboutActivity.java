/*
 * Shows the about screen: the title is set, a button is labelled with the app's version name, and
 * tapping that button starts an update check that shows progress.
 */
package com.altatro.recite.activity.user;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.altatro.recite.R;
import com.altatro.recite.activity.BaseFragmentActivity;
import com.altatro.recite.app.ReciteCache;
import com.altatro.recite.app.UpdateChecker;

/**
 * 关于界面
 * 
 */
public class AboutActivity extends BaseFragmentActivity implements
        View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        initViews();
    }

    @Override
    public final void initViews() {
        setTitleText(getString(R.string.about_title));
        Button btn = (Button) findViewById(R.id.check_ver);
        // The check_version string is a format pattern, and ReciteCache.getAppVersionName() fills
        // its placeholder.
        btn.setText(String.format(getString(R.string.check_version),
                ReciteCache.getAppVersionName()));
        btn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.check_ver) {
            // A new UpdateChecker is created on each tap, bound to this activity as its context.
            UpdateChecker updateChecker = new UpdateChecker(this);
            updateChecker.checkUpdateWithProgress();
        }
    }

}
