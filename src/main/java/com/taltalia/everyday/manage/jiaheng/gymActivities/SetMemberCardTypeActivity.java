/*
 * Lists the member card types in a ListView, ordered by descending id, and opens the detail screen
 * either to edit a tapped type or to add a new one. onCreate builds the UI before loading data,
 * because fetchCardTypes attaches the adapter to listView and needs findViews to have run first.
 * The list is first filled from DayMemberModule's getAllMemberCardTypes. A remote fetch is then
 * requested, and on success the same getter is read again. Results from the detail screen reload
 * the list on every return under request code 101, and under 102 only on RESULT_OK.
 */
package com.taltalia.everyday.manage.jiaheng.gymActivities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.taltalia.everyday.manage.jiaheng.R;
import com.taltalia.everyday.manage.jiaheng.api.CardType;
import com.taltalia.everyday.manage.jiaheng.api.DayMemberModule;
import com.taltalia.everyday.manage.jiaheng.api.ResponseStatus;
import com.taltalia.everyday.manage.jiaheng.api.SlotListCallback;
import com.taltalia.everyday.manage.jiaheng.base.CommonActionBarActivity;
import com.taltalia.everyday.manage.jiaheng.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;

public class SetMemberCardTypeActivity extends CommonActionBarActivity {

    private ListView listView;
    private ArrayList<CardType> cardTypes;
    private CardTypeAdapter adapter;
    private ImageView backgroundView;

    /**
     * Sorts in place, largest id first: ids 3, 7, 5 become 7, 5, 3.
     */
    private void sortCardTypes(ArrayList<CardType> cardTypes) {
        Collections.sort(cardTypes,
                (first, second) -> second.getId() - first.getId());
    }

    /**
     * The empty list created here is replaced at once by fetchCardTypes, which assigns a new list
     * to the field.
     */
    private void initData() {
        initCardTypeList();
        loadCardTypes();
    }

    private void initUi() {
        setupToolbar();
        initViews();
    }

    private void setupToolbar() {
        setTitle(R.string.text_member_card_type);
        setSaveEnabled(true);
        setConfirmText(R.string.text_add);
    }

    private void initViews() {
        findViews();
    }

    private void setBackgroundVisibility(int visibility) {
        backgroundView.setVisibility(visibility);
    }

    private void initCardTypeList() {
        cardTypes = new ArrayList<CardType>();
    }

    private void loadCardTypes() {
        fetchCardTypes();
        subscribeCardTypeChanges();
    }

    private void findViews() {
        listView = (ListView) findViewById(R.id.lv_member_card_type);
        backgroundView = (ImageView) findViewById(R.id.iv_member_card_type_background);
    }

    /**
     * The field is reassigned rather than refilled, which works because the adapter reads
     * cardTypes on every call instead of holding its own copy.
     */
    private void fetchCardTypes() {
        cardTypes = DayMemberModule.getInstance().getAllMemberCardTypes(this);
        sortCardTypes(cardTypes);
        refreshAdapter();
    }

    /**
     * The success callback ignores its data argument and rebuilds the list through fetchCardTypes;
     * an error only shows a message and leaves the current list on screen.
     */
    private void subscribeCardTypeChanges() {
        DayMemberModule.getInstance().fetchAllMemberCardTypes(this, new SlotListCallback() {
            @Override
            public void onSuccess(ArrayList<CardType> data) {
                fetchCardTypes();
            }

            @Override
            public void onError(ResponseStatus status) {
                AppUtils.showError(SetMemberCardTypeActivity.this, status);
            }
        });
    }

    /**
     * The first call creates the adapter and attaches it to listView; later calls only notify it,
     * so the list keeps a single adapter.
     */
    private void refreshAdapter() {
        if (adapter == null) {
            adapter = new CardTypeAdapter();
            listView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Opens the detail screen with no card type extra, under request code 102, which
     * onActivityResult treats as an add.
     */
    @Override
    public void confirm() {
        Intent intent = new Intent(this, MemberCardTypeDetailActivity.class);
        startActivityForResult(intent, 102);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 101 comes from tapping a row, and 102 comes from the add button.
        switch (requestCode) {
            case 101:
                fetchCardTypes();
                break;
            case 102:
                if (resultCode == RESULT_OK) {
                    fetchCardTypes();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_member_card_type);
        initUi();
        initData();
    }

    /**
     * Holds the row's four views so a recycled row can be re-bound without repeating findViewById;
     * getView stores it in the view's tag.
     */
    private class CardTypeHolder {
        TextView nameView;
        TextView priceView;
        TextView priceLabelView;
        ImageView imageView;

        CardTypeHolder(View view) {
            nameView = (TextView) view.findViewById(R.id.tv_member_card_type_name);
            priceView = (TextView) view.findViewById(R.id.tv_member_card_type_price);
            priceLabelView = (TextView) view.findViewById(R.id.card_price_label);
            imageView = (ImageView) view.findViewById(R.id.card_type_image);
        }
    }

    private class CardTypeAdapter extends BaseAdapter {
        /**
         * The price goes through the text_RMB format string. The type then picks the label and
         * icon: for example, type 3 gets the couple unit-price label and the couple single image.
         */
        private void bindCardType(CardTypeHolder holder, CardType cardType) {
            holder.nameView.setText(cardType.getName());
            holder.priceView.setText(String.format(getString(R.string.text_RMB), cardType.getPrice()));
            int price_label;
            int type_image;
            // 2: VIP total, 3: couple single, 4: couple total, anything else: VIP single
            switch (cardType.getType()) {
                case 2:
                    price_label = R.string.text_member_card_sum_price;
                    type_image = R.mipmap.card_type_vip_total;
                    break;
                case 3:
                    price_label = R.string.text_member_card_couple_unit_price;
                    type_image = R.mipmap.card_type_couple_single;
                    break;
                case 4:
                    price_label = R.string.text_member_card_couple_sum_price;
                    type_image = R.mipmap.card_type_couple_total;
                    break;
                default:
                    price_label = R.string.text_member_card_unit_price;
                    type_image = R.mipmap.card_type_vip_single;
                    break;
            }
            holder.priceLabelView.setText(price_label);
            holder.imageView.setImageResource(type_image);
        }

        // Also shows the empty-list background when there are no card types
        @Override
        public int getCount() {
            // ListView calls this during layout, so the background image follows the list size
            // after each notifyDataSetChanged.
            int count = 0;
            if (cardTypes.size() > 0) {
                setBackgroundVisibility(View.GONE);
                count = cardTypes.size();
            } else {
                setBackgroundVisibility(View.VISIBLE);
            }
            return count;
        }

        /**
         * Rows read cardTypes directly in getView, so neither this method nor getItemId is used
         * for binding.
         */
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
            CardTypeHolder holder;
            // Declared final so the click listener below captures this row's card type.
            final CardType cardType = cardTypes.get(position);
            // A fresh row is inflated only when there is no recycled view; otherwise the holder
            // saved in the tag is reused.
            if (convertView == null) {
                convertView = View.inflate(getBaseContext(), R.layout.item_member_card_type_lv, null);
                holder = new CardTypeHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (CardTypeHolder) convertView.getTag();
            }
            bindCardType(holder, cardType);
            // The listener is set again on every bind, so a recycled view opens the card type it
            // currently shows, not an earlier one.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getBaseContext(), MemberCardTypeDetailActivity.class);
                    // The tapped card type travels under the key send_member_card_type_data;
                    // request code 101 makes the list reload whatever the result code.
                    intent.putExtra("send_member_card_type_data", cardType);
                    startActivityForResult(intent, 101);
                }
            });
            return convertView;
        }
    }
}
