/*
 * Retrofit endpoints of the REST server: two POSTs send an InitMessage and parse the reply as one,
 * and two GETs return the raw room or call list body for a service id.
 */
package com.draroria.sdk.network;

import com.draroria.sdk.data.InitMessage;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface RestService {
	@POST("/rest/init")
	Call<InitMessage> init(@Body InitMessage message);

	@POST("/caster/init")
	Call<InitMessage> initCaster(@Body InitMessage message);

	@GET("/rest/room/{serviceId}")
	Call<ResponseBody> getRooms(@Path("serviceId") String serviceId);

	@GET("/rest/call/{serviceId}")
	Call<ResponseBody> getCalls(@Path("serviceId") String serviceId);
}
