package pro.userx.server.model.response;

/**
 * A parsed server answer: its status, error code and data.
 */
public class BaseApiResponse {
    private final Object data;
    public final ErrorCode errorCode;
    private final Status status;

    public BaseApiResponse(Object data, ErrorCode errorCode, Status status) {
        this.data = data;
        this.errorCode = errorCode;
        this.status = status;
    }

    public Object getData() {
        return data;
    }

    public Status getStatus() {
        return status;
    }
}
