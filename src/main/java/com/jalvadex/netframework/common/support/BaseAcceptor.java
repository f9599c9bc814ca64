/*
 * Empty abstract base for Acceptor implementations that adds no behavior.
 */
package com.jalvadex.netframework.common.support;

import com.jalvadex.netframework.common.Acceptor;

public abstract class BaseAcceptor implements Acceptor {
}
