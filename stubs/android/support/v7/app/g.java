// Stand-in for the support library's AppCompatDelegate (android.support.v7.app.AppCompatDelegate, shrunk name g).
package android.support.v7.app;

public abstract class g {
    // setCompatVectorFromResourcesEnabled: on API 21+ the platform loads vector drawables itself, so there is nothing to do.
    public static void a(boolean enabled) {}
}
