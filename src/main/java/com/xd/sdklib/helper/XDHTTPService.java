/*
 * Wraps one shared asynchronous HTTP client for the SDK's requests. It resolves relative paths
 * against fixed base addresses and, in the form-parameter helpers, appends device and SDK fields
 * to the parameters. Each request method first calls inistallize_client, which builds the client
 * lazily with a persistent cookie store, so all calls share the same cookies. The JSON variants
 * wrap the caller's handler in a forwarding handler. In several of them, a string-content failure
 * for a URL accepted by isNeedToGF reissues the same request at the changeToGF address instead of
 * reporting the error.
 */
package com.xd.sdklib.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import com.xd.sdk.Device;
import com.xd.sdklib.helper.http.AsyncHttpClient;
import com.xd.sdklib.helper.http.AsyncHttpResponseHandler;
import com.xd.sdklib.helper.http.BinaryHttpResponseHandler;
import com.xd.sdklib.helper.http.JsonHttpResponseHandler;
import com.xd.sdklib.helper.http.PersistentCookieStore;
import com.xd.sdklib.helper.http.RequestParams;
import com.xd.xdsdk.XDCore;
import com.xd.xdsdk.XDPlatform;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class XDHTTPService {
	/**
	 * BASE_URL is the prefix used by getAbsoluteUrl. The two OAuth2 bases below are chosen by
	 * getOauth2, with the v2 base used only when version 2 is requested.
	 */
	final private static String BASE_URL = "https://login.service.example";
	final private static String Oauth2_URL = "https://login.service.example"+"/v1";
	final private static String Oauth2_URL_V2 = "https://login.service.example"+"/v2";

	/**
	 * Created lazily by inistallize_client and reused by every request, so cookies and client
	 * settings carry over between calls.
	 */
	private static AsyncHttpClient client = null;

	/**
	 * Builds the client only on the first call and attaches a PersistentCookieStore created from
	 * XDPlatform._context. Later calls return the same instance, so that context is read only
	 * once.
	 */
	public static AsyncHttpClient inistallize_client() {
		if (client == null) {
			client = new AsyncHttpClient();

			PersistentCookieStore myCookieStore = new PersistentCookieStore(
					XDPlatform._context);
			client.setCookieStore(myCookieStore);
		}
		return client;
	}
	
	/**
	 * String.matches requires the whole string to match, which the trailing .* allows. The result
	 * is true only for an http or https URL on the vendor API host followed by a slash, so a
	 * relative path such as "/x" never matches.
	 */
	public static boolean isNeedToGF(String absoluteURL)
	{
		return absoluteURL.matches("^(http|https)://api\\.vendor\\.example/.*");

	}
	
	// Rewrites the host to the DDoS-protected fallback domain.
	public static String changeToGF(String absoluteURL)
	{	
		final String regex = "//login.service.example";
		String replacement = "//login.service.example";
		// String.replace swaps literal text, not a regex, despite the variable name. A URL without
		// that fragment comes back unchanged.
		String result = absoluteURL.replace(regex,replacement);
		return result;
	}

	/**
	 * Takes the same steps as the handler-based get below: fill in missing params, add the device
	 * fields, then send to the BASE_URL-resolved address.
	 */
	public static void get_copy(String url, RequestParams params,
			AsyncHttpResponseHandler responseHandler) {
		inistallize_client();
		// A non-null params object belongs to the caller and is modified in place, so the added
		// device fields remain in it after the call.
		if (params == null) {
			params = new RequestParams();
		}
		// Keys here are did and model. The form post uses device_id and device_model, and get_
		// uses did with device_model, so the server sees different names depending on the helper.
		params.put("did", Device.instance().getId());
		params.put("system", "android" + Integer.toString(android.os.Build.VERSION.SDK_INT));
		params.put("sdk_version", XDCore.getSDKVersion());
		params.put("model", android.os.Build.MANUFACTURER
				+ " " + android.os.Build.MODEL);
		client.get(getAbsoluteUrl(url), params, responseHandler);
	}

	public static void get(String url, RequestParams params,
			AsyncHttpResponseHandler responseHandler) {
		inistallize_client();
		if (params == null) {
			params = new RequestParams();
		}
		params.put("did", Device.instance().getId());
		params.put("system", "android" + Integer.toString(android.os.Build.VERSION.SDK_INT));
		params.put("sdk_version", XDCore.getSDKVersion());
		params.put("model", android.os.Build.MANUFACTURER
				+ " " + android.os.Build.MODEL);
		client.get(getAbsoluteUrl(url), params, responseHandler);
	}

	public static void get(final String url, final RequestParams params,
			final JsonHttpResponseHandler responseHandler) {
		inistallize_client();
		// A separate local is needed because params must stay final for the inner handler. The
		// retry below passes the original params, which already holds the device fields when it
		// was non-null.
		RequestParams requestParams = params;
		if (requestParams == null) {
			requestParams = new RequestParams();
		}
		requestParams.put("did", Device.instance().getId());
		requestParams.put("system", "android" + Integer.toString(android.os.Build.VERSION.SDK_INT));
		requestParams.put("sdk_version", XDCore.getSDKVersion());
		requestParams.put("model", android.os.Build.MANUFACTURER
				+ " " + android.os.Build.MODEL);
		client.get(getAbsoluteUrl(url), requestParams, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				Log.d("onSuccess", response.toString());
				responseHandler.onSuccess(response);
			}

			@Override
			public void onSuccess(JSONArray response) {
				responseHandler.onSuccess(response);
			}

			@Override
			public void onSuccess(int statusCode, JSONObject responseBody) {
				responseHandler.onSuccess(statusCode, responseBody);
			}

			@Override
			public void onFailure(Throwable e, String content) {
				Log.d("onFailure", content);
				// A URL that passes isNeedToGF starts with http, so the rewritten URL does not
				// start with "/" and getAbsoluteUrl passes it through on the retry. The retry
				// reports to the same caller handler.
				if (XDHTTPService.isNeedToGF(getAbsoluteUrl(url)))
				{
					Log.d("切换到高防域名", "login.service.example");
					get(changeToGF(getAbsoluteUrl(url)), params, responseHandler);
				}
				else
				{
					responseHandler.onFailure(e, content);
				}
			}

			@Override
			public void onFailure(Throwable e, JSONArray errorResponse) {
				responseHandler.onFailure(e, errorResponse);
			}

			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				responseHandler.onFailure(e, errorResponse);
			}

			// A bare status-code failure uses the default handler behaviour and is not forwarded
			// to responseHandler.
			@Override
			public void onFailure(int statusCode) {
				super.onFailure(statusCode);
			}
		});
	}
	
	/**
	 * Resolves paths through getOauth2 instead of BASE_URL; for example, "/x" becomes Oauth2_URL +
	 * "/x".
	 */
	public static void get_(String url, RequestParams params,
			AsyncHttpResponseHandler responseHandler) {
		inistallize_client();
		if (params == null) {
			params = new RequestParams();
		}
		params.put("did", Device.instance().getId());
		params.put("system", "android" + Integer.toString(android.os.Build.VERSION.SDK_INT));
		params.put("sdk_version", XDCore.getSDKVersion());
		params.put("device_model", android.os.Build.MANUFACTURER
				+ " " + android.os.Build.MODEL);
		client.get(getOauth2(url), params, responseHandler);
	}
	
	/**
	 * Sends a form POST to a BASE_URL-resolved address with no alternate-host fallback, so the
	 * caller's handler receives the results directly.
	 */
	public static void post(String url, RequestParams params,
			AsyncHttpResponseHandler responseHandler) {
		inistallize_client();
		if (params == null) {
			params = new RequestParams();
		}
		params.put("device_id", Device.instance().getId());
		params.put("system", "android"+Integer.toString(android.os.Build.VERSION.SDK_INT));
		params.put("sdk_version", XDCore.getSDKVersion());
		params.put("device_model",android.os.Build.MANUFACTURER+" "+android.os.Build.MODEL);
		client.post(getAbsoluteUrl(url), params, responseHandler);
	}

	/**
	 * Form POST against the v1 OAuth2 base, with the same forwarding and alternate-host retry as
	 * the JSON get.
	 */
	public static void post_(final String url, final RequestParams params,
			final JsonHttpResponseHandler responseHandler)  {
		inistallize_client();
		RequestParams requestParams = params;
		if (requestParams == null) {
			requestParams = new RequestParams();
		}
		requestParams.put("did", Device.instance().getId());
		requestParams.put("system", "android"+Integer.toString(android.os.Build.VERSION.SDK_INT));
		requestParams.put("sdk_version", XDCore.getSDKVersion());
		requestParams.put("device_model",android.os.Build.MANUFACTURER+" "+android.os.Build.MODEL);
		client.post(getOauth2(url), requestParams, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				Log.d("onSuccess", response.toString());
				responseHandler.onSuccess(response);
			}

			@Override
			public void onSuccess(JSONArray response) {
				responseHandler.onSuccess(response);
			}

			@Override
			public void onSuccess(int statusCode, JSONObject responseBody) {
				responseHandler.onSuccess(statusCode, responseBody);
			}

			@Override
			public void onFailure(Throwable e, String content) {
				Log.d("onFailure", content);
				if (XDHTTPService.isNeedToGF(getOauth2(url)))
				{
					Log.d("切换到高防域名", "login.service.example");
					// The retry reuses the caller's original params object and handler; the
					// rewritten absolute URL passes through getOauth2 unchanged.
					post_(changeToGF(getOauth2(url)), params, responseHandler);
				}
				else
				{
					responseHandler.onFailure(e, content);
				}
			}

			@Override
			public void onFailure(Throwable e, JSONArray errorResponse) {
				responseHandler.onFailure(e, errorResponse);
			}

			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				responseHandler.onFailure(e, errorResponse);
			}
		});

	}

	/**
	 * Posts a ready-built entity with the given content type and appends no device fields. The
	 * version argument chooses the base as in getOauth2(url, version).
	 */
	public static void post(String url, StringEntity params,
			String contentType, AsyncHttpResponseHandler responseHandler,
			int version) {
		inistallize_client();
		client.post(null, getOauth2(url, version), params, contentType,
				responseHandler);

	}

	/**
	 * Forwards every JSON callback unchanged. Unlike the unversioned entity post, a string failure
	 * is reported directly with no alternate-host retry.
	 */
	public static void post(String url, StringEntity params,
			String contentType, final JsonHttpResponseHandler responseHandler,
			int version) {
		inistallize_client();
		client.post(null, getOauth2(url, version), params, contentType,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject response) {
						Log.d("onSuccess", response.toString());
						responseHandler.onSuccess(response);
					}

					@Override
					public void onSuccess(JSONArray response) {
						responseHandler.onSuccess(response);
					}

					@Override
					public void onSuccess(int statusCode, JSONObject responseBody) {
						responseHandler.onSuccess(statusCode, responseBody);
					}

					@Override
					public void onFailure(Throwable e, String content) {
						responseHandler.onFailure(e, content);
					}

					@Override
					public void onFailure(Throwable e, JSONArray errorResponse) {
						responseHandler.onFailure(e, errorResponse);
					}

					@Override
					public void onFailure(Throwable e, JSONObject errorResponse) {
						responseHandler.onFailure(e, errorResponse);
					}
				});
	}

	/**
	 * Resolves against the v1 base. On a string failure for a matching URL, it re-posts the same
	 * entity and content type to the changeToGF address.
	 */
	public static void post(final String url, final StringEntity params,
			final String contentType, final JsonHttpResponseHandler responseHandler) {
		inistallize_client();
		client.post(null, getOauth2(url), params, contentType,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject response) {
						Log.d("onSuccess", response.toString());
						responseHandler.onSuccess(response);
					}

					@Override
					public void onSuccess(JSONArray response) {
						responseHandler.onSuccess(response);
					}

					@Override
					public void onSuccess(int statusCode, JSONObject responseBody) {
						responseHandler.onSuccess(statusCode, responseBody);
					}

					@Override
					public void onFailure(Throwable e, String content) {
						if (XDHTTPService.isNeedToGF(getOauth2(url)))
						{
							Log.d("切换到高防域名", "login.service.example");
							post(changeToGF(getOauth2(url)), params,contentType, responseHandler);
						}
						else
						{
							responseHandler.onFailure(e, content);
						}
					}

					@Override
					public void onFailure(Throwable e, JSONArray errorResponse) {
						responseHandler.onFailure(e, errorResponse);
					}

					@Override
					public void onFailure(Throwable e, JSONObject errorResponse) {
						responseHandler.onFailure(e, errorResponse);
					}
				});
	}



    /**
     * Like the entity post, plus header, which is handed to client.postAddHeader as its final
     * argument. Each callback is forwarded only when responseHandler is non-null.
     */
    public static void postAddHeader(final String url, final StringEntity params, final String contentType,  final JsonHttpResponseHandler responseHandler,final String header) {
        inistallize_client();
        client.postAddHeader(null, getOauth2(url), params,contentType,new JsonHttpResponseHandler(){
            @Override
            public void onStart() {
                if (responseHandler != null) {
                    responseHandler.onStart();
                }
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // super runs before forwarding, so the base handler's behaviour for the
                // header-carrying success still happens. The success overloads without headers are
                // not overridden here.
                super.onSuccess(statusCode, headers, response);
                if (responseHandler != null) {
                    responseHandler.onSuccess(statusCode,headers,response);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,JSONArray response) {
                super.onSuccess(statusCode, headers, response);
                if (responseHandler != null) {
                    responseHandler.onSuccess(statusCode,headers,response);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,String response) {
                super.onSuccess(statusCode, headers, response);
                if (responseHandler != null) {
                    responseHandler.onSuccess(statusCode,headers,response);
                }
            }
            
			@Override
			public void onFailure(Throwable e, String content) {
				Log.d("onFailure", content);
				if (XDHTTPService.isNeedToGF(getOauth2(url)))
				{
					Log.d("切换到高防域名", "login.service.example");
					// The retry keeps the same header and runs even when responseHandler is null.
					// The non-retry branch skips reporting when there is no handler.
					postAddHeader(changeToGF(getOauth2(url)), params, contentType,responseHandler, header);
				}
				else if (responseHandler != null)
				{
					responseHandler.onFailure(e, content);
				}
			}

			@Override
			public void onFailure(Throwable e, JSONArray errorResponse) {
				if (responseHandler != null) {
					responseHandler.onFailure(e, errorResponse);
				}
			}

			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				if (responseHandler != null) {
					responseHandler.onFailure(e, errorResponse);
				}
			}
            
            @Override
            public void onFinish() {
                if (responseHandler != null) {
                    responseHandler.onFinish();
                }
            }
        },header);

    }
		
	/**
	 * Fetches from a BASE_URL-resolved address and accepts only the GIF, JPEG and PNG content
	 * types listed. Only success is overridden, so handler hears nothing when the download fails.
	 */
	public static void getImage(String url, final bitmapHandler handler) {
		inistallize_client();
		String[] allowedTypes = new String[] { "image/gif", "image/jpeg", "image/png" };
		Log.d("image", getAbsoluteUrl(url));
		client.get(getAbsoluteUrl(url), new BinaryHttpResponseHandler(allowedTypes) {
			@Override
			public void onSuccess(byte[] imageData)
			{
				Log.d("image", imageData.length + "");
				BitmapFactory.Options options = new BitmapFactory.Options();
				// BitmapFactory.decodeByteArray returns null when the bytes cannot be decoded, so
				// handler.onSuccess may receive null. The default Options decode the image at full
				// size.
				Bitmap bm = BitmapFactory.decodeByteArray(imageData,0,
						imageData.length, options);
				
				handler.onSuccess(bm);
			}
		});
	}
	

	private static String getOauth2(String url) {
		// A path starting with "/" gets the v1 base: "/x" becomes Oauth2_URL + "/x". Any other
		// string, such as an already-absolute URL, is returned unchanged.
		return ((!url.startsWith("/")) ? url : (Oauth2_URL + url));
	}
	
	private static String getOauth2(String url,int version) {
		String urlPath=url;
		if(url.startsWith("/")){
			// Only version 2 selects the v2 base; 1, 0 or any other value falls back to v1. For
			// example, ("/x", 2) gives Oauth2_URL_V2 + "/x".
			if (version==2) {
				urlPath=Oauth2_URL_V2+url;
			}else {
				urlPath=Oauth2_URL+url;
			}
		}
		return urlPath;
	}

	private static String getAbsoluteUrl(String relativeUrl) {
		// Only strings starting with "/" are prefixed, so "/a" becomes BASE_URL + "/a" while a
		// full URL passes through untouched.
		return ((!relativeUrl.startsWith("/")) ? relativeUrl : (BASE_URL + relativeUrl));
	}

	/**
	 * Receives the decoded image from getImage and is called only after a successful download.
	 */
	public interface bitmapHandler {
		public void onSuccess(Bitmap image);
	}

}
