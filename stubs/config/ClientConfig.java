// Stand-in for the Play Billing library's small parameter objects (decompiled into config): the
// pending-purchases parameters (9) and the subscription-update parameters (8).
package config;

public final class ClientConfig {
    public final int kind;

    public ClientConfig(int kind) {
        this.kind = kind;
    }
}
