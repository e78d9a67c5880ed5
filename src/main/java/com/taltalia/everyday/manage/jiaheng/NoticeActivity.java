/*
 * Lists a gym's announcements and offers push, edit, open-link and delete actions for each row. On
 * create it reads the gym id, shows what NoticeManager.loadNotices returns, and then pages through
 * listAllNotices starting from the highest id it already has. When paging ends or fails, the list
 * is reloaded from loadNotices. refreshList replaces the notices list with a descending-id sort of
 * loadNotices and updates NoticeAdapter, whose getCount also switches the empty-state background.
 * Tapping a row opens a bottom sheet: push and delete ask for confirmation, call NoticeManager and
 * refresh, while edit and add open other activities whose results trigger a refresh.
 */
package com.taltalia.everyday.manage.jiaheng;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.taltalia.everyday.manage.jiaheng.api.Announcement;
import com.taltalia.everyday.manage.jiaheng.api.AdminManager;
import com.taltalia.everyday.manage.jiaheng.api.NoticeManager;
import com.taltalia.everyday.manage.jiaheng.api.ReportListCallback;
import com.taltalia.everyday.manage.jiaheng.api.ResponseStatus;
import com.taltalia.everyday.manage.jiaheng.base.CommonActionBarActivity;
import com.taltalia.everyday.manage.jiaheng.dialog.BottomDialog;
import com.taltalia.everyday.manage.jiaheng.dialog.ConfirmDialog2;
import com.taltalia.everyday.manage.jiaheng.storage.BitmapLoader;
import com.taltalia.everyday.manage.jiaheng.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class NoticeActivity extends CommonActionBarActivity {

    private ListView noticeList;
    private ImageView backgroundView;

    /**
     * Created on the first updateAdapter call and reused after that; later refreshes only notify
     * it.
     */
    private NoticeAdapter adapter;
    private int gymId;
    /**
     * Replaced wholesale by refreshList; the adapter reads this field directly, so reassigning it
     * and then notifying shows the new list.
     */
    private ArrayList<Announcement> notices;

    /**
     * Returns the largest id in the list, or 0 for an empty list; ids 3, 9 and 5 give 9. Because
     * max starts at 0, negative ids never win.
     */
    private int maxId(ArrayList<Announcement> list) {
        int max = 0;
        for (Announcement c : list) {
            max = c.getId() > max ? c.getId() : max;
        }
        return max;
    }

    /**
     * Builds the per-row action sheet. Already-pushed notices lose the push and edit buttons, and
     * notices with an empty detail lose the link button. Visibility is changed only after show(),
     * and create() is called first on Lollipop and later.
     */
    private void showOptionsDialog(final Announcement notice) {
        final BottomDialog dialog = new BottomDialog(NoticeActivity.this,
                R.style.Bottom_Dialog);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialog.create();
        }
        dialog.show();
        if (notice.isPushed()) {
            dialog.setPushVisibility(View.GONE);
            dialog.setEditVisibility(View.GONE);
        }
        if (notice.getDetail().isEmpty()) {
            dialog.setLinkVisibility(View.GONE);
        }

        setDialogWindow(dialog);

        /** push */
        dialog.getPushButton().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The sheet is dismissed before the confirmation opens, so only one dialog is
                // visible at a time.
                final ConfirmDialog2 pushDialog = new ConfirmDialog2(NoticeActivity.this,
                        android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    pushDialog.create();
                }
                pushDialog.show();
                pushDialog.setHeaderText(R.string.text_confirm_push);
                pushDialog.setContentText(notice.getTitle());
                pushDialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pushDialog.dismiss();
                    }
                });
                pushDialog.getConfirmButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pushDialog.dismiss();
                        dialog.dismiss();
                        setProgressVisible(true);
                        // The notice is pushed by id for the current gym; the returned list is not
                        // used, and the display is rebuilt from loadNotices instead.
                        NoticeManager.getInstance().pushNotice(notice.getId(), gymId, getBaseContext(), new ReportListCallback() {
                            @Override
                            public void onError(ResponseStatus status) {
                                setProgressVisible(false);
                                AppUtils.showToast(getBaseContext(), R.string.text_notice_push_fail);
                                AppUtils.showError(NoticeActivity.this, status);
                            }

                            @Override
                            public void onSuccess(ArrayList<Announcement> unmodified) {
                                setProgressVisible(false);
                                // The refresh picks up the notice's pushed state, which greys the
                                // title, shows the push marker and hides push and edit on the next
                                // tap.
                                refreshList();
                                AppUtils.showToast(getBaseContext(), R.string.text_notice_push_success);
                            }
                        });
                    }
                });
            }
        });

        /** edit */
        dialog.getEditButton().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Request code 102 is handled in onActivityResult, which refreshes whatever result
                // the edit screen returns.
                Intent modify = new Intent(getBaseContext(), ModifyNoticeActivity.class);
                modify.putExtra("send_notice_data", notice);
                startActivityForResult(modify, 102);
                dialog.dismiss();
            }
        });

        /** link */
        dialog.getLinkButton().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The detail text is opened as a URI with ACTION_VIEW. Only
                // ActivityNotFoundException is caught; in that case a toast is shown and the sheet
                // closes.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    Uri content_url = Uri.parse(notice.getDetail());
                    intent.setData(content_url);
                    startActivity(intent);
                    dialog.dismiss();
                } catch (ActivityNotFoundException e) {
                    AppUtils.showToast(getBaseContext(), R.string.text_link_empty);
                    dialog.dismiss();
                    e.printStackTrace();
                }
            }
        });

        /** delete */
        dialog.getDeleteButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                final ConfirmDialog2 deleteDialog = new ConfirmDialog2(NoticeActivity.this,
                        android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    deleteDialog.create();
                }
                deleteDialog.show();
                deleteDialog.setHeaderText(R.string.text_confirm_delete);
                // The title is shown in the confirmation so the user can see which notice will be
                // deleted.
                deleteDialog.setContentText(notice.getTitle());
                deleteDialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteDialog.dismiss();
                    }
                });
                deleteDialog.getConfirmButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteDialog.dismiss();
                        dialog.dismiss();
                        setProgressVisible(true);
                        // Deletes by id for the current gym; on success the list is reloaded so
                        // the row disappears.
                        NoticeManager.getInstance().deleteNotice(notice.getId(), gymId, getBaseContext(), new ReportListCallback() {
                            @Override
                            public void onError(ResponseStatus status) {
                                setProgressVisible(false);
                                AppUtils.showToast(getBaseContext(), R.string.text_notice_delete_fail);
                                AppUtils.showError(NoticeActivity.this, status);
                            }

                            @Override
                            public void onSuccess(ArrayList<Announcement> unmodified) {
                                setProgressVisible(false);
                                AppUtils.showToast(getBaseContext(), R.string.text_notice_delete_success);
                                refreshList();
                            }
                        });
                    }
                });

            }
        });
    }

    /**
     * Anchors the sheet to the bottom, stretches it to full width with content height, and clears
     * the decor view's padding so the sheet reaches the screen edges.
     */
    private void setDialogWindow(BottomDialog dialog) {
        Window dialogWindow = dialog.getWindow();
        if (dialogWindow != null) {
            dialogWindow.setGravity(Gravity.BOTTOM);
            dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            dialogWindow.setAttributes(lp);
        }
    }

    private void initViews() {
        initTitle();
        initListView();
        bindBackground();
    }

    /**
     * Order matters here: initState sets gymId and an empty list, refreshList fills notices, and
     * only then does maxId choose the first page's starting id.
     */
    private void loadData() {
        initState();
        refreshList();
        loadPage(maxId(notices));
    }

    private void initState() {
        gymId = AdminManager.getInstance().getGid(this);
        notices = new ArrayList<>();
    }

    private void refreshList() {
        // Skips the reload once the activity is finishing, since network callbacks may arrive
        // after the screen has closed.
        if (!isFinishing()) {
            notices = NoticeManager.getInstance().loadNotices(gymId, this);
            Collections.sort(notices, new Comparator<Announcement>() {
                @Override
                public int compare(Announcement lhs, Announcement rhs) {
                    // Sorts by descending id: comparing 4 with 7 gives 3, which places 4 after 7.
                    return rhs.getId() - lhs.getId();
                }

            });
            updateAdapter();
        }
    }

    // Loads pages of 30 notices until a page comes back short
    private void loadPage(final int maxId) {
        // The progress indicator stays up across all pages and is hidden only when a short page
        // arrives or a request fails.
        setProgressVisible(true);
        NoticeManager.getInstance().listAllNotices(maxId, 30, gymId, this, new ReportListCallback() {
            @Override
            public void onError(ResponseStatus status) {
                setProgressVisible(false);
                AppUtils.showError(NoticeActivity.this, status);
                refreshList();
            }

            @Override
            public void onSuccess(ArrayList<Announcement> list) {
                // A full page of 30 means more may follow, so the next request starts from that
                // page's largest id; if it is 60, the next call passes 60. A short page, including
                // an empty one, ends the recursion. The pages themselves are never displayed; the
                // display is rebuilt from loadNotices.
                if (list.size() >= 30) {
                    loadPage(maxId(list));
                } else {
                    setProgressVisible(false);
                    refreshList();
                }
            }
        });
    }

    private void initTitle() {
        setTitle(R.string.main_notice_text);
        setConfirmText(R.string.text_add);
        setSaveEnabled(true);
    }

    private void setBackgroundVisibility(int visibility) {
        backgroundView.setVisibility(visibility);
    }

    private void initListView() {
        bindListView();
    }

    private void bindBackground() {
        backgroundView = (ImageView) findViewById(R.id.notice_background);
    }

    private void bindListView() {
        noticeList = (ListView) findViewById(R.id.gym_notice_list);
    }

    /**
     * Attaches the adapter on the first call; later calls only notify it, since it reads the
     * notices field each time.
     */
    private void updateAdapter() {
        if (adapter == null) {
            adapter = new NoticeAdapter();
            noticeList.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }


    @Override
    public void confirm() {
        // Request code 101 is matched in onActivityResult.
        Intent notice = new Intent(this, AddNoticeActivity.class);
        startActivityForResult(notice, 101);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An add (101) refreshes only on RESULT_OK, while an edit (102) refreshes on any result,
        // including cancel.
        switch (requestCode) {
            case 101:
                if (resultCode == RESULT_OK) {
                    refreshList();
                }
                break;
            case 102:
                refreshList();
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice);
        // Views must be bound before loadData, because refreshList reaches updateAdapter and
        // getCount, which use noticeList and backgroundView.
        initViews();
        loadData();
    }


    private class NoticeAdapter extends BaseAdapter {

        /**
         * Besides returning the size, this call shows the empty-state background when there are no
         * notices and hides it otherwise.
         */
        @Override
        public int getCount() {
            int count = 0;
            if (notices.size() > 0) {
                setBackgroundVisibility(View.GONE);
                count = notices.size();
            } else {
                setBackgroundVisibility(View.VISIBLE);
            }
            return count;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Row views are recycled through the ViewHolder stored in the tag. Every visibility and
         * colour is therefore set in both branches, so a reused row never keeps state from the
         * notice it showed before.
         */
        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            final Announcement notice = notices.get(i);
            ViewHolder holder;
            if (convertView == null) {
                convertView = View.inflate(getBaseContext(), R.layout.item_notice_lv, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Pushed notices get the lighter title colour and the push marker.
            if (notice.isPushed()) {
                holder.titleView.setTextColor(AppUtils.getColor(R.color.modify_password_hint, getBaseContext()));
            } else {
                holder.titleView.setTextColor(AppUtils.getColor(R.color.modify_password_static, getBaseContext()));
            }
            holder.titleView.setText(notice.getTitle());
            holder.dateView.setText(AppUtils.formatDate(notice.getTimestamp()));
            if (notice.isPushed()) {
                holder.pushView.setVisibility(View.VISIBLE);
            } else {
                holder.pushView.setVisibility(View.GONE);
            }
            // Made visible first so a recycled row that was hidden for an empty notice shows its
            // text again.
            holder.contentView.setVisibility(View.VISIBLE);
            if (notice.getInfo().isEmpty()) {
                holder.contentView.setVisibility(View.GONE);
            } else {
                holder.contentView.setText(notice.getInfo());
            }

            // Image loading is wrapped in a catch-all, so a failure here is logged and the row is
            // still returned.
            try {
                if (notice.getImageUrl().isEmpty()) {
                    holder.pictureView.setVisibility(View.GONE);
                } else {
                    holder.pictureView.setVisibility(View.VISIBLE);
                    // A placeholder is shown until BitmapLoader displays the image from the local
                    // path or URL, sized at 400 by 400.
                    holder.pictureView.setImageResource(R.mipmap.iv_not_rectangle_loading_image);
                    BitmapLoader.getInstance().displayImage(notice.getLocalImagePath(), notice.getImageUrl(), getBaseContext(), holder.pictureView, 400, 400);
                }
            } catch (Exception e) {
                Log.d("NoticeActivity:", "switch before convertView created done!");
                e.printStackTrace();
            }

            // A new listener is set on each bind, so a recycled row opens the sheet for the notice
            // it currently shows.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showOptionsDialog(notice);
                }
            });
            return convertView;
        }


    }

    /**
     * Holds the row's child views so getView does not look them up again for recycled rows.
     */
    private class ViewHolder {

        TextView titleView;
        TextView dateView;
        TextView pushView;
        ImageView pictureView;
        TextView contentView;

        ViewHolder(View view) {
            titleView = (TextView) view.findViewById(R.id.notice_element_title);
            dateView = (TextView) view.findViewById(R.id.notice_element_date);
            pushView = (TextView) view.findViewById(R.id.notice_element_is_push);
            pictureView = (ImageView) view.findViewById(R.id.notice_element_picture);
            contentView = (TextView) view.findViewById(R.id.notice_element_content);
        }
    }

}
