/*
 * Tests how an AssetDelegate owns and frees its native peer: creating one allocates it, delete
 * frees it once, releasing ownership makes delete only detach, taking ownership back restores
 * freeing, and a director disconnect leaves it alive. The helpers judge a pointer live when a
 * native callback on it returns and freed when that call throws IllegalStateException.
 */
package at.bravalia.anyline.core;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

/** AssetDelegate's life cycle over the native SDK (its JNI class is the stand-in in stubs/). */
public class AssetDelegateTest {
    /** A caller's delegate, which also reads its native pointer. */
    static class Delegate extends AssetDelegate {
        /**
         * getCPtr is protected, so this subclass exposes it to the tests.
         */
        long ptr() {
            return getCPtr(this);
        }

        void disconnect() {
            swigDirectorDisconnect();
        }
    }

    private static void assertLive(long ptr, AssetDelegate delegate) {
        asset_serviceJNI.AssetDelegate_onAssetUpdateFinished(ptr, delegate);
    }

    private static void assertFreed(long ptr, AssetDelegate delegate) {
        assertThrows(IllegalStateException.class, () -> asset_serviceJNI.AssetDelegate_onAssetUpdateFinished(ptr, delegate));
    }

    @Test
    public void aNewDelegateForwardsItsCallbacksToALiveNativeObject() {
        Delegate delegate = new Delegate();
        assertNotEquals(0, delegate.ptr());
        delegate.onAssetDownloadProgress("model.ale", 0.5f);
        delegate.onAssetUpdateAvailable(true);
        delegate.onAssetUpdateError("offline");
        delegate.onAssetUpdateFinished();
        delegate.delete();
        // After delete the same callbacks throw instead of reaching native code.
        assertThrows(IllegalStateException.class, delegate::onAssetUpdateFinished);
    }

    @Test
    public void deleteFreesOnceAndASecondDeleteOrFinalizeFreesNothing() {
        Delegate delegate = new Delegate();
        long ptr = delegate.ptr();
        Delegate other = new Delegate();
        delegate.delete();
        assertFreed(ptr, delegate);
        delegate.delete();
        // Neither the second delete nor finalize may throw, and the other delegate's check shows
        // they freed nothing else.
        delegate.finalize();
        assertLive(other.ptr(), other);
    }

    @Test
    public void releasedDelegatesDetachWithoutFreeingUntilOwnershipIsTakenBack() {
        Delegate released = new Delegate();
        long ptr = released.ptr();
        // Without ownership, delete only detaches, so the native object still answers afterwards.
        released.swigReleaseOwnership();
        released.delete();
        assertLive(ptr, released);

        Delegate taken = new Delegate();
        long takenPtr = taken.ptr();
        taken.swigReleaseOwnership();
        // Taking ownership back makes delete free the native object again.
        taken.swigTakeOwnership();
        taken.delete();
        assertFreed(takenPtr, taken);
    }

    @Test
    public void directorDisconnectLeavesTheNativeObjectAlive() {
        Delegate delegate = new Delegate();
        long ptr = delegate.ptr();
        delegate.disconnect();
        assertLive(ptr, delegate);
    }
}
