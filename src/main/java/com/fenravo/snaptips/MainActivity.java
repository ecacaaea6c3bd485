/*
 * Shows a full-screen, portrait-only WebView that loads a signed URL, hiding it behind two splash
 * layouts for two seconds each before showing it and starting a Baidu update check. onCreate
 * builds the signature by sorting the app id, key, device id, seconds timestamp and version,
 * joining them, and hashing the result through getTime, StringarrToString, encryptToSHA and
 * byte2hex. The WebViewClient keeps web links inside the view and hands alipays links to the
 * system. onKeyDown handles back navigation inside the page and a press-twice-to-exit flow, using
 * isquiting and isInMainPage. read and write keep a private version.txt file.
 */
package com.fenravo.snaptips;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.baidu.autoupdatesdk.BDAutoUpdateSDK;
import com.baidu.autoupdatesdk.UICheckUpdateCallback;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Collator;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

public class MainActivity extends Activity {
	private TextView txtLog;
	
	private static final String TAG = "NoTomorrowActivity";

	private static final int MENU_ADD_TASK = 0;
	private static final int MSG_SHOW_LAYOUT = 10;

	private ProgressDialog dialog;
	/**
	 * While true, back presses and the options menu are ignored.
	 */
	private boolean mSplashing;

	private WebView webview;

	private Toast toast;
	private Context current_context;

	// 发送http请求的url
	private String url = "http://www.matchsite.example?appid=%s&time=%s&unicode=%s&version=%s&sign=%s";

	// 请求界面的时需要穿的参数
	private String appid = "YOUR_APP_ID"; // APP id
	private String appkey = "YOUR_APP_KEY";
	private String tmDevice;
	private String myIMEI;
	private String version = "1.0.3";
	
	/**
	 * Set by the first back press on a main page; a second press while it is still true, within
	 * 3000 ms, ends the process.
	 */
	private boolean isquiting = false;
	
	
	/**
	 * URL endings that isInMainPage treats as top-level pages; a back press on one of them starts
	 * the exit flow instead of going back.
	 */
	private String[] FPages = new String[]{"matchsite.example/", "recommend","matches/liveplay","expert/lists","personal"};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Register Jpush Service
		JPushInterface.setDebugMode(false); 	// 关闭调试日志
        JPushInterface.init(this);     		// 初始化 JPush

		dialog = new ProgressDialog(this);
		dialog.setIndeterminate(true);

		current_context = this;
		webview = new WebView(this);
		WebSettings wset = webview.getSettings();

		wset.setJavaScriptEnabled(true);

		toast =  Toast.makeText(getApplicationContext(),
				"\u518d\u6309\u4e00\u6b21\u9000\u51fa",4000);

		// Window features must be requested before any setContentView call, so this comes before
		// the layout calls below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// Returning true for every URL means the WebView never follows a link by itself; each link
		// is either loaded here or passed to another app.
		WebViewClient webViewClient = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 以alipays开头的链接交给支付宝打开，其余链接均在本WebView中打开
                if (url.startsWith("http:") || url.startsWith("https:")) {
                    view.loadUrl(url);
                } else if (url.startsWith("alipays")) {
                    // 打开支付宝
                    try {
                        // If no app can handle the alipays link, the exception is swallowed and
                        // the tap does nothing.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    } catch (Exception e) {
                        // unable to open app
                    }
                } else {
                	view.loadUrl(url);
                }
            
