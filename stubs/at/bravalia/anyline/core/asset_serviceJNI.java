/*
 * STAND-IN for the JNI class of the outside asset-service SDK, whose native library can't be had
 * here. It keeps the SDK's native objects in a table in place of native memory: a pointer is a
 * key of that table, live from new_AssetDelegate until delete_AssetDelegate. A pointer that is not
 * live throws IllegalStateException where the native library would crash. The callbacks do what
 * the SDK's base delegate does, which is nothing.
 */
package at.bravalia.anyline.core;

import java.util.HashMap;
import java.util.Map;

public class asset_serviceJNI {

  /** A native delegate object: the Java object it calls back, and whether Java owns it. */
  private static class NativeDelegate {
    AssetDelegate director;
    boolean javaOwned = true;
  }

  private static final Map<Long, NativeDelegate> objects = new HashMap<>();
  private static long lastPtr = 0;

  private static synchronized NativeDelegate live(long ptr) {
    NativeDelegate object = objects.get(ptr);
    if (object == null) {
      throw new IllegalStateException("no live native AssetDelegate at " + ptr);
    }
    return object;
  }

  public static synchronized long new_AssetDelegate() {
    lastPtr += 8;
    objects.put(lastPtr, new NativeDelegate());
    return lastPtr;
  }

  public static synchronized void AssetDelegate_director_connect(AssetDelegate self, long ptr, boolean memoryOwn, boolean weakGlobal) {
    NativeDelegate object = live(ptr);
    object.director = self;
    object.javaOwned = memoryOwn;
  }

  public static synchronized void AssetDelegate_change_ownership(AssetDelegate self, long ptr, boolean takeOrRelease) {
    live(ptr).javaOwned = takeOrRelease;
  }

  public static synchronized void delete_AssetDelegate(long ptr) {
    live(ptr);
    objects.remove(ptr);
  }

  public static void AssetDelegate_onAssetDownloadProgress(long ptr, AssetDelegate self, String asset, float value) {
    live(ptr);
  }

  public static void AssetDelegate_onAssetUpdateAvailable(long ptr, AssetDelegate self, boolean updatedAvailable) {
    live(ptr);
  }

  public static void AssetDelegate_onAssetUpdateError(long ptr, AssetDelegate self, String errorMessage) {
    live(ptr);
  }

  public static void AssetDelegate_onAssetUpdateFinished(long ptr, AssetDelegate self) {
    live(ptr);
  }
}
