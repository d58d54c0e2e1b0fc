package pro.userx.server.model.response;

/** The error code of a server answer. */
public enum ErrorCode {
    ACCOUNT_INACTIVE,
    OTHER_ERROR
}
