package microsoft.aspnet.signalr.client;

/**
 * Part of the stand-in for the old ASP.NET SignalR Java client, which no registry here serves
 * (see hubs/HubConnection for the protocol).
 */
public interface PlatformComponent {
    /** The OS name sent in the client's User-Agent. */
    String getOSName();
}
