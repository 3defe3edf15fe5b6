/*
 * Empty IOException subtype that callers can tell apart by type when catching.
 */
package com.talvezo.surfox.requests;

import java.io.IOException;

public class CredentialsException extends IOException
{

}
