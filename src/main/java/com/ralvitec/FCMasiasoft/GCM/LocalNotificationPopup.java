/*
 * Shows the "notiMsg" string from the launching intent in the message text view of a popup
 * activity with no title bar.
 */
package com.ralvitec.FCMasiasoft.GCM;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.ralvitec.FCMasiasoft.R;

public class LocalNotificationPopup extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // This has to run before setContentView, because Android rejects window features requested
    // after the content is set.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    
    Intent intent = getIntent();
    Bundle bundle = intent.getExtras();
    notiMsg = bundle.getString("notiMsg");

    setContentView(R.layout.localnotificationpopup);
    
    TextView adMessage = (TextView) findViewById(R.id.message);
    adMessage.setText(notiMsg);
    
  }
  
  private String notiMsg;
 
	  
}
