/*
 * Stand-in for the state enum of the VoIP engine (com.component, a native library in the real
 * product). Written from this project's callers: the states they name, each with the int code the
 * engine reports through UpdateDialerState. EUnknown is the stand-in's own answer for a code no
 * state has (DialpadFragment sends -1 to reach its switch's default branch).
 */
package com.component;

public enum ConnectionState {
    EAccessPoint(0),
    EAuthTrying(1),
    EAuthenticating(2),
    EAuthenticationError(3),
    ERegistering(4),
    ERegistered(5),
    EUnregistered(6),
    EReconnecting(7),
    EConnectionError(8),
    ECalling(9),
    EInvited(10),
    ERinging(11),
    ECallReceiving(12),
    ECallEstablished(13),
    JBalanceReceived(14),
    JContact(15),
    EUnknown(-1);

    public final int code;

    ConnectionState(int code) {
        this.code = code;
    }

    public static ConnectionState fromCode(int code) {
        for (ConnectionState state : values()) {
            if (state.code == code) {
                return state;
            }
        }
        return EUnknown;
    }
}
