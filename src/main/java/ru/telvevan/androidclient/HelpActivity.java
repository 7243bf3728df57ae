/*
 * Shows the bundled user guide from the app assets in a WebView. The back key and the toolbar up
 * button both step back through WebView history first, and leave the screen only when there is no
 * page to go back to.
 */
package ru.telvevan.androidclient;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebView;

import ru.telvevan.praktik.R;

public final class HelpActivity extends AppCompatActivity {

	private WebView webView;

	@Override
	public void onBackPressed() {
		// webView is assigned in onCreate, so back relies on onCreate having run.
		if(webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_help);

		final Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		webView = (WebView)findViewById(R.id.webView);
		webView.loadUrl("file:///android_asset/user_guide.html");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		// This check is the opposite of the previous one, so up is always consumed here.
		if(item.getItemId() == android.R.id.home && !webView.canGoBack()) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
