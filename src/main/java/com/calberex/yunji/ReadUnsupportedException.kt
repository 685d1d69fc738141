/*
 * Exception subclass that carries only a message and adds no other state.
 */
package com.calberex.yunji

class ReadUnsupportedException(message: String) : Exception(message)
