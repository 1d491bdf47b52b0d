/*
 * Runs the REST side of the SDK on a RemonContext. Each request builds its own Retrofit client
 * from the configured REST host, enqueues the call and reports results through the context's
 * observer. init is the entry point: it obtains a token and ICE servers, stores them in the
 * config, and opens the signalling WebSocket. Only after that does it send onInit, a log record
 * and the INIT state. getRooms and getCalls parse a JSON array into Room objects for
 * onSearchRooms, and sendLog posts a record to a separate log collector and ignores the outcome.
 * All results arrive in asynchronous callbacks, so every method returns before any result exists.
 */
package com.draroria.sdk.network;

import android.util.Log;

import com.google.gson.JsonObject;
import com.draroria.sdk.RemonContext;
import com.draroria.sdk.RemonErrorCode;
import com.draroria.sdk.RemonException;
import com.draroria.sdk.RemonState;
import com.draroria.sdk.data.IceServer;
import com.draroria.sdk.data.InitMessage;
import com.draroria.sdk.data.LogMessage;
import com.draroria.sdk.data.Room;
import com.draroria.sdk.util.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.PeerConnection;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RestServiceHandler {
	private static String TAG = "RestServiceHandler";
	/**
	 * Holds the client made by the latest init; the reconnect listener reads this field, so after
	 * a second init it reconnects the newer client.
	 */
	private WebSocketClient wsClient;
	RemonContext recon;

	public RestServiceHandler(RemonContext recon) {
		this.recon = recon;
	}

	/**
	 * Leaves recon null, so of the public methods only sendLog can work on an instance made this
	 * way.
	 */
	public RestServiceHandler() {
	}

	/**
	 * Fetches the room list for the configured service id; each array element must hold id,
	 * serviceId and status strings to become a Room.
	 */
	public void getRooms() {
		Retrofit retrofit = new Retrofit.Builder().baseUrl(recon.getConfig().getRestHost())
				.addConverterFactory(GsonConverterFactory.create()).build();
		RestService service = retrofit.create(RestService.class);
		Call<ResponseBody> caller = service.getRooms(recon.getConfig().getServiceId());

		Logger.i(TAG, "RestServiceHandler.getRooms is called");
		caller.enqueue(new Callback<ResponseBody>() {
			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				// 성공 : response.body()
				if(response.code() == 200) {
					try {
						String body = response.body().string();
						JSONArray array = new JSONArray(body);
						ArrayList<Room> rooms = new ArrayList<>();
						for(int i = 0 ; i < array.length(); i++) {
							JSONObject room = (JSONObject) array.get(i);
							// A missing id, serviceId or status key throws JSONException. The
							// whole list is then dropped and onError is called instead of onSearchRooms.
							rooms.add(new Room(room.getString("id"), room.getString("serviceId"), room.getString("status")));
						}
						recon.getObserver().onSearchRooms(rooms);
					} catch (IOException e) {
						e.printStackTrace();
						recon.getObserver().onError(new RemonException(e, RemonErrorCode.unknown, "Room list is not readable"));
					} catch (JSONException e) {
						e.printStackTrace();
						recon.getObserver().onError(new RemonException(e, RemonErrorCode.unknown, "Room list is not readable"));
					}
				}
				// Non-200 replies skip parsing and reach no observer, so this log line is their
				// only trace; after a 200 it runs too, once the body has been read.
				Logger.i(TAG, "getRooms=" + response.body());
			}

			// A transport failure is only logged; the observer is not told.
			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t) {
				// callback - 서버와 통신 실패
				Logger.e(TAG, t.getMessage());

			}
		});
	}

	/**
	 * Follows the same request and parse path as getRooms against the call endpoint: each element
	 * needs id, serviceId and status, and a read or JSON error goes to onError with a call-list
	 * message.
	 */
	public void getCalls() {
		Retrofit retrofit = new Retrofit.Builder().baseUrl(recon.getConfig().getRestHost())
				.addConverterFactory(GsonConverterFactory.create()).build();
		RestService service = retrofit.create(RestService.class);
		Call<ResponseBody> caller = service.getCalls(recon.getConfig().getServiceId());

		Logger.i(TAG, "RestServiceHandler.getRooms is called");
		caller.enqueue(new Callback<ResponseBody>() {
			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				// 성공 : response.body()
				if(response.code() == 200) {
					try {
						String body = response.body().string();
						JSONArray array = new JSONArray(body);
						ArrayList<Room> rooms = new ArrayList<>();
						for(int i = 0 ; i < array.length(); i++) {
							JSONObject room = (JSONObject) array.get(i);
							rooms.add(new Room(room.getString("id"), room.getString("serviceId"), room.getString("status")));
						}
						recon.getObserver().onSearchRooms(rooms);

					} catch (IOException e) {
						e.printStackTrace();
						recon.getObserver().onError(new RemonException(e, RemonErrorCode.unknown, "Call list is not readable"));
					} catch (JSONException e) {
						e.printStackTrace();
						recon.getObserver().onError(new RemonException(e, RemonErrorCode.unknown, "Call list is not readable"));
					}
				}
				Logger.i(TAG, "getRooms=" + response.body());
			}

			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t) {
				// callback - 서버와 통신 실패
				Logger.e(TAG, t.getMessage());

			}
		});
	}

	/**
	 * Starts a session: the request carries an InitMessage built from the context, and every later
	 * step depends on the token in the reply.
	 */
	public void init() {
		// retrofit builder 객체 생성
		Retrofit retrofit = new Retrofit.Builder().baseUrl(recon.getConfig().getRestHost())
				.addConverterFactory(GsonConverterFactory.create()).build();
		RestService service = retrofit.create(RestService.class);
		Call<InitMessage> caller = service.init(new InitMessage(recon));

		// 여기서 callback이 등록된다.
		// 응답의 성공 실패 구분
		// 실패 : response.raw()
		caller.enqueue(new Callback<InitMessage>() {
			@Override
			public void onResponse(Call<InitMessage> call, Response<InitMessage> response) {
				// A reply with no body or no token fails init, e.g. an error status for which
				// Retrofit leaves the body null; state, onStateChange and onError are sent, and
				// nothing after this runs.
				if (response.body() == null || response.body().getToken() == null) {
					Logger.d(TAG, response.raw().toString());
					recon.setState(RemonState.FAIL);
					recon.getObserver().onStateChange(RemonState.FAIL);
					recon.getObserver().onError(new RemonException(RemonErrorCode.initError, "Remon server may be dead"));

					return;
				}
				String connId = response.body().getToken();
				// Room id and both URLs overwrite the context only when present, so a reply that
				// omits one keeps the earlier value.
				if(response.body().getRoomid() != null) {
					recon.setRoomid(response.body().getRoomid());

				}
				if(response.body().getMsurl() != null) {
					recon.setMsurl(response.body().getMsurl());
				}
				if(response.body().getRoomurl() != null) {
					recon.setRoomurl(response.body().getRoomurl());
				}

				Logger.i("MainActivity", "Token is created : " + connId);
				List<PeerConnection.IceServer> iceServers = new ArrayList<PeerConnection.IceServer>();
				if (response.body().getIceServers() != null) {
					for (IceServer iceServer : response.body().getIceServers()) {
						// A null username or credential is passed on as an empty string.
						iceServers.add(new PeerConnection.IceServer(iceServer.getUrls(),
								iceServer.getUsername() == null ? "" : iceServer.getUsername(),
								iceServer.getCredential() == null ? "" : iceServer.getCredential()));
					}
				}
				// Two fixed STUN servers are always appended after the server's list, so the list
				// is never empty even when the reply has none.
				iceServers.add(new PeerConnection.IceServer("stun:stun.services.mozilla.com", "", ""));
				iceServers.add(new PeerConnection.IceServer("stun:stun.l.google.com:19302", "", ""));
				// The config is filled before the WebSocket exists, so the ICE servers are ready
				// when WebSocketClientHandler later builds a peer connection.
				recon.getConfig().setIceServers(iceServers);
				recon.getConfig().setToken(connId);

				Logger.i("RestServiceHandler", "create objserver");
				// websocket connect
				wsClient = new WebSocketClient(recon, "FIRST", new WebSocketClient.disconnectChannelListener() {
					@Override
					public void onDisconnectChannel() {
						// A reconnect is made only from COMPLETE; a drop in any other state is
						// left alone.
						if(recon.getState() == RemonState.COMPLETE){
							Log.i(getClass().getSimpleName(), "do Reconnect");
							wsClient.doConnect("RECONNECT");
						}
					}
				});
				// If the first connect returns false, the client is not stored, onInit is not sent
				// and init fails as it does without a token.
				if(!wsClient.doConnect("FIRST")) {
					Log.i(getClass().getSimpleName(), "doConnect false");
					recon.setState(RemonState.FAIL);
					recon.getObserver().onStateChange(RemonState.FAIL);
					recon.getObserver().onError(new RemonException(RemonErrorCode.initError, "Remon signalling server may be dead"));
					return;
				}
				// The client is stored in the context before onInit, so observer code reacting to
				// onInit can already reach it through the context.
				recon.setWebSocketClient(wsClient);

				//--client instance check
				if(wsClient == null)
					recon.getObserver().onError(new RemonException(RemonErrorCode.initError, "Websocket client is not instance"));

				Logger.i("RestServiceHandler", "after setWebSocketClient");

				// observer, remon init 후 처리
				recon.getObserver().onInit(connId);

				// The peer id in the log record is the token issued by the server. The log is sent
				// before INIT, so an error of a connect made on INIT can't change its fields.
				recon.getKafkaLog().setpId(connId);
				recon.getKafkaLog().setStatus(RemonState.INIT.getState());
				recon.getKafkaLog().setLog("Peer Id is created : "+connId);
				recon.getKafkaLog().setLogLevel("info");
				sendLog("log",recon.getKafkaLog().getJsonKafkaLog());
				// INIT comes last, after onInit and the log post.
				recon.setState(RemonState.INIT);
				recon.getObserver().onStateChange(RemonState.INIT);
			}

			/***
			 *
			 * @desc - network 불량
			 * */
			@Override
			public void onFailure(Call<InitMessage> call, Throwable t) {
				Logger.e("MainActivity", "Remon init process is failed, Remon WebServer is dead ");
				t.printStackTrace();
				recon.setState(RemonState.FAIL);
				recon.getObserver().onStateChange(RemonState.FAIL);
				recon.getObserver().onError(new RemonException(t, RemonErrorCode.initError, "Remon WebServer may be dead"));

			}
		});
	}

	/**
	 * Fire-and-forget: each call gets a new Retrofit client whose base URL comes from the
	 * remon.log system property or a built-in default, and both callbacks ignore the result, so a
	 * lost record is not reported.
	 */
	public void sendLog(String path, JsonObject message) {
		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(System.getProperty("remon.log", "https://log-collector.example:2001"))
				.addConverterFactory(GsonConverterFactory.create())
				.build();
		RestLogger service = retrofit.create(RestLogger.class);
		LogMessage kafkaMessage = new LogMessage(path, message);
		Call<LogMessage> caller = service.sendLog(kafkaMessage);

		Log.d("send kafka log", kafkaMessage.toString());
		caller.enqueue(new Callback<LogMessage>() {
			@Override
			public void onResponse(Call<LogMessage> call, Response<LogMessage> response) {

			}

			/***
			 *
			 * @desc - network 불량
			 * */
			@Override
			public void onFailure(Call<LogMessage> call, Throwable t) {
				Log.d("", "");
			}
		});

	}
}
