/*
 * Operations a map screen exposes: loading state, depth display, follow mode, permission results,
 * stopping location updates and recentering.
 */
package ru.telvevan.androidclient.maps.presenter;

public interface MapScreen {

  void showLoading();

  void setDepth(float depth);

  boolean isLoading();

  boolean isFollowing();

  void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

  void stopLocationUpdates();

  void recenter();
}
