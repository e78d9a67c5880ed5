/*
 * Lets a user pick one member card type from all known types, shown highest id first. Start types
 * 1 and 2 return the chosen type id to the caller, and start type 3 saves it as the type of an
 * existing member card. The list is filled from getAllMemberCardTypes straight away. After
 * fetchAllMemberCardTypes succeeds, it is read, sorted and rebound again. The chosen id lives in
 * selectedTypeId, which the row listeners write and confirm() reads.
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
import com.taltalia.everyday.manage.jiaheng.api.Member2;
import com.taltalia.everyday.manage.jiaheng.api.ResponseStatus;
import com.taltalia.everyday.manage.jiaheng.api.SlotListCallback;
import com.taltalia.everyday.manage.jiaheng.base.CommonActionBarActivity;
import com.taltalia.everyday.manage.jiaheng.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SelectMemberCardTypeActivity extends CommonActionBarActivity
{
    private ListView listView;
    private ImageView backgroundImage;
    
    /**
     * Replaced rather than updated on each load; the adapter reads this field on every call, so it
     * sees the new list after refreshAdapter.
     */
    private ArrayList<CardType> cardTypes;
    private int userId;
    private int memberCardId;
    /**
     * Chosen type id, or -1 for none; seeded from the intent so the caller's current type shows
     * checked.
     */
    private int selectedTypeId;
    
    private CardTypeAdapter cardAdapter;
    
    private int startType;
    
    /**
     * Sorts in place in descending order of id; for example, ids 3, 9, 5 become 9, 5, 3.
     */
    private void sortByIdDesc(ArrayList<CardType> cardTypes) {
        Collections.sort(cardTypes, new Comparator<CardType>() {
            @Override
            public int compare(CardType lhs, CardType rhs) {
                return rhs.getId() - lhs.getId();
            }
        });
    }
    
    private void initData() {
        readIntent();
        loadData();
    }
    
    private void initUi() {
        setupTitleBar();
        loadViews();
    }
    
    private void setupTitleBar() {
        setTitle(R.string.text_select_member_card_type);
        setSaveEnabled(true);
        // readIntent overwrites this with the confirm text for start types 1 and 2, so start type
        // 3 keeps the save text; this depends on setupTitleBar running first.
        setConfirmText(R.string.text_save);
    }
    
    private void loadViews() {
        findViews();
    }
    
    private void setEmptyVisibility(int visibility) {
        backgroundImage.setVisibility(visibility);
    }
    
    private void readIntent() {
        // This empty list is replaced by loadCardTypes straight after readIntent.
        cardTypes = new ArrayList<>();
        Intent intentFromPrevious = getIntent();
        startType = intentFromPrevious.getIntExtra("request_start_type", -1);
        switch (startType) {
            case 1:
                selectedTypeId = intentFromPrevious.getIntExtra("send_add_member_tid", -1);
                setConfirmText(R.string.text_confirm);
                break;
            case 2:
                selectedTypeId = intentFromPrevious.getIntExtra("send_add_member_tid", -1);
                setConfirmText(R.string.text_confirm);
                break;
            case 3:
                // Only start type 3 reads the card and user ids, which submitModify needs.
                memberCardId = intentFromPrevious.getIntExtra("send_modify_member_card_mid", -1);
                userId = intentFromPrevious.getIntExtra("send_modify_member_card_uid", -1);
                selectedTypeId = intentFromPrevious.getIntExtra("send_modify_member_card_tid", -1);
                break;
            default:
        }
    }
    
    private void loadData() {
        loadCardTypes();
        fetchCardTypes();
    }
    
    private void findViews() {
        listView = (ListView) findViewById(R.id.lv_member_card_type);
        backgroundImage = (ImageView) findViewById(R.id.iv_member_card_type_background);
    }
    
    /**
     * listView must already be found, because refreshAdapter attaches the adapter to it on the
     * first call.
     */
    private void loadCardTypes() {
        cardTypes = DayMemberModule.getInstance().getAllMemberCardTypes(this);
        sortByIdDesc(cardTypes);
        refreshAdapter();
    }
    
    private void fetchCardTypes() {
        DayMemberModule.getInstance().fetchAllMemberCardTypes(this, new SlotListCallback() {
            @Override
            public void onSuccess(ArrayList<CardType> cardTypes) {
                // The list passed in is not used; the types are read again from
                // getAllMemberCardTypes, then sorted and rebound.
                loadCardTypes();
            }
            
            @Override
            public void onError(ResponseStatus responseStatus) {
                // On failure the list keeps the types shown by the first loadCardTypes.
                AppUtils.showError(SelectMemberCardTypeActivity.this, responseStatus);
            }
        });
    }
    
    /**
     * The first call creates and attaches the adapter; later calls rebind all rows, so a tap on
     * one row clears the check on another.
     */
    private void refreshAdapter() {
        if (cardAdapter == null) {
            cardAdapter = new CardTypeAdapter();
            listView.setAdapter(cardAdapter);
        } else {
            cardAdapter.notifyDataSetChanged();
        }
    }
    
    /**
     * Start types 1 and 2 behave the same: return "result_select_tid" with RESULT_OK, or ask for a
     * selection if none is chosen.
     */
    private void submitNewTypeResult() {
        if (selectedTypeId != -1) {
            Intent intent = new Intent();
            intent.putExtra("result_select_tid", selectedTypeId);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            AppUtils.showToast(getBaseContext(), R.string.text_please_select_member_card_type);
        }
    }
    
    private void submitAddTypeResult() {
        if (selectedTypeId != -1) {
            Intent intent = new Intent();
            intent.putExtra("result_select_tid", selectedTypeId);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            AppUtils.showToast(getBaseContext(), R.string.text_please_select_member_card_type);
        }
    }
    
    /**
     * Start type 3: sends "member_card_type_id" and the chosen id as a string for memberCardId and
     * userId; on success it shows a toast and closes without setting a result.
     */
    private void submitModify() {
        if (selectedTypeId != -1) {
            setProgressVisible(true);
            DayMemberModule.getInstance().modifyMemberCard(memberCardId, "member_card_type_id", Integer.toString(selectedTypeId), userId, this,
                new ChoiceListCallback() {
                    @Override
                    public void onSuccess(ArrayList<Member2> members) {
                        setProgressVisible(false);
                        AppUtils.showToast(getBaseContext(), R.string.text_modify_success);
                        finish();
                    }
                    
                    @Override
                    public void onError(ResponseStatus responseStatus) {
                        setProgressVisible(false);
                        AppUtils.showError(SelectMemberCardTypeActivity.this, responseStatus);
                    }
                });
        } else {
            AppUtils.showToast(getBaseContext(), R.string.text_please_select_member_card_type);
        }
    }
    
    @Override
    public void confirm() {
        switch (startType) {
            case 1:
                submitNewTypeResult();
                break;
            case 2:
                submitAddTypeResult();
                break;
            case 3:
                submitModify();
                break;
            default:
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_set_member_card_type);
        // initUi must come first: findViews sets listView before loadCardTypes attaches the
        // adapter, and readIntent's confirm text must come after setupTitleBar's.
        initUi();
        initData();
    }
    
    private class CardTypeViewHolder
    {
        TextView typeName;
        TextView typePrice;
        CheckBox typeCheck;
        
        CardTypeViewHolder(View root) {
            typeName = (TextView) root.findViewById(R.id.tv_member_card_type_name);
            typePrice = (TextView) root.findViewById(R.id.tv_member_card_type_price);
            typeCheck = (CheckBox) root.findViewById(R.id.cb_member_card_type);
        }
    }
    
    /**
     * Rows expose no item or id; getCount also shows the background image when no type is loaded
     * and hides it otherwise.
     */
    private class CardTypeAdapter extends BaseAdapter
    {
        @Override
        public int getCount() {
            int count = 0;
            if (cardTypes.size() > 0) {
                setEmptyVisibility(View.GONE);
                count = cardTypes.size();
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
            CardTypeViewHolder holder;
            final CardType cardType = cardTypes.get(position);
            if (convertView == null) {
                convertView = View.inflate(getBaseContext(), R.layout.item_select_member_card_type_lv, null);
                holder = new CardTypeViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (CardTypeViewHolder) convertView.getTag();
            }
            
            final CardTypeViewHolder viewHolder = holder;
            holder.typeName.setText(cardType.getName());
            holder.typePrice.setText(String.format(getString(R.string.text_RMB), cardType.getPrice()));
            // The check mark follows selectedTypeId, so a recycled row shows the right state.
            holder.typeCheck.setChecked(selectedTypeId == cardType.getId());
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping an unchecked row selects its type; tapping the checked row sets the
                    // choice back to -1. refreshAdapter then redraws every row.
                    if (!viewHolder.typeCheck.isChecked()) {
                        viewHolder.typeCheck.setChecked(true);
                        selectedTypeId = cardType.getId();
                    } else {
                        viewHolder.typeCheck.setChecked(false);
                        selectedTypeId = -1;
                    }
                    refreshAdapter();
                }
            });
            return convertView;
        }
    }
}
