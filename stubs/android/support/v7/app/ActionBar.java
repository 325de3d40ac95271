package android.support.v7.app;

/**
 * Stand-in for the support library's ActionBar: the members the app calls, some under short
 * names, each handed on to the framework ActionBar.
 */
public class ActionBar {

    /**
     * Unlike the library's abstract ActionBar, each call goes straight to this framework bar.
     */
    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    /** Shows the bar. */
    public void a() {
        bar.show();
    }

    /** Shows the title. */
    public void b() {
        bar.setDisplayShowTitleEnabled(true);
    }

    /** Shows or hides the home icon. */
    public void c(boolean show) {
        bar.setDisplayShowHomeEnabled(show);
    }

    public void setDisplayHomeAsUpEnabled(boolean showUp) {
        bar.setDisplayHomeAsUpEnabled(showUp);
    }

    /** Makes the home button clickable. */
    public void b(boolean enabled) {
        bar.setHomeButtonEnabled(enabled);
    }

    public void setTitle(CharSequence title) {
        bar.setTitle(title);
    }
}
