/*
 * Wraps a native asset-delegate object through a raw pointer and forwards each callback to
 * asset_serviceJNI together with this instance. A flag records whether Java owns the native
 * memory; delete frees it only when owned, then zeroes the pointer so later delete calls do
 * nothing.
 */
package at.bravalia.anyline.core;

public class AssetDelegate {
  protected transient boolean swigCMemOwn;
  private transient long nativePtr;

  protected AssetDelegate(long ptr, boolean memoryOwn) {
    swigCMemOwn = memoryOwn;
    nativePtr = ptr;
  }

  /**
   * Null maps to a zero handle, so native code receives a null pointer.
   */
  protected static long getCPtr(AssetDelegate obj) {
    return (obj == null) ? 0 : obj.nativePtr;
  }

  public synchronized void delete() {
    if (nativePtr != 0) {
      if (swigCMemOwn) {
        // Cleared before the native free, so a repeated delete cannot free twice.
        swigCMemOwn = false;
        asset_serviceJNI.delete_AssetDelegate(nativePtr);
      }
      nativePtr = 0;
    }
  }

  protected void finalize() {
    delete();
  }

  public void onAssetDownloadProgress(String asset, float value) {
    asset_serviceJNI.AssetDelegate_onAssetDownloadProgress(nativePtr, this, asset, value);
  }

  public void onAssetUpdateAvailable(boolean updatedAvailable) {
    asset_serviceJNI.AssetDelegate_onAssetUpdateAvailable(nativePtr, this, updatedAvailable);
  }

  public void onAssetUpdateError(String errorMessage) {
    asset_serviceJNI.AssetDelegate_onAssetUpdateError(nativePtr, this, errorMessage);
  }

  public void onAssetUpdateFinished() {
    asset_serviceJNI.AssetDelegate_onAssetUpdateFinished(nativePtr, this);
  }

  protected void swigDirectorDisconnect() {
    // Cleared first, so delete drops the pointer without freeing the native object.
    swigCMemOwn = false;
    delete();
  }

  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    asset_serviceJNI.AssetDelegate_change_ownership(this, nativePtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    asset_serviceJNI.AssetDelegate_change_ownership(this, nativePtr, true);
  }

  public AssetDelegate() {
    this(asset_serviceJNI.new_AssetDelegate(), true);
    // Connects the native object to this Java instance once the pointer is stored.
    asset_serviceJNI.AssetDelegate_director_connect(this, nativePtr, true, true);
  }

}
