/*
 * Wraps one outcome code from a fixed set of request results and turns it into a readable message.
 * Callers get an instance only through fromCode, then test it with isCode or read getCode and
 * getMessage. Each instance holds just its code, and getMessage rebuilds the code-to-text table on
 * every call, so no state is shared between instances. The message texts are a mix of English and
 * Chinese.
 */
package com.taltalia.everyday.manage.jiaheng.api;

import java.util.HashMap;
import java.util.Map;

public class ResponseStatus {
  /**
   * Every outcome a request can report. The constant names also serve as the keys of the message
   * table in getMessage, so a constant added here has no text until a matching put is added there.
   */
  public enum DayDataCode {
    DAY_DATA_SUCCESS,
    DAY_DATA_FAIL,
    DAY_DATA_FORMAT_INCORRECT,
    DAY_DATA_NETWORK_ACCESS_FAIL,
    DAY_DATA_EMPTY_USER,
    DAY_DATA_NOT_LOGIN,
    DAY_DATA_USERNAME_PASSWORD_WRONG,
    DAY_DATA_OLD_PASSWORD_WRONG,
    DAY_DATA_USER_DUPLICATE,
    DAY_DATA_SMS_VERIFY_NEEDED,
    DAY_DATA_PHONE_NOT_REGISTER,
    DAY_DATA_SMS_APPLY_OVER_LIMITED,
    DAY_DATA_SMS_CODE_INCORRECT,
    DAY_DATA_SMS_CODE_APPLY_NEEDED,
    DAY_DATA_MESSAGE_ID_INCORRECT,
    DAY_DATA_HEALTH_RECORD_DUPLICATE,
    DAY_DATA_NO_HEALTH_RECORD,
    DAY_DATA_SMS_CODE_INVALID,
    DAY_DATA_GYM_NOT_EXIST,
    DAY_DATA_GYM_ROOM_NAME_DUPLICATE,
    DAY_DATA_MY_COACH_NOT_EXIST,
    DAY_DATA_ID_NOT_EXIST,
    DAY_DATA_CID_NOT_EXIST,
    DAY_DATA_ALREADY_RESERVED,
    DAY_DATA_UID_NOT_CURRENT_USER_OR_COACH,
    DAY_DATA_NO_MEMBER_CARD,
    DAY_DATA_TRY_TIME_DUPLICATE,
    DAY_DATA_STUDENT_NOT_EXIST,
    DAY_DATA_STUDENT_ALREADY_ADD,
    DAY_DATA_STUDENT_ALREADY_OTHER_COACH_ADD,
    DAY_DATA_STUDENT_ALREADY_CURRENT_COACH_ADD,
    DAY_DATA_NOT_DELETE_STUDENT,
    DAY_DATA_NO_RIGHTS_RECORD_LESSON,
    DAY_DATA_NO_COUPLE_CARD,
    DAY_DATA_SHOULD_NOT_HAS_MORE_SUPPLEMENT,
    DAY_DATA_NOT_RESERVE_MANY,
    Day_DATA_NOT_YOUR_MEMBER,
    DAY_DATA_NOT_MODIFY_LESSON,
    DAY_DATA_NOT_ROOT_MODIFY,
    DAY_DATA_MODIFY_TIME_ALREADY_OCCUPY,
    DAY_DATA_MODIFY_TIME_OUT_OF_RANGE,
    DAY_DATA_SERVER_FAIL,
    DAY_DATA_PREVIOUS_LESSON_NOT_CONFIRM,
    DAY_DATA_IN_SAME_DAY_ALREADY_STORED,
    DAY_DATA_BOOK_TIME_ALREADY_HOLDING,
    DAY_DATA_ALREADY_BOOK_OF_180_DAY,
    DAY_DATA_NOT_BOOK_DATA,
    DAY_DATA_NOT_COACH,
    DAY_DATA_PACKAGE_NOT_EXIST,
    DAY_DATA_MINUS_LESSON_TOTAL_ERR,
    DAY_DATA_NOT_STEP_ROOT,
    DAY_DATA_WORKOUT_TEMPLATE_MANY,
    DAY_DATA_WORKOUT_TEMPLATE_NOT_EXIST,
    DAY_DATA_NOT_MEMBER,
    DAY_DATA_WORKOUT_TEMPLATE_UNMATCHED,
    DAY_DATA_WORKOUT_PLAN_TEMPLATE_MANY,
    DAY_DATA_WORKOUT_PLAN_TEMPLATE_UNMATCHED,
    DAY_DATA_REGISTER_PHONE_NUMBER_ERROR_FORMAT,
    DAY_DATA_PASSWORD_ERROR_MANY,
    DAY_DATA_VERSION_ALREADY_LATEST,
    DAY_DATA_ERROR_COACH_LOGIN_USER,
    DAY_DATA_NO_LESSON,
    DAY_DATA_NOT_BOOK,
    DAY_DATA_NOT_ROOT_MODIFY_STUDENT_TARGET,
    DAY_DATA_ADMIN_NOT_ROOT,
    DAY_DATA_NOTICE_ALREADY_PUSH,
    DAY_DATA_NOT_ROOT_GET_ALL_TRY,
    DAY_DATA_NOT_ROOT_UPDATE_TRY,
    DAY_DATA_NOT_MODIFY_TRY_CLOSED,
    DAY_DATA_NOT_ROOT_MEMBER_CARD,
    DAY_DATA_ALREADY_ADD_MEMBER_CARD,
    DAY_DATA_NOT_ROOT_GET_COACH_LIST,
    DAY_DATA_PHONE_ERROR_FORMAT,
    DAY_DATA_NOT_ADD_LESSON,
    DAY_DATA_NOT_DELETE_OR_MODIFY_LESSON,
    DAY_DATA_HAVE_NOT_CONFIRM_LESSON,
  }

