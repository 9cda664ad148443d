/*
 * Screen for buying and retrieving a licence through the LicenseManager singleton. The pay button
 * opens the buy page. The licence button asks the licence server at most once a minute and locks
 * the controls until onResult arrives, which finishes the activity on success and unlocks the
 * controls otherwise. The activity registers itself as the server info listener in onCreate and
 * unregisters in onDestroy, and onServerInfo appends any non-empty info to the pay button text.
 * Back is ignored while LicenseManager reports an activation in progress.
 */
package com.prineria.backbutton;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

public class PayPalActivity extends Activity implements LicenseManager.ResultCallback, LicenseManager.ServerInfoListener
{
    private ActionBar actionBar;
    
    private Button payButton;
    private Button licenseButton;
    private CheckBox doNotInstallBox;
    private TextView emailView;
    
    
    private void onPayClicked(View v)
    {
        LicenseManager.getInstance().openBuyPage(this);
    }
    
    
    
    /**
     * The last request time, stored under "z10", throttles requests. If the last request was 30
     * seconds ago, the gap is 30000 ms, below 60000, so only a try-again dialog shows. The time is
     * saved before the request is sent, so a failed request also starts the one-minute wait.
     */
    private void onLicenseClicked(View v)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        long lastWebRequest = pref.getLong("z10", 0);
        long now = System.currentTimeMillis();
        
        if(now - lastWebRequest > 1 * 60 * 1000)    // > 1 min
        {
            setLoading(true);
            
            // Save the current time
            pref.edit().putLong("z10", now).commit();
            
            // A checked do-not-install box passes 0; otherwise 1 is passed.
            LicenseManager.getInstance().requestLicenseServer(this, this, doNotInstallBox.isChecked() ? 0 : 1);
        }
        else
        {
            DialogUtils.showDialog(this, 
                    R.string.get_purchased_license, 
                    R.string.please_try_again_a_minute_later,
                    -1, R.string.close);
        }
        
    }
    
    
    
    /**
     * Locks or unlocks both buttons, the checkbox and the action bar's up arrow, and switches the
     * licence button between its waiting and normal labels.
     */
    private void setLoading(boolean lock)
    {
        payButton.setEnabled(!lock);
        licenseButton.setEnabled(!lock);
        doNotInstallBox.setEnabled(!lock);
        
        if(actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(!lock);
        
        if(lock)
            licenseButton.setText(R.string.retrieving_the_license);
        else
            licenseButton.setText(R.string.get_purchased_license);
    }
    
    
    
    /**
     * Changes the button on the UI thread. Each non-empty info appends another "(info)" to the
     * current text, and empty info leaves the text unchanged.
     */
    @Override
    public void onServerInfo(String status, final String info)
    {
        if(info.length() != 0)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    payButton.setText(String.format("%s (%s)", payButton.getText(), info));
                }
            });
        }
    }

    
    
    /**
     * Success just finishes the activity; failure unlocks the controls on the UI thread, because
     * that path changes views.
     */
    @Override
    public void onResult(boolean success)
    {
        if(success)
        {
            finish();
        }
        else
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    setLoading(false);
                }
            });
        }
    }
    
    
    
    @Override
    public void onBackPressed()
    {
        if(!LicenseManager.getInstance().isActivating())
            super.onBackPressed();
    }
    


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        this.setContentView(R.layout.buy_license_paypal);
        
        payButton = (Button)findViewById(R.id.buttonPayNow);
        emailView = (TextView)findViewById(R.id.textViewEmail);
        licenseButton = (Button)findViewById(R.id.buttonGetLicense);
        doNotInstallBox = (CheckBox)findViewById(R.id.checkBoxDoNotInstall);
        
        payButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                onPayClicked(view);
            }
        });
        

        licenseButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                onLicenseClicked(view);
            }
        });
        
       
        
        emailView.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                try
                {
                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                    // Opens a mail app with the address from BackButtonHelper.getString. Any
                    // failure, such as no app handling the intent, is ignored.
                    intent.setData(Uri.parse(BackButtonHelper.getString(61)));
                    startActivity(intent);
                }
                catch(Exception ex)
                {
                    
                }
            }
        });
        
        // Before Honeycomb actionBar stays null, which setLoading checks for.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            actionBar = getActionBar();
        
        LicenseManager.getInstance().setInfoListener(this);
    }
    
    
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        
        LicenseManager.getInstance().setInfoListener(null);
    }
}
