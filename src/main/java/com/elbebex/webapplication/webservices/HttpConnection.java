/*
 * Builds form parameters for account requests and sends them as HTTPS POSTs to the endpoints held
 * in WebServices, reporting results to the listener given at construction. Each public request
 * method fills a map and calls doPost, which blocks on network I/O, so it must run off the main
 * thread, where Android rejects network calls; Signup uses a worker thread. doPost reads the
 * body's "m" object's "code" and passes it, with the raw body, to success(int,String). A non-200
 * status or any exception goes to errorMessage. The device id always comes from
 * ApplicationProvider.usuario, and the token comes from Token.generateToken over an email and a
 * uuid.
 */
package com.elbebex.webapplication.webservices;

import com.elbebex.webapplication.models.User;
import com.elbebex.webapplication.models.WebServices;
import com.elbebex.webapplication.provider.ApplicationProvider;
import com.elbebex.webapplication.security.Token;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class HttpConnection {

    private HttpConnectionListener listener;


    /**
     * Receives every doPost outcome; an exception thrown inside its success callback is also
     * caught in doPost and reported through errorMessage.
     */
    public HttpConnection(HttpConnectionListener listener){
        this.listener = listener;
    }

//----------------------------------------------

    //Recuperar contraseña
    public void recover(User user){
        HashMap<String,String> params = new HashMap<String, String>();
        params.put("generic"," ");
        params.put("appid","YOUR_APP_ID");
        params.put("email",user.getEmail());
        params.put("device_kind","1");
        params.put("client_id", WebServices.CLIENT_ID);
        // device_id comes from the shared user, while the token uses the passed user's email and
        // uuid; these match when the caller passes usuario itself, as Signup does.
        params.put("device_id",ApplicationProvider.usuario.getUuid());
        params.put("token", Token.generateToken(user.getEmail(),user.getUuid()));

        doPost(params,WebServices.RECOVER_PASSWORD);
    }

    public void login(User user){
        HashMap<String,String> params = new HashMap<String, String>();
        params.put("generic"," ");
        params.put("appid","YOUR_APP_ID");
        params.put("email",user.getEmail());
        params.put("password",user.getPassword());
        params.put("device_kind","1");
        params.put("client_id", WebServices.CLIENT_ID);
        params.put("device_id",ApplicationProvider.usuario.getUuid());
        params.put("token", Token.generateToken(user.getEmail(),user.getUuid()));
        doPost(params,WebServices.LOGIN);
    }

    public void signup(User user){
        HashMap<String,String> params = new HashMap<String, String>();
        params.put("generic"," ");
        params.put("appid","YOUR_APP_ID");
        params.put("first_name",user.getFirstName());
        params.put("last_name",user.getLastName());
        params.put("email",user.getEmail());
        params.put("password",user.getPassword());
        params.put("device_kind","1");
        params.put("client_id", WebServices.CLIENT_ID);
        params.put("device_id",ApplicationProvider.usuario.getUuid());
        params.put("token", Token.generateToken(user.getEmail(),user.getUuid()));
        doPost(params,WebServices.SIGNUP);
    }


    public void refreshToken(User user){
        HashMap<String,String> params = new HashMap<String, String>();
        params.put("generic"," ");
        params.put("appid","YOUR_APP_ID");
        params.put("email",user.getEmail());
        params.put("device_kind","1");
        params.put("client_id", WebServices.CLIENT_ID);
        params.put("device_id",ApplicationProvider.usuario.getUuid());
        params.put("token", Token.generateToken(user.getEmail(),user.getUuid()));
        // The same uuid serves as device id input, token input and registration_id.
        params.put("registration_id", user.getUuid());
        doPost(params,WebServices.REFRESH_DEVICE);
    }

    /**
     * Takes no user: it uses a fixed email and the shared user's uuid for the device id, token and
     * registration_id, against the same endpoint as refreshToken.
     */
    public void clearToken(){
        HashMap<String,String> params = new HashMap<String, String>();
        String email = "publico@mail.example";
        params.put("generic"," ");
        params.put("appid","YOUR_APP_ID");
        params.put("email",email);
        params.put("device_kind","1");
        params.put("client_id", WebServices.CLIENT_ID);
        params.put("device_id",ApplicationProvider.usuario.getUuid());
        params.put("token", Token.generateToken(email,ApplicationProvider.usuario.getUuid()));
        params.put("registration_id", ApplicationProvider.usuario.getUuid());
        doPost(params,WebServices.REFRESH_DEVICE);
    }

//----------------------------------------------

    public void doPost(HashMap params, String serviceUrl){

        // Sends the map form-urlencoded, waits for the status, and on 200 reads the whole body and
        // parses it. Every exit ends in one of the listener's two callbacks.
        try {
            String response = "";
            // Enviar datos a server
            URL url = new URL(serviceUrl);
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            // Connect and read each wait up to 15000 ms (15 s); a timeout throws and reaches
            // errorMessage with its message.
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(getPostDataString(params));
            writer.flush();
            writer.close();
            os.close();
            // Getting the status sends the request and waits for the server's reply.
            int responseCode = conn.getResponseCode();
            com.elbebex.webapplication.utils.Log.d("HTTP","BIEN "+serviceUrl);
            //Recibir datos del server
            if (responseCode == HttpsURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line;
                // readLine drops line breaks, so the lines are joined with no separator; JSON
                // still parses that way.
                while ((line = br.readLine()) != null) {
                    response += line;
                }
                br.close();
                com.elbebex.webapplication.utils.Log.d("HTTP",response);
                JSONObject json = new JSONObject(response);
                // "m" is re-parsed from its text, so it may be a nested object or a string holding
                // JSON; if it is missing, the JSONException goes to errorMessage.
                json = new JSONObject(json.get("m").toString());

                // For {"m":{"code":7}}, get returns the Integer 7, its text "7" parses to 7; a
                // string "7" works the same, but 7.5 throws NumberFormatException.
                int code = Integer.parseInt(json.get("code").toString());
                listener.success(code ,response);
            } else {
                // Any status but 200, even 201, is reported as text such as "Error: 500".
                response = "";
                listener.errorMessage("Error: "+responseCode);
            }
            com.elbebex.webapplication.utils.Log.d("HTTP",response);
        }catch(Exception e){
            // getMessage may be null for some exceptions, and that null is passed on as is.
            listener.errorMessage( e.getMessage());
            e.printStackTrace();
        }

    }


    /**
     * Joins the entries as key=value pairs separated by "&", each side URL-encoded as UTF-8, so
     * {"email":"a b@x"} becomes "email=a+b%40x". The order follows HashMap iteration, not
     * insertion. A null value, such as a user field never set, makes encode throw, which doPost
     * reports through errorMessage.
     */
    private String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for(Map.Entry<String, String> entry : params.entrySet()){
            if (first)
                first = false;
            else
                result.append("&");
            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return result.toString();
    }


}
