/*
 * Fetches and reports the account balance. When onBalanceUrlResponse receives an all-ASCII URL
 * template, it saves the template to preferences and starts a BalanceFetcher thread. That thread
 * fills in the username, downloads a short reply, extracts the first number and passes it to the
 * native library, formatted to two decimals. A non-ASCII reply instead starts a timer that asks
 * the native library for the URL again. The timers and retryCount are guarded by this object's
 * lock, and cancelTimers resets all three.
 */
package com.zalmerel.dialer.auth;

import android.util.Log;

import com.zalmerel.dialer.CksTabService;
import com.zalmerel.dialer.DialerSettings;
import com.zalmerel.dialer.PrefsHelper;
import com.zalmerel.dialer.ckslib.BalanceListener;
import com.zalmerel.dialer.ckslib.CksNativeLibrary;

import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public final class BalanceUpdater implements BalanceListener
{    
    private Timer balanceTimer;
    private Timer retryTimer;
    
    /**
     * Counts URL requests made by the current retry timer; cancelTimers sets it back to zero.
     */
    private int retryCount = 0;
    
    private final class BalanceFetcher extends Thread
    {
        @Override
        public final void run() 
        {
        	// Nothing is fetched unless the saved template contains "<pin>" and a username is
        	// stored; replace then substitutes every "<pin>" with the username.
        	String balanceUrlFormat = PrefsHelper.getString(CksTabService.getContext(), DialerSettings.dialerBalanceUrlKey, DialerSettings.lastDialerVersion);
        	String username = PrefsHelper.getString(CksTabService.getContext(), DialerSettings.usernameKey, "");
        	
        	if (balanceUrlFormat == null || !balanceUrlFormat.contains("<pin>") || username.equals(""))
        		return;
        	
        	String balanceUrl = balanceUrlFormat.replace("<pin>", username);
        	
			try
			{
				DefaultHttpClient httpClient = new DefaultHttpClient();	
				HttpGet httpGet = new HttpGet(balanceUrl);
				
				HttpResponse httpResponse = httpClient.execute(httpGet);
			    HttpEntity httpEntity = httpResponse.getEntity();
			    String response = EntityUtils.toString(httpEntity);

				// Only replies under 20 characters are parsed. Example: "USD 7.5" yields the token
				// "7.5", shown as "7.50". A reply with no numeric token is parsed whole, and a
				// parse failure ends in the catch below.
				if(response != null && response.length() < 20) 
			    {
					Pattern p = Pattern.compile("[-+]?\\d*\\.?\\d+([eE][-+]?\\d+)?");
					Matcher m = p.matcher(response);
					
					if (m.find())
					{
					    String image = m.group();
					    response = image;
					}
				
					double amount = Double.parseDouble(response);
	    			// DecimalFormat follows the default locale, so the decimal separator need not
	    			// be a dot.
	    			DecimalFormat twoDForm = new DecimalFormat("0.00");
	    			String formatted = twoDForm.format(amount);			
	    
	    			CksNativeLibrary.getInstance().receivedBalance(formatted);
			    }
			}
			catch (Exception e)
			{
				 Log.e("", e.getMessage());
			}
		}
    }
    
    private final class BalanceRequestTask extends TimerTask
    {
        @Override
        public final void run()
        {
        	CksNativeLibrary.getInstance().RequestBalanceUrl();
            
            // Runs after each request, under the same lock as cancelTimers. The first run, at time
            // zero, makes the count 1; the run two seconds later makes it 2 and cancels both
            // timers.
            synchronized (BalanceUpdater.this)
            {
                retryCount++;
                
                if (retryCount >= 2 && balanceTimer != null)
                    cancelTimers();
            }
        }
    }
    
    public final synchronized void cancelTimers()
    {
        retryCount = 0;
        
        if (balanceTimer != null)
        {
            balanceTimer.cancel();
            balanceTimer.purge();
            balanceTimer = null;
        }
        
        if (retryTimer != null)
        {
            retryTimer.cancel();
            retryTimer.purge();
            retryTimer = null;
        }
    }
    
    @Override
    public final void onBalanceURLRequestTimeout()
    {
    }

    @Override
    public final synchronized void onBalanceUrlResponse(String url)
    {
        // Any retry timer still running is stopped before the new URL is handled.
        cancelTimers();
        
        // Matches only when every character of url, from start to end, is ASCII.
        String ascii = "\\A\\p{ASCII}*\\z";
        String pattern = ascii;
        
        boolean isAscii = url.matches(pattern);
        
        if (isAscii)
        {
        	PrefsHelper.putString(CksTabService.getContext(), DialerSettings.dialerBalanceUrlKey, url);
        	Thread fetcher = new BalanceFetcher();
        	fetcher.start();
        }
        else
        {
            // Not a usable URL: ask for the balance URL again every two seconds, stopping after two requests.
            balanceTimer = new Timer();
            balanceTimer.scheduleAtFixedRate(new BalanceRequestTask(), 0, 2000);
        }
    }

}
