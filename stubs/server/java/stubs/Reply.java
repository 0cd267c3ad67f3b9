package stubs;

/** Stub backend: a handler's answer with a status other than 200 (body: JsonElement, String, byte[] or null). */
public class Reply {
    public final int status;
    public final Object body;

    public Reply(int status, Object body) {
        this.status = status;
        this.body = body;
    }
}
