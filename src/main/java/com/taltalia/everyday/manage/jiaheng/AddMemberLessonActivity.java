package com.taltalia.everyday.manage.jiaheng;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.TimePickerView;
import com.taltalia.everyday.manage.jiaheng.api.AdminManager;
import com.taltalia.everyday.manage.jiaheng.api.CardType;
import com.taltalia.everyday.manage.jiaheng.api.CoachRepository;
import com.taltalia.everyday.manage.jiaheng.api.DayMemberModule;
import com.taltalia.everyday.manage.jiaheng.api.Lesson;
import com.taltalia.everyday.manage.jiaheng.api.LessonRecordManager;
import com.taltalia.everyday.manage.jiaheng.api.MemberCard;
import com.taltalia.everyday.manage.jiaheng.api.OptionListCallback;
import com.taltalia.everyday.manage.jiaheng.api.ResponseStatus;
import com.taltalia.everyday.manage.jiaheng.base.CommonActionBarActivity;
import com.taltalia.everyday.manage.jiaheng.util.AppUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Form for adding one lesson for one member. The member uid and an optional coach cid come from
 * the launching intent. Before submit, a card, a coach, a start time and an end time must all be
 * set to something other than -1.
 */
public class AddMemberLessonActivity extends CommonActionBarActivity {
	
	// 以下四个整型变量请统一使用 -1 来表示未选择
	// 用于记录会员选择的会员卡类型
	private int cardTypeId;
	// 用于记录会员选择的会员卡卡号
	private int memberCardId;
	// 用于记录会员选择的会员 uid
	private int memberUid;
	// 用于记录会员选择的教练 cid
	private int lessonCid;
	// 以下两个长整型变量保存的都是 unix 时间戳 timestamp
	private long startTime;
	private long endTime;
	
	private int normalTextColor;
	private int cancelTextColor;
	
	// 显示选择的会员卡种类名字的 TextView
	private TextView cardNameView;
	// 显示选择的会员卡种类价格的 TextView
	private TextView cardPriceView;
	// 显示全部课程信息的布局
	private LinearLayout detailArea;
	// 提交按钮
	private Button confirmButton;
	// 会员卡选择区域的 RelativeLayout
	private RelativeLayout cardTypeArea;
	
	/**
	 * Order matters. initData sets the -1 markers and text colors that findCardViews uses to build
	 * the first detail rows. setListeners needs the found views, and loadDefaultCard writes into
	 * cardNameView.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_member_lesson);
		initData();
		initViews();
		setListeners();
		loadDefaultCard();
	}
	
	/**
	 * The default card is the active card that ends soonest. Active means not canceled and ending
	 * at or after now. With end times 100 and 200 and now = 50, the card ending at 100 is picked.
	 * If no card qualifies, cardTypeId and memberCardId stay -1 and the card views are left
	 * unchanged.
	 */
	private void loadDefaultCard() {
		ArrayList<MemberCard> cards = DayMemberModule.getInstance().getMember(memberUid, this).getMemberCards();
		MemberCard defaultCard = null;
		Long now = AppUtils.getCurrentTime();
		for (MemberCard card : cards) {
			if (card.getIsCanceled() == 0 && card.getEndTime() >= now) {
				if (defaultCard == null) {
					defaultCard = card;
				} else {
					// A strict comparison keeps the first card when two end times are equal.
					if (defaultCard.getEndTime() > card.getEndTime()) {
						defaultCard = card;
					}
				}
			}
		}
		if (defaultCard != null) {
			cardTypeId = defaultCard.getMemberCardTypeId();
			memberCardId = defaultCard.getId();
			refreshCardInfo();
		}
		refreshDetailItems(lessonCid, startTime, endTime);
	}
	
	/**
	 * @param coachCid 教练 cid, <code>-1</code> 表示没有选择教练
	 * @param startTimestamp 课程开始 timestamp, <code>-1</code> 表示没有选择开始time
	 * @param endTimestamp 课程结束 timestamp, <code>-1</code> 表示没有选择结束 time
	 */
	private void refreshDetailItems(int coachCid, long startTimestamp, long endTimestamp) {
		// An id of -1 shows as empty text, so an unselected row appears blank.
		int gid = AdminManager.getInstance().getGid(this);
		String coachName = coachCid != -1 ? CoachRepository.getInstance().getCoachName(coachCid, gid, this) : "";
		String startTimeStr = startTimestamp != -1 ? AppUtils.formatDateTime(startTimestamp) : "";
		String endTimeStr = endTimestamp != -1 ? AppUtils.formatDateTime(endTimestamp) : "";
		// All rows are rebuilt on each call. Each new row gets its own click listener, keyed by
		// its label resource id.
		detailArea.removeAllViews();
		detailArea.addView(createDetailItem(R.string.coach, coachName));
		detailArea.addView(createDetailItem(R.string.text_lesson_start_time, startTimeStr));
		detailArea.addView(createDetailItem(R.string.text_lesson_end_time, endTimeStr));
	}
	
