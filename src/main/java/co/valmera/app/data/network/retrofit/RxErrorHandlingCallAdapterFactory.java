/*
 * Makes the RxJava 2 streams of Retrofit calls report their failures as RetrofitException. The
 * factory hands each return type to a plain RxJava2CallAdapterFactory and, when that accepts it,
 * wraps the adapter it returns. The wrapper keeps the wrapped adapter's response type and lets it
 * build the stream. It then replaces any error the stream ends with by a RetrofitException, sorted
 * as HTTP, network or unexpected. Items and completion pass through unchanged.
 */
package co.valmera.app.data.network.retrofit;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.Single;
import retrofit2.Call;
import retrofit2.CallAdapter;
import retrofit2.HttpException;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

/** RxJava 2 calls whose errors arrive as RetrofitException. */
public final class RxErrorHandlingCallAdapterFactory extends CallAdapter.Factory {

    /**
     * The delegate that builds the streams; it is made once per factory, and only its errors are
     * changed here.
     */
    private final RxJava2CallAdapterFactory original = RxJava2CallAdapterFactory.create();

    public static CallAdapter.Factory create() {
        return new RxErrorHandlingCallAdapterFactory();
    }

    @Override
    public CallAdapter<?, ?> get(Type returnType, Annotation[] annotations, Retrofit retrofit) {
        CallAdapter<?, ?> wrapped = original.get(returnType, annotations, retrofit);
        // A null answer tells Retrofit that this factory does not handle the return type, so
        // Retrofit asks its next adapter factory.
        return wrapped == null ? null : new RxCallAdapterWrapper<>(retrofit, wrapped);
    }

    private static final class RxCallAdapterWrapper<R> implements CallAdapter<R, Object> {
        private final Retrofit retrofit;
        private final CallAdapter<R, ?> wrapped;

        @SuppressWarnings("unchecked")
        RxCallAdapterWrapper(Retrofit retrofit, CallAdapter<?, ?> wrapped) {
            this.retrofit = retrofit;
            this.wrapped = (CallAdapter<R, ?>) wrapped;
        }

        @Override
        public Type responseType() {
            return wrapped.responseType();
        }

        @Override
        public Object adapt(Call<R> call) {
            Object result = wrapped.adapt(call);
            if (result instanceof Observable) {
                // onErrorResumeNext swaps the failing stream's error for the converted one. The
                // typed lambda parameter picks the overload that takes a function over the one
                // that takes a fallback source, which a bare lambda could also fit.
                return ((Observable<?>) result).onErrorResumeNext(
                        (Throwable t) -> Observable.error(asRetrofitException(t)));
            } else if (result instanceof Single) {
                return ((Single<?>) result).onErrorResumeNext(t -> Single.error(asRetrofitException(t)));
            } else if (result instanceof Flowable) {
                return ((Flowable<?>) result).onErrorResumeNext(
                        (Throwable t) -> Flowable.error(asRetrofitException(t)));
            } else if (result instanceof Maybe) {
                return ((Maybe<?>) result).onErrorResumeNext(
                        (Throwable t) -> Maybe.error(asRetrofitException(t)));
            } else if (result instanceof Completable) {
                return ((Completable) result).onErrorResumeNext(t -> Completable.error(asRetrofitException(t)));
            }
            // A result of none of the five stream types is returned as the wrapped adapter built
            // it.
            return result;
        }

        private RetrofitException asRetrofitException(Throwable throwable) {
            if (throwable instanceof HttpException) {
                HttpException http = (HttpException) throwable;
                // A non-2xx response: the error keeps the address of the request that got it, the
                // response itself and the Retrofit instance.
                return RetrofitException.httpError(
                        http.response().raw().request().url().toString(), http.response(), retrofit);
            }
            if (throwable instanceof IOException) {
                return RetrofitException.networkError((IOException) throwable);
            }
            // Any other throwable is wrapped as it is.
            return RetrofitException.unexpectedError(throwable);
        }
    }
}
