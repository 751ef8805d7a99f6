package firebase.headers;

import D3.i_2;

import G2.o_2;

import io.grpc.Metadata;

import r3.j_2;

import t3.b_2;

/**
 * gRPC metadata keys and providers for the Firebase client headers.
 */
public class FirebaseClientHeaders implements MetadataProvider {

  /**
   * Keys from Metadata.Key.of must be lowercase, and values set with the ASCII marshaller must be
   * printable ASCII, as gRPC requires for non-binary headers.
   */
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

  private final b_2<i_2> userAgentProvider;
  private final b_2<j_2> heartBeatProvider;
  private final o_2 appInfo;

  public FirebaseClientHeaders(b_2<i_2> userAgentProvider, b_2<j_2> heartBeatProvider, o_2 appInfo) {
    this.userAgentProvider = userAgentProvider;
    this.heartBeatProvider = heartBeatProvider;
    this.appInfo = appInfo;
  }

}
