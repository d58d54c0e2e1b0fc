package pro.userx.server.model.request;

/** Third-party services whose ids an app can set for the device info. */
public enum ThirdPartyId {
    APPSFLYER
}
