/*
 * Drives a device-registration and login screen. On creation it derives a device identifier and
 * asks the server whether that identifier is registered. It then steps through a small state
 * machine held in currtask. Each server call builds a query URL and runs it through
 * DownloadXmlTask; the parsed status, update, client and retailer values come back in
 * onTaskComplete, which routes them to reportResult. reportResult reads currtask to interpret the
 * reply, updates the feedback text, and advances currtask from checkifreg to regdev or login, and
 * from regdev to login; a successful login opens webActivity.
 */
package com.mycompany.caengalretailerlogin;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Implements the fragment callback so the credential fragment can trigger checkDevice, and the
 * task callback so download results come back here.
 */
public class LogActivity extends ActionBarActivity implements TestFragment.OnFragmentInteractionListener,AsyncTaskListener{
        /**
         * Set only by getadd: true when WiFi is enabled and an Android ID is available.
         * checkIfRegistered reads it before making any request.
         */
        public boolean wificonnected;
        public  static final String mainurl="http://www.retail-login.example";
        /**
         * Device identifier sent as the mad parameter; holds NA when getadd could not use one.
         */
        public String mymacadd="";
        /**
         * Current step of the flow: empty until checkIfRegistered sends a request, then
         * checkifreg, regdev or login. reportResult and checkDevice both branch on it.
         */
        public String currtask="";
        
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_log);		
                // getadd must run before checkIfRegistered because it fills both mymacadd and
                // wificonnected, which that check reads.
                mymacadd=getadd();		
                checkIfRegistered();
                
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_log, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			// The settings item is consumed here without further action.
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
        
        /**
         * The value returned is the Android ID from secure settings, used only when WiFi is
         * enabled. Otherwise it falls back to NA and clears wificonnected.
         */
        public String getadd() {

            WifiManager manager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            boolean wifienabled = manager.isWifiEnabled();
            manager.getConnectionInfo();
            String address = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            if (address != null && wifienabled) {
                wificonnected = true;
            } else {
                wificonnected = false;
                address = "NA";
            }

            return address;
        }
        
        /**
         * Fetches a fixed page, reads the whole body through readStream and prints it to standard
         * output.
         */
        public void sendadd() {
            
            URL url = null;
            try {
                url = new URL("http://www.android.com/");
            } catch (MalformedURLException e1) {
                System.out.println("There was a problem with the url");
            }
            HttpURLConnection urlConnection = null;
            try {
                urlConnection = (HttpURLConnection) url.openConnection();
            } catch (IOException e) {
                System.out.println("There was a problem");
            }
            try {
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                String rd=readStream(in);
                System.out.print(rd);
            } catch (IOException ee) {
                System.out.println("there was a problem");
            } 
            
            finally {
                urlConnection.disconnect();
            }
            
        }
        /**
         * Opens a fixed page in whatever app handles ACTION_VIEW for that URL; the View argument
         * is not read.
         */
        public void gotoSite(View view) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.google.com"));
            startActivity(browserIntent);

        }
        /**
         * Builds the page address from the login reply and hands it to webActivity under the
         * urltosend extra. For c 7 and r 42 the URL is mainurl followed by
         * /retapp.html?cl=7&ret=42; both values are appended as received, without encodeParam.
         */
        public void gosite(String c,String r) {
            String ur=mainurl+"/retapp.html?cl="+c+"&ret="+r;
            
            Intent intent = new Intent(LogActivity.this, webActivity.class);
            intent.putExtra("urltosend", ur);
            startActivity(intent);
        }
        
 
        /**
         * Copies the stream one byte at a time into a buffer until read returns -1, then converts
         * the bytes with the platform default charset. If a read fails, the method returns the
         * empty string rather than the bytes read so far.
         */
        private String readStream(InputStream is) {
        String s="";
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            int i = is.read();
            while(i != -1) {
                bo.write(i);
                i = is.read();
            }
            s= bo.toString();
        } catch (IOException e) {
            return s;
        }
        return s;
    }
        
        // URL-encodes a query parameter value so user input cannot alter the query
        private String encodeParam(String value) {
            // For example, a b&c becomes a+b%26c, so an ampersand in a password cannot start a new
            // parameter. On an unsupported-encoding error the raw value is returned.
            try {
                return URLEncoder.encode(value, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                return value;
            }
        }
        
        /**
         * First request of the flow. Without WiFi it only shows a message and currtask stays
         * empty, so no credential fragment is ever added.
         */
        public void checkIfRegistered() {   
            if(wificonnected) {
                currtask="checkifreg";
                // With identifier abc the request is mainurl followed by /CheckForMACADD?mad=abc.
                String url=mainurl+"/CheckForMACADD?mad="+mymacadd;
                DownloadXmlTask dl=new DownloadXmlTask(this);                           
                dl.execute(url);
            } else {                
                TextView restxt=(TextView) findViewById(R.id.res_str);
                restxt.setText("You are not connected via WiFi. Please connect and try again.");                
            }
                        
        }
        
        /**
         * Sends the login query directly without checking or changing currtask, so reportResult
         * interprets the reply according to whatever step currtask already holds.
         */
        public void loginDevice(View view) {
            EditText ename=(EditText) findViewById(R.id.unameentry);
            String uname=ename.getText().toString();
            EditText epword=(EditText) findViewById(R.id.pwordentry);
            String pword=epword.getText().toString();
            String url=mainurl+"/CheckDeviceLogin?mad="+mymacadd+"&uname="+encodeParam(uname)+"&pword="+encodeParam(pword);
            DownloadXmlTask dl=new DownloadXmlTask(this);  
            
            dl.execute(url);
        }
        
        
        
        /**
         * Chooses the RegisterDevice or CheckDeviceLogin endpoint from currtask, sending the same
         * encoded username and password to either one.
         */
        public void checkDevice() {
            String url="";
            if(currtask.equals("regdev")){
                EditText ename=(EditText) findViewById(R.id.unameentry);
                String uname=ename.getText().toString();
                EditText epword=(EditText) findViewById(R.id.pwordentry);
                String pword=epword.getText().toString();                            
                url=mainurl+"/RegisterDevice?mad="+mymacadd+"&uname="+encodeParam(uname)+"&pword="+encodeParam(pword);
            }else if(currtask.equals("login")) {
                EditText ename=(EditText) findViewById(R.id.unameentry);
                String uname=ename.getText().toString();
                EditText epword=(EditText) findViewById(R.id.pwordentry);
                String pword=epword.getText().toString();
                url=mainurl+"/CheckDeviceLogin?mad="+mymacadd+"&uname="+encodeParam(uname)+"&pword="+encodeParam(pword);                
            }
            
            DownloadXmlTask dl=new DownloadXmlTask(this);  
            
            dl.execute(url);
        }
        
        /**
         * Runs on the UI thread, since AsyncTask delivers onPostExecute there, so reportResult can
         * update views directly.
         */
        @Override
    public void onTaskComplete(String status,String update,String client,String retailer)
    {
       reportResult(status,update,client,retailer);
    }
        

        
        
        public void reportResult(String status,String update,String client,String retailer) {
            TextView restxt=(TextView) findViewById(R.id.res_str);
            
            // An empty status is treated as a failed connection at every step and returns before
            // currtask is consulted or changed.
            if(status.equals("")) {
                restxt.setText("There was a problem connecting. Please make sure device is connected to a WiFi network.");
                return;
            }else if(currtask.equals("checkifreg")) {
                //this just fires off when activity is called to check if the device has ever been registered
                
                if(update.equals("NA")) {
                    currtask="regdev";
                    restxt.setText("This device still needs to be registered. Enter your user login information below to register the device.");
                    
                } else {
                    currtask="login";
                    restxt.setText("This device has been registered. Enter your user login information to start the application.");
                }
                
		 // The credential fragment is added only from this branch and receives currtask so it
		 // matches the step. commitAllowingStateLoss lets the commit proceed even if the activity
		 // state was saved while the request was running.
		 FragmentManager fragmentManager = this.getFragmentManager();
		 FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		 TestFragment fragment = new TestFragment();
                 fragment.setTask(currtask);
                 fragmentTransaction.add(R.id.credentaillayout, fragment);
               
		fragmentTransaction.commitAllowingStateLoss();
            
                
            }else if(currtask.equals("regdev")) {
                // Statuses other than UserNotFound and DeviceRegistered leave both the screen and
                // currtask unchanged.
                if(status.equals("UserNotFound")) {
                    TextView regrestxt=(TextView) findViewById(R.id.checkdevicefeedback);
                    regrestxt.setText("That username or password information doesn't match our records. Please try again.");
                } else if(status.equals("DeviceRegistered")) {
                    // After this switch, the next fragment action or login button press is treated
                    // as a login, and the login button is revealed for that purpose.
                    currtask="login";
                    TextView regrestxt=(TextView) findViewById(R.id.checkdevicefeedback);
                    regrestxt.setText("The device has been registered successfully. Click to enter launch application.");
                    Button lb=(Button) findViewById(R.id.loginbutton);
                    lb.setVisibility(View.VISIBLE);
                }
                
            }else if(currtask.equals("login")){
                if(status.equals("UserNotFound")) {
                    TextView regrestxt=(TextView) findViewById(R.id.checkdevicefeedback);
                    regrestxt.setText("That username or password information doesn't match our records. Please try again.");
                } else if(status.equals("OK")) {
                    // OK is the only status that leaves this screen, passing the client and
                    // retailer from the reply to gosite.
                    gosite(client,retailer);
                }
                
            }
            
        }
        
        /**
         * The uri argument is ignored; any interaction from the fragment sends the request for the
         * current step.
         */
        @Override
    public void onFragmentInteraction(Uri uri){
       checkDevice();
    }
	

	
}
