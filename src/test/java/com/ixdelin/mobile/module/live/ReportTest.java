/*
 * Drives the report screen under Robolectric against the fake backend and checks which content a
 * report carries for each reason choice. It also checks the toasts for empty, failed and
 * successful sends, and the screenshot path from the permission request through the image picker
 * to the upload. Each test opens the screen through open(), clicks views, then polls with await
 * until the backend's recorded reports, the latest toast or the finishing state change. Backend
 * failure is switched on with setFailing and off again before the retry, so only the retried send
 * is recorded.
 */
package com.ixdelin.mobile.module.live;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ixdelin.mobile.module.common.multi_image_selector.MultiImageSelectorActivity;
import com.ixdelin.mobile.module.live.activities.ReportActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 9: reporting a host, with the reason rules, the screenshot and the server's answers. */
public class ReportTest extends LiveTestSupport {

    /**
     * Signs in before building the screen so it starts with a session; setup() runs create, start
     * and resume so the views can be clicked at once. The host_id of 5002 is the value later
     * expected as sysUserId in the sent report.
     */
    private ReportActivity open() {
        signInAlice();
        Intent intent = new Intent(context(), ReportActivity.class).putExtra("host_id", 5002);
        return Robolectric.buildActivity(ReportActivity.class, intent).setup().get();
    }

    /**
     * Reads the current text of the view with the given id; it throws ClassCastException if that
     * view is not a TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Toasts are compared by their resolved string, because ShadowToast exposes only the text of
     * the latest toast.
     */
    private static String toast(int resId) {
        return context().getString(resId);
    }

