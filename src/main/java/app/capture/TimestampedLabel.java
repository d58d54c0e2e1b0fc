/*
 * Built from a date-added timestamp, a name and a path; declares no fields or methods.
 */
package app.capture;

public class TimestampedLabel {
    public TimestampedLabel(long dateAdded, String name, String path) {
    }
}
