/*
 * Shows one member's profile, the member's cards and an optional supplement user, and lets staff
 * edit, block or add to them. onResume first fills the screen through DayMemberModule.getMember,
 * then asks the server for fresh detail and fills it again when the answer comes back. Every edit,
 * block and delete goes through DayMemberModule and, on success, ends in the same reloadMemberData
 * call. Each field row is inflated on its own, and its click is routed by its title string
 * resource to an editing activity, a date picker or an option picker. setUid must be called before
 * the fragment resumes, and the shared fields member, cards and nowMillis decide validity colors
 * and card order.
 */
package com.taltalia.everyday.manage.jiaheng;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.OptionsPickerView;
import com.bigkoo.pickerview.TimePickerView;
import com.github.siyamed.shapeimageview.CircularImageView;
import com.taltalia.everyday.manage.jiaheng.api.CardType;
import com.taltalia.everyday.manage.jiaheng.api.ChoiceListCallback;
import com.taltalia.everyday.manage.jiaheng.api.DayMemberModule;
import com.taltalia.everyday.manage.jiaheng.api.Member2;
import com.taltalia.everyday.manage.jiaheng.api.MemberCard;
import com.taltalia.everyday.manage.jiaheng.api.ResponseStatus;
import com.taltalia.everyday.manage.jiaheng.api.StringCallback;
import com.taltalia.everyday.manage.jiaheng.api.UserProfile;
import com.taltalia.everyday.manage.jiaheng.storage.BitmapLoader;
import com.taltalia.everyday.manage.jiaheng.util.AppUtils;
import com.taltalia.everyday.manage.jiaheng.dialog.ConfirmDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

/**
 * Owns the whole detail screen. The views are bound once in onCreateView, while the data fields
 * are replaced on every reload, so listeners built inside rows capture the values that were
 * current when the row was built.
 */
public class MemberDetailFragment extends Fragment {

    private RelativeLayout topArea;
    private CircularImageView headImage;
    private TextView nameText;
    private TextView phoneText;
    private TextView blockText;
    private ImageView topIndicator;
    private LinearLayout topDetailArea;

    private Button addCardButton;
    private View buttonGap;
    private Button addSupplementButton;
    private LinearLayout contentDetailArea;
    private TextView supplementTitle;
    private RelativeLayout supplementTopArea;
    private ImageView supplementIndicator;
    private CircularImageView supplementHeadImage;
    private TextView supplementNameText;
    private TextView supplementPhoneText;
    private LinearLayout supplementContentArea;

    private ListView cardList;
    private RelativeLayout progressArea;

    private int grayColor;
    private int normalColor;
    private int mainColor;

    private View rootView;
    /**
     * Member id set through setUid. A value of -1 skips the server fetch; if setUid is never
     * called the field stays 0 and the fetch still runs.
     */
    private int uid;
    /**
     * Clock reading taken once in initData and reused for every validity check in the adapter, the
     * header and the sort, so those checks do not move while the screen stays open.
     */
    private long nowMillis;

    private Member2 member;
    /**
     * Starts as an empty list so the adapter can report a count before any member is loaded. After
     * that it is replaced by the member's own card list on each reload.
     */
    private ArrayList<MemberCard> cards;

    /**
     * Created on the first reload and kept afterwards; later reloads only notify it.
     */
    private CardAdapter adapter;

    /**
     * Must run before the first reload: it creates the empty card list and reads the clock and the
     * three colors that every row builder applies.
     */
    private void initData() {
        cards = new ArrayList<>();
        nowMillis = AppUtils.getCurrentTime();
        normalColor = AppUtils.getColor(R.color.text_color_normal_black, getContext());
        grayColor = AppUtils.getColor(R.color.text_color_cancel_gray, getContext());
        mainColor = AppUtils.getColor(R.color.main_color, getContext());
    }

    /**
     * The progress area is bound first so setProgressVisible works once the other views exist; the
     * card list itself is not given an adapter until setupCardAdapter runs.
     */
    private void bindViews() {
        progressArea = (RelativeLayout) rootView.findViewById(R.id.fragment_member_progress_area);
        bindMemberViews();
        bindCardList();
        bindButtons();
    }

    private void bindMemberViews() {
        topArea = (RelativeLayout) rootView.findViewById(R.id.rl_member_top_area);
        headImage = (CircularImageView) rootView.findViewById(R.id.civ_member_detail_head);
        nameText = (TextView) rootView.findViewById(R.id.tv_member_detail_name);
        phoneText = (TextView) rootView.findViewById(R.id.tv_member_detail_phone);
        blockText = (TextView) rootView.findViewById(R.id.tv_member_detail_is_block);
        topIndicator = (ImageView) rootView.findViewById(R.id.member_detail_info_hide_indicator);
        topDetailArea = (LinearLayout) rootView.findViewById(R.id.ll_member_top_detail_area);

        contentDetailArea = (LinearLayout) rootView.findViewById(R.id.ll_member_content_detail_area);

        supplementTitle = (TextView) rootView.findViewById(R.id.tv_supplement_info_title);
        supplementContentArea = (LinearLayout) rootView.findViewById(R.id.ll_member_supplement_content_detail_area);
        supplementIndicator = (ImageView) rootView.findViewById(R.id.member_detail_supplement_info_hide_indicator);
        supplementHeadImage = (CircularImageView) rootView.findViewById(R.id.civ_member_supplement_detail_head);
        supplementNameText = (TextView) rootView.findViewById(R.id.tv_member_supplement_detail_name);
        supplementPhoneText = (TextView) rootView.findViewById(R.id.tv_member_supplement_detail_phone);
        supplementTopArea = (RelativeLayout) rootView.findViewById(R.id.supplement_info_top_area);
    }

