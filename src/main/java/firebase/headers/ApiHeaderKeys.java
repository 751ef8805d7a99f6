/*
 * Defines three gRPC metadata keys sent as ASCII strings, and a library version string that any
 * caller can replace through setLibraryVersion.
 */
package firebase.headers;

import io.grpc.Metadata;

public class ApiHeaderKeys {
  private static final Metadata.Key<String> apiClientKey =
      Metadata.Key.of(
          "x-goog-api-client",
          Metadata.ASCII_STRING_MARSHALLER);

  private static final Metadata.Key<String> resourcePrefixKey =
      Metadata.Key.of(
          "google-cloud-resource-prefix",
          Metadata.ASCII_STRING_MARSHALLER);

  private static final Metadata.Key<String> requestParamsKey =
      Metadata.Key.of(
          "x-goog-request-params",
          Metadata.ASCII_STRING_MARSHALLER);

  /**
   * volatile, so a version set on one thread is visible to later reads on others.
   */
  private static volatile String libraryVersion = "gl-java/";

  public static void setLibraryVersion(String version) {
    libraryVersion = version;
  }
}
