/*
 * Callbacks through which the client reports messages to its host.
 */
package nl.zalvatra.phonegap.obtaza.roadLinkClient;

public interface IRoadLinkClientDelegate {
    void logAndToast(final String message);
    void showToast(final String message);
}
