package app.java.networks;

/**
 * Outcome of an API call: SUCCESS with the reply (whatever its HTTP code) or ERROR with the cause.
 */
public class ApiResponse<T> {
    public final Status status;
    public final T data;
    public final Throwable error;

    private ApiResponse(Status status, T data, Throwable error) {
        this.status = status;
        this.data = data;
        this.error = error;
    }

    public static <T> ApiResponse<T> success(T data) {
        return new ApiResponse<>(Status.SUCCESS, data, null);
    }

    public static <T> ApiResponse<T> error(Throwable error) {
        return new ApiResponse<>(Status.ERROR, null, error);
    }
}
