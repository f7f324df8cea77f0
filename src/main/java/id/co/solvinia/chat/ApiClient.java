/*
 * Sends JSON and binary requests to the server held in SessionStore, adding the stored bearer
 * access token. On a 401 it refreshes the token once under a lock shared by every instance, then
 * retries. A generation string read from the store is compared before and after network work, so a
 * login, logout or server switch in between gives a 409 ApiError instead of a result for the wrong
 * session. Thumbnail requests use ThumbnailCall for shorter timeouts, a smaller response cap, and
 * cancellation from another thread.
 */
package id.co.solvinia.chat;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Small JSON client for the chat API with bearer-token refresh. */
public final class ApiClient {
  /**
   * Static so that reading the server, generation and token, and refreshing, is serialized across
   * all ApiClient instances, not just this one.
   */
  static final Object AUTH_LOCK = new Object();
  final SessionStore store;
  ApiClient(Context context){ store=new SessionStore(context); }
  /**
   * Reads the whole stream in 8 KB chunks and throws once the total would pass the limit; a null
   * stream gives an empty array. With limit 262144, 32 full chunks reach exactly the limit and are
   * kept; any further byte throws.
   */
  static byte[] bytes(InputStream input,int limit)throws Exception{
    if(input==null)return new byte[0]; try(InputStream source=input;ByteArrayOutputStream buffer=new ByteArrayOutputStream()){byte[] chunk=new byte[8192];int read;while((read=source.read(chunk))!=-1){if(buffer.size()+read>limit)throw new Exception("File atau respons terlalu besar.");buffer.write(chunk,0,read);}return buffer.toByteArray();}}
  private byte[] raw(String server,String method,String path,byte[] body,String type,String token)throws Exception{
    return raw(server,method,path,body,type,token,null);
  }
  /**
   * Only paths under /api/ without ".." or "://" are sent. Redirects are not followed, so a 3xx is
   * not 2xx and ends as an ApiError. Thumbnail calls get 8 s connect and 12 s read timeouts
   * instead of 15 s and 45 s.
   */
  private byte[] raw(String server,String method,String path,byte[] body,String type,String token,ThumbnailCall call)throws Exception{
    if(!path.startsWith("/api/") || path.contains("..") || path.contains("://"))throw new Exception("Alamat permintaan tidak valid.");
    HttpURLConnection connection=(HttpURLConnection)new URL(ServerPolicy.normalize(server)+path).openConnection(); connection.setInstanceFollowRedirects(false); connection.setUseCaches(false); connection.setConnectTimeout(call==null?15000:8000); connection.setReadTimeout(call==null?45000:12000); connection.setRequestMethod(method); connection.setRequestProperty("Accept","application/json"); connection.setRequestProperty("User-Agent","ObrolanTim/Android"); if(token!=null&&!token.isEmpty())connection.setRequestProperty("Authorization","Bearer "+token);
    try{
      // Registered before the body is written or the response read, so cancel() can disconnect a
      // blocked connection; attach throws if the call was already cancelled.
      if(call!=null)call.attach(connection);
      if(body!=null){connection.setDoOutput(true);connection.setRequestProperty("Content-Type",type);connection.setFixedLengthStreamingMode(body.length);try(OutputStream output=connection.getOutputStream()){output.write(body);}}
      // Responses of 400 or above are read from the error stream. For a non-2xx status the message
      // is the JSON "error" field if the body parses, else "HTTP <status>"; a 404 with
      // {"error":"x"} becomes ApiError(404,"x").
      int status=connection.getResponseCode(); byte[] response=bytes(status>=400?connection.getErrorStream():connection.getInputStream(),call==null?26*1024*1024:256*1024); if(status<200||status>=300){String fallback="Server mengembalikan HTTP "+status;try{fallback=new JSONObject(new String(response,StandardCharsets.UTF_8)).optString("error",fallback);}catch(Exception ignored){}
        throw new ApiError(status,fallback);}return response;
    }finally{if(call!=null)call.detach(connection);connection.disconnect();}
  }
  byte[] request(String method,String path,byte[] body,String type)throws Exception{return request(method,path,body,type,null);}
  private byte[] request(String method,String path,byte[] body,String type,String generation)throws Exception{return request(method,path,body,type,generation,null);}
  /**
   * A non-null generation binds the request to the session it was started for. Only a 401 triggers
   * the refresh path, and the request is retried at most once: a second 401 propagates.
   */
  private byte[] request(String method,String path,byte[] body,String type,String generation,ThumbnailCall call)throws Exception{
    if(call!=null&&call.cancelled)throw new InterruptedIOException("Thumbnail dibatalkan");
    // Generation, server and token are read together under the lock so they belong to the same
    // session; a mismatched generation fails with 409 before any network call.
    String startGeneration,server,access;synchronized(AUTH_LOCK){startGeneration=store.generation();server=store.server();if(generation!=null&&!generation.equals(startGeneration))throw new ApiError(409,"Akun atau server telah berubah.");access=store.read().optString("accessToken");}
    try{return raw(server,method,path,body,type,access,call);}catch(ApiError auth){if(auth.status!=401)throw auth;if(call!=null&&call.cancelled)throw new InterruptedIOException("Thumbnail dibatalkan");
      // If the session changed while the request was in flight, the refresh is abandoned rather
      // than spending another session's refresh token.
      synchronized(AUTH_LOCK){if(!startGeneration.equals(store.generation()))throw new ApiError(409,"Akun atau server telah berubah. Coba lagi.");
        JSONObject session=store.read();
        // A refresh runs only when the stored token still equals the one that failed; if another
        // thread already refreshed, its new token is reused without a second refresh call.
        if(session.optString("accessToken").equals(access)){if(session.optString("refreshToken").isEmpty())throw new ApiError(401,"Sesi berakhir. Silakan masuk lagi.");
          byte[] refreshBody=new JSONObject().put("refreshToken",session.getString("refreshToken")).toString().getBytes(StandardCharsets.UTF_8);
          // The refresh is sent without a bearer token and both tokens are replaced and saved
          // while the lock is held, so other threads wait for it. A 401 from the refresh clears
          // the whole session; other failures leave it stored.
          try{JSONObject fresh=new JSONObject(new String(raw(server,"POST","/api/chat-auth/refresh",refreshBody,"application/json",null),StandardCharsets.UTF_8));session.put("accessToken",fresh.getString("accessToken")).put("refreshToken",fresh.getString("refreshToken"));store.save(session);}
          catch(ApiError refreshFailure){if(refreshFailure.status==401)store.clear();throw refreshFailure;}
        } access=store.read().optString("accessToken");
      }return raw(server,method,path,body,type,access,call);}
  }
  /**
   * A body starting with "[" is parsed as a JSONArray, anything else as a JSONObject, so a body
   * that is not JSON throws.
   */
  Object json(String method,String path,JSONObject body)throws Exception{byte[] data=request(method,path,body==null?null:body.toString().getBytes(StandardCharsets.UTF_8),"application/json");String text=new String(data,StandardCharsets.UTF_8);return text.startsWith("[")?new JSONArray(text):new JSONObject(text);}
  JSONObject latestVersion()throws Exception{
    // Bypasses raw(): no token and no /api/ path check. Any status other than 200, redirects
    // included, is an error.
    HttpURLConnection connection=(HttpURLConnection)new URL(ServerPolicy.normalize(store.server())+"/app/version.json").openConnection();connection.setInstanceFollowRedirects(false);connection.setConnectTimeout(12000);connection.setReadTimeout(15000);connection.setUseCaches(false);
    // Capped at 16 KB. The version must look like "2.0.1" or "2.0.1-uji" ("2.0" fails),
    // versionCode must be at least 1 and downloadPath must match exactly.
    try{if(connection.getResponseCode()!=200)throw new Exception("Informasi pembaruan belum tersedia. Coba lagi nanti.");JSONObject version=new JSONObject(new String(bytes(connection.getInputStream(),16384),StandardCharsets.UTF_8));if(!version.optString("version").matches("[0-9]+\\.[0-9]+\\.[0-9]+(?:-uji)?") || version.optLong("versionCode")<1 || !version.optString("downloadPath").equals("/download/obrolan-tim.apk"))throw new Exception("Informasi pembaruan tidak valid.");return version;}
    finally{connection.disconnect();}
  }
  /**
   * Same parsing as json(), but the request fails with 409 if the store's generation is no longer
   * the given one.
   */
  Object jsonForGeneration(String generation,String method,String path,JSONObject body)throws Exception{byte[] data=request(method,path,body==null?null:body.toString().getBytes(StandardCharsets.UTF_8),"application/json",generation);String text=new String(data,StandardCharsets.UTF_8);return text.startsWith("[")?new JSONArray(text):new JSONObject(text);}
  /**
   * Uses its own ThumbnailCall, so the thumbnail limits apply but the caller has no handle to
   * cancel it.
   */
  byte[] projectThumbnailForGeneration(String generation,String conversationId)throws Exception{return projectThumbnailForGeneration(generation,conversationId,new ThumbnailCall());}
  /**
   * The id pattern forbids slashes and dots, keeping the built path within raw()'s rules.
   * "project:abc" maps to /api/team-chat/projects/abc/thumbnail, and "abc" maps to
   * /api/team-chat/channels/abc/project-thumbnail.
   */
  byte[] projectThumbnailForGeneration(String generation,String conversationId,ThumbnailCall call)throws Exception{if(conversationId==null||!conversationId.matches("(?:project:)?[A-Za-z0-9_-]{1,180}"))throw new IllegalArgumentException("PO tidak valid.");StringBuilder path=new StringBuilder();String suffix;if(conversationId.startsWith("project:")){path.append("/api/team-chat/projects/").append(conversationId.substring("project:".length()));suffix="/thumbnail";}else{path.append("/api/team-chat/channels/").append(conversationId);suffix="/project-thumbnail";}return request("GET",path.append(suffix).toString(),null,"application/json",generation,call);}
  /**
   * The network call runs outside the lock so other requests are not held up. The whole response
   * object is stored as the session, and its accessToken and refreshToken fields are what
   * request() later reads.
   */
  void login(String email,String password)throws Exception{String generation=store.generation();String server=store.server();JSONObject body=new JSONObject().put("email",email.trim()).put("password",password);JSONObject session=new JSONObject(new String(raw(server,"POST","/api/chat-auth/login",body.toString().getBytes(StandardCharsets.UTF_8),"application/json",null),StandardCharsets.UTF_8));synchronized(AUTH_LOCK){if(!generation.equals(store.generation()))throw new ApiError(409,"Server berubah. Silakan masuk kembali.");store.save(session);store.notificationSessionStarted();}}
  /**
   * Stores nothing; the generation check only reports that the server changed during activation.
   */
  void activateTeamAccount(String email,String code,String password)throws Exception{String generation=store.generation();byte[] body=new JSONObject().put("email",email).put("activationCode",code).put("password",password).toString().getBytes(StandardCharsets.UTF_8);raw(store.server(),"POST","/api/chat-auth/activate",body,"application/json",null);if(!generation.equals(store.generation()))throw new ApiError(409,"Server berubah. Periksa akun sebelum melanjutkan.");}
  /**
   * The clear and the new server are applied under the lock so no request reads a half-reset
   * store; with null the store is only cleared.
   */
  void resetServer(String value){synchronized(AUTH_LOCK){store.clear();if(value!=null)store.server(value);}}
  /**
   * Carries the HTTP status; 409 is also produced locally for a changed generation, and 401 when
   * no refresh token is stored.
   */
  public static final class ApiError extends Exception{final int status;ApiError(int status,String message){super(message);this.status=status;}}
  /**
   * cancel() sets the flag and takes the active connection under the monitor, then disconnects it
   * on one static background thread shared by all calls, off the cancelling thread. The flag is
   * also checked before a request and before a refresh, so cancelling early ends with
   * InterruptedIOException.
   */
  static final class ThumbnailCall{private static final ExecutorService cancellations=Executors.newSingleThreadExecutor();private HttpURLConnection active;volatile boolean cancelled;synchronized void attach(HttpURLConnection c)throws InterruptedIOException{if(cancelled)throw new InterruptedIOException("Thumbnail dibatalkan");active=c;}synchronized void detach(HttpURLConnection c){if(active==c)active=null;}void cancel(){HttpURLConnection c;synchronized(this){cancelled=true;c=active;active=null;}if(c!=null)cancellations.execute(c::disconnect);}}
}
