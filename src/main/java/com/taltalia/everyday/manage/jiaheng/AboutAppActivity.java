/*
 * Shows this app's version name, read from the package manager and prefixed with "V", inside the
 * str_version_tag format string. Tapping the background image closes the screen.
 */
package com.taltalia.everyday.manage.jiaheng;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

public class AboutAppActivity extends AppCompatActivity implements View.OnClickListener {

    private TextView versionText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_app);
        versionText = findViewById(R.id.version_version_text);
        // The lookup is for this app's own package name; if it throws, the version text keeps
        // whatever the layout gives it.
        try {
            PackageInfo packageInfo = getPackageManager().
                    getPackageInfo(getPackageName(),0);
            String versionName = packageInfo.versionName;
            versionText.setText(String.format(getString(R.string.str_version_tag), "V" + versionName));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        findViewById(R.id.version_img_background).setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        finish();
    }
}
