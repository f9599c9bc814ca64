/*
 * Empty abstract base for SessionConfig implementations that adds no behavior.
 */
package com.jalvadex.netframework.common.support;

import com.jalvadex.netframework.common.SessionConfig;

public abstract class BaseSessionConfig implements SessionConfig {
}
