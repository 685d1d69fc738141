/*
 * Exception subclass holding just a message string, with no extra fields or behavior.
 */
package com.calberex.yunji

class UsbTransportException(message: String) : Exception(message)
