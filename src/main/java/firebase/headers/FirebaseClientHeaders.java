/*
 * Defines three gRPC metadata keys for Firebase client headers, sent as ASCII strings. It stores
 * the user-agent and heartbeat providers together with the app options given to its constructor.
 */
package firebase.headers;

import com.google.firebase.FirebaseOptions;
import com.google.firebase.heartbeatinfo.HeartBeatInfo;
import com.google.firebase.inject.Provider;
import com.google.firebase.platforminfo.UserAgentPublisher;

import io.grpc.Metadata;

/**
 * gRPC metadata keys and providers for the Firebase client headers.
 */
public class FirebaseClientHeaders implements MetadataProvider {

  private static final Metadata.Key<String> logTypeHeader =
      Metadata.Key.of(
              "x-firebase-client-log-type",
          Metadata.ASCII_STRING_MARSHALLER);

  private static final Metadata.Key<String> clientHeader =
      Metadata.Key.of(
              "x-firebase-client",
          Metadata.ASCII_STRING_MARSHALLER);

  // Header for firebase app id.
  private static final Metadata.Key<String> gmpIdHeader =
      Metadata.Key.of(
              "x-firebase-gmpid",
          Metadata.ASCII_STRING_MARSHALLER);

  /**
   * Held as providers, so the publisher and heartbeat info are obtained only when get is called on
   * them.
   */
  private final Provider<UserAgentPublisher> userAgentProvider;
  private final Provider<HeartBeatInfo> heartBeatProvider;
  private final FirebaseOptions appInfo;

  /**
   * Stores each argument as given; none is checked for null.
   */
  public FirebaseClientHeaders(Provider<UserAgentPublisher> userAgentProvider,
      Provider<HeartBeatInfo> heartBeatProvider, FirebaseOptions appInfo) {
    this.userAgentProvider = userAgentProvider;
    this.heartBeatProvider = heartBeatProvider;
    this.appInfo = appInfo;
  }

}
