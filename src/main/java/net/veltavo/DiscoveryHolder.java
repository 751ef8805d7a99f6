/*
 * Declares only an empty public nested interface named Marker.
 */
package net.veltavo;

public class DiscoveryHolder {

	public interface Marker {}
}
