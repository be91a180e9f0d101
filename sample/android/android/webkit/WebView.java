package android.webkit;

/** Sample stand-in for the Android SDK's WebView. */
public class WebView {
}
