package microsoft.aspnet.signalr.client.http.android;

import microsoft.aspnet.signalr.client.PlatformComponent;

/**
 * Part of the stand-in for the old ASP.NET SignalR Java client, which no registry here serves
 * (see hubs/HubConnection for the protocol).
 */
public class AndroidPlatformComponent implements PlatformComponent {
    @Override
    public String getOSName() {
        return "android";
    }
}
