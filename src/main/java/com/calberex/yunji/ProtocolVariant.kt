/*
 * Names three protocol choices, AUTO, A6 and A7, as enum constants.
 */
package com.calberex.yunji

enum class ProtocolVariant {
    AUTO,
    A6,
    A7,
}
