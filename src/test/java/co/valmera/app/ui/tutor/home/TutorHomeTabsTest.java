package co.valmera.app.ui.tutor.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import co.valmera.app.R;
import co.valmera.app.ui.tutor.home.timetable.create.CreateEventActivity;
import co.valmera.stub.Backend;

/** The tutor home's batches and timetable tabs, driven from sign-in against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class TutorHomeTabsTest {

    private Backend backend;

    @After
    public void tearDown() {
        backend.stop();
    }

    /** The backend with data.json's users and batches; withTimetable adds a timetable tab to the homes. */
    private void startBackend(boolean withTimetable) throws Exception {
        Path data = Path.of("stubs/backend/data.json");
        if (withTimetable) {
            JsonObject json = JsonParser.parseString(Files.readString(data)).getAsJsonObject();
            JsonObject tab = new JsonObject();
            tab.addProperty("name", "Timetable");
            tab.addProperty("screen", "SCREEN_TIMETABLE");
            json.getAsJsonArray("tabs").add(tab);
            data = Files.createTempFile("data", ".json");
            Files.writeString(data, json.toString());
        }
        backend = Backend.start(18080, data);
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

    /** Opens the activity that the intent names (or that takes it), as the host would. */
    private static Activity open(Intent intent) throws Exception {
        String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                : RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Intent started(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (intent == null) fail(activity.getClass().getSimpleName() + " opened no screen");
        return intent;
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    private static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** From the launcher: the tutor's number, the OTP that the backend sent, then the home it opens. */
    private Activity signInTutor() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        Activity login = open(started(open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()))));
        login.findViewById(R.id.btn_continue).performClick();
        Activity otpScreen = open(started(login));
        ((EditText) otpScreen.findViewById(R.id.et_mobile)).setText("9000000001");
        otpScreen.findViewById(R.id.btn_get_otp).performClick();
        View otpField = otpScreen.findViewById(R.id.et_otp);
        waitFor(() -> otpField.getVisibility() == View.VISIBLE);
        ((EditText) otpField).setText(backend.lastOtpFor("9000000001"));
        otpScreen.findViewById(R.id.btn_verify).performClick();
        waitFor(() -> shadowOf(otpScreen).peekNextStartedActivity() != null);
        Activity home = open(started(open(started(otpScreen))));
        assertTrue(home instanceof HomeActivity);
        return home;
    }

    private static void openTab(Activity home, String name) throws InterruptedException {
        BottomNavigationView bottomView = home.findViewById(R.id.bottom_view);
        Menu menu = bottomView.getMenu();
        waitFor(() -> menu.size() > 0);
        for (int i = 0; i < menu.size(); i++) {
            if (name.contentEquals(menu.getItem(i).getTitle())) {
                bottomView.setSelectedItemId(menu.getItem(i).getItemId());
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no tab " + name);
    }

    @Test
    public void theBatchesTabListsTheTutorsBatchesFromTheBackend() throws Exception {
        startBackend(false);
        Activity home = signInTutor();
        openTab(home, "Batches");
        waitFor(() -> texts(home).contains("Class 10 Maths") && texts(home).contains("1 students"));
    }

    /** The timetable tab's add button, on the create-event screen. */
    private Activity openCreateEvent(Activity home) throws Exception {
        openTab(home, "Timetable");
        home.findViewById(R.id.fab).performClick();
        Activity createEvent = open(shadowOf(home).peekNextStartedActivity());
        assertTrue(createEvent instanceof CreateEventActivity);
        return createEvent;
    }

    /** Picks the date and then the time in the pickers that the time field opens. */
    private static void pickTime(Activity createEvent, Calendar day, int hour, int minute) {
        createEvent.findViewById(R.id.date_time_field).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        datePicker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        timePicker.updateTime(hour, minute);
        timePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anEventCreatedFromTheTimetableIsStoredAndListed() throws Exception {
        startBackend(true);
        Activity home = signInTutor();
        Activity createEvent = openCreateEvent(home);
        Intent createIntent = shadowOf(home).getNextStartedActivity();
        ((EditText) createEvent.findViewById(R.id.event_name)).setText("Algebra revision");

        createEvent.findViewById(R.id.batch_field).performClick();
        waitFor(() -> shadowOf(createEvent).peekNextStartedActivity() != null);
        Intent selectorIntent = started(createEvent);
        Activity selector = open(selectorIntent);
        for (View view : selector.findViewById(R.id.items_layout).getTouchables()) {
            if (view instanceof CheckBox && ((CheckBox) view).getText().toString().equals("Class 10 Maths")) view.performClick();
        }
        selector.findViewById(R.id.btn_done).performClick();
        shadowOf(createEvent).receiveResult(selectorIntent, Activity.RESULT_OK, shadowOf(selector).getResultIntent());
        assertEquals("Class 10 Maths", ((TextView) createEvent.findViewById(R.id.batch_field)).getText().toString());

        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        pickTime(createEvent, tomorrow, 10, 30);
        createEvent.findViewById(R.id.save_button).performClick();
        waitFor(createEvent::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(createEvent).getResultCode());

        shadowOf(home).receiveResult(createIntent, Activity.RESULT_OK, new Intent());
        waitFor(() -> texts(home).contains("Algebra revision")
                && texts(home).stream().anyMatch(t -> t.contains("10:30") && t.endsWith("Class 10 Maths")));
    }

    @Test
    public void aTimeAlreadyPastIsRefused() throws Exception {
        startBackend(true);
        Activity createEvent = openCreateEvent(signInTutor());
        pickTime(createEvent, Calendar.getInstance(), 0, 0);
        assertEquals(createEvent.getString(R.string.event_time_after_current_time), ShadowToast.getTextOfLatestToast());
        assertEquals(createEvent.getString(R.string.select_time),
                ((TextView) createEvent.findViewById(R.id.date_time_field)).getText().toString());
    }
}
