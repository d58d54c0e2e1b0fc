package pro.userx.server.model.response;

/** Frame quality, as the largest factor a frame may be scaled down by. */
public enum VideoQuality {
    HIGH(2),
    MEDIUM(4),
    LOW(8);

    private final int value;

    VideoQuality(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
