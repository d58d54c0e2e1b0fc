package pro.userx.server.model.response;

/**
 * The answer to the configs request, with its data typed.
 */
public class ClientConfigApiResponse extends BaseApiResponse {
    public final ClientConfigsResponse data;

    public ClientConfigApiResponse(ClientConfigsResponse data, ErrorCode errorCode, Status status) {
        super(data, errorCode, status);
        this.data = data;
    }
}
