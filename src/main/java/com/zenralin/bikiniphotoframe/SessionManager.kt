/*
 * Declares SessionManager as an empty class with only a no-argument constructor.
 */
package com.zenralin.bikiniphotoframe

class SessionManager
