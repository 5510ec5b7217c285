// Stand-in for the IronSource SDK's interstitial listener (stubs/), under the shrunk names its
// callers use.
package e.g.e.q1;

import e.g.e.n1.c_2;

public interface l {
    // load failed
    void a(c_2 error);

    // loaded, ready to show
    void c();

    // show failed
    void f(c_2 error);

    // closed
    void g();

    // clicked
    void h();

    // opened
    void k();

    // shown
    void m();
}
