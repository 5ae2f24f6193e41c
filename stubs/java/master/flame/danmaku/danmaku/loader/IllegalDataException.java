// Stand-in for the bullet-comment renderer library, which no registry here serves: no drawing engine.
// The loader's data could not be read.
package master.flame.danmaku.danmaku.loader;

public class IllegalDataException extends Exception {
    public IllegalDataException(String message, Throwable cause) {
        super(message, cause);
    }
}
