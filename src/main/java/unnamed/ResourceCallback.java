package unnamed;

// Told by the resource loader when a callback request (kinds 110, 111) has been delivered
public interface ResourceCallback {
    // kind 111: true when the request's length was 1
    void onResult(boolean ok);

    // kind 110: the name, payload and length the request was made with
    void onComplete(String name, byte[] payload, int length);
}
