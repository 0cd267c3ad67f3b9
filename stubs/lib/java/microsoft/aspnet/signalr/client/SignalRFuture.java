package microsoft.aspnet.signalr.client;

import java.util.ArrayList;
import java.util.List;

/**
 * Part of the stand-in for the old ASP.NET SignalR Java client, which no registry here serves
 * (see hubs/HubConnection for the protocol).
 */
public class SignalRFuture<V> {
    private final ErrorCallback mOnError;
    private final List<Action<V>> mActions = new ArrayList<>();
    private boolean mDone;
    private V mResult;

    /** onError gets what a done action throws. */
    public SignalRFuture(ErrorCallback onError) {
        mOnError = onError;
    }

    /** Runs the action when the future completes, at once when it already has. */
    public SignalRFuture<V> done(Action<V> action) {
        synchronized (this) {
            if (!mDone) {
                mActions.add(action);
                return this;
            }
        }
        run(action);
        return this;
    }

    public void setResult(V result) {
        List<Action<V>> actions;
        synchronized (this) {
            mResult = result;
            mDone = true;
            actions = new ArrayList<>(mActions);
            mActions.clear();
        }
        for (Action<V> action : actions) run(action);
    }

    private void run(Action<V> action) {
        try {
            action.run(mResult);
        } catch (Exception e) {
            mOnError.onError(e);
        }
    }
}