    /** The next image picker started, passing over the permission requests (null when none). */
    private static Intent nextPicker(Activity activity) {
        // getNextStartedActivity removes each intent as it returns it, in start order, so every
        // intent that is not the picker is used up and dropped here. That includes the permission
        // request intents; null comes back once the queue is empty.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            // Intents without a component, such as implicit ones, cannot be the picker and are
            // skipped.
            if (next.getComponent() != null
                    && MultiImageSelectorActivity.class.getName().equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        return null;
    }

    @Test
    public void reasonReportReachesServerAndCloses() {
        ReportActivity activity = open();
        RadioButton reason2 = (RadioButton) activity.findViewById(R.id.radio_2);
        reason2.performClick();
        RadioButton reason1 = (RadioButton) activity.findViewById(R.id.radio_1);
        // The checked button draws a different drawable from the unchecked ones, while the two
        // unchecked buttons share the very same drawable instance.
        assertNotSame(reason1.getButtonDrawable(), reason2.getButtonDrawable());
        assertSame(reason1.getButtonDrawable(), ((RadioButton) activity.findViewById(R.id.radio_3)).getButtonDrawable());
        activity.findViewById(R.id.btn_submit).performClick();
        // Submitting runs asynchronously, so the report only appears in the backend after some
        // polling.
        await("report", () -> backend.getReports().size() == 1);
        JsonObject report = backend.getReports().get(0);
        // With a reason chosen and nothing typed, the content is that reason's label text.
        assertEquals(reason2.getText().toString(), report.get("content").getAsString());
        assertEquals(5002, report.get("sysUserId").getAsInt());
        // A report without a screenshot still sends screenshotUrl, as an empty array rather than
        // leaving it out.
        assertEquals(0, report.getAsJsonArray("screenshotUrl").size());
        // The screen finishes only after the server accepts the report, and the success toast is
        // checked after that.
        await("closed", activity::isFinishing);
        assertEquals(toast(R.string.mlive_report_submit_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyChoicesSendNothingTypedTextCountsAndFailureKeepsScreen() {
        ReportActivity activity = open();
        EditText edit = (EditText) activity.findViewById(R.id.edit_problem);
        RadioButton reason5 = (RadioButton) activity.findViewById(R.id.radio_5);
        // With no reason chosen the send is refused with the empty-content toast and nothing
        // reaches the backend.
        activity.findViewById(R.id.btn_submit).performClick();
        assertEquals(toast(R.string.mlive_report_submit_empty_content), ShadowToast.getTextOfLatestToast());

        // The same toast is expected again below, so clearing it first proves that a new toast was
        // shown.
        ShadowToast.reset();
        edit.performClick(); // tapping the text box picks the fifth reason
        assertTrue(reason5.isChecked());
        // The fifth reason with an empty text box still counts as empty content.
        activity.findViewById(R.id.btn_submit).performClick();
        assertEquals(toast(R.string.mlive_report_submit_empty_content), ShadowToast.getTextOfLatestToast());
        edit.setText("Too loud");
        // The counter follows each text change: "Too loud" is eight characters, shown over the
        // box's limit.
        assertEquals("8/140", text(activity, R.id.edit_count));

        // Another reason after typing: its label is the content, not the text.
        ((RadioButton) activity.findViewById(R.id.radio_3)).performClick();
        // While the backend fails, the send shows the failure toast, keeps the screen open and
        // records no report.
        backend.setFailing(true);
        activity.findViewById(R.id.btn_submit).performClick();
        await("failure toast", () -> toast(R.string.mlive_report_submit_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
        assertTrue(backend.getReports().isEmpty());

        backend.setFailing(false);
        ((RadioButton) activity.findViewById(R.id.radio_3)).performClick();
        activity.findViewById(R.id.btn_submit).performClick();
        await("report 3", () -> backend.getReports().size() == 1);
        // Even though the box still holds "Too loud", the content is reason three's label.
        assertEquals(text(activity, R.id.radio_3), backend.getReports().get(0).get("content").getAsString());

        // The fifth reason takes the text as it stands when sent.
        reason5.performClick();
        // The text is changed after the fifth reason is chosen, which shows the content is read
        // when sending, not when the reason is picked.
        edit.setText("Too loud, and rude");
        activity.findViewById(R.id.btn_submit).performClick();
        // This is the second stored report, so it sits at index 1.
        await("report 5", () -> backend.getReports().size() == 2);
        assertEquals("Too loud, and rude", backend.getReports().get(1).get("content").getAsString());
    }

    @Test
    public void screenshotAsksPermissionIsPickedAndUploaded() throws Exception {
        ReportActivity activity = open();
        Application app = (Application) context();
        String permission = Manifest.permission.READ_EXTERNAL_STORAGE;
        // The first tap, without the permission granted, only requests it; the picker is not
        // started.
        activity.findViewById(R.id.image).performClick();
        PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        assertEquals(permission, first.requestedPermissions[0]);
        // nextPicker also drains the permission intents, so null here means no picker was started.
        assertNull(nextPicker(activity));

        // Asked before: the rationale dialog comes first, its OK asks again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        activity.findViewById(R.id.image).performClick();
        // The second tap makes no new request while the rationale dialog is open, so the last
        // request is still the first one.
        assertSame(first, shadowOf(activity).getLastRequestedPermission());
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets work queued by the dialog click run before the new request is read.
        advance(0);
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotSame(first, request);
        assertEquals(permission, request.requestedPermissions[0]);

        // Robolectric does not deliver the permission result by itself, so the grant is set on the
        // shadow application and the callback is called directly with the request's own code.
        shadowOf(app).grantPermissions(permission);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent picker = nextPicker(activity);
        assertNotNull(picker);
        // The picker is asked for a single image.
        assertTrue(picker.getBooleanExtra(MultiImageSelectorActivity.EXTRA_SINGLE_CHOICE, false));

        // A real 320 by 200 PNG is written so that the screen has a decodable file to turn into a
        // bitmap; the file is removed when the JVM exits.
        File file = File.createTempFile("shot", ".png");
        file.deleteOnExit();
        ImageIO.write(new BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB), "png", file);
        ImageView box = (ImageView) activity.findViewById(R.id.image);
        Intent result = new Intent().putStringArrayListExtra(MultiImageSelectorActivity.EXTRA_RESULT,
                new ArrayList<>(Collections.singletonList(file.getPath())));
        // Hands back a one-path list the way the picker returns its result, and the image view
        // then holds the decoded bitmap.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, result);
        assertTrue(box.getDrawable() instanceof BitmapDrawable);
        assertNotNull(((BitmapDrawable) box.getDrawable()).getBitmap());

        ((RadioButton) activity.findViewById(R.id.radio_1)).performClick();
        // Failing the backend makes the screenshot upload fail, so the report is not sent and the
        // screen stays open.
        backend.setFailing(true); // the upload fails
        activity.findViewById(R.id.btn_submit).performClick();
        await("failure toast", () -> toast(R.string.mlive_report_submit_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());

        backend.setFailing(false);
        // The retry reuses the chosen reason and the picked image, so this time the upload and the
        // report both succeed.
        activity.findViewById(R.id.btn_submit).performClick();
        await("report with screenshot", () -> backend.getReports().size() == 1);
        String url = backend.getReports().get(0).getAsJsonArray("screenshotUrl").get(0).getAsString();
        // The screenshot URL points at a numbered upload file on the local test server; the URL is
        // also the assertion message, so a mismatch prints it.
        assertTrue(url, url.matches("http://127\\.0\\.0\\.1:18089/files/upload\\d+\\.\\w+"));
        await("closed", activity::isFinishing);
    }
}
