/*
 * Lists six CAN bus variants as plain constants with no behavior.
 */
package com.sybedor;

public enum CanBusVariant {
    OG_CAN,
    CAN_IHS_11,
    CAN_29_REG,
    CAN_B,
    CH_CAN,
    CAN_IHS_29;
}
