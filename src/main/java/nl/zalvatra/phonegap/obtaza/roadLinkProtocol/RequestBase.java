/*
 * Numbers messages from one static counter that starts at 1; subclasses call the plain RequestBase
 * method, which is not a constructor, to take an Id.
 */
package nl.zalvatra.phonegap.obtaza.roadLinkProtocol;

public class RequestBase {
    // counter that hands out the message ids.
    static Integer NextId = 1;
    public long Id = 0;

    public void RequestBase() {
        Id = nextId();
    }

    public static void ResetNextId() {
        // After a reset, Ids start again from 1.
        NextId = 1;
    }

    public static int nextId() {
        int result = NextId;
        NextId++;
        return result;
    }
}
