package app.delivery;

public final class DeviceSession {
    public final String sessionId;
    public final ParsedAddress task;
    public final String deviceType;

    public DeviceSession(String sessionId, ParsedAddress task, String deviceType) {
        this.sessionId = sessionId;
        this.task = task;
        // A null or blank type becomes "handheld". Any other type is trimmed.
        this.deviceType = deviceType == null || deviceType.trim().length() == 0
            ? "handheld"
            : deviceType.trim();
    }
}