                return true;
            }
        };
		
		webview.setWebViewClient(webViewClient);
		
		// 获取IMEI
		TelephonyManager tm = (TelephonyManager) this.getBaseContext()
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Joining with "" turns a null device id into the text "null" instead of failing.
		tmDevice = "" + tm.getDeviceId();

		String timecount = getTime();
		String[] allparm = { appid, appkey, tmDevice, timecount, version };
		// Sorting with an English Collator sets the order by content, not by array position, so
		// whoever checks the signature must sort and join the same way.
		Comparator cmp = Collator.getInstance(Locale.ENGLISH);
		Arrays.sort(allparm, cmp);

		String allinfo = StringarrToString(allparm);

		String sha1 = encryptToSHA(allinfo);

		// Arguments fill the url in its own order: appid, time, unicode (the device id), version,
		// sign.
		String murl = String.format(url, appid, timecount, tmDevice, version,
				sha1);

		webview.loadUrl(murl);
		
		// The WebView is attached and then replaced by the splash layout, so the page keeps
		// loading while hidden.
		setContentView(webview);
		
		webview.setVisibility(View.INVISIBLE);
		
		setContentView(R.layout.welcome_to);
		  
		Handler ha=new Handler();   
	    // Timeline: welcome_to at 0 s, welcome_to2 at 2 s, the WebView at 4 s, followed by the
	    // update check.
	    ha.postDelayed(new Runnable(){  
	        @Override  
	        public void run() {  
	        	setContentView(R.layout.welcome_to2);  
	        	
	        	Handler h2 = new Handler();
	    	    h2.postDelayed(new Runnable(){
	    	    	@Override
	    	    	public void run(){	    	    	
	    	    		  setContentView(webview);
	    	    		  
	    	    		  webview.setVisibility(View.VISIBLE);
	    	    		  
	    	    			BDAutoUpdateSDK.uiUpdateAction(current_context, new MyUICheckUpdateCallback());
	    	    	}
	    	    }, 2000);  
	    	    
	        }  
	    }, 2000);  
		
	}

	@Override
	protected void onResume() {
		// Portrait is requested only when it is not already the requested orientation.
		if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			// 强制竖屏
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		super.onResume();
	}

	// 获取当前时间，精确到秒
	public String getTime() {
		// Whole seconds, e.g. 12345678 ms becomes "12345".
		long time = System.currentTimeMillis() / 1000; // 获取系统时间的10位的时间戳
		return String.valueOf(time);
	}

	// 把String数组变为一个字符串
	public String StringarrToString(String[] alls) {
		String ss = "";
		for (String s : alls)
			ss += s;
		return ss;
	}

	// 把一个字符串加密为sha-1
	public String encryptToSHA(String info) {
		byte[] digesta = null;
		try {
			// SHA-1 gives 20 bytes, which byte2hex turns into 40 lowercase hex characters;
			// getBytes uses the platform default charset.
			MessageDigest alga = MessageDigest.getInstance("SHA-1");
			alga.update(info.getBytes());
			digesta = alga.digest();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return byte2hex(digesta);
	}

	// 二进制转字符串
	public String byte2hex(byte[] b) {
		String hs = "";
		String stmp = "";
		for (int n = 0; n < b.length; n++) {
			// Masking with 0xFF makes bytes non-negative: -1 becomes "ff", and 10 becomes "a",
			// padded to "0a" below.
			stmp = Integer.toHexString(b[n] & 0xFF);
			if (stmp.length() == 1)
				hs = hs + "0" + stmp;
			else
				hs = hs + stmp;
		}
		return hs;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(!isquiting)
			{
				
				// On the Alipay cashier page it steps back two history entries instead of one.
				if (webview.getUrl() != null && webview.getUrl().contains("mclient.alipay.com/cashier/mobilepay")) {
					webview.goBack();
					webview.goBack();
				}else if(webview.getUrl() != null && !isInMainPage(webview.getUrl()) && webview.canGoBack()){
					if (webview.canGoBack())
						webview.goBack();
				}
				else
				{			
					// On a main page, or with no history, the first press only shows the toast and
					// opens a 3000 ms window for a second press.
					toast.show();
					isquiting = true;
		            Handler handlerquit = new Handler();
		            handlerquit.postDelayed(new Runnable() {
		                public void run() {
		                   isquiting = false;                                              
		                    toast.cancel();
		                }                
		            }, 3000);
				}
				// Consuming the key keeps the default back handling from finishing the activity.
				return true;
			}
			else
			{
				System.exit(0); 
			}			
		} 
		// Other keys are not consumed.
		return false;
	}
	
	public void ToastShow(String text,int time)
	{		
		
		Toast.makeText(getApplicationContext(), 
				text, time).show();
	}
	

	public boolean isInMainPage(String text) {
		boolean returnb = false;
		for(String ss : FPages)
		{
			// Plain suffix match: ".../matches/liveplay" counts as a main page, but
			// ".../matches/liveplay?x=1" does not.
			if(text.endsWith(ss)) {
				returnb = true;
				break;
			}
		}
		return returnb;
	}

	
    @Override  
    public void onBackPressed() {  
        if (!mSplashing) {  
            super.onBackPressed();  
        }  
    }  
	   
    

	@Override  
    public boolean onPrepareOptionsMenu(Menu menu) {  
        if (mSplashing) {  
            // ignore until finished splash  
            return false;  
        }  
        return super.onPrepareOptionsMenu(menu);  
    }  
	
    
    
    @Override  
    public boolean onCreateOptionsMenu(Menu menu) {  
        if (mSplashing) {  
            // ignore until finished splash  
            return false;  
        }  
        return super.onCreateOptionsMenu(menu);  
    }  
    
 
	/**
	 * 读文件
	 * 
	 * @return 文件内容
	 */
	public String read() {
		try {
			/* 
             * 文件位于 data/data/包名/files 目录下，为应用私有
             */
            FileInputStream inStream = openFileInput("version.txt");
            byte[] buffer = new byte[1024];
            int hasRead = 0;
            StringBuilder sb = new StringBuilder();
            while ((hasRead = inStream.read(buffer)) != -1) {
                // Each chunk is decoded separately, so a multi-byte character split across the
                // 1024-byte boundary may decode wrongly.
                sb.append(new String(buffer, 0, hasRead));
            }
            inStream.close();
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
	}

	/**
	 * 写入文件
	 * 
	 * @param msg
	 *            文件内容
	 */
	public void write(String msg) {
		if (msg != null) {
			try {
				/* 
	             * 文件放在 data/data/包名/files 目录下，为应用私有，以追加方式写入
	             */
				FileOutputStream fos = openFileOutput("version.txt",
						Context.MODE_APPEND + Context.MODE_PRIVATE);
				fos.write(msg.getBytes());
				fos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}
	/**
	 * Dismisses dialog once the update check UI started after the splash reports completion.
	 */
	private class MyUICheckUpdateCallback implements UICheckUpdateCallback{
        @Override
        public void onCheckComplete() {
            dialog.dismiss();
        }
    }

}