  /**
   * Set once by the private constructor, and no method shown reassigns it. It is null if fromCode
   * is given null; in that case getMessage throws NullPointerException and isCode(null) returns
   * true.
   */
  private DayDataCode code;

  /**
   * Private, so fromCode is the only way to build an instance.
   */
  private ResponseStatus(DayDataCode code) {
    super();
    this.code = code;
  }

  /**
   * Creates a new object on each call, so two results for the same code are distinct objects.
   * Compare them with isCode or getCode rather than ==.
   */
  public static ResponseStatus fromCode(DayDataCode code) {
    return new ResponseStatus(code);
  }

  public DayDataCode getCode() {
    return code;
  }

  /**
   * Builds a fresh HashMap keyed by each constant's toString, which for these enum constants is
   * the constant name, then looks up this status's own name. A constant with no put below yields
   * null, so callers must handle a null message. Because the map is rebuilt per call, nothing is
   * cached or shared, but every insertion is repeated each time.
   */
  public String getMessage() {
    Map<String, String> messageMap = new HashMap<>();
    // Both the puts and the final lookup use toString, so the keys stay in step. The spaces before
    // .toString() do not change the call.
    messageMap.put(DayDataCode.DAY_DATA_SUCCESS   .toString(), "Success");
    messageMap.put(DayDataCode.DAY_DATA_FAIL   .toString(), "Data Store Fail");
    messageMap.put(DayDataCode.DAY_DATA_FORMAT_INCORRECT   .toString(), "Parameter Not Fullfill the API requirement");
    messageMap.put(DayDataCode.DAY_DATA_NETWORK_ACCESS_FAIL   .toString(), "Network Not Accessible");
    messageMap.put(DayDataCode.DAY_DATA_NOT_LOGIN   .toString(), "The operation Need User Login, but no user Login yet");
    messageMap.put(DayDataCode.DAY_DATA_USERNAME_PASSWORD_WRONG   .toString(), "Username or Password Incorrect");
    messageMap.put(DayDataCode.DAY_DATA_OLD_PASSWORD_WRONG   .toString(), "Old Password Incorrect");
    messageMap.put(DayDataCode.DAY_DATA_USER_DUPLICATE   .toString(), "Data Already Exist, Add Duplicate User is Forbidden");
    // The 15-minute window and the limit of 10 a day named in these texts are wording only;
    // nothing in this class checks them.
    messageMap.put(DayDataCode.DAY_DATA_SMS_VERIFY_NEEDED.toString(), "Need SMS code success verify at most 15 minutes beforehand");
    messageMap.put(DayDataCode.DAY_DATA_PHONE_NOT_REGISTER.toString(), "Phone not registered, operation not allowed");
    messageMap.put(DayDataCode.DAY_DATA_SMS_APPLY_OVER_LIMITED.toString(), "SMS Apply Exceed 10 Times in a Day");
    messageMap.put(DayDataCode.DAY_DATA_SMS_CODE_INCORRECT    .toString(), "SMS Code Incorrect");
    messageMap.put(DayDataCode.DAY_DATA_SMS_CODE_APPLY_NEEDED .toString(), "Do SMS Code Apply First");
    messageMap.put(DayDataCode.DAY_DATA_MESSAGE_ID_INCORRECT.toString(), "Operate On the Message Is Forbidden");
    messageMap.put(DayDataCode.DAY_DATA_HEALTH_RECORD_DUPLICATE.toString(), "Add Duplicate Health Record Is Forbidden");
    messageMap.put(DayDataCode.DAY_DATA_NO_HEALTH_RECORD.toString(), "Remove Not Exist Health Record Is Forbidden");
    messageMap.put(DayDataCode.DAY_DATA_SMS_CODE_INVALID.toString(), "Sms Code Is Invalid Or Already Verified");
    messageMap.put(DayDataCode.DAY_DATA_GYM_NOT_EXIST.toString(), "Gym Not Exist");
    messageMap.put(DayDataCode.DAY_DATA_GYM_ROOM_NAME_DUPLICATE.toString(), "Name Duplicate");
    messageMap.put(DayDataCode.DAY_DATA_MY_COACH_NOT_EXIST.toString(), "user has no personal coach");
    messageMap.put(DayDataCode.DAY_DATA_ID_NOT_EXIST.toString(), "Id Not Exist");
    messageMap.put(DayDataCode.DAY_DATA_CID_NOT_EXIST.toString(), "Coach Not Exist");
    messageMap.put(DayDataCode.DAY_DATA_ALREADY_RESERVED.toString(), "Already booked try, please not book again");
    messageMap.put(DayDataCode.DAY_DATA_NO_MEMBER_CARD.toString(), "user don't has valid member card");
    messageMap.put(DayDataCode.DAY_DATA_TRY_TIME_DUPLICATE.toString(), "Try Time Is Already Booked");
    messageMap.put(DayDataCode.DAY_DATA_UID_NOT_CURRENT_USER_OR_COACH.toString(), "not current user or not coach");
    messageMap.put(DayDataCode.DAY_DATA_STUDENT_NOT_EXIST.toString(), "current coach query student not exist");
    messageMap.put(DayDataCode.DAY_DATA_STUDENT_ALREADY_ADD.toString(), "student already add");
    messageMap.put(DayDataCode.DAY_DATA_STUDENT_ALREADY_OTHER_COACH_ADD.toString(), "student already other coach add");
    messageMap.put(DayDataCode.DAY_DATA_STUDENT_ALREADY_CURRENT_COACH_ADD.toString(), "student already current coach add");
    messageMap.put(DayDataCode.DAY_DATA_NOT_DELETE_STUDENT.toString(), "not delete student");
    messageMap.put(DayDataCode.DAY_DATA_NO_RIGHTS_RECORD_LESSON.toString(), "no rights to record lesson");
    messageMap.put(DayDataCode.DAY_DATA_NO_COUPLE_CARD.toString(), "should not add supplement user as no couple card");
    messageMap.put(DayDataCode.DAY_DATA_SHOULD_NOT_HAS_MORE_SUPPLEMENT.toString(), "should not has more supplement user");
    messageMap.put(DayDataCode.Day_DATA_NOT_YOUR_MEMBER.toString(), "not your member");
    messageMap.put(DayDataCode.DAY_DATA_NOT_RESERVE_MANY.toString(), "reserve too many");
    messageMap.put(DayDataCode.DAY_DATA_NOT_MODIFY_LESSON.toString(), "not modify lesson");
    // Chinese text: the user may not change this booking. Either the id belongs to someone else,
    // or the old or new time is less than 2 hours away. Only students are held to the 2-hour
    // limit; coaches may change even past times.
    messageMap.put(DayDataCode.DAY_DATA_NOT_ROOT_MODIFY.toString(),
                                        "用户无权修改该预约，可能是修改的id属于别人（正常情况下不存在），也可能是原时间或新时间距离当前不到2小时（教练修改不受时间起点限制，已经过了的时间也可以修改，只有学员修改时受这个限制）");
    // Chinese text: the new time cannot be booked because the student already has a booking that
    // day, or has already booked 4 times within a week of the new time.
    messageMap.put(DayDataCode.DAY_DATA_MODIFY_TIME_ALREADY_OCCUPY.toString(),
                                        "新时间不可预约，新时间的那一天已经存在该学员的预约，或者该学员在新时间的一周之内已经预约过4个时间");
    // Chinese text: the new time is taken or falls outside the range allowed for booking.
    messageMap.put(DayDataCode.DAY_DATA_MODIFY_TIME_OUT_OF_RANGE.toString(),
                                        "新时间不可预约，时间被占用或请求的时间超出允许预约的时间范围");
    messageMap.put(DayDataCode.DAY_DATA_SERVER_FAIL.toString(),
                                        "内部错误，数据存储失败");
    // This and the following short Chinese texts restate their constant. Examples are a previous
    // lesson not confirmed, a same-day lesson already added, a slot held by someone else, and a
    // booking within 180 days.
    messageMap.put(DayDataCode.DAY_DATA_PREVIOUS_LESSON_NOT_CONFIRM.toString(),
                                        "之前的课程未确认");
    messageMap.put(DayDataCode.DAY_DATA_IN_SAME_DAY_ALREADY_STORED.toString(),
                                        "在同一天已经添加过课程了");
    messageMap.put(DayDataCode.DAY_DATA_BOOK_TIME_ALREADY_HOLDING.toString(),
                                        "预约时间已被他人占用");
    messageMap.put(DayDataCode.DAY_DATA_ALREADY_BOOK_OF_180_DAY.toString(),
                                        "180天之内已经预约过");
    messageMap.put(DayDataCode.DAY_DATA_NOT_BOOK_DATA.toString(),
                                        "没有预约数据");
    messageMap.put(DayDataCode.DAY_DATA_NOT_COACH.toString(),
                                        "不是教练");
    messageMap.put(DayDataCode.DAY_DATA_PACKAGE_NOT_EXIST .toString(),
                                        "包不存在");
    // Chinese text: a coach adding lesson hours subtracted more hours than were available.
    messageMap.put(DayDataCode.DAY_DATA_MINUS_LESSON_TOTAL_ERR.toString(),
                                        "教练添加课时时,减去的课时超过了");
    messageMap.put(DayDataCode.DAY_DATA_NOT_STEP_ROOT.toString(),
                                        "没有获得计步数据的权限");
    // The 30-template limits, and the lockout after five wrong passwords for 10 minutes, appear in
    // these texts only and are not enforced here.
    messageMap.put(DayDataCode.DAY_DATA_WORKOUT_TEMPLATE_MANY.toString(),
                                        "运动记录的模板超过了30个");
    messageMap.put(DayDataCode.DAY_DATA_WORKOUT_TEMPLATE_NOT_EXIST.toString(), "运动记录的模板不存在");
    messageMap.put(DayDataCode.DAY_DATA_NOT_MEMBER.toString(), "没有任何会员卡");
    messageMap.put(DayDataCode.DAY_DATA_WORKOUT_TEMPLATE_UNMATCHED.toString(), "没有匹配的运动记录模板");
    messageMap.put(DayDataCode.DAY_DATA_WORKOUT_PLAN_TEMPLATE_MANY.toString(), "运动方案的模板超过了30个");
    messageMap.put(DayDataCode.DAY_DATA_WORKOUT_PLAN_TEMPLATE_UNMATCHED.toString(), "没有匹配的运动方案模板");
    messageMap.put(DayDataCode.DAY_DATA_REGISTER_PHONE_NUMBER_ERROR_FORMAT.toString(), "注册的手机号码格式不正确");
    messageMap.put(DayDataCode.DAY_DATA_PASSWORD_ERROR_MANY.toString(), "输入密码错误次数超过五次，10分钟后重试");
    messageMap.put(DayDataCode.DAY_DATA_VERSION_ALREADY_LATEST.toString(),
                      "版本已是最新, \uf967需要\uf901新数据库");
    messageMap.put(DayDataCode.DAY_DATA_ERROR_COACH_LOGIN_USER.toString(),
                      "教练登陆了用户版的error");
    messageMap.put(DayDataCode.DAY_DATA_NO_LESSON.toString(),
                      "所添加课程的学员私教课数量不足");
    messageMap.put(DayDataCode.DAY_DATA_NOT_BOOK.toString(),
                      "没有未完成的预约课程或者没有预约课程");
    // Chinese text: the coach may not change the student's target because the coach is not the
    // student's main coach.
    messageMap.put(DayDataCode.DAY_DATA_NOT_ROOT_MODIFY_STUDENT_TARGET.toString(),
                      "教练没有权限修改学员的target，因为教练不是学员的主教练");
    messageMap.put(DayDataCode.DAY_DATA_ADMIN_NOT_ROOT.toString(),
                      "admin没有权限");
    messageMap.put(DayDataCode.DAY_DATA_NOTICE_ALREADY_PUSH.toString(),
                      "notice已经推送过了，或者id不存在");
    messageMap.put(DayDataCode.DAY_DATA_NOT_ROOT_GET_ALL_TRY.toString(),
                      "没有权限获得所有的预约体验数据");
    messageMap.put(DayDataCode.DAY_DATA_NOT_ROOT_UPDATE_TRY.toString(),
                        "没有权限更新预约体验数据");
    messageMap.put(DayDataCode.DAY_DATA_NOT_MODIFY_TRY_CLOSED.toString(),
                        "该预约体验已经关闭，不支持修改");
    messageMap.put(DayDataCode.DAY_DATA_NOT_ROOT_MEMBER_CARD.toString(),
                        "没有权限操作会员卡");
    // Chinese text: this phone number already has a member card.
    messageMap.put(DayDataCode.DAY_DATA_ALREADY_ADD_MEMBER_CARD.toString(),
                            "此手机号已经添加过会员卡了");
    messageMap.put(DayDataCode.DAY_DATA_NOT_ROOT_GET_COACH_LIST.toString(),
                          "没有权限获得教练列表");
    messageMap.put(DayDataCode.DAY_DATA_PHONE_ERROR_FORMAT.toString(),
                            "手机号格式不对");
    // Chinese texts: a lesson record cannot be added for a lesson that has not happened yet. A
    // record older than 60 days cannot be changed or deleted. No record can be added while the
    // student has unconfirmed ones.
    messageMap.put(DayDataCode.DAY_DATA_NOT_ADD_LESSON.toString(), "不能添加未发生的上课记录");
    messageMap.put(DayDataCode.DAY_DATA_NOT_DELETE_OR_MODIFY_LESSON.toString(), "不能修改或删除已经过期的上课记录(60天)");
    messageMap.put(DayDataCode.DAY_DATA_HAVE_NOT_CONFIRM_LESSON.toString(), "学员有未确认的上课记录，无法添加上课记录");

    // Returns null when the code has no entry, and throws NullPointerException when code is null.
    return messageMap.get(code.toString());
  }

  /**
   * Identity comparison is exact for enum constants, since each exists once. Passing null returns
   * false unless this status was itself built with null.
   */
  public boolean isCode(DayDataCode dayDataCode) {
    return this.code == dayDataCode;
  }
}
