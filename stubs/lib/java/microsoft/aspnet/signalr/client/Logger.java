package microsoft.aspnet.signalr.client;

/**
 * Part of the stand-in for the old ASP.NET SignalR Java client, which no registry here serves
 * (see hubs/HubConnection for the protocol).
 */
public interface Logger {
    void log(String message, LogLevel level);
}
