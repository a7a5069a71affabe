// Stand-in for the AppBrain ad SDK's interstitial listener: f() loaded, g() displayed,
// a(int) load failed, h() clicked, a(boolean) dismissed (the argument: was it clicked).
package com.appbrain;

public interface h_2 {
    void f();

    void g();

    void a(int error);

    void h();

    void a(boolean clicked);
}
