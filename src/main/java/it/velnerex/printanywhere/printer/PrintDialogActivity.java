/*
 * Loads the Cloud Print dialog page in a WebView and registers a JavaScript interface under
 * JS_INTERFACE. When that page finishes loading, it injects ATTACH_SCRIPT. The script pulls the
 * type, title and base64 content from the interface, which reads them from the starting intent. It
 * also forwards the page's messages back, so a close message finishes the activity.
 */
package it.velnerex.printanywhere.printer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import it.velnerex.printanywhere.R;

/**
 * Google Cloud Print's dialog in a WebView. The page asks the JavaScript interface for the
 * document (type, title, base64 content read from the intent's URI) and posts a close message
 * when the user is done.
 */
public class PrintDialogActivity extends Activity {
    /**
     * ATTACH_SCRIPT calls the interface by this name, so it must equal the name given to
     * addJavascriptInterface.
     */
    static final String JS_INTERFACE = "AndroidPrintDialog";
    /**
     * Prefix of the message the page posts when its dialog closes.
     */
    private static final String CLOSE_POST_MESSAGE_NAME = "cp-dialog-on-close";
    /** Passes the page's messages to the interface, and the document to the page. */
    private static final String ATTACH_SCRIPT = "javascript:(function(){"
            + "window.addEventListener('message', function(e){" + JS_INTERFACE + ".onPostMessage(e.data);}, false);"
            + "printDialog.setPrintDocument(printDialog.createPrintDocument("
            + JS_INTERFACE + ".getType()," + JS_INTERFACE + ".getTitle()," + JS_INTERFACE + ".getContent(),"
            + JS_INTERFACE + ".getEncoding()));})()";

    /**
     * Kept so the interface methods, which the page calls later, can read the type, title and data
     * URI.
     */
    Intent cloudPrintIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        cloudPrintIntent = getIntent();
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new PrintDialogJavaScriptInterface(), JS_INTERFACE);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Other pages the WebView may show, such as a sign-in, are not given the script;
                // only the dialog URL is.
                if (url.equals(getString(R.string.url_cloud_print_dialog))) {
                    view.loadUrl(ATTACH_SCRIPT);
                }
            }
        });
        webView.loadUrl(getString(R.string.url_cloud_print_dialog));
    }

    final class PrintDialogJavaScriptInterface {
        @JavascriptInterface
        public String getType() {
            // The MIME type that the caller set with setDataAndType, for example
            // "application/pdf".
            return cloudPrintIntent.getType();
        }

        @JavascriptInterface
        public String getTitle() {
            // Null when the caller set no "title" extra.
            return cloudPrintIntent.getStringExtra("title");
        }

        @JavascriptInterface
        public String getContent() {
            try {
                // Reads the whole document into memory in 4096-byte chunks and returns it
                // base64-encoded, matching what getEncoding reports.
                InputStream is = getContentResolver().openInputStream(cloudPrintIntent.getData());
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = is.read(buffer)) != -1) {
                    baos.write(buffer, 0, n);
                }
                is.close();
                return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
            } catch (IOException e) {
                // On a read failure the page receives an empty document instead of an exception.
                return "";
            }
        }

        @JavascriptInterface
        public String getEncoding() {
            return "base64";
        }

        @JavascriptInterface
        public void onPostMessage(String message) {
            // Uses a prefix match, so a message that carries more text after the close name still
            // finishes the activity.
            if (message.startsWith(CLOSE_POST_MESSAGE_NAME)) {
                finish();
            }
        }
    }
}
