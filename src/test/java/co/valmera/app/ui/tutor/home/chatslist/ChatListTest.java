package co.valmera.app.ui.tutor.home.chatslist;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import co.valmera.app.R;
import co.valmera.app.ValmeraApplication;
import co.valmera.stub.Backend;

/** The homes' chats tab and the student groups screen it links to, from sign-in, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class ChatListTest {

    private Backend backend;
    private ValmeraApplication app;

    @Before
    public void setUp() throws Exception {
        backend = Backend.start(18080, Path.of("stubs/backend/data.json"));
        app = (ValmeraApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("the screen did not get there in time");
    }

    private Activity open(Intent intent) throws Exception {
        String name = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
        if (name == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            name = info.activityInfo.name;
        }
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent)
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private Activity next(Activity activity) throws Exception {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (intent == null) fail(activity.getClass().getSimpleName() + " opened no screen");
        return open(intent);
    }

    private static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** Signs in with the OTP the backend sent and opens the chats tab of the user's home. */
    private Activity chatsTab(String mobile) throws Exception {
        Activity splash = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        Activity login = next(splash);
        login.findViewById(R.id.btn_continue).performClick();
        Activity otpScreen = next(login);
        ((EditText) otpScreen.findViewById(R.id.et_mobile)).setText(mobile);
        otpScreen.findViewById(R.id.btn_get_otp).performClick();
        View otpField = otpScreen.findViewById(R.id.et_otp);
        waitFor(() -> otpField.getVisibility() == View.VISIBLE);
        ((EditText) otpField).setText(backend.lastOtpFor(mobile));
        otpScreen.findViewById(R.id.btn_verify).performClick();
        waitFor(() -> shadowOf(otpScreen).peekNextStartedActivity() != null);
        Activity home = next(next(otpScreen));
        BottomNavigationView tabs = home.findViewById(R.id.bottom_view);
        Menu menu = tabs.getMenu();
        waitFor(() -> menu.size() == 4);
        tabs.setSelectedItemId(menu.getItem(2).getItemId());
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    @Test
    public void theTutorsChatsTabShowsTheirConversationsAndGroupsFromTheBackend() throws Exception {
        Activity home = chatsTab("9000000001");
        waitFor(() -> texts(home).contains("Ravi Kumar") && texts(home).contains("Meena Kumar")
                && texts(home).contains("Class 10 Maths"));
    }

    @Test
    public void aStudentSeesOnlyTheirOwnConversationsNamedAfterTheOtherSide() throws Exception {
        Activity home = chatsTab("9000000002");
        waitFor(() -> texts(home).contains("Asha Rao") && texts(home).contains("Class 10 Maths"));
        assertFalse(texts(home).contains("Meena Kumar"));
    }

    @Test
    public void theStudentGroupsLinkOpensTheStudentGroupsScreenListingThem() throws Exception {
        Activity home = chatsTab("9000000001");
        waitFor(() -> texts(home).contains("Student groups"));
        ArrayList<View> links = new ArrayList<>();
        home.getWindow().getDecorView().findViewsWithText(links, "Student groups", View.FIND_VIEWS_WITH_TEXT);
        View link = null;
        for (View view : links) if (view.getId() == R.id.tvStudentGroupsLink && view.isShown()) link = view;
        assertTrue(link != null);
        link.performClick();
        Activity groups = next(home);
        assertTrue(groups instanceof StudentGroupsActivity);
        waitFor(() -> texts(groups).contains("Class 10 study circle"));
        assertFalse(texts(groups).contains("Ravi Kumar"));
    }
}
