package pro.userx.server.model.response;

/** The status of a server answer. */
public enum Status {
    OK,
    ERR
}
