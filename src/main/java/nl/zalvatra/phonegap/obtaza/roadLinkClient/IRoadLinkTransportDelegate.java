/*
 * Callbacks the transport uses to log and report failed connections.
 */
package nl.zalvatra.phonegap.obtaza.roadLinkClient;

public interface IRoadLinkTransportDelegate {
        void alwaysLog(String s);
        void extraDebugLogging(String s);
        void onConnectionFailure(int retryDelayInMs);
}
