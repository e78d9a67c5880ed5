/*
 * Settings screen that wires its menu entries to actions: opening the about and change-password
 * screens, checking for a newer app package, a policy entry and logging out. The version check
 * asks UpdateChecker for the latest package named by a string resource. When an update is
 * required, a confirm dialog appears, and its confirm button starts the APK download. A
 * DownloadReceiver is created once in onCreate and is registered for download-complete broadcasts
 * only between onResume and onPause. Logging out finishes with RESULT_OK and back finishes with
 * RESULT_CANCELED, so the caller can tell the two exits apart.
 */
package com.taltalia.everyday.manage.jiaheng;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.taltalia.everyday.manage.jiaheng.api.AdminManager;
import com.taltalia.everyday.manage.jiaheng.api.AppVersion;
import com.taltalia.everyday.manage.jiaheng.api.ResponseStatus;
import com.taltalia.everyday.manage.jiaheng.api.ResultCallback;
import com.taltalia.everyday.manage.jiaheng.api.UpdateChecker;
import com.taltalia.everyday.manage.jiaheng.base.CommonActionBarActivity;
import com.taltalia.everyday.manage.jiaheng.dialog.ConfirmDialog;
import com.taltalia.everyday.manage.jiaheng.receiver.DownloadReceiver;
import com.taltalia.everyday.manage.jiaheng.util.AppUtils;

public class SettingsActivity extends CommonActionBarActivity {
    /**
     * Created in onCreate and registered and unregistered in onResume and onPause, so it is
     * non-null by the time either of those runs.
     */
    private DownloadReceiver downloadReceiver;

    /**
     * Each menu view gets a listener only if the layout contains its id, so a layout without one
     * of these entries leaves it inert instead of throwing.
     */
    private void bindMenuListeners() {
        View view;
        if ((view = findViewById(R.id.settings_menu_about)) != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openAbout();
                }
            });
        }
        if ((view = findViewById(R.id.settings_menu_modify_password)) != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openModifyPassword();
                }
            });
        }

        if ((view = findViewById(R.id.settings_menu_check_version)) != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkVersion();
                }
            });
        }

        if ((view = findViewById(R.id.settings_menu_policy)) != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPolicyClick();
                }
            });
        }

        // This view is cast to Button, so the id must belong to a Button or a subclass, or the
        // cast throws.
        Button btn = (Button) findViewById(R.id.settings_menu_logout);

        if (btn != null) {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logout();
                }
            });
        }
    }

    /**
     * Only constructs the receiver; registration waits for onResume so it is tied to the
     * foreground period.
     */
    private void initReceiver(){
        downloadReceiver = new DownloadReceiver();
    }

    /**
     * The callback has three outcomes: a failed request or a null version shows the check-fail
     * toast, no newer version shows the up-to-date toast, and a required update shows the confirm
     * dialog.
     */
    private void checkVersion(){
        String packageName = getString(R.string.text_install_package_name);
        UpdateChecker.getInstance().fetchLatestPackage(getBaseContext(), packageName,
                new ResultCallback() {
                    @Override
                    public void onError(ResponseStatus status) {
                        AppUtils.showToast(SettingsActivity.this.getBaseContext(),
                                R.string.text_check_fail);
                    }

                    @Override
                    public void onSuccess(final AppVersion appVersion) {
                        if (appVersion != null) {
                            boolean needUpdate = UpdateChecker.isUpdateRequired(appVersion, 
                                SettingsActivity.this.getBaseContext());
                            if (needUpdate) {
                                final ConfirmDialog updateConfirmDialog = new ConfirmDialog(
                                    SettingsActivity.this, 
                                    android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
                                // Dialog.create() exists only from API 21, hence the version
                                // guard; on older versions show() builds the dialog by itself.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    updateConfirmDialog.create();
                                }
                                updateConfirmDialog.show();
                                // The message and window background are applied after show(), once
                                // the dialog has gone through creation.
                                updateConfirmDialog.setMessage(R.string.text_is_update_new_version);
                                updateConfirmDialog.getWindow()
                                    .setBackgroundDrawable(SettingsActivity.this.getResources()
                                        .getDrawable(R.drawable.radius_13dp_dialog_bg_white));
                                updateConfirmDialog.getCancelButton()
                                    .setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            updateConfirmDialog.dismiss();
                                        }
                                    });
                                // Confirm dismisses the dialog first and then hands the version to
                                // UpdateChecker to download the APK.
                                updateConfirmDialog.getConfirmButton()
                                    .setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            updateConfirmDialog.dismiss();
                                            UpdateChecker.downloadApk(appVersion, 
                                                SettingsActivity.this.getBaseContext());
                                        }
                                    });
                            } else {
                                AppUtils.showToast(SettingsActivity.this.getBaseContext(),
                                    R.string.text_check_not_new_version);
                            }
                        } else {
                            AppUtils.showToast(SettingsActivity.this.getBaseContext(),
                                    R.string.text_check_fail);
                        }
                    }});
    }

    /**
     * Clears the login through AdminManager before returning RESULT_OK, so the caller sees the
     * admin already logged out.
     */
    private void logout() {
        AdminManager.getInstance().logout(this);

        setResult(Activity.RESULT_OK);
        finish();
    }

    private void onPolicyClick() {

    }

    private void openModifyPassword() {
        Intent intent = new Intent(this, ModifyPasswordActivity.class);

        startActivity(intent);
    }

    private void openAbout() {
        Intent intent = new Intent(this, AboutAppActivity.class);

        startActivity(intent);
    }

    @Override
    public void onBack(View v) {
        // RESULT_CANCELED here lets the caller distinguish a plain exit from a logout.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setTitle(R.string.main_settings_text);
        bindMenuListeners();
        // The receiver must exist before onResume registers it, which this call in onCreate
        // guarantees.
        initReceiver();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Uses the same base context that registered it in onResume; the two calls must stay
        // paired, since unregistering a receiver that is not registered throws
        // IllegalArgumentException.
        getBaseContext().unregisterReceiver(downloadReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getBaseContext().registerReceiver(downloadReceiver,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }
}
