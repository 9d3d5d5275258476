/*
 * Settings screen for danmaku that keeps two values in the private preferences file
 * "danmaka_file": an on/off switch and a per-screen count chosen from 1 to 100. onCreate inflates
 * the layout and then calls initViews, which reads both stored values into the views and prepares
 * a wheel picker. Every change from the switch or the picker is written back at once, so there is
 * no separate save step.
 */
package com.ixdelin.mobile.module.live.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.bigkoo.pickerview.OptionsPickerView;
import com.ixdelin.mobile.module.common.utils.SharedPreferencesUtils;
import com.ixdelin.mobile.module.live.R;

import java.util.ArrayList;

public class DanmakuSettingsActivity extends AppCompatActivity {

    private Switch danmakuSwitch;
    private TextView screenNumView;
    /**
     * Count read from preferences during setup, used for the first label text and to preselect the
     * picker row.
     */
    private int danmakuNum;
    private OptionsPickerView optionsPicker;
    /**
     * Holds 1 to 100 in order, so a value's index is the value minus one, and the picker's row
     * index maps back to a value through get.
     */
    private ArrayList<Integer> numberOptions;

    private void initViews() {
        setupToolbar();
        danmakuSwitch = (Switch) findViewById(R.id.danmaku_switch);
        screenNumView = (TextView) findViewById(R.id.screen_num);

        // Seeds the switch to true only when the key is absent, so the read below, whose fallback
        // is false, shows the switch on at first launch; a stored false is left alone.
        if (!getSharedPreferences("danmaka_file", MODE_PRIVATE).contains("danmaka_switch")) {
            SharedPreferencesUtils.putBoolean(getApplicationContext(), "danmaka_file", "danmaka_switch", true);
        }
        danmakuSwitch.setChecked(SharedPreferencesUtils.getBoolean(getApplicationContext(), "danmaka_file", "danmaka_switch", false));
        danmakuSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferencesUtils.putBoolean(getApplicationContext(), "danmaka_file", "danmaka_switch", isChecked);
            }
        });

        // Falls back to 20 when no count has been stored yet.
        danmakuNum = SharedPreferencesUtils.getInt(getApplicationContext(), "danmaka_file", "danmaka_num", 20);
        screenNumView.setText(String.format(getString(R.string.mlive_danmaku_settings_num), danmakuNum));
        findViewById(R.id.screen_num_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                showNumberPicker();
            }
        });
        optionsPicker = new OptionsPickerView(this);
        numberOptions = new ArrayList<>();
        for (int i = 1; i <= 100; i++) {
            numberOptions.add(i);
        }
        optionsPicker.setPicker(numberOptions);
        // Starts the wheel on the stored count; for the default 20 that is index 19.
        optionsPicker.setSelectOptions(numberOptions.indexOf(danmakuNum));
        optionsPicker.setCyclic(false);
        optionsPicker.setCancelable(true);
    }

    private void showNumberPicker() {
        optionsPicker.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3) {
                // options1 is the row index into numberOptions, so picking row 4 both shows and
                // stores 5.
                screenNumView.setText(String.format(getString(R.string.mlive_danmaku_settings_num), numberOptions.get(options1)));
                SharedPreferencesUtils.putInt(getApplicationContext(), "danmaka_file", "danmaka_num", numberOptions.get(options1));
            }
        });
        optionsPicker.show();
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.mlive_danmaku_settings_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * The layout must be set before initViews, because every findViewById there reads from it.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_danmaku_settings);
        initViews();
    }
}
