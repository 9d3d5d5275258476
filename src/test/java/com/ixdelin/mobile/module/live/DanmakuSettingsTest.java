/*
 * Robolectric tests for the danmaku settings screen and the room's danmaku. The first test reads
 * the switch and count shown on the settings screen and changes them there. It then checks that a
 * reopened screen shows the changed values. The second test writes the preferences directly and
 * pushes IM messages into the room. It checks that the danmaku view is hidden or shown, and how
 * many texts it shows.
 */
package com.ixdelin.mobile.module.live;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.bigkoo.pickerview.OptionsPickerView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixdelin.mobile.module.live.activities.DanmakuSettingsActivity;
import com.ixdelin.mobile.module.live.activities.RoomActivity;
import com.ixdelin.mobile.module.live.models.Host;
import com.maxleap.im.ImServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

import master.flame.danmaku.ui.widget.DanmakuView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 8: danmaku settings, saved in preferences and honoured by the room's danmaku. */
public class DanmakuSettingsTest extends LiveTestSupport {

    /**
     * Defaults to false, so a true result can only come from a value the activity itself saved.
     */
    private static boolean savedSwitch() {
        return context().getSharedPreferences("danmaka_file", Context.MODE_PRIVATE).getBoolean("danmaka_switch", false);
    }

    /**
     * The picker is a private field, so the test reaches it by reflection.
     */
    private static OptionsPickerView picker(DanmakuSettingsActivity activity) throws Exception {
        Field field = DanmakuSettingsActivity.class.getDeclaredField("optionsPicker");
        field.setAccessible(true);
        return (OptionsPickerView) field.get(activity);
    }

    @Test
    public void switchAndNumberAreShownAndSaved() throws Exception {
        DanmakuSettingsActivity activity = Robolectric.buildActivity(DanmakuSettingsActivity.class).setup().get();
        Switch danmakuSwitch = (Switch) activity.findViewById(R.id.danmaku_switch);
        TextView number = (TextView) activity.findViewById(R.id.screen_num);
        assertTrue(danmakuSwitch.isChecked());
        // On first open the switch is on and is also written to the preferences.
        assertTrue(savedSwitch());
        assertEquals(activity.getString(R.string.mlive_danmaku_settings_num, 20), number.getText().toString());

        danmakuSwitch.performClick();
        assertFalse(savedSwitch());
        activity.findViewById(R.id.screen_num_layout).performClick();
        OptionsPickerView picker = picker(activity);
        assertTrue(picker.isShowing());
        // Picker options are zero-based while the shown number starts at 1: option 19 is 20 and
        // option 44 is 45.
        assertEquals(19, picker.getSelectedOption());
        picker.select(44);
        assertEquals(activity.getString(R.string.mlive_danmaku_settings_num, 45), number.getText().toString());

        // Opened again: both choices come back from the preferences.
        DanmakuSettingsActivity again = Robolectric.buildActivity(DanmakuSettingsActivity.class).setup().get();
        assertFalse(((Switch) again.findViewById(R.id.danmaku_switch)).isChecked());
        assertEquals(again.getString(R.string.mlive_danmaku_settings_num, 45),
                ((TextView) again.findViewById(R.id.screen_num)).getText().toString());
        assertEquals(44, picker(again).getSelectedOption());
    }

    @Test
    public void roomDanmakuIsHiddenOrShownAndLimited() throws Exception {
        signInAlice();
        // commit writes synchronously, so the room reads the switch off and the limit of 2 when it
        // starts.
        context().getSharedPreferences("danmaka_file", Context.MODE_PRIVATE).edit()
                .putBoolean("danmaka_switch", false).putInt("danmaka_num", 2).commit();
        Intent intent = new Intent(context(), RoomActivity.class).putExtra("intent_key_host", seedHost("h02"));
        ActivityController<RoomActivity> controller = Robolectric.buildActivity(RoomActivity.class, intent).setup();
        DanmakuView danmaku = (DanmakuView) controller.get().findViewById(R.id.danmaku_view);
        // Messages are pushed only after member 1001 is in IM room im02.
        await("IM room joined", () -> ImServer.getMembers("im02").contains("1001"));
        ImServer.pushMessage("im02", "1002", "Bob", "bulletSubtitle:one");
        advance(100);
        assertEquals(View.INVISIBLE, danmaku.getVisibility());
        // A danmaku message arriving while the switch is off is neither shown nor kept for later.
        assertTrue(danmaku.getShownTexts().isEmpty());

        // Switched on in the settings meanwhile: the room reads it again when it comes back.
        context().getSharedPreferences("danmaka_file", Context.MODE_PRIVATE).edit()
                .putBoolean("danmaka_switch", true).commit();
        // Pausing and resuming alone must pick up the new switch value, without restarting the
        // room.
        controller.pause().resume();
        assertEquals(View.VISIBLE, danmaku.getVisibility());
        for (String text : new String[]{"two", "three", "four"}) {
            ImServer.pushMessage("im02", "1002", "Bob", "bulletSubtitle:" + text);
        }
        advance(100);
        // Three messages arrive but only 2 are shown, matching the saved limit of 2.
        assertEquals(2, danmaku.getShownTexts().size());
    }

    /**
     * Builds the host from the stub backend's seed file by matching objectId, so the room opens
     * with the same data the backend serves.
     */
    private static Host seedHost(String id) throws Exception {
        JsonObject seed = JsonParser.parseReader(new InputStreamReader(DanmakuSettingsTest.class.getClassLoader()
                .getResourceAsStream("stub-backend/seed.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        for (com.google.gson.JsonElement host : seed.getAsJsonArray("hosts")) {
            if (id.equals(host.getAsJsonObject().get("objectId").getAsString())) {
                return new Gson().fromJson(host, Host.class);
            }
        }
        // An unknown id fails the test rather than returning null.
        throw new AssertionError("no seed host " + id);
    }
}
