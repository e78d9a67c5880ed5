/*
 * Lists the students of the coach whose id arrives in the intent. Each onResume fetches the list
 * again through CoachApi, sorts it by user id in descending order and refreshes an adapter that
 * reads the students field directly. An empty or missing list shows the no-data image.
 */
package com.taltalia.everyday.manage.jiaheng.coachManage;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.taltalia.everyday.manage.jiaheng.R;
import com.taltalia.everyday.manage.jiaheng.api.CoachApi;
import com.taltalia.everyday.manage.jiaheng.api.Member;
import com.taltalia.everyday.manage.jiaheng.api.ResponseStatus;
import com.taltalia.everyday.manage.jiaheng.api.StudentListCallback;
import com.taltalia.everyday.manage.jiaheng.base.CommonActionBarActivity;
import com.taltalia.everyday.manage.jiaheng.storage.BitmapLoader;
import com.taltalia.everyday.manage.jiaheng.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CoachStudentActivity extends CommonActionBarActivity {
    private ListView studentList;

    private StudentAdapter studentAdapter;
    /**
     * Null until the first successful load; each success replaces the whole list.
     */
    private ArrayList<Member> students;
    private int coachId;
    private ImageView noDataView;

    /**
     * With coachId 0 nothing is requested. On an error, the previously shown list stays.
     */
    private void loadStudents() {
        if (coachId != 0) {
            setProgressVisible(true);
            CoachApi.getInstance().getCoachStudentList(coachId, getBaseContext(), new StudentListCallback() {
                @Override
                public void onError(ResponseStatus error) {
                    setProgressVisible(false);
                    AppUtils.showError(CoachStudentActivity.this, error);
                }

                @Override
                public void onSuccess(ArrayList<Member> result) {
                    setProgressVisible(false);
                    // The result is sorted in place and then shown; updateView relies on students
                    // being set first.
                    students = result;
                    sortStudents();
                    updateView();
                }
            });
        }
    }

    /**
     * Descending subtraction: for user ids 7 and 3, compare(3, 7) returns 4, so 7 comes first.
     */
    private void sortStudents() {
        //按照ID降序
        Collections.sort(students, new Comparator<Member>() {
            @Override
            public int compare(Member lhs, Member rhs) {
                return rhs.getUserId() - lhs.getUserId();
            }
        });
    }

    /**
     * Creates the adapter on the first load; later loads only notify it.
     */
    private void updateView() {
        if (studentAdapter == null) {
            studentAdapter = new StudentAdapter();
            studentList.setAdapter(studentAdapter);
        } else {
            studentAdapter.notifyDataSetChanged();
        }

        if (students != null && students.size() != 0) {
            noDataView.setVisibility(View.GONE);
        } else {
            noDataView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coach_student);
        setTitle(R.string.student_list_text);
        setBackText(R.string.main_coach_manage_text);

        Intent intent = getIntent();
        // A missing extra gives 0, which turns off loading.
        coachId = intent.getIntExtra("viewing_coach_id", 0);

        studentList = (ListView) findViewById(R.id.coach_student_list);

        noDataView = (ImageView) findViewById(R.id.iv_no_data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the list is fetched again each time the screen returns.
        loadStudents();
    }

    private class StudentAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return students == null ? 0 : students.size();
        }

        @Override
        public Object getItem(int position) {
            return students == null ? null : students.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The user id serves as the stable item id.
            return students == null ? 0 : ((Member) getItem(position)).getUserId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = View.inflate(CoachStudentActivity.this, R.layout.coach_list_item, null);
            }
            bindItem(position, view);
            return view;
        }

        private void bindItem(int position, View view) {
            Member member = (Member) getItem(position);

            ImageView image = (ImageView) view.findViewById(R.id.coach_item_img);
            if (image != null) {
                // The placeholder is set first, so a recycled row does not keep the previous
                // student's picture while the new one loads.
                image.setImageResource(R.mipmap.people_img_replace_icon);
                BitmapLoader.getInstance().displayImage(member.getAvatarPath(), member.getImageUri(), CoachStudentActivity.this, image);
            }

            TextView name = (TextView) view.findViewById(R.id.coach_item_name);
            if (name != null) {
                name.setText(member.getName());
            }

            TextView phone = (TextView) view.findViewById(R.id.coach_item_phone);
            if (phone != null) {
                phone.setText(member.getPhone());
            }

            // This screen hides the row's status text and right icon.
            TextView status = (TextView) view.findViewById(R.id.coach_item_status);
            if (status != null) {
                status.setVisibility(View.GONE);
            }

            ImageView rightIcon = (ImageView) view.findViewById(R.id.coach_item_right_icon);
            if (rightIcon != null) {
                rightIcon.setVisibility(View.GONE);
            }
        }
    }
}
