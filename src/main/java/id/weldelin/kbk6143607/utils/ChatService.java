/*
 * Sends a chat session's queued outgoing messages from a background thread. The session id comes
 * from the start intent; the thread fetches that session's and user's pending messages, turns each
 * into JSON and posts it. It marks a message with status "1" when the reply code is 200. The
 * thread waits until each message in a batch has been answered or has failed to build, pauses one
 * second, then fetches again. The service and the thread share running, ready and pollingThread,
 * so clearing running or starting the service again stops the old thread.
 */
package id.weldelin.kbk6143607.utils;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import app.util.ApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatService extends Service{
	
	public Context context=this;
	
	public ApiClient apiClient;
	
	/**
	 * Always holds the newest thread, and any older thread that sees it differs from itself stops.
	 */
	public volatile Thread pollingThread;
	public volatile boolean running=false;
	public volatile boolean ready=true;
	
	public String sessionId;
	
	@Override
	public void onDestroy(){
		running=false;
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		
		apiClient= ApiClient.getInstance(context);
		
		// With START_REDELIVER_INTENT, a restart after the process is killed passes this same
		// intent, so the session id comes back.
		sessionId=intent.getStringExtra("id_session");
		
		running=true;
		
		final String[] params={sessionId,apiClient.getUserId()};
		
		//Thread untuk mengirim pesan keluar yang tertunda ke server
		pollingThread=new Thread(){@Override
			public void run(){
				while(true){
					// ready is cleared while a batch is handled, so a new batch is fetched only
					// after every message of the previous one has been answered.
					if(ready){
						ready=false;
						
						ArrayList<HashMap<String, String>> list=apiClient.getPendingMessages(params);
						// Needs one countDown per message. For example, 3 pending messages release
						// await only after 3 successes, failures or JSON errors. An empty batch
						// gives a count of 0, so await returns at once.
						final CountDownLatch answers=new CountDownLatch(list.size());
						if(list.size()>0){
							for(HashMap<String, String> map:list){
								
								String id=map.get("id");

								String idSession=map.get("id_session");

								String senderId=map.get("sender_id");

								String senderName=map.get("sender_name");

								String message=map.get("outgoing_msg");

								String idContent=map.get("id_content");
								
								try{
									
									JSONObject JSONData=new JSONObject();
									
									// outgoing_msg must hold JSON text. If it does not parse, the
									// catch below counts down and the message stays unmarked.
									JSONObject msgObject=new JSONObject(message);
									
									JSONData.put("id", id);
									JSONData.put("id_session", idSession);
									JSONData.put("sender_id", senderId);
									JSONData.put("sender_name", senderName);
									JSONData.put("id_content", idContent);
									JSONData.put("message", msgObject);
									
									RequestBody req=apiClient.toRequestBody(JSONData);
									
									apiClient.post("https://books.example/api/wl/sendDiscussionMessage", req, new ApiClient.ApiCallback(){
											@Override
											public void onSuccess(JSONObject response){
												try{
													
													int code=response.getInt("code");
													
													if(code == 200){
														// Only code 200 marks the message as sent, and any
														// other code leaves it as it was.
														apiClient.updateMessageStatus(new String[]{"1",id});
													}
													
												}catch(JSONException e){
													e.printStackTrace();
												}
												// Placed after the try/catch, so a reply with no
												// code still releases the latch.
												answers.countDown();
											}
											@Override
											public void onFailure(JSONObject errorResponse){
												apiClient.showError();
												answers.countDown();
											}
										}, null);
									
								}catch(JSONException e){
									e.printStackTrace();
									answers.countDown();
								}
							}
							
						}
						try{
							answers.await();
							// a pause between passes, so the loop does not spin
							Thread.sleep(1000);
						}catch(InterruptedException e){
							e.printStackTrace();
						}
						// Reset even after an interrupt, so the loop can fetch the next batch.
						ready=true;
					}
					
					// A later start's thread takes over from this one.
					if(!running || pollingThread!=this){
						// A stop is only noticed between batches, so a batch already in progress
						// finishes first.
						break;
					}
				}
			}
		};
		pollingThread.start();
		
		return START_REDELIVER_INTENT;
	}

	@Override
	public IBinder onBind(Intent intent){
		// Returning null means the service can only be started, not bound.
		return null;
	}
}
