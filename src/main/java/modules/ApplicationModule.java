package modules;

import android.app.Application;
import android.content.Context;

import javax.inject.Singleton;

import api.ApiEndpoints;
import api.ApiService;
import api.AppDataManager;
import co.valmera.app.R;
import co.valmera.app.data.network.retrofit.RxErrorHandlingCallAdapterFactory;
import dagger.Module;
import dagger.Provides;
import io.reactivex.disposables.CompositeDisposable;
import com.google.firebase.messaging.FirebaseMessaging;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Provides the application context, the one data manager, the backend client and the shared
 * library objects. The backend's
 * base URL is a setting: the system property valmera.base.url, else the base_url string.
 */
@Module
public class ApplicationModule {

    private final Application application;

    public ApplicationModule(Application application) {
        this.application = application;
    }

    /** The backend's base URL: the system property valmera.base.url, else the base_url string. */
    public static String baseUrl(Context context) {
        return System.getProperty("valmera.base.url", context.getString(R.string.base_url));
    }

    @Provides
    Context provideContext() {
        return application;
    }

    @Provides
    Application provideApplication() {
        return application;
    }

    @Provides
    CompositeDisposable provideCompositeDisposable() {
        return new CompositeDisposable();
    }

    @Provides
    FirebaseMessaging provideFirebaseMessaging() {
        return FirebaseMessaging.getInstance();
    }

    @Provides
    @Singleton
    ApiService provideDataManager(AppDataManager dataManager) {
        return dataManager;
    }

    @Provides
    @Singleton
    ApiEndpoints provideApiEndpoints() {
        String baseUrl = baseUrl(application);
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(new OkHttpClient())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxErrorHandlingCallAdapterFactory.create())
                .build()
                .create(ApiEndpoints.class);
    }
}
