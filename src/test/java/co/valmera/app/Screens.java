package co.valmera.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import co.valmera.stub.Backend;

/** Drives the app's screens as a user would, from the launcher, for the tests. */
public final class Screens {

    private Screens() {
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("the screen did not get there in time");
    }

    /**
     * Lets the requests that the screens still have in flight answer while the backend is up, so that
     * no answer (or error, with its snackbar) lands on the main looper of the next test.
     */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 25; i++) {
            idle();
            Thread.sleep(20);
        }
    }

    /** Opens the activity that the intent names (or that takes it), as the host would. */
    public static Activity open(Intent intent) throws Exception {
        String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                : RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent)
                .setup().get();
        idle();
        return activity;
    }

    /** The intent of the screen that the activity opened next. */
    public static Intent started(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (intent == null) fail(activity.getClass().getSimpleName() + " opened no screen");
        return intent;
    }

    /** The screen that the activity opened next, opened. */
    public static Activity next(Activity activity) throws Exception {
        return open(started(activity));
    }

    /** The launcher, and the screen it goes on to. */
    public static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        return next(open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())));
    }

    /** The texts that the screen shows. */
    public static List<String> texts(Activity activity) {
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

    /** The shown view with this text. */
    public static View withText(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) if (view.isShown()) return view;
        fail("nothing shows " + text);
        return null;
    }

    /** Taps the shown view with this text (its clickable parent). */
    public static void tap(Activity screen, String text) {
        View view = withText(screen, text);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
    }

    /** The screen's pager page with this title, once its pages are there. */
    public static void showPage(Activity screen, String title) throws InterruptedException {
        waitFor(() -> screen.findViewById(R.id.view_pager) != null
                && ((ViewPager) screen.findViewById(R.id.view_pager)).getAdapter() != null
                && ((ViewPager) screen.findViewById(R.id.view_pager)).getAdapter().getCount() > 1);
        ViewPager pager = screen.findViewById(R.id.view_pager);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            if (title.contentEquals(pager.getAdapter().getPageTitle(i))) pager.setCurrentItem(i);
        }
        idle();
    }

    /**
     * Taps the shown views with this text (their clickable parents) until one opens a screen of
     * this class, and opens it: a pager keeps its neighbour pages shown, so the same text may stand
     * on another tab's page too.
     */
    public static Activity openFrom(Activity screen, String text, Class<? extends Activity> wanted) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            idle();
            ArrayList<View> found = new ArrayList<>();
            screen.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            for (View view : found) {
                if (!view.isShown()) continue;
                while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
                view.performClick();
                idle();
                for (Intent intent; (intent = shadowOf(screen).getNextStartedActivity()) != null; ) {
                    String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                            : RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
                    if (name.equals(wanted.getName())) return open(intent);
                }
            }
            Thread.sleep(50);
        }
        fail("no " + text + " opens " + wanted.getSimpleName());
        return null;
    }

    /** From the login screen's Continue, the sign-in screen. */
    public static Activity signInScreen() throws Exception {
        Activity login = launch();
        // The login screen sets its buttons up once the org's settings have arrived from the backend.
        waitFor(() -> login.findViewById(R.id.btn_continue).hasOnClickListeners());
        login.findViewById(R.id.btn_continue).performClick();
        return next(login);
    }

    /** From the launcher: the number, the OTP that the backend sent, then the home it opens. */
    public static Activity signIn(Backend backend, String mobile) throws Exception {
        Activity otpScreen = signInScreen();
        ((EditText) otpScreen.findViewById(R.id.et_mobile)).setText(mobile);
        otpScreen.findViewById(R.id.btn_get_otp).performClick();
        View otpField = otpScreen.findViewById(R.id.et_otp);
        waitFor(() -> otpField.getVisibility() == View.VISIBLE);
        ((EditText) otpField).setText(backend.lastOtpFor(mobile));
        // The screens that earlier screens opened and a test left unopened (one queue for the whole app).
        while (shadowOf(otpScreen).getNextStartedActivity() != null) ;
        otpScreen.findViewById(R.id.btn_verify).performClick();
        waitFor(() -> shadowOf(otpScreen).peekNextStartedActivity() != null);
        return next(next(otpScreen));
    }

    /** The home's bottom tabs, once the backend's have arrived. */
    public static Menu tabs(Activity home) throws InterruptedException {
        Menu menu = ((BottomNavigationView) home.findViewById(R.id.bottom_view)).getMenu();
        waitFor(() -> menu.size() > 0);
        return menu;
    }

    /** Selects the home's tab with this title. */
    public static void openTab(Activity home, String name) throws InterruptedException {
        Menu menu = tabs(home);
        for (int i = 0; i < menu.size(); i++) {
            if (name.contentEquals(menu.getItem(i).getTitle())) {
                ((BottomNavigationView) home.findViewById(R.id.bottom_view)).setSelectedItemId(menu.getItem(i).getItemId());
                idle();
                return;
            }
        }
        fail("no tab " + name);
    }

    /** The home's Batches tab, then its first batch's card: the batch's screen. */
    public static Activity batchFromTab(Activity home) throws Exception {
        openTab(home, "Batches");
        waitFor(() -> home.findViewById(R.id.batch_card) != null);
        home.findViewById(R.id.batch_card).performClick();
        return next(home);
    }

    /** Taps the tutor home's toolbar item whose link names the screen (the backend sends them in data.json's order). */
    public static void tapToolbarItem(Activity home, String screen) throws Exception {
        com.google.gson.JsonArray toolbarItems = com.google.gson.JsonParser.parseString(
                java.nio.file.Files.readString(java.nio.file.Path.of("stubs/backend/data.json")))
                .getAsJsonObject().getAsJsonArray("toolbarItems");
        int index = 0;
        while (!screen.equals(toolbarItems.get(index).getAsJsonObject().getAsJsonObject("deeplink").get("screen").getAsString())) index++;
        int position = index;
        ViewGroup items = home.findViewById(R.id.toolbar_items_layout);
        waitFor(() -> items.getChildCount() > position);
        items.getChildAt(position).findViewById(R.id.toolbar_image).performClick();
    }
}
