package microsoft.aspnet.signalr.client;

import com.google.gson.JsonElement;

/**
 * Part of the stand-in for the old ASP.NET SignalR Java client, which no registry here serves
 * (see hubs/HubConnection for the protocol).
 */
public interface MessageReceivedHandler {
    void onMessageReceived(JsonElement json);
}
