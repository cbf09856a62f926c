/*
 * Wraps a Retrofit service that is bound to the shop's base URL and the shared HTTP client and
 * fixed to one product path. upload sends the picture as a multipart POST and reports the result
 * to the callback asynchronously.
 */
package de.belvevel.lib.photoupload.web;

import de.belvevel.lib.api.HttpClientHelper;
import de.belvevel.lib.api.UrlUtil;

import java.io.File;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.client.Response;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Query;
import retrofit.mime.TypedFile;

/**
 * Uploads a user's picture of a product to the shop, in the session the app shares with the web
 * view.
 */
public class PhotoUploadApi {

	private final String productPath;
	private final PhotoUploadService service;

	/**
	 * The base URL is read once, here, so UrlUtil must be initialised before the first instance is
	 * built.
	 */
	public PhotoUploadApi(String productPath) {
		this.productPath = productPath;
		service = new RestAdapter.Builder()
				.setEndpoint(UrlUtil.getBaseUrl())
				.setClient(HttpClientHelper.getClient())
				.build()
				.create(PhotoUploadService.class);
	}

	public void upload(File file, String userName, String caption, Callback<Response> cb) {
		service.upload(productPath, new TypedFile("image/jpeg", file), userName, caption, cb);
	}

	interface PhotoUploadService {

		/**
		 * The product goes into the query string; the JPEG, user name and caption each go into
		 * their own form part.
		 */
		@Multipart
		@POST("/api/photoupload")
		void upload(@Query("product") String product, @Part("image") TypedFile image,
				@Part("userName") String userName, @Part("caption") String caption, Callback<Response> cb);
	}
}
