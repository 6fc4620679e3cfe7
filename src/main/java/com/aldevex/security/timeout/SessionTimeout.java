package com.aldevex.security.timeout;

import java.util.concurrent.TimeUnit;

/**
 * The time unit in which the allowed time between successful MLS logins is measured.
 */
public class SessionTimeout
{
	public static final TimeUnit sessionTimeout = TimeUnit.HOURS;
}
