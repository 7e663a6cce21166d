package it.velnerex.printanywhere;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Google Cloud Print's setup guide: the business one with extra "azienda" true, else the personal one. */
public class WebViewActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        boolean azienda = getIntent().getBooleanExtra("azienda", false);
        webView.loadUrl(getString(azienda ? R.string.url_gcp_business : R.string.url_gcp_personal));
    }
}
