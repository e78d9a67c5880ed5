/*
 * Lets a user pick one of a member's purchased cards that can still be used. Start type 1 hands
 * the choice back to the caller, and start type 2 saves it as the card of an existing lesson
 * record. onCreate reads the intent, attaches CardAdapter to the list, then fetches the member's
 * details for userId. The cards that pass filterAvailableCards go into memberCards, which the
 * adapter reads by position. The chosen card lives in memberCardId and typeId, which the row click
 * listeners write and confirm() reads.
 */
package com.taltalia.everyday.manage.jiaheng;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.taltalia.everyday.manage.jiaheng.api.CardType;
import com.taltalia.everyday.manage.jiaheng.api.ChoiceListCallback;
import com.taltalia.everyday.manage.jiaheng.api.DayMemberModule;
import com.taltalia.everyday.manage.jiaheng.api.Lesson;
import com.taltalia.everyday.manage.jiaheng.api.LessonRecordManager;
import com.taltalia.everyday.manage.jiaheng.api.Member2;
import com.taltalia.everyday.manage.jiaheng.api.MemberCard;
import com.taltalia.everyday.manage.jiaheng.api.OptionListCallback;
import com.taltalia.everyday.manage.jiaheng.api.ResponseStatus;
import com.taltalia.everyday.manage.jiaheng.base.CommonActionBarActivity;
import com.taltalia.everyday.manage.jiaheng.util.AppUtils;

import java.util.ArrayList;

/**
 * 会员卡(购卡记录)选择界面
 */
public class SelectMemberCardActivity extends CommonActionBarActivity
{
    private ListView memberListView;
    private ImageView backgroundImage;
    
    /**
     * Holds only usable cards; CardAdapter indexes it directly, so initData must create it before
     * the adapter is first attached in bindViews.
     */
    private ArrayList<MemberCard> memberCards;
    /**
     * Read once in initData, so a card that expires while the screen is open stays listed until
     * the screen is opened again.
     */
    private Long nowMillis;
    
    /**
     * Read from "request_start_type": 1 returns the choice, 2 saves it to a lesson; any other
     * value leaves confirm() doing nothing.
     */
    private int startType;
    private int typeId;
    /**
     * Chosen card id, or -1 for none; seeded from the intent so the caller's current card shows
     * checked when the list loads.
     */
    private int memberCardId;
    private int userId;
    private int lessonId;
    private int coachId;
    
    private CardAdapter cardAdapter;
    
    /**
     * Rebuilds memberCards from the server list. A card is kept only if it is not canceled, has
     * lessons left and ends after nowMillis. For example, total 10 and learnt 10 leaves 0
     * lessons, so the card is dropped even if it has not expired.
     */
    private void filterAvailableCards(ArrayList<MemberCard> allCards) {
        memberCards.clear();
        for (MemberCard card : allCards) {
            boolean isEnabled = card.getIsCanceled() == 0;
            boolean hasLessons = card.getTotal() - card.getLearnt() > 0;
            boolean isValid = card.getEndTime() > nowMillis;
            if (isEnabled && hasLessons && isValid) {
                memberCards.add(card);
            }
        }
    }
    
    private void initData() {
        memberCards = new ArrayList<>();
        nowMillis = AppUtils.getCurrentTime();
        typeId = -1;
        Intent intent = getIntent();
        startType = intent.getIntExtra("request_start_type", -1);
        switch (startType) {
            // Only start type 2 reads lessonId and coachId, and only submitModify uses them.
            case 1:
                memberCardId = intent.getIntExtra("send_select_add_lesson_mid", -1);
                userId = intent.getIntExtra("send_select_add_lesson_uid", -1);
                setConfirmText(R.string.text_confirm);
                break;
            case 2:
                memberCardId = intent.getIntExtra("send_select_lesson_mid", -1);
                lessonId = intent.getIntExtra("send_select_lesson_id", -1);
                coachId = intent.getIntExtra("send_select_lesson_cid", -1);
                userId = intent.getIntExtra("send_select_lesson_uid", -1);
                setConfirmText(R.string.text_save);
                break;
            default:
        }
    }
    
    private void initUi() {
        setPageTitle();
        bindViews();
    }
    
    /**
     * The progress indicator stays up until either callback runs. Only the first member in the
     * response is used; if there is none or it has no cards, memberCards stays empty and the
     * adapter shows the background image.
     */
    private void loadMemberCards() {
        setProgressVisible(true);
        DayMemberModule.getInstance().fetchMemberDetail(userId, this, new ChoiceListCallback() {
            @Override
            public void onSuccess(ArrayList<Member2> members) {
                setProgressVisible(false);
                if (members.size() > 0) {
                    if (members.get(0).getMemberCards().size() > 0) {
                        filterAvailableCards(members.get(0).getMemberCards());
                        // The adapter already exists here because onCreate runs initUi before
                        // loadMemberCards, so this only rebinds the rows.
                        refreshList();
                    }
                }
            }
            
            @Override
            public void onError(ResponseStatus responseStatus) {
                setProgressVisible(false);
                AppUtils.showError(SelectMemberCardActivity.this, responseStatus);
            }
        });
    }
    
    private void setPageTitle() {
        setTitle(R.string.text_select_member_card);
    }
    
    private void setEmptyVisibility(int visibility) {
        backgroundImage.setVisibility(visibility);
    }
    
    private void bindViews() {
        memberListView = (ListView) findViewById(R.id.lv_member_card);
        backgroundImage = (ImageView) findViewById(R.id.iv_member_card_background);
        refreshList();
    }
    