	private void initData() {
		normalTextColor = AppUtils.getColor(R.color.text_color_normal_black, getBaseContext());
		cancelTextColor = AppUtils.getColor(R.color.text_color_cancel_gray, getBaseContext());
		Intent intent = getIntent();
		memberUid = intent.getIntExtra("send_add_member_lesson_uid", -1);
		lessonCid = intent.getIntExtra("lesson_cid", -1);
		cardTypeId = -1;
		memberCardId = -1;
		startTime = -1;
		endTime = -1;
	}
	
	private void initViews() {
		setupTitle();
		findCardViews();
		findConfirmButton();
	}
	
	private void setupTitle() {
		setTitle(R.string.text_add_member_lesson);
	}
	
	private void findCardViews() {
		cardTypeArea = (RelativeLayout)findViewById(R.id.rl_add_member_lesson_card_type_area);
		cardNameView = (TextView)findViewById(R.id.tv_add_member_lesson_card_name);
		cardPriceView = (TextView)findViewById(R.id.tv_add_member_lesson_card_price);
		detailArea = (LinearLayout)findViewById(R.id.ll_add_member_lesson_detail_area);
		// 给详细信息加上默认 item
		refreshDetailItems(lessonCid, startTime, endTime);
	}
	
	private void findConfirmButton() {
		confirmButton = (Button)findViewById(R.id.btn_confirm_add_member_lesson);
	}
	
