// Stand-in for the GIF drawable library (its native decoder can't load on the JVM): told when a loop ends.
package pl.droidsonroids.gif;

public interface AnimationListener {
    void onAnimationCompleted(int loopNumber);
}
