/*
 * Builds a class-schedule record from one server JSON object and a gym id supplied by the caller.
 * Each field is copied only when its key is present and not JSON null, so absent keys leave
 * numbers at 0 and text at the empty string. The head image path is not part of the JSON; it stays
 * empty until loadHeadPath is called with a Context.
 */
package com.taltalia.everyday.manage.jiaheng.api;

import android.content.Context;

import com.taltalia.everyday.manage.jiaheng.coach.image.FileUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ClassSchedule {
    private int id, gymId;
    private int studentCount, lessonCount;
    private String name = "", headUri = "", headPath = "", studentName = "";

    /**
     * One try block covers every field, so a value of the wrong type (for example a non-numeric
     * "id") throws JSONException and every field read after it keeps its default.
     */
    ClassSchedule(JSONObject classSchedule, int gymId) {
        try {
            if (classSchedule.has("id") && !classSchedule.isNull("id")) {
                this.id = classSchedule.getInt("id");
            }
            this.gymId = gymId;
            if (classSchedule.has("name") && !classSchedule.isNull("name")) {
                this.name = classSchedule.getString("name");
            }
            if (classSchedule.has("student_count") && !classSchedule.isNull("student_count")) {
                this.studentCount = classSchedule.getInt("student_count");
            }
            // The lesson count sits one level down, in period_counts.lesson, rather than at the
            // top of the object.
            if (classSchedule.has("period_counts") && !classSchedule.isNull("period_counts")) {
                JSONObject periodCounts = classSchedule.getJSONObject("period_counts");
                if (periodCounts.has("lesson") && !periodCounts.isNull("lesson")) {
                    this.lessonCount = periodCounts.getInt("lesson");
                }
            }
            if (classSchedule.has("head") && !classSchedule.isNull("head")) {
                this.headUri = classSchedule.getString("head");
            }
            if (classSchedule.has("student_name") && !classSchedule.isNull("student_name")) {
                this.studentName = classSchedule.getString("student_name");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getId() {
        return id;
    }

    void loadHeadPath(Context c) {
        // An empty head URI leaves headPath as the empty string without calling FileUtils.
        if (!headUri.isEmpty()) {
            this.headPath = FileUtils.getImagePathFromUri(c, headUri);
        }
    }

    public String getName() {
        return name;
    }

    public int getStudentCount() {
        return studentCount;
    }

    public int getLessonCount() {
        return lessonCount;
    }

    public String getHeadUri() {
        return headUri;
    }

    public String getHeadPath() {
        return headPath;
    }

    public String getStudentName() {
        return studentName;
    }
}
