package microsoft.aspnet.signalr.client;

/**
 * Part of the stand-in for the old ASP.NET SignalR Java client, which no registry here serves
 * (see hubs/HubConnection for the protocol).
 */
public interface Action<E> {
    void run(E obj) throws Exception;
}
