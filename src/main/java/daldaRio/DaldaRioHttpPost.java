/*
 * Sends a map of parameters as one JSON object in a POST to a fixed push API address. It returns
 * the decoded reply text, or null on any failure, including timeouts and error statuses.
 */
package daldaRio;

import android.util.Log;

import com.google.gson.Gson;

import java.util.Map;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * 以 JSON 形式把参数提交给个推的 REST 接口。须在子线程中调用。
 */
public class DaldaRioHttpPost {
	private static final String SERVICE_URL = "http://www.app-server.example/secret/getui/api.php";
	private static final int timeoutConnection = 26000;
	private static final int timeoutSocket = 26000;

	/**
	 * 返回接口的应答文本，失败时返回 null。
	 */
	public static String httpPost(Map<String, Object> param) {
		try {
			// Gson turns the map into a JSON object, so keys become property names and values keep
			// their JSON types.
			String json = new Gson().toJson(param);
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			HttpClient httpclient = new DefaultHttpClient(httpParameters);
			HttpPost request = new HttpPost(SERVICE_URL);
			StringEntity entity = new StringEntity(json, "UTF-8");
			entity.setContentType("application/json;charset=UTF-8");
			request.setEntity(entity);
			// BasicResponseHandler throws for statuses of 300 and above, so those replies end in
			// the catch block and return null.
			String response = httpclient.execute(request, new BasicResponseHandler());
			// Re-reads the handler's Latin-1 text as UTF-8 bytes, the same step UpdateActivity
			// applies to its version file.
			String result = new String(response.getBytes("ISO-8859-1"), "UTF8");
			Log.i("DaldaRioHttpPost", result);
			return result;
		} catch (Exception e) {
			Log.e("DaldaRioHttpPost", "post failed: " + e);
			return null;
		}
	}
}
