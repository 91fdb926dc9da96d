package com.ixnotix.applock;

import static com.ixnotix.applock.TestSupport.app;
import static com.ixnotix.applock.TestSupport.drawPattern;
import static com.ixnotix.applock.TestSupport.idle;
import static com.ixnotix.applock.TestSupport.idleFor;
import static com.ixnotix.applock.TestSupport.nextStarted;
import static com.ixnotix.applock.TestSupport.prefs;
import static com.ixnotix.applock.TestSupport.startNext;
import static com.ixnotix.applock.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import com.afollestad.materialdialogs.MaterialDialog;
import com.app.common.PreferenceKeys;
import com.app.managespaceactivity.ClearDataActivity;
import com.app.managespaceactivity.ManageSpaceActivity;
import com.ixnotix.applock.server.BackendHost;
import com.ixnotix.applock.server.BackendServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ForgotAndClearDataTest {
    private static final String PATTERN_Z = "[(row=0,clmn=0), (row=0,clmn=1), (row=0,clmn=2), (row=1,clmn=2)]";
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = BackendHost.startAndPointApp();
        prefs().edit().putBoolean(PreferenceKeys.patternSetKey, true)
                .putString(PreferenceKeys.setPatternKey, PATTERN_Z)
                .putString(PreferenceKeys.emailKey, "user@example.com")
                .putString(PreferenceKeys.securityQuestionKey, "What was the name of your first pet?")
                .putString(PreferenceKeys.securityAnswerKey, "Rex").commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static Intent ownLock() {
        return new Intent(app(), LockActivity.class).putExtra("pkg", app().getPackageName());
    }

    private static ForgotPasswordActivity openForgot() {
        return Robolectric.buildActivity(ForgotPasswordActivity.class,
                new Intent(app(), ForgotPasswordActivity.class)).setup().get();
    }

    private static View page(Activity a, int idInside) {
        View v = a.findViewById(idInside);
        while (!(v.getParent() instanceof ViewPager)) v = (View) v.getParent();
        return v;
    }

    private static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    private static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    @Test
    public void questionFromOwnLockOpensCreatePatternAndNewPatternUnlocks() {
        LockActivity lock = Robolectric.buildActivity(LockActivity.class, ownLock()).setup().get();
        lock.findViewById(R.id.imgforgotpassword).performClick();
        View popup = shadowOf(lock.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals(app().getString(R.string.forgot_pattern), text(popup, R.id.forgotpassword));
        popup.findViewById(R.id.forgotpassword).performClick();
        ForgotPasswordActivity forgot = startNext(ForgotPasswordActivity.class);
        assertEquals(app().getString(R.string.forgot_pattern), text(forgot, R.id.txttitle));

        forgot.findViewById(R.id.txtsec_ques).performClick();
        assertEquals(1, ((ViewPager) forgot.findViewById(R.id.pager_forgot_password)).getCurrentItem());
        assertEquals("What was the name of your first pet?", text(forgot, R.id.txtquestion));
        type(forgot, R.id.edt_answer, "Max");
        forgot.findViewById(R.id.txtverify).performClick();
        assertEquals(app().getString(R.string.forgot_wrong_answer), ShadowToast.getTextOfLatestToast());
        assertFalse(forgot.isFinishing());
        assertNull(started());

        type(forgot, R.id.edt_answer, "  rex ");
        forgot.findViewById(R.id.txtverify).performClick();
        idle();
        assertTrue("lock screen closed", lock.isFinishing());
        assertTrue(forgot.isFinishing());
        CreatePatternActivity create = startNext(CreatePatternActivity.class);
        View grid = create.findViewById(R.id.pl_pattern);
        drawPattern(grid, 6, 7, 8, 5, 2);
        drawPattern(grid, 6, 7, 8, 5, 2);
        idleFor(600);
        String newPattern = prefs().getString(PreferenceKeys.setPatternKey, null);
        assertEquals("[(row=2,clmn=0), (row=2,clmn=1), (row=2,clmn=2), (row=1,clmn=2), (row=0,clmn=2)]", newPattern);
        nextStarted(DashboardActivity.class);

        LockActivity again = Robolectric.buildActivity(LockActivity.class, ownLock()).setup().get();
        drawPattern(again.findViewById(R.id.pl_pattern_pass), 0, 1, 2, 5);
        assertNull("old pattern refused", started());
        drawPattern(again.findViewById(R.id.pl_pattern_pass), 6, 7, 8, 5, 2);
        nextStarted(DashboardActivity.class);
    }

    @Test
    public void emailCodeFromOutboxOpensCreatePinAndOnlyTheLatestCodeCounts() throws Exception {
        prefs().edit().putString(PreferenceKeys.lockTypeKey, "0").commit();
        ForgotPasswordActivity forgot = openForgot();
        assertEquals(app().getString(R.string.forgot_pin), text(forgot, R.id.txttitle));
        assertEquals("u***@example.com", text(forgot, R.id.txtemailid));
        assertEquals(View.GONE, forgot.findViewById(R.id.lnrcode).getVisibility());
        forgot.findViewById(R.id.txtsendcode).performClick();
        waitFor("code sent", () -> forgot.findViewById(R.id.lnrcode).getVisibility() == View.VISIBLE);
        BackendServer.OutboxEntry first = server.getLastOutboxEntry();
        assertEquals("user@example.com", first.to);
        assertTrue(first.code, first.code.matches("\\d{6}"));
        assertEquals(app().getString(R.string.forgot_code_sent), text(page(forgot, R.id.txtsendcode), R.id.txtforgotmsg));

        forgot.findViewById(R.id.txtsendcode).performClick();
        waitFor("second mail", () -> server.getOutbox().size() == 2);
        idleFor(500);
        String second = server.getLastOutboxEntry().code;
        type(forgot, R.id.edtcode, first.code.equals(second) ? "000000" : first.code);
        forgot.findViewById(R.id.txtverifycode).performClick();
        assertEquals(app().getString(R.string.forgot_wrong_code), ShadowToast.getTextOfLatestToast());
        assertNull(started());

        type(forgot, R.id.edtcode, second);
        forgot.findViewById(R.id.txtverifycode).performClick();
        idle();
        nextStarted(CreatePinActivity.class);
        assertTrue(forgot.isFinishing());
    }

    @Test
    public void forgotPagesRefuseWithoutEmailQuestionOrNetwork() {
        prefs().edit().putString(PreferenceKeys.securityQuestionKey, app().getString(R.string.select_security_question)).commit();
        ForgotPasswordActivity forgot = openForgot();
        View question = page(forgot, R.id.txtverify);
        assertEquals(app().getString(R.string.forgot_no_question), text(question, R.id.txtforgotmsg));
        assertFalse(question.findViewById(R.id.txtverify).isEnabled());

        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).clearAllNetworks();
        forgot.findViewById(R.id.txtsendcode).performClick();
        assertEquals(app().getString(R.string.check_internet_connection), ShadowToast.getTextOfLatestToast());
        assertTrue(server.getRequests("awalokfp").isEmpty());

        prefs().edit().remove(PreferenceKeys.emailKey).commit();
        View email = page(openForgot(), R.id.txtsendcode);
        assertEquals(app().getString(R.string.forgot_no_email), text(email, R.id.txtforgotmsg));
        assertFalse(email.findViewById(R.id.txtsendcode).isEnabled());
    }

    @Test
    public void manageSpaceAsksForTheLockThenClearsDataOnlyWhenConfirmed() {
        String manage = app().getApplicationInfo().manageSpaceActivityName;
        assertEquals(ManageSpaceActivity.class.getName(), manage);
        ManageSpaceActivity space = Robolectric.buildActivity(ManageSpaceActivity.class,
                new Intent().setClassName(app(), manage)).setup().get();
        View grid = space.findViewById(R.id.pl_pattern_pass);
        drawPattern(grid, 6, 7, 8);
        assertNull("wrong pattern refused", started());
        assertFalse(space.isFinishing());
        drawPattern(grid, 0, 1, 2, 5);
        assertTrue(space.isFinishing());

        Intent clearIntent = nextStarted(ClearDataActivity.class);
        ActivityManager am = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityController<ClearDataActivity> cancelled = Robolectric.buildActivity(ClearDataActivity.class, clearIntent).setup();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(app().getString(R.string.delete_app_data_desc), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertFalse(cancelled.get().isFinishing());
        cancelled.windowFocusChanged(true);
        idle();
        assertTrue(cancelled.get().isFinishing());
        assertFalse(shadowOf(am).isApplicationUserDataCleared());

        ClearDataActivity confirm = Robolectric.buildActivity(ClearDataActivity.class, clearIntent).setup().get();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(shadowOf(am).isApplicationUserDataCleared());
        assertTrue(confirm.isFinishing());
    }
}
