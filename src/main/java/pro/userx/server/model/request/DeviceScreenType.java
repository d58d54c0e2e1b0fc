package pro.userx.server.model.request;

/** The kind of a tracked screen. */
public enum DeviceScreenType {
    ACTIVITY,
    FRAGMENT,
    DRAWER_LAYOUT,
    MENU,
    MODAL
}