    /**
     * The first call creates and attaches the adapter; later calls rebind every visible row, which
     * is how tapping one row clears the check on another.
     */
    private void refreshList() {
        if (cardAdapter == null) {
            cardAdapter = new CardAdapter();
            memberListView.setAdapter(cardAdapter);
        } else {
            cardAdapter.notifyDataSetChanged();
        }
    }
    
    /**
     * Start type 1: returns both ids with RESULT_OK. typeId changes from -1 only when a row with a
     * type is tapped on this screen.
     */
    private void submitSelection() {
        if (memberCardId != -1) {
            Intent intent = new Intent();
            intent.putExtra("result_select_tid", typeId);
            intent.putExtra("result_select_mid", memberCardId);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            AppUtils.showToast(getBaseContext(), R.string.text_please_select_member_card);
        }
    }
    
    /**
     * Start type 2: sends the field name "member_card_id" and the chosen id as a string for
     * lessonId, with coachId and userId; on success it shows a toast and closes without setting a
     * result.
     */
    private void submitModify() {
        if (memberCardId == -1) {
            AppUtils.showToast(getBaseContext(), R.string.text_please_select_member_card);
        } else {
            setProgressVisible(true);
            LessonRecordManager.getInstance().modifyLesson(lessonId, coachId, "member_card_id", Integer.toString(memberCardId), userId,
                this, new OptionListCallback() {
                    @Override
                    public void onSuccess(ArrayList<Lesson> lessons) {
                        setProgressVisible(false);
                        AppUtils.showToast(getBaseContext(), R.string.text_modify_success);
                        finish();
                    }
                    
                    @Override
                    public void onError(ResponseStatus responseStatus) {
                        setProgressVisible(false);
                        AppUtils.showError(SelectMemberCardActivity.this, responseStatus);
                    }
                });
        }
    }
    
    @Override
    public void confirm() {
        switch (startType) {
            case 1:
                submitSelection();
                break;
            case 2:
                submitModify();
                break;
            default:
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_select_member_card);
        // Order matters: initData creates memberCards and reads userId, initUi finds the views and
        // attaches the adapter, and only then does loadMemberCards use userId and call
        // refreshList.
        initData();
        initUi();
        loadMemberCards();
    }
    
    /**
     * Rows expose no item or id (getItem returns null, getItemId 0); selection is kept in the
     * activity's memberCardId and typeId fields.
     */
    private class CardAdapter extends BaseAdapter
    {
        @Override
        public int getCount() {
            // Besides counting, this shows the background image when no usable card is left and
            // hides it otherwise, and it runs each time the list rebinds.
            int count = 0;
            if (memberCards.size() > 0) {
                setEmptyVisibility(View.GONE);
                count = memberCards.size();
            } else {
                setEmptyVisibility(View.VISIBLE);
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
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CardViewHolder holder;
            final MemberCard memberCard = memberCards.get(position);
            final CardType type = memberCard.getCardType();
            if (convertView == null) {
                convertView = View.inflate(getBaseContext(), R.layout.item_select_member_card_lv, null);
                holder = new CardViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                // A reused row brings back its holder from the tag, so every view below is set
                // again for the new position.
                holder = (CardViewHolder) convertView.getTag();
            }
            
            final CardViewHolder viewHolder = holder;
            // Remaining lessons is total minus learnt; for example, 12 and 5 show 7.
            holder.remainLessons.setText(Integer.toString(memberCard.getTotal() - memberCard.getLearnt()));
            holder.buyTime.setText(AppUtils.formatDate(memberCard.getStartTime()));
            holder.deadlineTime.setText(AppUtils.formatDate(memberCard.getEndTime()));
            if (type != null) {
                holder.typeName.setText(type.getName());
                holder.typePrice.setText(String.format(getString(R.string.text_RMB), type.getPrice()));
                // The check mark follows memberCardId, not the row's old state, so recycled rows
                // show the right selection.
                holder.checkBox.setChecked(memberCardId == memberCard.getId());
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping an unchecked row selects its card and type; tapping the checked
                        // row sets both back to -1. refreshList then redraws, so any other row
                        // that was checked loses its mark.
                        if (!viewHolder.checkBox.isChecked()) {
                            viewHolder.checkBox.setChecked(true);
                            typeId = type.getId();
                            memberCardId = memberCard.getId();
                        } else {
                            viewHolder.checkBox.setChecked(false);
                            memberCardId = -1;
                            typeId = -1;
                        }
                        refreshList();
                    }
                });
            } else {
                // A recycled row must not keep the previous card's type, check or listener.
                holder.typeName.setText("");
                holder.typePrice.setText("");
                holder.checkBox.setChecked(false);
                // Without a listener, a card whose type is null cannot be chosen from this list.
                convertView.setOnClickListener(null);
            }
            return convertView;
        }
    }
    
    /**
     * Looks up the row's views once when the row is inflated and keeps them for each time the row
     * is reused.
     */
    private class CardViewHolder
    {
        TextView typeName;
        TextView typePrice;
        TextView remainLessons;
        TextView buyTime;
        TextView deadlineTime;
        CheckBox checkBox;
        
        CardViewHolder(View root) {
            typeName = (TextView) root.findViewById(R.id.tv_member_card_type_name);
            typePrice = (TextView) root.findViewById(R.id.tv_member_card_type_price);
            remainLessons = (TextView) root.findViewById(R.id.tv_member_card_lesson_remain);
            buyTime = (TextView) root.findViewById(R.id.tv_member_card_buy_time);
            deadlineTime = (TextView) root.findViewById(R.id.tv_member_card_deadline_time);
            checkBox = (CheckBox) root.findViewById(R.id.cb_member_card_type);
        }
    }
}
