/*
 * Exercises LoginV2ViewModel directly, built by the application's view model factory, against a
 * Backend on port 18080. requestOtp must run before signIn, since the session id it returns is
 * passed to loginWithOtp. Both calls poll their LiveData with await until the Resource leaves
 * LOADING. The tests then read the stored user data through the analytics helper. The events list
 * collects everything posted on the chat bus, so error and logout events can be found.
 */
package co.valmera.app.ui.common.loginV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.lifecycle.LiveData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import api.ApiService;
import co.valmera.app.ValmeraApplication;
import co.valmera.app.data.model.login_signup_otp.GenerateOtpResponse;
import co.valmera.app.ui.base.BaseViewModel;
import co.valmera.app.ui.base.Resource;
import co.valmera.app.ui.base.ResourceState;
import co.valmera.stub.Backend;
import constants.AppConstants;

/** OTP sign-in through LoginV2ViewModel, as the app creates it, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class LoginV2ViewModelTest {

    private static final String TUTOR_MOBILE = "9000000001";

    private Backend backend;
    private ValmeraApplication app;
    private ApiService dataManager;
    private LoginV2ViewModel viewModel;
    /**
     * Filled by the chat bus subscription made in setUp; tests search it by event type.
     */
    private final List<Object> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        backend = Backend.start(18080, Path.of("stubs/backend/data.json"));
        app = (ValmeraApplication) RuntimeEnvironment.getApplication();
        dataManager = app.getAnalyticsHelper();
        // Built by the app's factory, so the model gets the same dependencies the app gives it.
        viewModel = app.getTracingComponent().viewModelFactory().create(LoginV2ViewModel.class);
        app.getChatBus().toObservable().subscribe(events::add);
    }

    @After
    public void tearDown() throws Exception {
        // Lets pending screen work settle before the server goes away.
        co.valmera.app.Screens.settle();
        backend.stop();
    }

    private static <T> T await(LiveData<T> liveData, Predicate<T> done) throws InterruptedException {
        // Polls for up to 10 seconds: each pass idles the main looper so posted LiveData values
        // arrive, tests the current value, then sleeps 20 ms.
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = liveData.getValue();
            if (value != null && done.test(value)) return value;
            Thread.sleep(20);
        }
        fail("no result in time");
        // fail throws, so this return is never reached; it is there only for the method's return
        // type.
        return null;
    }

    private static boolean done(Resource<?> resource) {
        // Any status but LOADING ends the wait, so both SUCCESS and ERROR count as finished.
        return resource.getStatus() != ResourceState.LOADING;
    }

    private long requestOtp() throws InterruptedException {
        // Asks for an OTP for the tutor's number with country code +91.
        viewModel.generateOtp(TUTOR_MOBILE, 1, 0, false, "", "+91");
        Resource<GenerateOtpResponse> otp = await(viewModel.getOtpLiveData(), LoginV2ViewModelTest::done);
        assertEquals(ResourceState.SUCCESS, otp.getStatus());
        // The session id from the response ties the later loginWithOtp call to this request.
        return otp.getData().getSessionId();
    }

    private Resource<LoginState> signIn(String otp, long sessionId) throws InterruptedException {
        return await(viewModel.loginWithOtp(TUTOR_MOBILE, otp, 0, sessionId, 1, false),
                LoginV2ViewModelTest::done);
    }

    @Test
    public void signsInWithTheOtpThatTheBackendSent() throws Exception {
        long sessionId = requestOtp();
        Resource<LoginState> login = signIn(backend.lastOtpFor(TUTOR_MOBILE), sessionId);
        assertTrue(login.getData() instanceof LoginState.LoginSuccess);
        String token = ((LoginState.LoginSuccess) login.getData()).getToken();
        // A successful login stores the token from the result along with the user's id, type, name
        // and tutor id.
        assertEquals(token, dataManager.getAccessToken());
        assertEquals(1, dataManager.getUserId());
        assertEquals(AppConstants.PersonType.TUTOR.getValue(), dataManager.getUserType());
        assertEquals("Asha Rao", dataManager.getUserName());
        assertEquals(11, dataManager.getTutorId());
    }

    @Test
    public void aWrongOtpIsRefusedAndNothingIsStored() throws Exception {
        long sessionId = requestOtp();
        // Picks a code that differs from the sent one: 1111 when the backend sent 0000, otherwise
        // 0000.
        String wrong = backend.lastOtpFor(TUTOR_MOBILE).equals("0000") ? "1111" : "0000";
        Resource<LoginState> login = signIn(wrong, sessionId);

        assertEquals(ResourceState.ERROR, login.getStatus());
        // The refusal is reported as an ApiErrorEvent on the chat bus.
        assertTrue(events.stream().anyMatch(e -> e instanceof BaseViewModel.Events.UiEvent.ApiErrorEvent));
        assertNull(dataManager.getAccessToken());
        // getUserId gives -1 with no user stored, as after this refused login.
        assertEquals(-1, dataManager.getUserId());
    }

    @Test
    public void anEndedSessionLogsOutToTheLoginScreen() throws Exception {
        long sessionId = requestOtp();
        signIn(backend.lastOtpFor(TUTOR_MOBILE), sessionId);
        assertNotEquals(-1, dataManager.getUserId());
        // Ends the backend's sessions so the next authenticated call is refused.
        backend.endSessions();

        // Loading org details is the authenticated call that meets the ended session here.
        viewModel.getBase().loadOrgDetails(true);
        long end = System.currentTimeMillis() + 10_000;
        // The same 10-second poll as await, but waiting for a LogoutEvent in the events list.
        while (events.stream().noneMatch(e -> e instanceof BaseViewModel.Events.UiEvent.LogoutEvent)) {
            if (System.currentTimeMillis() > end) fail("no logout event");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Logout clears the stored token and user id.
        assertNull(dataManager.getAccessToken());
        assertEquals(-1, dataManager.getUserId());
    }
}
