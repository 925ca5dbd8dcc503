/*
 * Builds the study settings screen. Most options are on/off switches backed by PreferenceStore,
 * and two rows open other screens instead. initViews creates each row, sets its switch to the
 * stored value and attaches a listener that writes changes back. It then wires a
 * GroupedCardAdapter that calls back into this activity for counts, headers, rows and clicks.
 * getChildCount, getChildView and onChildClicked must agree on which (group, child) pair means
 * which row, so a row moved in one must be moved in the other two.
 */
package com.altatro.recite.activity.recite;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.altatro.recite.R;
import com.altatro.recite.activity.BaseFragmentActivity;
import com.altatro.recite.activity.adapter.GroupedCardAdapter;
import com.altatro.recite.activity.user.CacheManageActivity;
import com.altatro.recite.activity.user.SwitchLocalStorageActivity;
import com.altatro.recite.app.PreferenceStore;
import com.altatro.recite.view.SwitchButton;

/**
 * Settings screen built from three card groups. Every row view is created once in initViews and
 * returned as is by getChildView, so the row fields must be set before the list asks for them.
 */
public class ReciteSettingActivity extends BaseFragmentActivity
        implements GroupedCardAdapter.CardAdapterCallback {

    /**
     * Set at the start of initViews and used by both row factories and getGroupView, so it must be
     * assigned before any row is created.
     */
    private LayoutInflater inflater;

    /**
     * References kept so that getChildView can return the rows and onChildClicked can reach each
     * row's switch through the same view.
     */
    private View speechWordRow;
    private View speechSentenceRow;
    private View clickRow;
    private View listExpRow;
    private View showImageRow;
    private View expOnlineRow;
    private View notShowLijuExpRow;
    private View syncWifiRow;
    private View cacheManageRow;
    private View storageRow;
    private View downTimerRow;
    private View notShowCardExpAnswerRightRow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_recite_setting);
        // initViews runs after setContentView because it looks up recite_setting_list in that
        // layout.
        this.initViews();
    }

    @Override
    public void initViews() {
        this.setTitleText(this.getString(R.string.setting_title));

        this.inflater = LayoutInflater.from(this);

        // 自动发音
        speechWordRow = this.createCheckboxRow(this.getString(R.string.recite_setting_speech_word), false,
                PreferenceStore.getInstance().isReciteWordAutoSpeech(), false,
                new SwitchButton.OnStateChangeListener() {

                    @Override
                    public void onStateChanged(boolean onoff) {
                        PreferenceStore.getInstance()
                                .setReciteWordAutoSpeech(onoff);
                    }
                });

        // Each switch row starts from its stored preference, and its listener saves every later
        // change of the switch.
        speechSentenceRow = this.createCheckboxRow(this.getString(R.string.recite_setting_speech_sentence), false,
                PreferenceStore.getInstance().isReciteSentenceAutoSpeech(),
                false, new SwitchButton.OnStateChangeListener() {

                    @Override
                    public void onStateChanged(boolean onoff) {
                        PreferenceStore.getInstance()
                                .setReciteSentenceAutoSpeech(onoff);
                    }
                });


        // Rows are created in a different order from the one they are shown in. Display order is
        // set only in getChildView.
        listExpRow = this.createCheckboxRow(
                this.getString(R.string.recite_setting_list_exp), false,
                PreferenceStore.getInstance().isReciteListShowExp(), false,
                new SwitchButton.OnStateChangeListener() {

                    @Override
                    public void onStateChanged(boolean onoff) {
                        PreferenceStore.getInstance().setReciteListShowExp(onoff);
                    }
                });

       

        // showImageRow
        showImageRow = this.createCheckboxRow(
                this.getString(R.string.recite_setting_show_image), false,
                PreferenceStore.getInstance().isReciteShowImage(), false,
                new SwitchButton.OnStateChangeListener() {

                    @Override
                    public void onStateChanged(boolean onoff) {
                        PreferenceStore.getInstance().setReciteShowImage(onoff);
                    }
                });

        // This click-audio row is shown in the first group as child 2, next to the two speech
        // rows, although it is created after several display rows.
        clickRow = this.createCheckboxRow(this.getString(R.string.recite_setting_click), false,
                PreferenceStore.getInstance().isReciteAnswerClickAudio(), false, new SwitchButton.OnStateChangeListener() {

                    @Override
                    public void onStateChanged(boolean onoff) {
                        PreferenceStore.getInstance().setReciteAnswerClickAudio(onoff);
                    }
                });

        // notShowLijuExpRow
        notShowLijuExpRow = this.createCheckboxRow(this.getString(R.string.recite_setting_not_show_liju_exp), false,
                PreferenceStore.getInstance().isReciteShowSentenceTranslate(), false, new SwitchButton.OnStateChangeListener() {

                    @Override
                    public void onStateChanged(boolean onoff) {
                        PreferenceStore.getInstance().setReciteShowSentenceTranslate(onoff);
                    }
                });

        // The switch shows the inverse of the stored flag. If the stored value is true, the switch
        // starts off, and turning it on stores false. onChildClicked keeps the same inversion.
        notShowCardExpAnswerRightRow = this.createCheckboxRow(this.getString(R.string.recite_setting_not_show_card_exp_answer_right), false,
                !PreferenceStore.getInstance().isReciteShowExpAnswerRight(), false, new SwitchButton.OnStateChangeListener() {

                    @Override
                    public void onStateChanged(boolean onoff) {
                        PreferenceStore.getInstance().setReciteShowExpAnswerRight(!onoff);
                    }
                });

        // 倒计时
        downTimerRow = this.createCheckboxRow(this.getString(R.string.recite_setting_downTimer), false,
                PreferenceStore.getInstance().isReciteDownTimer(), false, new SwitchButton.OnStateChangeListener() {

                    @Override
                    public void onStateChanged(boolean onoff) {
                        PreferenceStore.getInstance().setReciteDownTimer(onoff);
                    }
                });

        // wifi
        syncWifiRow = this.createCheckboxRow(this.getString(R.string.recite_setting_syncwifi), false,
                PreferenceStore.getInstance().isReciteSyncWifi(), false, new SwitchButton.OnStateChangeListener() {

                    @Override
                    public void onStateChanged(boolean onoff) {
                        PreferenceStore.getInstance().setReciteSyncWifi(onoff);
                    }
                });

        //在线例句
        expOnlineRow = this.createCheckboxRow(this.getString(R.string.recite_setting_exp_online), false,
                PreferenceStore.getInstance().isReciteShowOnlineExp(), false, new SwitchButton.OnStateChangeListener() {

                    @Override
                    public void onStateChanged(boolean onoff) {
                        PreferenceStore.getInstance().setReciteShowOnlineExp(onoff);
                    }
                });

        // Text rows carry no switch. Taps on them are handled in onChildClicked by starting an
        // activity.
        cacheManageRow = this.createTextRow(this.getString(R.string.setting_item_cacheManger));

        // 切换存储目录
        storageRow = this.createTextRow(this.getString(R.string.setting_item_storage));

        ListView listView = (ListView) this.findViewById(R.id.recite_setting_list);

        // callback is assigned before setAdapter, since every count, header and row the adapter
        // supplies comes from this activity.
        GroupedCardAdapter cardAdapter = new GroupedCardAdapter();
        cardAdapter.callback = this;
        listView.setAdapter(cardAdapter);
        // List clicks are handled by the adapter's own listener rather than by this activity
        // directly.
        listView.setOnItemClickListener(cardAdapter.itemClickListener);
    }

    @Override
    public int getGroupCount() {
        return 3;
    }

    @Override
    public int getChildCount(int groupPosition) {
        // Counts must match the cases in getChildView and onChildClicked. Group 1 has six rows
        // (children 0 to 5), groups 0 and 2 have three each, and any other group reports 0.
        int count = 0;
        switch (groupPosition) {
            case 0:
                count = 3;
                break;
            case 1:
                count = 6;
                break;
            case 2:
                count = 3;
                break;
        }
        return count;
    }

    @Override
    public View getChildView(GroupedCardAdapter.Position position) {
        // A child with no matching case returns null, so each count above must not exceed the
        // cases listed for its group.
        View view = null;
        if (position.group == 0) {
            switch (position.child) {
                case 0:
                    view = speechWordRow;
                    break;
                case 1:
                    view = speechSentenceRow;
                    break;
                case 2:
                    view = clickRow;
                    break;
            }
        } else if (position.group == 1) {
            switch (position.child) {
                case 0:
                    view = downTimerRow;
                    break;
                case 1:
                    view = listExpRow;
                    break;
                case 2:
                    view = showImageRow;
                    break;
                case 3:
                    view = expOnlineRow;
                    break;
                case 4:
                    view = notShowLijuExpRow;
                    break;
                case 5:
                    view = notShowCardExpAnswerRightRow;
                    break;
            }
        } else {
            switch (position.child) {
                case 0:
                    view = syncWifiRow;
                    break;
                case 1:
                    view = cacheManageRow;
                    break;
                case 2:
                    view = storageRow;
                    break;
            }
        }

        return view;
    }

    @Override
    public View getGroupView(int groupPosition) {
        // Unlike the rows, a header is inflated fresh on every call. A group outside 0 to 2 keeps
        // the layout's default text.
        View group = inflater.inflate(R.layout.setting_header, null);
        TextView groupTextView = (TextView) group.findViewById(R.id.text);
        if (groupPosition == 0) {
            groupTextView.setText(this.getString(R.string.recite_setting_group_speech));
        } else if (groupPosition == 1) {
            groupTextView.setText(this.getString(R.string.recite_setting_group_display));
        } else if (groupPosition == 2) {
            groupTextView.setText(this.getString(R.string.recite_setting_group_general));
        }
        return group;
    }

    @Override
    public void onChildClicked(GroupedCardAdapter.Position position) {
        // A tap on a switch row flips its switch and writes the new state straight to
        // PreferenceStore, using the same setter as that row's listener.
        if (position.group == 0) {
            switch (position.child) {
                case 0: {
                    SwitchButton check = (SwitchButton) speechWordRow.findViewById(R.id.setting_check);
                    check.setChecked(!check.isChecked());
                    PreferenceStore.getInstance().setReciteWordAutoSpeech(check.isChecked());
                    break;
                }
                case 1: {
                    SwitchButton check = (SwitchButton) speechSentenceRow.findViewById(R.id.setting_check);
                    check.setChecked(!check.isChecked());
                    PreferenceStore.getInstance().setReciteSentenceAutoSpeech(check.isChecked());
                    break;
                }
                case 2: {
                    SwitchButton check = (SwitchButton) clickRow.findViewById(R.id.setting_check);
                    check.setChecked(!check.isChecked());
                    PreferenceStore.getInstance().setReciteAnswerClickAudio(check.isChecked());
                    break;
                }
            }
        }
        else if(position.group == 1){
            // Cases follow the group 1 order in getChildView, not the creation order in initViews.
            switch (position.child) {
                case 0: {
                    SwitchButton check = (SwitchButton) downTimerRow.findViewById(R.id.setting_check);
                    check.setChecked(!check.isChecked());
                    PreferenceStore.getInstance().setReciteDownTimer(check.isChecked());
                    break;
                }
                case 1: {
                    SwitchButton check = (SwitchButton) listExpRow.findViewById(R.id.setting_check);
                    check.setChecked(!check.isChecked());
                    PreferenceStore.getInstance().setReciteListShowExp(check.isChecked());
                    break;
                }
                case 2: {
                    SwitchButton check = (SwitchButton) showImageRow.findViewById(R.id.setting_check);
                    check.setChecked(!check.isChecked());
                    PreferenceStore.getInstance().setReciteShowImage(check.isChecked());
                    break;
                }
                case 3: {
                    SwitchButton check = (SwitchButton) expOnlineRow.findViewById(R.id.setting_check);
                    check.setChecked(!check.isChecked());
                    PreferenceStore.getInstance().setReciteShowOnlineExp(check.isChecked());
                    break;
                }
                case 4: {
                    SwitchButton check = (SwitchButton) notShowLijuExpRow.findViewById(R.id.setting_check);
                    check.setChecked(!check.isChecked());
                    PreferenceStore.getInstance().setReciteShowSentenceTranslate(check.isChecked());
                    break;
                }
                case 5: {
                    SwitchButton check = (SwitchButton) notShowCardExpAnswerRightRow.findViewById(R.id.setting_check);
                    check.setChecked(!check.isChecked());
                    // Stored as the inverse of the switch, as in the listener in initViews:
                    // switching on writes false.
                    PreferenceStore.getInstance().setReciteShowExpAnswerRight(!check.isChecked());
                    break;
                }
            }
        }
        else {
            switch (position.child) {
                case 0: {
                    // Wi-Fi sync is the only switch row in the last group.
                    SwitchButton check = (SwitchButton) syncWifiRow.findViewById(R.id.setting_check);
                    check.setChecked(!check.isChecked());
                    PreferenceStore.getInstance().setReciteSyncWifi(check.isChecked());
                    break;
                }
                // The last two rows have no switch and only start another screen.
                case 1:
                    this.startActivity(new Intent(this,CacheManageActivity.class));
                    break;
                case 2: {
                    this.startActivity(new Intent(this,SwitchLocalStorageActivity.class));
                    break;
                }
            }
        }

    }

    private View createCheckboxRow(String title, boolean vipMark, boolean checked, boolean needDivider, SwitchButton.OnStateChangeListener listener) {
        // Each call inflates a separate row, so every setting has its own switch and title views.
        View layout = inflater.inflate(R.layout.setting_row_checkbox, null);
        TextView text = (TextView) layout.findViewById(R.id.text);
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) text.getLayoutParams();
        // The title's top margin grows by 20 pixels over the value from the XML. Because each
        // layout is new, the shift applies once per row, and requestLayout makes it take effect.
        lp.topMargin += 20;
        text.requestLayout();
        text.setText(title);
        SwitchButton check = (SwitchButton) layout.findViewById(R.id.setting_check);
        // The switch is made visible here. setChecked runs before the listener is attached, so the
        // initial value is not passed to the listener.
        check.setVisibility(View.VISIBLE);
        check.setChecked(checked);
        check.setOnStateChangeListener(listener);
        // The VIP marker is hidden on every checkbox row.
        layout.findViewById(R.id.row_vip).setVisibility(View.GONE);
        return layout;
    }

    /**
     * Plain title row with no switch, used for entries that open another screen.
     */
    private View createTextRow(String title) {
        View layout = inflater.inflate(R.layout.setting_row_text, null);
        TextView text = (TextView) layout.findViewById(R.id.text);
        text.setText(title);
        return layout;
    }
}
