package com.wiyun.pay.page;

import static com.wiyun.pay.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.wiyun.pay.TestSupport.Server;
import com.wiyun.pay.ui.dialog.MessageDialog;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PagesTest {

    /**
     * Buttons in layout order: on these pages index 0 cancels and index 1 is OK.
     */
    private static List<Button> buttons(Activity a) {
        return views(a.getWindow().getDecorView(), Button.class);
    }

    @Test
    public void messagePageShowsItsTextsAndCancels() throws Exception {
        Activity a = open(pageIntent(MessagePage.class).putExtra("title", "T").putExtra("message", "M")
                .putExtra("tips", "Tips").putExtra("btn.cancel", "No").putExtra("btn.ok", "Yes"));
        // Every text extra is shown on the page.
        assertTrue(texts(a).containsAll(Arrays.asList("T", "M", "Tips", "No", "Yes")));
        buttons(a).get(0).performClick();
        waitFor(() -> a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }

    @Test
    public void messagePageOkDisablesItselfAndShowsTheRequest() throws Exception {
        Activity a = open(pageIntent(MessagePage.class).putExtra("btn.ok", "Yes"));
        Button ok = buttons(a).get(1);
        ok.performClick();
        // OK disables itself and shows the sending text; the page does not finish on its own.
        assertFalse(ok.isEnabled());
        assertTrue(texts(a).contains("正在发送请求..."));
        assertFalse(a.isFinishing());
    }

    @Test
    public void backCancelsThePage() throws Exception {
        Activity a = open(pageIntent(MessagePage.class));
        a.onBackPressed();
        waitFor(() -> a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }

    @Test
    public void inputPageShowsItsHintAndProgressPageHidesItsBar() throws Exception {
        // Only the "input" extra gives the page a field; the field's hint comes from "hint".
        Activity input = open(pageIntent(BaseInputPage.class).putExtra("input", true).putExtra("hint", "code"));
        assertEquals("code", views(input.getWindow().getDecorView(), EditText.class).get(0).getHint().toString());
        Activity plain = open(pageIntent(BaseInputPage.class));
        assertTrue(views(plain.getWindow().getDecorView(), EditText.class).isEmpty());

        Activity progress = open(pageIntent(ProgressPage.class));
        List<ProgressBar> bars = views(progress.getWindow().getDecorView(), ProgressBar.class);
        assertEquals(1, bars.size());
        // ProgressPage has one bar and keeps it hidden.
        assertEquals(View.GONE, bars.get(0).getVisibility());
    }

    @Test
    public void confirmDialogOkReturnsOk() throws Exception {
        Activity a = open(pageIntent(CommonConfirmDialog.class));
        buttons(a).get(1).performClick();
        waitFor(() -> a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test
    public void messageDialogButtonsReturnTheirAction() throws Exception {
        Intent intent = pageIntent(MessageDialog.class).putExtra("primary", "kf_phone")
                .putExtra("secondary", "kf_feedback");
        // Naming two slots gives two buttons.
        assertEquals(2, buttons(open(intent)).size());

        Activity none = open(pageIntent(MessageDialog.class));
        // With nothing named, a button is still there, but its background is transparent.
        assertEquals(PixelFormat.TRANSPARENT, buttons(none).get(0).getBackground().getOpacity());

        // btn_alipay has no image: a placeholder with its name is drawn instead
        Activity a = open(intent.putExtra("third", "btn_alipay"));
        List<Button> all = buttons(a);
        // Naming a third slot adds two buttons; the fourth stays invisible until "four" is named.
        assertEquals(4, all.size());
        assertNotEquals(PixelFormat.TRANSPARENT, all.get(2).getBackground().getOpacity());
        // The placeholder takes real height after layout.
        assertTrue(all.get(2).getHeight() > 0);
        assertEquals(View.INVISIBLE, all.get(3).getVisibility());
        all.get(2).performClick();
        waitFor(() -> a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The action is named by slot number.
        assertEquals("action3", shadowOf(a).getResultIntent().getStringExtra("action"));

        // putExtra changed the shared intent, so this page has "third" as well as "four".
        Activity four = open(intent.putExtra("four", "kf_text"));
        Button fourth = buttons(four).get(3);
        assertEquals(View.VISIBLE, fourth.getVisibility());
        fourth.performClick();
        waitFor(() -> four.isFinishing());
        assertEquals("action4", shadowOf(four).getResultIntent().getStringExtra("action"));
    }

    private static AlertDialog openFeedback(Activity a, String phone, String content) {
        // The third image opens the feedback dialog; the second one dials.
        views(a.getWindow().getDecorView(), ImageView.class).get(2).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        List<EditText> fields = views(dialog.getWindow().getDecorView(), EditText.class);
        fields.get(0).setText(phone);
        fields.get(1).setText(content);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the positive button posted before the caller checks the result.
        idle();
        return dialog;
    }

    @Test
    public void customServiceDialsAndSendsFeedback() throws Exception {
        Activity a = open(pageIntent(CustomServiceActivity.class));
        List<ImageView> images = views(a.getWindow().getDecorView(), ImageView.class);
        assertEquals(3, images.size());
        for (ImageView iv : images) {
            assertTrue(iv.getDrawable().getIntrinsicWidth() > 0);
        }
        images.get(1).performClick();
        Intent dial = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel://4001234567", dial.getDataString());

        // The feedback request is expected on port 80 of this machine, so the server listens
        // there.
        try (Server server = new Server(80)) {
            AlertDialog invalid = openFeedback(a, "", "hello");
            // An empty phone shows a toast and keeps the dialog open; the negative button closes
            // it.
            assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
            assertTrue(invalid.isShowing());
            invalid.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            idle();
            assertFalse(invalid.isShowing());
            openFeedback(a, "13800000000", "");
            assertEquals("请输入反馈的内容", ShadowToast.getTextOfLatestToast());
            // Neither rejected send finishes the page.
            assertFalse(a.isFinishing());

            AlertDialog sent = openFeedback(a, "13800000000", "hello world");
            // A valid send finishes the page and closes the dialog at once; the toast comes only
            // after the server has answered.
            assertTrue(a.isFinishing());
            assertFalse(sent.isShowing());
            waitFor(() -> "您的问题已经发送给客服中心，请耐心等候".equals(ShadowToast.getTextOfLatestToast()));
            String request = server.requests().get(0);
            assertTrue(request, request.startsWith("GET /cloud/feedback?"));
            // The content is form-encoded, and the common parameters are appended.
            assertTrue(request, request.contains("mobile=13800000000") && request.contains("content=hello+world")
                    && request.contains("app_package=com.wiyun.pay"));
        }
    }

    @Test
    public void customServiceReportsAFailedFeedback() throws Exception {
        // No Server is started here, so the send is expected to fail.
        Activity a = open(pageIntent(CustomServiceActivity.class));
        openFeedback(a, "13800000000", "hello");
        waitFor(() -> "问题反馈发送失败，请检查下您的网络设置".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void customServiceStaysInPortrait() throws Exception {
        Activity a = open(pageIntent(CustomServiceActivity.class));
        Configuration landscape = new Configuration(a.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Rotating to landscape makes the page request portrait again.
        a.onConfigurationChanged(landscape);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
    }
}
