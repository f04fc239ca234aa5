package co.valmera.app.ui.tutor.smsrecharge;

import static co.valmera.app.Screens.next;
import static co.valmera.app.Screens.open;
import static co.valmera.app.Screens.signIn;
import static co.valmera.app.Screens.started;
import static co.valmera.app.Screens.texts;
import static co.valmera.app.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import com.razorpay.PaymentResultListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.nio.file.Path;

import co.valmera.app.R;
import co.valmera.app.ui.common.utils.CommonOnlinePayActivity;
import co.valmera.stub.Backend;

/** SMS recharge, from the tutor home's SMS toolbar item (a link from the backend), paid through the gateway. */
@RunWith(RobolectricTestRunner.class)
public class SmsRechargeTest {

    private Backend backend;
    private Activity home;

    @Before
    public void setUp() throws Exception {
        backend = Backend.start(18080, Path.of("stubs/backend/data.json"));
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** Signs the tutor in and taps the home's SMS item (the last toolbar item the backend sends). */
    private Activity smsScreen(String balance) throws Exception {
        if (home == null) home = signIn(backend, "9000000001");
        ViewGroup items = home.findViewById(R.id.toolbar_items_layout);
        waitFor(() -> items.getChildCount() > 4);
        items.getChildAt(items.getChildCount() - 1).findViewById(R.id.toolbar_image).performClick();
        Activity sms = next(home);
        assertEquals(SmsRechargeActivity.class, sms.getClass());
        waitFor(() -> texts(sms).contains(balance));
        return sms;
    }

    /** Picks the smallest pack (500 SMS at 20 paise and 18% GST) and taps Recharge: the gateway's screen opens. */
    private Activity pay(Activity sms) throws Exception {
        sms.findViewById(R.id.tv_add_minimum).performClick();
        assertTrue(texts(sms).contains("500"));
        sms.findViewById(R.id.btn_recharge).performClick();
        Intent payIntent = started(sms);
        assertEquals(CommonOnlinePayActivity.class.getName(), payIntent.getComponent().getClassName());
        assertEquals(11800L, payIntent.getLongExtra("PARAM_AMOUNT", 0));
        Activity pay = open(payIntent);
        Intent checkout = shadowOf(pay).getNextStartedActivity();
        System.out.println("CHECKOUT " + checkout + " " + texts(pay) + " " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        if (checkout != null) shadowOf(pay).receiveResult(checkout, Activity.RESULT_CANCELED, null);
        // what the screen hands back when it closes, to the screen that asked
        waitFor(pay::isFinishing);
        shadowOf(sms).receiveResult(payIntent, shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
        return pay;
    }

    @Test
    public void paymentEndsUnpaidAndTheBalanceStays() throws Exception {
        Activity sms = smsScreen("120");
        assertTrue(texts(sms).contains("SMS left"));
        // The gateway's checkout cannot reach its servers: the SDK answers with its error callback.
        Activity pay = pay(sms);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pay).getResultCode());
        assertTrue(!sms.isFinishing());
        assertTrue(texts(sms).contains("120"));
        sms.finish();
        smsScreen("120");
    }
}
