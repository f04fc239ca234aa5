package co.valmera.app.ui.tutor.commonrecharge;

import static co.valmera.app.Screens.next;
import static co.valmera.app.Screens.open;
import static co.valmera.app.Screens.signIn;
import static co.valmera.app.Screens.started;
import static co.valmera.app.Screens.tapToolbarItem;
import static co.valmera.app.Screens.texts;
import static co.valmera.app.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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

/** The common recharge, from the tutor home's recharge toolbar item (a link from the backend), paid through the gateway. */
@RunWith(RobolectricTestRunner.class)
public class CommonRechargeTest extends BackendTest {

    private Activity home;

    /** Signs the tutor in and taps the home's recharge item. */
    private Activity rechargeScreen(String liveHoursLeft) throws Exception {
        if (home == null) home = signIn(backend, "9000000001");
        tapToolbarItem(home, "SCREEN_COMMON_RECHARGE");
        Activity recharge = next(home);
        assertEquals(CommonRechargeActivity.class, recharge.getClass());
        // the header counts and the SMS plan (the first tab) from the backend
        waitFor(() -> texts(recharge).contains(liveHoursLeft + " left") && texts(recharge).contains("+ 500"));
        assertTrue(texts(recharge).containsAll(java.util.List.of("SMS", "Email", "Live hours", "120 left", "300 left", "+ 1000", "+ 2500")));
        return recharge;
    }

    /** The live-hours tab: its third quick add says what it adds (five times the minimum); 10 hours at 49.5 with 18% GST is 495 + 89.10, charged as 584. */
    private Intent chooseLiveHoursAndPay(Activity recharge) throws Exception {
        recharge.findViewById(R.id.ll_last_tab).performClick();
        waitFor(() -> texts(recharge).contains("+ 10") && texts(recharge).contains("+ 50"));
        recharge.findViewById(R.id.tv_add_minimum).performClick();
        assertTrue(texts(recharge).containsAll(java.util.List.of("10", "\u20B9495", "\u20B989.1", "\u20B9584", "Recharge for \u20B9584.00")));
        recharge.findViewById(R.id.btn_recharge).performClick();
        Intent pay = started(recharge);
        assertEquals(CommonOnlinePayActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals(58400L, pay.getLongExtra("PARAM_AMOUNT", 0));
        assertEquals("10", pay.getStringExtra("PARAM_ID"));
        return pay;
    }

    @Test
    public void choosePlanAndPayEndsUnpaid() throws Exception {
        Activity recharge = rechargeScreen("12");
        Intent payIntent = chooseLiveHoursAndPay(recharge);
        Activity pay = open(payIntent);
        // The gateway's checkout cannot reach its servers: the payment does not go through, the screen says so.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error in payment"));
        pay.finish();
        shadowOf(recharge).receiveResult(payIntent, shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pay).getResultCode());
        assertFalse(recharge.isFinishing());
        recharge.finish();
        // nothing was recorded: the live hours stay
        rechargeScreen("12").finish();
    }

    @Test
    public void zeroCountIsRefusedAndOnlyAReportedSuccessIsRecorded() throws Exception {
        Activity recharge = rechargeScreen("12");
        recharge.findViewById(R.id.btn_recharge).performClick();
        waitFor(() -> texts(recharge).contains("Choose how many to buy"));
        assertNull(shadowOf(recharge).getNextStartedActivity());

        Intent payIntent = chooseLiveHoursAndPay(recharge);
        Activity pay = open(payIntent);
        // the test itself reports the gateway's success
        ((PaymentResultListener) pay).onPaymentSuccess("pay_common_1");
        shadowOf(recharge).receiveResult(payIntent, shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
        waitFor(recharge::isFinishing);
        assertEquals("Live class hours recharged", ShadowToast.getTextOfLatestToast());
        rechargeScreen("22");
    }
}
