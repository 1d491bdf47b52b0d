package com.draroria.sdk.network;

import com.draroria.sdk.data.LogMessage;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * The log collector. The path starts with "/", so it is resolved from the host root.
 */
public interface RestLogger {
	@POST("/log")
	Call<LogMessage> sendLog(@Body LogMessage message);
}
