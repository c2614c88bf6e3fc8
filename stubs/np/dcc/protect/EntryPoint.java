// Stand-in for the code protector's runtime: stub() loads the native library (src/main/jni/abi.c)
// that holds UnityPlayerActivity's method bodies. The library must be on java.library.path.
package np.dcc.protect;

public class EntryPoint {
    public static void stub(int id) {
        System.loadLibrary("abi");
    }
}
