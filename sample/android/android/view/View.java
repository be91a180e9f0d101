package android.view;

/** Sample stand-in for the Android SDK's View. */
public class View {
    /**
     * Directives name it with a dollar: android.view.View$OnClickListener.
     */
    public interface OnClickListener {
        void onClick(View v);
    }
}