	private void setListeners() {
		cardTypeArea.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openSelectCard();
			}
		});
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
	}
	
	private void openSelectCard() {
		Intent intent = new Intent(this, SelectMemberCardActivity.class);
		// Request code 101 must match the case in onActivityResult that reads result_select_tid
		// and result_select_mid.
		intent.putExtra("request_start_type", 1);
		intent.putExtra("send_select_add_lesson_mid", memberCardId);
		intent.putExtra("send_select_add_lesson_uid", memberUid);
		startActivityForResult(intent, 101);
	}
	
	private void submit() {
		if (validateInput()) {
			setProgressVisible(true);
			// Progress stays visible until one of the callbacks runs. Two error codes get their
			// own toasts, and every other error goes to the general handler. The activity only
			// finishes on success.
			LessonRecordManager.getInstance().addMemberLesson(memberUid, lessonCid, startTime, endTime, memberCardId, this, new OptionListCallback() {
				@Override
				public void onSuccess(ArrayList<Lesson> lessons) {
					setProgressVisible(false);
					AppUtils.showToast(getBaseContext(), R.string.text_add_success);
					finish();
				}
				
				@Override
				public void onError(ResponseStatus status) {
					setProgressVisible(false);
					if (status.getCode() == ResponseStatus.DayDataCode.DAY_DATA_NOT_ADD_LESSON) {
						AppUtils.showToast(getBaseContext(), R.string.text_not_add_lesson);
					} else if (status.getCode() == ResponseStatus.DayDataCode.DAY_DATA_HAVE_NOT_CONFIRM_LESSON) {
						AppUtils.showToast(getBaseContext(), R.string.text_have_not_confirm_lesson);
					} else {
						AppUtils.showError(AddMemberLessonActivity.this, status);
					}
				}
			});
		}
	}
	
	private void openSelectCoach() {
		Intent intent = new Intent(this, SelectMemberCoachActivity.class);
		// Request code 102 must match onActivityResult, which reads the coach back under the same
		// key, send_select_coach_cid.
		intent.putExtra("request_start_type", 3);
		intent.putExtra("send_select_coach_cid", lessonCid);
		startActivityForResult(intent, 102);
	}
	
	private void pickStartTime() {
		showDateTimePicker(R.string.text_lesson_start_time, startTime);
	}
	
	private void pickEndTime() {
		showDateTimePicker(R.string.text_lesson_end_time, endTime);
	}
	
	/**
	 * Checks run in this order, and only the first problem shows a toast. The start must be
	 * strictly before the end, so equal times are rejected.
	 */
	private boolean validateInput() {
		if (memberCardId == -1) {
			AppUtils.showToast(getBaseContext(), R.string.text_please_select_member_card);
			return false;
		}
		if (lessonCid == -1) {
			AppUtils.showToast(getBaseContext(), R.string.text_please_select_coach);
			return false;
		}
		if (startTime == -1) {
			AppUtils.showToast(getBaseContext(), R.string.text_please_select_lesson_start_time);
			return false;
		}
		if (endTime == -1) {
			AppUtils.showToast(getBaseContext(), R.string.text_please_select_lesson_end_time);
			return false;
		}
		if (startTime >= endTime) {
			AppUtils.showToast(getBaseContext(), R.string.text_start_time_must_be_end_time);
			return false;
		}
		return true;
	}
	
	private void refreshCardInfo() {
		DayMemberModule dayMember = DayMemberModule.getInstance();
		CardType cardType = dayMember.getMemberCardType(cardTypeId, this);
		// If the card type is not found, the views keep whatever they showed before.
		if (cardType != null) {
			cardNameView.setText(cardType.getName());
			cardPriceView.setText(String.format(getString(R.string.text_RMB), cardType.getPrice()));
		}
	}
	
	/**
	 * 创建一个 item
	 * 需要一个提示文本, 和一个内容文本
	 * @param textId 提示文本文字的资源 id
	 * @param content 内容文本显示的内容
	 * @return 生成的 item view
	 */
	private View createDetailItem(final int textId, final String content) {
		// The row is inflated without a parent. The caller adds it to detailArea.
		LinearLayout detailItem = (LinearLayout)View.inflate(this, R.layout.item_member_detail_input_lv, null);
		TextView infoName = (TextView)detailItem.findViewById(R.id.tv_member_detail_name);
		TextView infoContent = (TextView)detailItem.findViewById(R.id.tv_member_detail_content);
		infoName.setText(textId);
		infoContent.setText(content);
		infoName.setTextColor(normalTextColor);
		infoContent.setTextColor(cancelTextColor);
		detailItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onDetailClick(textId);
			}
		});
		return detailItem;
	}
	
	/**
	 * 当点击详细信息区域的 detail item 时触发
	 * 通过 resource id 来判断是哪一个 item 触发了
	 * @param textId item 上文本的 id 参见函数 createDetailItem
	 */
	private void onDetailClick(int textId) {
		// Rows are told apart by their label string id. The ids here must match the ones passed to
		// createDetailItem in refreshDetailItems.
		switch (textId) {
			case R.string.coach:
				openSelectCoach();
				break;
			case R.string.text_lesson_start_time:
				pickStartTime();
				break;
			case R.string.text_lesson_end_time:
				pickEndTime();
				break;
		}
	}
	
	/**
	 * 开始显示 TimePickerView
	 * 请注意, 此函数显示的始终是{年月日时分}
	 * @param textId 此 TimePickerView 的提示文本的资源 id
	 * @param defaultTimestamp 默认选择项(unit: milliseconds)
	 */
	private void showDateTimePicker(final int textId, long defaultTimestamp) {
		TimePickerView timePicker = new TimePickerView.Builder(this, new TimePickerView.OnTimeSelectListener() {
			@Override
			public void onTimeSelect(Date selectedDate, View view) {
				// Times are in milliseconds, from Date.getTime.
				long selectedTime = selectedDate.getTime();
				switch (textId) {
					case R.string.text_lesson_start_time: {
						startTime = selectedTime;
						// Picking a start time always resets the end to one hour later (60 * 60 *
						// 1000 = 3,600,000 ms). This overwrites any end picked earlier. E.g. a
						// start of 1,000,000 gives an end of 4,600,000.
						endTime = startTime + 60 * 60 * 1000;
					} break;
					case R.string.text_lesson_end_time: {
						endTime = selectedTime;
					} break;
				}
				refreshDetailItems(lessonCid, startTime, endTime);
			}
		}).setType(TimePickerView.Type.YEAR_MONTH_DAY_HOUR_MIN)
				.setTitleText(getString(textId))
				.setOutSideCancelable(true)
				.isCyclic(true)
				.setTitleColor(R.color.black)
				.setCancelColor(R.color.main_color)
				.setSubmitColor(R.color.main_color)
				.setTitleSize(18)
				.setContentSize(18)
				.build();
		// Both -1 (unselected) and 0 skip the preset, so the picker opens on its own default date.
		if (defaultTimestamp > 0) {
			Date defaultDate = new Date(defaultTimestamp);
			Calendar selectedDate = Calendar.getInstance();
			selectedDate.setTime(defaultDate);
			timePicker.setDate(selectedDate);
		}
		timePicker.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK is handled, so a canceled selection keeps the earlier values. A missing
		// extra becomes -1, which means unselected again.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case 101: {
					cardTypeId = data.getIntExtra("result_select_tid", -1);
					memberCardId = data.getIntExtra("result_select_mid", -1);
					refreshCardInfo();
				} break;
				case 102: {
					lessonCid = data.getIntExtra("send_select_coach_cid", -1);
					refreshDetailItems(lessonCid, startTime, endTime);
				} break;
			}
		}
	}
}
