/*
 * Declares the launcher endpoints as a Retrofit interface, with each service in a callback form
 * and a blocking form sharing the same path and parameters. The service name and platform markers
 * are fixed inside each path's query string, and the remaining values are appended as @Query
 * parameters.
 */
package de.belvevel.lib.api;

import de.belvevel.lib.api.model.Response;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

public interface LauncherService {

  /**
   * Concatenated into each path at compile time. For example, the session path becomes
   * /api/launcher?service=SESSION&ref=android&version=2 before bundleShortVersion, user and
   * password are added.
   */
  String ANDROID_PARAMS = "&ref=android&version=2";

  @GET("/api/launcher?service=SESSION" + ANDROID_PARAMS)
  void session(
      @Query("bundleShortVersion") String version,
      @Query("user") String user,
      @Query("password") String password,
      Callback<Response> cb);

  @GET("/api/launcher?service=SESSION" + ANDROID_PARAMS)
  Response sessionSynchronous(
      @Query("bundleShortVersion") String version,
      @Query("user") String user,
      @Query("password") String password);

  /**
   * This POST declares no body parameter, so every value travels in the query string just as in
   * the GET calls.
   */
  @POST("/api/launcher?service=SUBSCRIPTION" + ANDROID_PARAMS)
  void subscription(
      @Query("bundleShortVersion") String version,
      @Query("userEmail") String userEmail,
      @Query("deviceTokenNew") String deviceTokenNew,
      @Query("deviceTokenOld") String deviceTokenOld,
      Callback<Response> cb);

  @POST("/api/launcher?service=SUBSCRIPTION" + ANDROID_PARAMS)
  Response subscriptionSynchronous(
      @Query("bundleShortVersion") String version,
      @Query("userEmail") String userEmail,
      @Query("deviceTokenNew") String deviceTokenNew,
      @Query("deviceTokenOld") String deviceTokenOld);
}
