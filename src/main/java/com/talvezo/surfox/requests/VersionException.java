/*
 * Empty IOException subtype that callers can catch apart from other I/O errors.
 */
package com.talvezo.surfox.requests;

import java.io.IOException;

public class VersionException extends IOException {}
