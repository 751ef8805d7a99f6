package firebase.headers;

/**
 * Type of the gRPC header providers; FirebaseClientHeaders implements it, and it declares no
 * members.
 */
public interface MetadataProvider {}
