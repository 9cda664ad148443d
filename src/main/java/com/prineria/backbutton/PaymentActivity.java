/*
 * Shows a payment screen that shows a recipient string and a price fetched by LicenseManager.
 * onCreate fills the recipient from BackButtonHelper, shows a placeholder price and registers the
 * activity as the LicenseManager singleton's server-info listener. onServerInfo later replaces the
 * placeholder with the returned text. Tapping the recipient or the hint view copies the recipient
 * text to the clipboard, and onDestroy clears the listener.
 */
package com.prineria.backbutton;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class PaymentActivity extends Activity implements LicenseManager.ServerInfoListener {

  private TextView amountView;

  @Override
  public void onServerInfo(final String infoHTML, String errorHTML) {
    // An empty info string leaves the placeholder text shown.
    if (infoHTML.length() != 0) {
      // The callback may arrive off the main thread, and views must be changed on the UI thread.
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          amountView.setText(infoHTML);
          amountView.setTextAppearance(PaymentActivity.this, android.R.style.TextAppearance_Medium);
          // The bold typeface is set after setTextAppearance, which would otherwise replace it
          // with the appearance's own style.
          amountView.setTypeface(null, Typeface.BOLD);
        }
      });
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.buy_license_alipay);
    final TextView recipientView = (TextView) findViewById(R.id.textViewRecipient);
    TextView tapView = (TextView) findViewById(R.id.textViewTapToCopy);
    amountView = (TextView) findViewById(R.id.textViewAmount);
    recipientView.setText(BackButtonHelper.getName(32));
    amountView.setText(R.string.retrieving_price);
    // One listener serves both the recipient view and the hint view, and it copies whatever text
    // the recipient view shows at tap time.
    View.OnClickListener listener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        BackButtonHelper.copyToClipboard(PaymentActivity.this, "r", recipientView.getText().toString());
        Toast.makeText(PaymentActivity.this, R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show();
      }
    };
    recipientView.setOnClickListener(listener);
    tapView.setOnClickListener(listener);
    LicenseManager.getInstance().setInfoListener(this);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Clears the listener so LicenseManager does not call back into views of a destroyed activity.
    LicenseManager.getInstance().setInfoListener(null);
  }
}
