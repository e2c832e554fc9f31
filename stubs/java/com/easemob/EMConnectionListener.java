// Stand-in for the Easemob chat SDK: connection state callback.
package com.easemob;

public interface EMConnectionListener {
    void onConnected();

    void onDisconnected(int error);
}
