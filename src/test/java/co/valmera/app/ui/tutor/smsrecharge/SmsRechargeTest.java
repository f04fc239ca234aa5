/*
 * Tests sign the tutor in, open SMS recharge from a toolbar item, pick the smallest pack and check
 * the amount handed to the payment screen. The fields are shared between helpers. home lets
 * smsScreen sign in once and reopen the screen in the same session to reread the balance.
 * payIntent is saved by pay and answered by back. The three tests cover a failed checkout that
 * leaves the balance at 120, a tap before the details load under an Arabic-Egypt locale, and a
 * reported success that raises the balance from 120 to 620.
 */
package co.valmera.app.ui.tutor.smsrecharge;

import static co.valmera.app.Screens.next;
import static co.valmera.app.Screens.open;
import static co.valmera.app.Screens.signIn;
import static co.valmera.app.Screens.started;
import static co.valmera.app.Screens.tapToolbarItem;
import static co.valmera.app.Screens.texts;
import static co.valmera.app.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.razorpay.PaymentResultListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import co.valmera.app.BackendTest;
import co.valmera.app.R;
import co.valmera.app.ui.common.utils.CommonOnlinePayActivity;

/** SMS recharge, from the tutor home's SMS toolbar item (a link from the backend), paid through the gateway. */
@RunWith(RobolectricTestRunner.class)
public class SmsRechargeTest extends BackendTest {

    private Activity home;

    /** Signs the tutor in and taps the home's SMS item. */
    private Activity smsScreen(String balance) throws Exception {
        // Because sign-in happens only once, a test can finish the SMS screen and call this again
        // to read the balance the backend now holds.
        if (home == null) home = signIn(backend, "9000000001");
        tapToolbarItem(home, "SCREEN_SMS_RECHARGE");
        Activity sms = next(home);
        assertEquals(SmsRechargeActivity.class, sms.getClass());
        // The balance arrives asynchronously, so waiting for the expected number checks it against
        // the backend.
        waitFor(() -> texts(sms).contains(balance));
        return sms;
    }

    /** Picks the smallest pack (500 SMS at 20 paise and 18% GST), taps Recharge and follows to the gateway's screen. */
    private Activity pay(Activity sms) throws Exception {
        sms.findViewById(R.id.tv_add_minimum).performClick();
        assertTrue(texts(sms).contains("500"));
        sms.findViewById(R.id.btn_recharge).performClick();
        // This intent is kept in a field because back must answer the same intent that started the
        // payment screen.
        payIntent = started(sms);
        assertEquals(CommonOnlinePayActivity.class.getName(), payIntent.getComponent().getClassName());
        // The amount is in paise: 500 × 20 gives 10000, and 18% GST adds 1800, making 11800.
        assertEquals(11800L, payIntent.getLongExtra("PARAM_AMOUNT", 0));
        return open(payIntent);
    }

    private Intent payIntent;

    /** The gateway's screen closes and hands its result back to the SMS screen. */
    private void back(Activity sms, Activity pay) throws Exception {
        waitFor(pay::isFinishing);
        // Robolectric does not deliver activity results by itself, so the payment screen's code
        // and data are forwarded to the SMS screen by hand.
        shadowOf(sms).receiveResult(payIntent, shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
    }

    @Test
    public void paymentEndsUnpaidAndTheBalanceStays() throws Exception {
        Activity sms = smsScreen("120");
        assertTrue(texts(sms).contains("SMS left"));
        // The gateway's checkout cannot reach its servers: the payment does not go through, the screen says so.
        Activity pay = pay(sms);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error in payment"));
        pay.finish();
        back(sms, pay);
        // The payment screen finished without setting success, so its result is RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pay).getResultCode());
        // A failed payment keeps the SMS screen open, whereas a success closes it.
        assertTrue(!sms.isFinishing());
        sms.finish();
        // Reopening the screen and waiting for 120 shows that the failed payment did not change
        // the balance.
        smsScreen("120");
    }

    @Test
    public void aQuickAddBeforeTheDetailsArriveWaitsAndALocaleWithOtherDigitsStillPrices() throws Exception {
        java.util.Locale locale = java.util.Locale.getDefault();
        try {
            // Under this locale numbers can be formatted with non-Latin digits. The test checks
            // that the price still comes out as 11800.
            java.util.Locale.setDefault(java.util.Locale.forLanguageTag("ar-EG"));
            home = signIn(backend, "9000000001");
            tapToolbarItem(home, "SCREEN_SMS_RECHARGE");
            // Building the activity by hand and stopping after create lets the next tap land
            // before the screen has started or loaded its recharge details.
            org.robolectric.android.controller.ActivityController<SmsRechargeActivity> screen =
                    org.robolectric.Robolectric.buildActivity(SmsRechargeActivity.class, started(home)).create();
            Activity sms = screen.get();
            sms.findViewById(R.id.tv_add_minimum).performClick();
            // Only now does the screen start and resume. The test waits for the balance, taps
            // again and expects the 500 pack.
            screen.start().resume().visible();
            waitFor(() -> texts(sms).contains("120"));
            sms.findViewById(R.id.tv_add_minimum).performClick();
            assertTrue(texts(sms).contains("500"));
            sms.findViewById(R.id.btn_recharge).performClick();
            assertEquals(11800L, started(sms).getLongExtra("PARAM_AMOUNT", 0));
        } finally {
            // Restoring the default locale keeps later tests from running under the Arabic one.
            java.util.Locale.setDefault(locale);
        }
    }

    @Test
    public void reportedSuccessCreditsThePack() throws Exception {
        Activity sms = smsScreen("120");
        Activity pay = pay(sms);
        // the test itself reports the gateway's success
        ((PaymentResultListener) pay).onPaymentSuccess("pay_test_1");
        back(sms, pay);
        // On success the SMS screen closes itself and shows the recharged toast.
        waitFor(sms::isFinishing);
        assertEquals("SMS recharged", ShadowToast.getTextOfLatestToast());
        // The backend should now hold 120 + 500 = 620.
        smsScreen("620");
    }
}
