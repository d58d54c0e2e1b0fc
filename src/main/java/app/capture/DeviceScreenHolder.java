/*
 * Holds one screen record: its identifier, title, class name, type, the system tick it was taken
 * at, and optionally the screen lying behind it. Only the manual and replaceWithPrevious flags can
 * change after construction.
 */
package app.capture;

import pro.userx.server.model.request.DeviceScreenType;

public class DeviceScreenHolder {
    private String identifier;
    private String title;
    private String className;
    private DeviceScreenType type;
    /**
     * Links to the screen underneath, so holders can form a chain. It stays null when the
     * five-argument constructor is used.
     */
    private DeviceScreenHolder backgroundScreen;
    private long systemTick;
    /**
     * Both flags start false and change only through their setters.
     */
    private boolean replaceWithPrevious = false;
    private boolean manual = false;

    public DeviceScreenHolder(String identifier, String title, String className, DeviceScreenType type,
                              long systemTick) {
        this.identifier = identifier;
        this.title = title;
        this.className = className;
        this.type = type;
        this.systemTick = systemTick;
    }

    /**
     * Same as the other constructor plus the background link; passing null gives the same result
     * as that constructor.
     */
    public DeviceScreenHolder(String identifier, String title, String className, DeviceScreenType type,
                              DeviceScreenHolder backgroundScreen, long systemTick) {
        this.identifier = identifier;
        this.title = title;
        this.className = className;
        this.type = type;
        this.backgroundScreen = backgroundScreen;
        this.systemTick = systemTick;
    }

    public DeviceScreenHolder getBackgroundScreen() {
        return backgroundScreen;
    }

    public void setManual(boolean manual) {
        this.manual = manual;
    }

    public String getClassName() {
        return className;
    }

    public void setReplaceWithPrevious(boolean replaceWithPrevious) {
        this.replaceWithPrevious = replaceWithPrevious;
    }

    public String getIdentifier() {
        return identifier;
    }

    public long getSystemTick() {
        return systemTick;
    }

    public String getTitle() {
        return title;
    }

    public DeviceScreenType getType() {
        return type;
    }

    public boolean isManual() {
        return manual;
    }

    @Override
    public String toString() {
        // backgroundScreen is printed through its own toString, so a chain of screens appears
        // nested inside the text.
        return "DeviceScreenHolder{" +
                "identifier='" + identifier + '\'' +
                ", title='" + title + '\'' +
                ", className='" + className + '\'' +
                ", type=" + type +
                ", backgroundScreen=" + backgroundScreen +
                ", systemTick=" + systemTick +
                ", replaceWithPrevious=" + replaceWithPrevious +
                ", manual=" + manual +
                '}';
    }
}
