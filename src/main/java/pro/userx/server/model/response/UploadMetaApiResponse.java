package pro.userx.server.model.response;

/**
 * The data of the session upload answer: whether the screens may be uploaded too.
 */
public class UploadMetaApiResponse {
    private final boolean canUploadVideo;

    public UploadMetaApiResponse(boolean canUploadVideo) {
        this.canUploadVideo = canUploadVideo;
    }

    public boolean isCanUploadVideo() {
        return canUploadVideo;
    }
}
