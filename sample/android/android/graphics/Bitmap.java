package android.graphics;

/** Sample stand-in for the Android SDK's Bitmap. */
public class Bitmap {
}
