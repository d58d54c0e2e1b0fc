package app.capture;

import java.util.List;

/**
 * What one upload sends, as StreamFileUtils.buildStreamGroups finds it: the meta files, the
 * screens files in groups, their byte counts and the streams they come from.
 */
public class StreamBatch {
    private final List<String> processedStreams;
    private final List<String> streamNames;
    private final List<String> metaFiles;
    private final List<DurationLog> videoStreams;
    private final long metaBytes;
    private final long imageBytes;

    /**
     * processedStreams: every stream with a meta or screens file; streamNames: those with a
     * screens file; metaFiles: the meta file paths; videoStreams: the screens file groups.
     */
    public StreamBatch(List<String> processedStreams, List<String> streamNames, List<String> metaFiles,
                       List<DurationLog> videoStreams, long metaBytes, long imageBytes) {
        this.processedStreams = processedStreams;
        this.streamNames = streamNames;
        this.metaFiles = metaFiles;
        this.videoStreams = videoStreams;
        this.metaBytes = metaBytes;
        this.imageBytes = imageBytes;
    }

    public List<String> getProcessedStreams() {
        return processedStreams;
    }

    public List<String> getStreamNames() {
        return streamNames;
    }

    public List<String> getMetaFiles() {
        return metaFiles;
    }

    public List<DurationLog> getVideoStreams() {
        return videoStreams;
    }

    public long getMetaBytes() {
        return metaBytes;
    }

    public long getImageBytes() {
        return imageBytes;
    }
}