    private void bindCardList() {
        cardList = (ListView) rootView.findViewById(R.id.lv_member_card);
    }

    private void bindButtons() {

        addCardButton = (Button) rootView.findViewById(R.id.btn_add_member_card);
        // Opens the add-card screen for this member's uid and phone.
        addCardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAddMemberCard();
            }
        });
        buttonGap = rootView.findViewById(R.id.member_detail_btn_gap);
        // Its visibility is decided later by refreshSupplementButtons, together with buttonGap, so
        // both always appear or disappear together.
        addSupplementButton = (Button) rootView.findViewById(R.id.btn_add_supplement_member);
        addSupplementButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAddSupplement();
            }
        });
    }

    private void setupClickListeners() {
        // Toggles the member's detail section and swaps the indicator icon. Only GONE and VISIBLE
        // are handled; if the section were INVISIBLE, the tap would do nothing.
        topArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (contentDetailArea != null) {
                    switch (contentDetailArea.getVisibility()) {
                        case View.GONE:
                            contentDetailArea.setVisibility(View.VISIBLE);
                            topIndicator.setImageResource(R.mipmap.disclosure_indicator_clicked);
                            break;
                        case View.VISIBLE:
                            contentDetailArea.setVisibility(View.GONE);
                            topIndicator.setImageResource(R.mipmap.disclosure_indicator);
                            break;
                        default:
                            break;
                    }
                }
            }
        });
        // The supplement header gets its toggle only if it is visible when this runs, which
        // happens during onCreateView and before onResume loads any member. Its tap then flips the
        // supplement content area between GONE and VISIBLE.
        if (supplementTopArea.getVisibility() == View.VISIBLE) {
            supplementTopArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (supplementContentArea != null) {
                        if (supplementContentArea.getVisibility() == View.VISIBLE) {
                            supplementContentArea.setVisibility(View.GONE);
                            supplementIndicator.setImageResource(R.mipmap.disclosure_indicator);
                        } else {
                            supplementContentArea.setVisibility(View.VISIBLE);
                            supplementIndicator.setImageResource(R.mipmap.disclosure_indicator_clicked);
                        }
                    }
                }
            });
        }
    }

    private void openAddSupplement() {
        // Launches AddMemberActivity with "add_member_type" set to 2 and this member's uid under
        // "uid_to_add_supplement"; that activity reads both values.
        Intent i = new Intent(getActivity(), AddMemberActivity.class);
        i.putExtra("add_member_type", 2);
        i.putExtra("uid_to_add_supplement", uid);
        startActivity(i);
    }

    private void openAddMemberCard() {
        Intent i = new Intent(getContext(), AddMemberCardActivity.class);
        i.putExtra("send_add_member_card_uid", uid);
        // Reads the phone from the loaded member, so this expects reloadMemberData to have found a
        // member first.
        i.putExtra("send_add_member_card_phone", member.getPhone());
        startActivity(i);
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    /**
     * Shows what getMember returns right away, then starts the network refresh, which reloads
     * again when it answers.
     */
    private void refreshAll() {
        reloadMemberData();
        fetchMemberFromServer();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_member_detail, container, false);
        initData();
        bindViews();
        setupClickListeners();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshAll();
    }

    /**
     * If getMember returns null, cards keeps its old list and fillMemberDetail returns early, but
     * the adapter is still set up or notified. When a member is found, its cards are sorted in
     * place before the list is redrawn.
     */
    private void reloadMemberData() {
        member = DayMemberModule.getInstance().getMember(uid, getContext());
        if (member != null) {
            cards = member.getMemberCards();
            sortCards();
        }
        fillMemberDetail();
        setupCardAdapter();
    }

    private void fetchMemberFromServer() {
        // With uid -1 no request is made and the screen keeps only the reloaded data.
        if (uid != -1) {
            setProgressVisible(true);
            // The callback ignores the members list it is given and re-reads through
            // reloadMemberData instead, so the screen always comes from getMember.
            DayMemberModule.getInstance().fetchMemberDetail(uid, getContext(), new ChoiceListCallback() {
                @Override
                public void onSuccess(ArrayList<Member2> members) {
                    // The views are touched only while the fragment is attached to a live activity.
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        setProgressVisible(false);
                        reloadMemberData();
                    }
                }

                @Override
                public void onError(ResponseStatus error) {
                    // On an error the screen is still reloaded, so any data getMember can supply
                    // stays visible, and the error is shown afterwards.
                    if (getActivity() == null) {
                        return;
                    }
                    setProgressVisible(false);
                    reloadMemberData();
                    AppUtils.showError(getActivity(), error);
                }
            });
        }
    }

    /**
     * The first call attaches a new adapter and later calls only notify it. In both cases
     * setListViewHeight then resizes the list to fit the current rows.
     */
    private void setupCardAdapter() {
        if (adapter == null) {
            adapter = new CardAdapter();
            cardList.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
        AppUtils.setListViewHeight(cardList);
    }

    /**
     * Adapts the cards field. Items are looked up straight from cards by position, which is why
     * getItem and getItemId are not used by this screen.
     */
    private class CardAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Returns the size of the list, or 0 when the list is empty.
            return cards.size() > 0 ? cards.size() : 0;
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
        public View getView(final int position, View convertView, ViewGroup parent) {

            CardViewHolder viewHolder;

            // A card counts as valid only when it is not canceled, still has lessons left, and
            // ends strictly after nowMillis. For example, total 10 and learnt 10 leaves 0 lessons,
            // so the row is grayed.
            final MemberCard card = cards.get(position);
            CardType cardType = card.getCardType();
            boolean isNotCanceled = card.getIsCanceled() == 0;
            boolean isNotEmpty = card.getTotal() - card.getLearnt() > 0;
            boolean isNotOverdue = card.getEndTime() > nowMillis;
            final boolean isValidate = isNotCanceled && isNotEmpty && isNotOverdue;

            // Recycled rows keep their holder in the view tag, which avoids repeating the
            // findViewById lookups.
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.item_member_card_lv, null);
                viewHolder = new CardViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (CardViewHolder) convertView.getTag();
            }

            if (!isValidate) {
                viewHolder.nameText.setTextColor(grayColor);
            } else {
                viewHolder.nameText.setTextColor(normalColor);
            }
            // A missing card type, or one with an empty name, falls back to the default type-name
            // string; the price is left blank only when the type itself is null.
            if (cardType != null && !cardType.getName().isEmpty()) {
                viewHolder.nameText.setText(cardType.getName());
            } else {
                viewHolder.nameText.setText(R.string.text_member_card_type_name);
            }
            if (!isValidate) {
                viewHolder.priceText.setTextColor(grayColor);
            } else {
                viewHolder.priceText.setTextColor(normalColor);
            }
            if (cardType != null) {
                viewHolder.priceText.setText(String.format(getString(R.string.text_RMB), cardType.getPrice()));
            } else {
                viewHolder.priceText.setText("");
            }

            // Canceled cards show the text_key label in the main-color style. Active cards show
            // text_block in the reversed style.
            if (!isNotCanceled) {
                viewHolder.actionButton.setText(R.string.text_key);
                viewHolder.actionButton.setBackgroundResource(R.drawable.radius_4dp_btn_main_color_selector);
                viewHolder.actionButton.setTextColor(AppUtils.getMainButtonTextColor(getContext()));
            } else {
                viewHolder.actionButton.setText(R.string.text_block);
                viewHolder.actionButton.setBackgroundResource(R.drawable.radius_4dp_btn_main_color_selector_revert);
                viewHolder.actionButton.setTextColor(AppUtils.getRevertButtonTextColor(getContext()));
            }

            // Required because convertView is reused: without clearing it, rows left over from the
            // previous position would pile up under this card.
            viewHolder.detailArea.removeAllViews();
            // Remaining lessons use a read-only info row. The count, start and end rows are
            // clickable card rows that lead to editing.
            viewHolder.detailArea.addView(buildInfoRow(R.string.text_lesson_remain, Integer.toString(card.getTotal() - card.getLearnt()), isValidate));
            viewHolder.detailArea.addView(buildCardRow(R.string.text_lesson_count, Integer.toString(card.getTotal()), card, isValidate));
            viewHolder.detailArea.addView(buildCardRow(R.string.text_buy_member_card_time, AppUtils.formatDate(card.getStartTime()), card, isValidate));
            viewHolder.detailArea.addView(buildCardRow(R.string.text_member_card_deadline, AppUtils.formatDate(card.getEndTime()), card, isValidate));

            viewHolder.actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sends 1 for a card that is not canceled and 0 for a canceled one, so each
                    // tap asks for the opposite of the card's current state.
                    toggleCardState(card.getId(), isNotCanceled ? 1 : 0);
                }
            });
            // Tapping the type area opens the type picker for this card.
            viewHolder.typeArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openSelectCardType(card);
                }
            });
            return convertView;
        }
    }

    private void openSelectCardType(MemberCard card) {
        Intent i = new Intent(getContext(), SelectMemberCardTypeActivity.class);
        // Passes "request_start_type" as 3 together with the card id, owner uid and current type
        // id; SelectMemberCardTypeActivity reads these extras.
        i.putExtra("request_start_type", 3);
        i.putExtra("send_modify_member_card_mid", card.getId());
        i.putExtra("send_modify_member_card_uid", card.getUid());
        i.putExtra("send_modify_member_card_tid", card.getMemberCardTypeId());
        startActivity(i);
    }

    /**
     * Shows progress, asks the server to set the card's blocked state, and on success picks the
     * toast from afterState (above 0 means blocked) before reloading.
     */
    private void toggleCardState(int cardId, int afterState) {
        setProgressVisible(true);
        DayMemberModule.getInstance().setMemberCardBlocked(cardId, afterState, uid, getContext(), new ChoiceListCallback() {
            @Override
            public void onSuccess(ArrayList<Member2> members) {
                setProgressVisible(false);
                AppUtils.showToast(getContext(), afterState > 0 ? R.string.text_block_success : R.string.text_key_success);
                reloadMemberData();
            }

            @Override
            public void onError(ResponseStatus error) {
                setProgressVisible(false);
                AppUtils.showError(getActivity(), error);
            }
        });
    }

    /**
     * Runs the supplement-button check before the null test, so with no member both buttons are
     * hidden and nothing else changes.
     */
    private void fillMemberDetail() {

        refreshSupplementButtons();
        // With no cached member there is nothing to show yet.
        if (member == null) {
            return;
        }

        // The header counts as valid only when remain is not 0 and validate is at or after
        // nowMillis. A member with 3 lessons left but a past validate date is grayed and labeled
        // text_invalid.
        boolean isNotEmpty = member.getRemain() != 0;
        boolean isNotOverdue = member.getValidate() >= nowMillis;
        final boolean isValidate = isNotEmpty && isNotOverdue;

        // The placeholder image is set before BitmapLoader runs, so a missing or slow image does
        // not leave the previous member's picture in place.
        headImage.setImageResource(R.mipmap.mei_splash);
        BitmapLoader.getInstance().displayImage(member.getImagePath(), member.getImg(), getContext(), headImage);
        if (!isValidate) {
            nameText.setTextColor(grayColor);
            phoneText.setTextColor(grayColor);
        } else {
            nameText.setTextColor(normalColor);
            phoneText.setTextColor(normalColor);
        }
        // Empty name or phone falls back to the label string so the header never looks blank.
        if (!member.getName().isEmpty()) {
            nameText.setText(member.getName());
        } else {
            nameText.setText(R.string.text_member_name);
        }
        if (!member.getPhone().isEmpty()) {
            phoneText.setText(member.getPhone());
        } else {
            phoneText.setText(R.string.text_phone);
        }
        if (isValidate) {
            blockText.setText(R.string.text_validate);
            blockText.setTextColor(mainColor);
        } else {
            blockText.setText(R.string.text_invalid);
            blockText.setTextColor(grayColor);
        }

        // Both areas are cleared first because this runs on every reload, and the rows would
        // otherwise be added again each time.
        topDetailArea.removeAllViews();
        topDetailArea.addView(buildInfoRow(R.string.text_lesson_remain, Integer.toString(member.getRemain()), isValidate));
        topDetailArea.addView(buildInfoRow(R.string.text_validate_date, AppUtils.formatDate(member.getValidate()), isValidate));

        contentDetailArea.removeAllViews();
        contentDetailArea.addView(buildInfoRow(R.string.text_member_card_count, Integer.toString(member.getMemberCards().size()), isValidate));
        contentDetailArea.addView(buildEditableRow(R.string.text_name, member.getName(), isValidate));
        contentDetailArea.addView(buildEditableRow(R.string.text_nickname, member.getNickname(), isValidate));
        contentDetailArea.addView(buildEditableRow(R.string.text_phone, member.getPhone(), isValidate));
        // Any isMale value above 0 is shown as man, and 0 or less as woman.
        contentDetailArea.addView(buildEditableRow(R.string.text_sex, member.isMale() > 0 ? getString(R.string.text_man) : getString(R.string.text_woman), isValidate));
        // The height number is placed into the text_height_cm format, so the row text carries the
        // unit. For that reason editMemberField re-reads the raw height instead of using this
        // text.
        contentDetailArea.addView(buildEditableRow(R.string.text_height, String.format(getString(R.string.text_height_cm), Integer.toString(member.getHeight())), isValidate));
        contentDetailArea.addView(buildEditableRow(R.string.text_birthday, AppUtils.formatDate(member.getBirthday()), isValidate));
        contentDetailArea.addView(buildEditableRow(R.string.text_id_card, member.getIdCard(), isValidate));

        // Fills or hides the supplement section, reusing the member's validity for its colors.
        showSupplementInfo(isValidate);
    }

    private void refreshSupplementButtons() {
        // The add-supplement button is hidden when there is no member or a supplement already
        // exists.
        if (member == null || member.getSupplementUser() != null) {
            setSupplementButtonsVisible(false);
        } else {
            ArrayList<MemberCard> cards = member.getMemberCards();
            boolean showSupplementButton = false;
            // Shows the button as soon as one card is not canceled, ends after the current clock
            // reading, has total above learnt, and returns true from hasTypeThreeOrFour. Unlike
            // the other checks, this one reads the clock again instead of using nowMillis.
            for (MemberCard card : cards) {
                if (card.getIsCanceled() == 0
                        && card.getEndTime() > AppUtils.getCurrentTime()
                        && card.getTotal() > card.getLearnt()
                        && card.hasTypeThreeOrFour()) {
                    showSupplementButton = true;
                    break;
                }
            }
            setSupplementButtonsVisible(showSupplementButton);
        }
    }

    /**
     * Keeps the gap view in step with the button so the layout does not leave space for a missing
     * button.
     */
    private void setSupplementButtonsVisible(Boolean isVisible) {
        if (isVisible) {
            addSupplementButton.setVisibility(View.VISIBLE);
            buttonGap.setVisibility(View.VISIBLE);
        } else {
            addSupplementButton.setVisibility(View.GONE);
            buttonGap.setVisibility(View.GONE);
        }
    }

    /**
     * Expects member to be non-null, which fillMemberDetail ensures before calling. With no
     * supplement user, all three supplement views are hidden.
     */
    private void showSupplementInfo(boolean isAvailable) {
        UserProfile userProfile = member.getSupplementUser();
        if (userProfile == null) {
            supplementTitle.setVisibility(View.GONE);
            supplementTopArea.setVisibility(View.GONE);
            supplementContentArea.setVisibility(View.GONE);
        } else {
            supplementTitle.setVisibility(View.VISIBLE);
            supplementTopArea.setVisibility(View.VISIBLE);
            supplementNameText.setText(userProfile.getName());
            supplementPhoneText.setText(userProfile.getPhone());
            BitmapLoader.getInstance().displayImage(userProfile.getImagePath(), userProfile.getImageUri(),
                    getActivity(), supplementHeadImage);
            // Cleared on each reload for the same reason as the member's detail areas.
            supplementContentArea.removeAllViews();
            supplementContentArea.addView(buildClickableRow(R.string.text_name, userProfile.getName(), isAvailable));
            supplementContentArea.addView(buildClickableRow(R.string.text_nickname, userProfile.getNickname(), isAvailable));
            supplementContentArea.addView(buildClickableRow(R.string.text_phone, userProfile.getPhone(), isAvailable));
            supplementContentArea.addView(buildClickableRow(R.string.text_sex,
                    userProfile.getGender() > 0 ? getString(R.string.text_man) : getString(R.string.text_woman), isAvailable));
            supplementContentArea.addView(buildClickableRow(R.string.text_height,
                    String.format(getString(R.string.text_height_cm), Integer.toString(userProfile.getHeight())), isAvailable));
            supplementContentArea.addView(buildClickableRow(R.string.text_birthday,
                    AppUtils.formatDate(userProfile.getBirthday()), isAvailable));
            supplementContentArea.addView(buildClickableRow(R.string.text_id_card, userProfile.getIdCard(), isAvailable));
            // The delete button is looked up from rootView here instead of being bound in
            // bindMemberViews, and its listener is set again on every fill.
            rootView.findViewById(R.id.btn_member_supplement_delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDeleteDialog();
                }
            });
        }
    }

    private void showDeleteDialog() {
        final ConfirmDialog dialog = new ConfirmDialog(getActivity(), android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
        // On Lollipop and later, create() is called before show(); below that, show() alone is
        // used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialog.create();
        }
        dialog.show();
        // The message, background, text size and width limit are applied after show().
        dialog.setMessage(R.string.text_confirm_delete);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.radius_13dp_dialog_bg_white);
        dialog.getMessageView().setTextSize(20);
        dialog.getMessageView().setMaxEms(12);
        // Confirm closes the dialog before starting the delete; cancel only closes it.
        dialog.getConfirmButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                deleteSupplement();
            }
        });
        dialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    private void deleteSupplement() {
        Log.d("FragmentMemberDetail:", "delete user's supplement user");
        setProgressVisible(true);
        // Deletes by the loaded member's uid. Success reloads only while the activity is still
        // alive.
        DayMemberModule.getInstance().deleteSupplementUser(member.getUid(), getActivity(), new ChoiceListCallback() {
            @Override
            public void onSuccess(ArrayList<Member2> members) {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    setProgressVisible(false);
                    reloadMemberData();
                }
            }

            @Override
            public void onError(ResponseStatus error) {
                setProgressVisible(false);
                // A DAY_DATA_ID_NOT_EXIST error is reported as the member having no supplement.
                // Every other error goes to the generic error display.
                if (error.isCode(ResponseStatus.DayDataCode.DAY_DATA_ID_NOT_EXIST)) {
                    AppUtils.showToast(getActivity(), R.string.user_has_no_supplement);
                } else {
                    AppUtils.showError(getActivity(), error);
                }
            }
        });
    }

    /**
     * Same layout and coloring as buildEditableRow, but the click goes to editCardField with the
     * card this row belongs to.
     */
    private View buildCardRow(final int titleRes, final String content, final MemberCard card, boolean isValidate) {
        LinearLayout row = (LinearLayout) View.inflate(getContext(), R.layout.item_member_detail_input_lv, null);
        TextView keyText = (TextView) row.findViewById(R.id.tv_member_detail_name);
        TextView valueText = (TextView) row.findViewById(R.id.tv_member_detail_content);
        keyText.setText(titleRes);
        valueText.setText(content);
        if (isValidate) {
            keyText.setTextColor(normalColor);
            valueText.setTextColor(normalColor);
        } else {
            keyText.setTextColor(grayColor);
            valueText.setTextColor(grayColor);
        }
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editCardField(titleRes, card);
            }
        });
        return row;
    }

    private void editCardField(int titleRes, MemberCard card) {
        // Only the lesson count, start and end titles do anything here; the count opens the text
        // editor with the card id, and the two dates open the picker.
        switch (titleRes) {
            case R.string.text_lesson_count:
                openModifyCardDetail(titleRes, Integer.toString(card.getTotal()), card.getId());
                break;
            case R.string.text_buy_member_card_time:
                editCardStart(card.getStartTime(), card);
                break;
            case R.string.text_member_card_deadline:
                editCardEnd(card.getEndTime(), card);
                break;
        }
    }

    /**
     * Carries the card id in addition to the member uid, which is how ModifyMemberDetailActivity
     * can tell a card field from a member field.
     */
    private void openModifyCardDetail(int type, String content, int cardID) {
        Intent i = new Intent(getContext(), ModifyMemberDetailActivity.class);
        i.putExtra("send_modify_member_detail_uid", uid);
        i.putExtra("send_modify_member_detail_key", type);
        i.putExtra("send_modify_member_detail_value", content);
        i.putExtra("send_modify_member_detail_card_id", cardID);
        startActivity(i);
    }

    private void editCardStart(long startTime, MemberCard card) {
        showCardDatePicker(R.string.text_select_member_card_start_time, startTime, card);
    }

    private void editCardEnd(long endTime, MemberCard card) {
        showCardDatePicker(R.string.text_select_member_card_end_time, endTime, card);
    }

    /**
     * The picker shows days only. The chosen time is checked against the card's other endpoint,
     * and the result is sent to the server in seconds.
     */
    private void showCardDatePicker(final int titleRes, long showTimeMillis, final MemberCard card) {

        TimePickerView.Builder builder = new TimePickerView.Builder(getContext(), new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                long newTimeMillis = date.getTime();
                switch (titleRes) {
                    case R.string.text_select_member_card_start_time:
                        // The start must be strictly before the card's current end. Choosing a
                        // start equal to the end is rejected with a toast, and nothing is sent.
                        if (newTimeMillis >= card.getEndTime() ) {
                            AppUtils.showToast(getContext(), R.string.text_start_must_be_end);
                        } else {
                            // Milliseconds are divided by 1000 and sent as text; for example
                            // 86,400,000 ms becomes "86400".
                            String newTimeString = Long.toString(newTimeMillis / 1000);
                            updateMemberField(card.getId(), "start_time", newTimeString);
                        }
                        break;
                    case R.string.text_select_member_card_end_time:
                        // The same rule from the other side: the end must be strictly after the
                        // card's current start.
                        if (card.getStartTime() >= newTimeMillis ) {
                            AppUtils.showToast(getContext(), R.string.text_start_must_be_end);
                        } else {
                            String newTimeString = Long.toString(newTimeMillis / 1000);
                            updateMemberField(card.getId(), "end_time", newTimeString);
                        }
                        break;
                    default:
                        break;
                }
            }
        });

        builder.setType(TimePickerView.Type.YEAR_MONTH_DAY)
                .setTitleText(getString(titleRes))
                .setOutSideCancelable(true)
                .isCyclic(true)
                .setTitleColor(R.color.black)
                .setCancelColor(R.color.main_color)
                .setSubmitColor(R.color.main_color)
                .setTitleSize(18)
                .setContentSize(18);

        TimePickerView pickerView = builder.build();
        // A time of 0 or less leaves the picker at its default date instead of preselecting one.
        if (showTimeMillis > 0L) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date(showTimeMillis));
            pickerView.setDate(calendar);
        }
        // Every picker on this screen turns the card list's focus off when it closes.
        pickerView.setOnDismissListener(new com.bigkoo.pickerview.listener.OnDismissListener() {
            @Override
            public void onDismiss(Object o) {
                setListFocusable(false);
            }
        });
        pickerView.show();
    }

    /**
     * Builds a clickable row for the member's own fields. The value text captured here is the one
     * passed on to the editor.
     */
    private View buildEditableRow(final int titleRes, final String content, boolean isValidate) {
        LinearLayout row = (LinearLayout) View.inflate(getContext(), R.layout.item_member_detail_input_lv, null);
        TextView keyText = (TextView) row.findViewById(R.id.tv_member_detail_name);
        TextView valueText = (TextView) row.findViewById(R.id.tv_member_detail_content);
        keyText.setText(titleRes);
        valueText.setText(content);
        if (isValidate) {
            keyText.setTextColor(normalColor);
            valueText.setTextColor(normalColor);
        } else {
            keyText.setTextColor(grayColor);
            valueText.setTextColor(grayColor);
        }
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editMemberField(titleRes, content);
            }
        });
        return row;
    }

    /**
     * Text fields go straight to the editor with the shown value. Height re-reads the raw number
     * because the row text includes the unit. Sex and birthday open pickers. The false flag marks
     * the main member.
     */
    private void editMemberField(int titleRes, String content) {
        switch (titleRes) {
            case R.string.text_name:
            case R.string.text_nickname:
            case R.string.text_phone:
            case R.string.text_id_card:
            case R.string.text_lesson_count:
                openModifyMemberDetail(titleRes, content, false);
                break;
            case R.string.text_height:
                openModifyMemberDetail(titleRes, Integer.toString(member.getHeight()), false);
                break;
            case R.string.text_sex:
                editSex(false);
                break;
            case R.string.text_birthday:
                editBirthday(false);
                break;
        }
    }

    /**
     * Same as buildEditableRow, but the click is routed to the supplement user's fields.
     */
    private View buildClickableRow(final int titleRes, final String content, boolean isValidate) {
        LinearLayout row = (LinearLayout) View.inflate(getContext(), R.layout.item_member_detail_input_lv, null);
        TextView keyText = (TextView) row.findViewById(R.id.tv_member_detail_name);
        TextView valueText = (TextView) row.findViewById(R.id.tv_member_detail_content);
        keyText.setText(titleRes);
        valueText.setText(content);
        if (isValidate) {
            keyText.setTextColor(normalColor);
            valueText.setTextColor(normalColor);
        } else {
            keyText.setTextColor(grayColor);
            valueText.setTextColor(grayColor);
        }
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editSupplementField(titleRes, content);
            }
        });
        return row;
    }

    private void editSupplementField(int titleRes, String content) {
        switch (titleRes) {
            case R.string.text_name:
            case R.string.text_nickname:
            case R.string.text_phone:
            case R.string.text_id_card:
            case R.string.text_lesson_count:
                openModifyMemberDetail(titleRes, content, true);
                break;
            case R.string.text_height:
                // The raw height is re-read from the supplement user, and nothing opens if the
                // supplement has been removed since the row was built.
                if (member.getSupplementUser() != null) {
                    openModifyMemberDetail(titleRes, Integer.toString(member.getSupplementUser().getHeight()), true);
                }
                break;
            case R.string.text_sex:
                editSex(true);
                break;
            case R.string.text_birthday:
                editBirthday(true);
                break;
        }
    }

    /**
     * For the supplement, the uid extra is the supplement's user id, and it is left out when no
     * supplement exists. For the main member it is this fragment's uid. The
     * is_modify_supplement_user flag tells the activity which case applies.
     */
    private void openModifyMemberDetail(int type, String content, boolean isSupplement) {
        Intent i = new Intent(getContext(), ModifyMemberDetailActivity.class);
        i.putExtra("is_modify_supplement_user", isSupplement);
        if (isSupplement) {
            if (member.getSupplementUser() != null) {
                i.putExtra("send_modify_member_detail_uid", member.getSupplementUser().getUserId());
            }
        } else {
            i.putExtra("send_modify_member_detail_uid", uid);
        }
        i.putExtra("send_modify_member_detail_key", type);
        i.putExtra("send_modify_member_detail_value", content);
        startActivity(i);
    }

    /**
     * Sends one card field change by card id and the member uid, then reloads the screen on
     * success.
     */
    private void updateMemberField(int cardID, String key, String value) {
        setProgressVisible(true);
        DayMemberModule.getInstance().modifyMemberCard(cardID, key, value, uid, getContext(), new ChoiceListCallback() {
            @Override
            public void onSuccess(ArrayList<Member2> members) {
                setProgressVisible(false);
                AppUtils.showToast(getActivity(), R.string.text_modify_success);
                reloadMemberData();
            }

            @Override
            public void onError(ResponseStatus error) {
                setProgressVisible(false);
                AppUtils.showError(getActivity(), error);
            }
        });
    }

    /**
     * Preselects the stored birthday of whichever person is being edited. For the supplement it
     * does nothing if there is none.
     */
    private void editBirthday(boolean isSupplement) {
        if (isSupplement) {
            if (member.getSupplementUser() != null) {
                showBirthdayPicker(R.string.text_select_birthday, member.getSupplementUser().getBirthday(), isSupplement);
            }
        } else {
            showBirthdayPicker(R.string.text_select_birthday, member.getBirthday(), isSupplement);
        }
    }

    /**
     * Only text_select_birthday is handled. The chosen date goes out in seconds, to
     * updateSupplementInfo or updateMemberInfo depending on the flag.
     */
    private void showBirthdayPicker(final int titleRes, long showTimeMillis, final boolean isSupplement) {
        TimePickerView.Builder builder = new TimePickerView.Builder(getContext(), new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                long newTimeMillis = date.getTime();
                switch (titleRes) {
                    case R.string.text_select_birthday:
                        String newTime = Long.toString(newTimeMillis / 1000);
                        if (isSupplement) {
                            updateSupplementInfo("birthday", newTime);
                        } else {
                            updateMemberInfo("birthday", newTime);
                        }
                        break;
                    default:
                        break;
                }
            }
        });

        builder.setType(TimePickerView.Type.YEAR_MONTH_DAY)
                .setTitleText(getString(titleRes))
                .setOutSideCancelable(true)
                .isCyclic(true)
                .setTitleColor(R.color.black)
                .setCancelColor(R.color.main_color)
                .setSubmitColor(R.color.main_color)
                .setTitleSize(18)
                .setContentSize(18);

        TimePickerView pickerView = builder.build();
        if (showTimeMillis > 0L) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date(showTimeMillis));
            pickerView.setDate(calendar);
        }
        pickerView.setOnDismissListener(new com.bigkoo.pickerview.listener.OnDismissListener() {
            @Override
            public void onDismiss(Object o) {
                setListFocusable(false);
            }
        });
        pickerView.show();
    }

    /**
     * The stored gender value is used directly as the preselected index in the sex option list.
     */
    private void editSex(boolean isSupplement) {
        if (isSupplement) {
            if (member.getSupplementUser() != null) {
                showOptionPicker(getSexOptions(), R.string.text_select_sex, member.getSupplementUser().getGender(), isSupplement);
            }
        } else {
            showOptionPicker(getSexOptions(), R.string.text_select_sex, member.isMale(), isSupplement);
        }
    }

    /**
     * Changes one field on the main member through modifyMemberFields by uid, then reloads on
     * success.
     */
    private void updateMemberInfo(String key, String newInfo) {
        setProgressVisible(true);
        DayMemberModule.getInstance().modifyMemberFields(uid, key, newInfo, getContext(), new ChoiceListCallback() {
            @Override
            public void onError(ResponseStatus error) {
                setProgressVisible(false);
                AppUtils.showError(getActivity(), error);
            }

            @Override
            public void onSuccess(ArrayList<Member2> members) {
                setProgressVisible(false);
                AppUtils.showToast(getContext(), R.string.text_modify_success);
                reloadMemberData();
            }
        });
    }

    /**
     * Goes through modifyMember with the supplement's user id and a StringCallback instead. If
     * there is no supplement, no request is sent and no progress is shown.
     */
    private void updateSupplementInfo(String key, String newInfo) {
        UserProfile profile = member.getSupplementUser();
        if (profile != null) {
            setProgressVisible(true);
            DayMemberModule.getInstance().modifyMember(profile.getUserId(), key, newInfo, getContext(), new StringCallback() {
                @Override
                public void onSuccess(String s) {
                    setProgressVisible(false);
                    AppUtils.showToast(getContext(), R.string.text_modify_success);
                    reloadMemberData();
                }

                @Override
                public void onError(ResponseStatus error) {
                    setProgressVisible(false);
                    AppUtils.showError(getActivity(), error);
                }
            });
        }
    }

    private void showOptionPicker(final ArrayList<String> options, final int titleRes, int showSelection, final boolean isSupplement) {

        OptionsPickerView.Builder picker = new OptionsPickerView.Builder(getContext(), new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                // Maps the chosen text back to a number: 1 if it equals text_man, otherwise 0, and
                // the same "ismale" key is used for both member and supplement.
                String selection = options.get(options1);
                switch (titleRes) {
                    case R.string.text_select_sex:
                        if (isSupplement) {
                            updateSupplementInfo("ismale", Integer.toString(selection.equals(
                                    getString(R.string.text_man)) ? 1 : 0));
                        } else {
                            updateMemberInfo("ismale", Integer.toString(selection.equals(
                                    getString(R.string.text_man)) ? 1 : 0));
                        }
                        break;
                    default:
                        break;
                }
            }
        });

        picker.setTitleText(getString(titleRes))
                .setOutSideCancelable(true)
                .setTitleColor(R.color.black)
                .setCancelColor(R.color.main_color)
                .setSubmitColor(R.color.main_color)
                .setTitleSize(18);

        OptionsPickerView optionPicker = picker.build();
        optionPicker.setOnDismissListener(new com.bigkoo.pickerview.listener.OnDismissListener() {
            @Override
            public void onDismiss(Object o) {
                setListFocusable(false);
            }
        });
        optionPicker.setPicker(options);
        // showSelection is an index into options. With getSexOptions, 0 selects woman and 1
        // selects man, which lines up with the 0/1 values sent on select.
        optionPicker.setSelectOptions(showSelection);
        optionPicker.show();
    }

    /**
     * The order is fixed: woman at index 0 and man at index 1. showOptionPicker's preselection
     * depends on this order.
     */
    private ArrayList<String> getSexOptions() {
        ArrayList<String> choice = new ArrayList<>();
        choice.add(getString(R.string.text_woman));
        choice.add(getString(R.string.text_man));
        return choice;
    }

    /**
     * Sorts cards in place, active cards first. Within the same state the higher id comes first;
     * for example active ids 5 and 9 give 9 - 5 = 4, so 9 sorts ahead of 5.
     */
    private void sortCards() {
        Collections.sort(cards, new Comparator<MemberCard>() {
            @Override
            public int compare(MemberCard c1, MemberCard c2) {
                if (isActiveCard(c1) && isActiveCard(c2)
                        || !isActiveCard(c1) && !isActiveCard(c2)) {
                    // same state: higher id first
                    return c2.getId() - c1.getId();
                } else { // active ones on top
                    return isActiveCard(c1) ? -1 : 1;
                }
            }
        });
    }

    /**
     * Active means not canceled, total above learnt, and an end at or after nowMillis.
     */
    private Boolean isActiveCard(MemberCard c) {
        return c.getIsCanceled() == 0
                && c.getTotal() - c.getLearnt() > 0
                && c.getEndTime() >= nowMillis
                ? true : false;
    }

    /**
     * Public and null-safe, so it does nothing if called before onCreateView has bound the
     * progress area.
     */
    public void setProgressVisible(Boolean isVisible) {
        if (progressArea != null) {
            if (isVisible) {
                progressArea.setVisibility(View.VISIBLE);
            } else {
                progressArea.setVisibility(View.GONE);
            }
        }
    }

    private void setListFocusable(boolean focusable) {
        cardList.setFocusable(focusable);
    }

    /**
     * Holds the per-row child views of a card row; it is stored in the row's tag so recycled rows
     * skip the lookups.
     */
    private class CardViewHolder {
        RelativeLayout typeArea;
        TextView nameText;
        TextView priceText;
        Button actionButton;
        LinearLayout detailArea;

        CardViewHolder(View view) {
            typeArea = (RelativeLayout) view.findViewById(R.id.rl_member_card_type_area);
            nameText = (TextView) view.findViewById(R.id.tv_member_card_name);
            priceText = (TextView) view.findViewById(R.id.tv_member_card_price);
            actionButton = (Button) view.findViewById(R.id.btn_member_card_is_block);
            detailArea = (LinearLayout) view.findViewById(R.id.ll_member_card_detail_area);
        }
    }

    /**
     * Read-only row using the non-input layout and no click listener, colored normal or gray by
     * validity like the other row builders.
     */
    private View buildInfoRow(int titleRes, String content, boolean isValidate) {
        LinearLayout row = (LinearLayout) View.inflate(getContext(), R.layout.item_member_detail_lv, null);
        TextView keyText = (TextView) row.findViewById(R.id.tv_member_detail_name);
        TextView valueText = (TextView) row.findViewById(R.id.tv_member_detail_content);
        keyText.setText(titleRes);
        valueText.setText(content);
        if (isValidate) {
            keyText.setTextColor(normalColor);
            valueText.setTextColor(normalColor);
        } else {
            keyText.setTextColor(grayColor);
            valueText.setTextColor(grayColor);
        }
        return row;
    }

}
