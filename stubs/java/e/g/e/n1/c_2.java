// Stand-in for the IronSource SDK's error object (stubs/), under the shrunk name its callers use.
package e.g.e.n1;

public class c_2 {
    public final int code;
    public final String message;

    public c_2(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
