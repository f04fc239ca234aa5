package co.valmera.app.data.network.retrofit;

/**
 * The outcome of one backend call delivered through LiveData: its data on success, or the
 * RetrofitException it failed with.
 */
public class ApiResult<T> {

    private final T data;
    private final RetrofitException error;

    public ApiResult(T data, RetrofitException error) {
        this.data = data;
        this.error = error;
    }

    public T getData() {
        return data;
    }

    public RetrofitException getError() {
        return error;
    }
}
