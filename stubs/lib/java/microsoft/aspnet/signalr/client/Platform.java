package microsoft.aspnet.signalr.client;

/**
 * Part of the stand-in for the old ASP.NET SignalR Java client, which no registry here serves
 * (see hubs/HubConnection for the protocol).
 */
public class Platform {
    private static volatile PlatformComponent sComponent;

    public static void loadPlatformComponent(PlatformComponent component) {
        sComponent = component;
    }

    public static String getUserAgent() {
        PlatformComponent component = sComponent;
        return "SignalR (lang=Java; os=" + (component == null ? "java" : component.getOSName()) + ")";
    }
}
