package polis.app.callrecorder.cloud.dropbox;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;

/**
 * Utilities used to initialize & reference a global {@link DbxClientV2}, which is the object you
 * need to make all API calls.
 */
public class DropboxClient {

    private static DbxClientV2 client;

    public static DbxClientV2 getClient() {
        if (client == null) {
            throw new IllegalStateException("Client not initialized.");
        }
        return client;
    }

    /**
     * Initializes the shared DbxClientV2 with the given access token, unless it already exists.
     * Use {@link DropboxClient#getClient()} to access it afterwards.
     *
     * @param accessToken user's access token
     */
    public static void initClient(String accessToken) {
        if (client == null) {
            // The client is built once per process; later calls, even with another token, keep the
            // first one.
            DbxRequestConfig config = DbxRequestConfig.newBuilder("call-recorder-premium")
                    .withHttpRequestor(OkHttp3Requestor.INSTANCE)
                    .build();

            client = new DbxClientV2(config, accessToken);
        }
    }

}
